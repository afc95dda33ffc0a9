/*
 * Wraps LitePal's DataSupport persistence calls so that results come back through an
 * IDbDataCallBack, and adds a hand-written reader for the track table. Most methods build an
 * anonymous MyAsyncTask, whose doInBackground makes the database call and whose onPostExecute
 * passes the result to the callback, then start it with myexec. updateAll can instead run inline
 * when asked. findAllDownloadDataFast skips LitePal's reflective loading: it reads track rows
 * through Connector's SQLiteDatabase and attaches each track's announcer and album from their own
 * tables through the track_id link. Every public method returns void, so callers get results only
 * through the callback.
 */
package com.ximalaya.ting.android.opensdk.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ximalaya.ting.android.opensdk.model.album.Announcer;
import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.LinkedList;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * Subclassing DataSupport gives a model instance its own save(), and the static update, find and
 * delete helpers used below are inherited from DataSupport. Every public method is synchronized on
 * the instance. The lock is held only while the method body runs: the inline branch of updateAll,
 * and the creation and start of each task.
 */
public class XiMaDataSupport extends DataSupport {

     /**
      * Persists this object through a task: doInBackground calls the no-argument save(), and its
      * boolean success flag reaches callback.onResult through onPostExecute. A null callback is
      * allowed; the save still runs and the result is dropped.
      */
     public synchronized void save(final IDbDataCallBack<Boolean> callback){
        new MyAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return save();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (callback != null){
                    callback.onResult(result);
                }
            }
        }.myexec();
     }

    /**
     * Convenience overload that always takes the task path by passing isSyn = false.
     */
    public synchronized void updateAll(final IDbDataCallBack<Integer> callback, final Class<?> modelClass, final ContentValues values, final String... conditions){
        updateAll(false,callback,modelClass,values,conditions);
    }

    /**
     * Updates rows of modelClass's table with values. conditions is LitePal's where-clause array:
     * the first string holds ? placeholders and the later strings fill them, e.g. ("downloadstatus
     * = ?", "1"). With isSyn true, both the update and the callback run on the calling thread
     * before this method returns; otherwise the row count arrives later through onPostExecute.
     */
    public synchronized void updateAll(boolean isSyn, final IDbDataCallBack<Integer> callback, final Class<?> modelClass, final ContentValues values, final String... conditions){

        if (isSyn){
            // Resolves to the static DataSupport.updateAll(Class, ContentValues, String...),
            // because neither instance overload here takes a Class as its first argument; it
            // returns the number of rows changed.
            int result = updateAll(modelClass,values,conditions);
            if (callback!=null){
                callback.onResult(result);
            }
        }else {
            // The parameters are final so the anonymous task can capture them; the row count
            // travels as the task's Integer result type.
            new MyAsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // Same static update as the inline branch, so both paths report the same
                    // affected-row count to the callback.
                    return DataSupport.updateAll(modelClass, values, conditions);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            }.myexec();
        }

    }

    /**
     * 没有使用反射.快速查询DownloadData
     */
    public synchronized void findAllDownloadDataFast(final IDbDataCallBack< List<Track>> callback){

        // The result list is created before the try, so a null database or any exception still
        // yields a non-null list: empty, or holding the tracks mapped before the failure.
        new MyAsyncTask<Void, Void, List<Track>>() {
            @Override
            protected List<Track> doInBackground(Void... params) {
                List<Track> downloadDataList = new LinkedList<Track>();
                try {
                    // Connector.getDatabase() returns LitePal's SQLiteDatabase; when it is null
                    // all reading is skipped and the empty list is returned.
                    SQLiteDatabase db = Connector.getDatabase();
                    if (db != null) {
                        // Reads all columns of all track rows with no filter, in ascending id
                        // order, so the callback's list follows that primary-key order.
                        Cursor cursor = db.query("track", null, null, null, null, null, "id");
                        while (cursor.moveToNext()) {
                            // Each column is looked up by its lowercase name with getColumnIndex
                            // and copied through the matching setter. Unlike playpathhq and
                            // orderpositon below, these columns are read without first checking
                            // that they exist.
                            Track dt = new Track();
                            int playsize32 = cursor.getInt(cursor.getColumnIndex("playsize32"));
                            dt.setPlaySize32(playsize32);
                            long scheduleid = cursor.getLong(cursor.getColumnIndex("scheduleid"));
                            dt.setScheduleId(scheduleid);
                            long downloadsize = cursor.getLong(cursor.getColumnIndex("downloadsize"));
                            dt.setDownloadSize(downloadsize);
                            String downloadurl = cursor.getString(cursor.getColumnIndex("downloadurl"));
                            dt.setDownloadUrl(downloadurl);
                            String coverurllarge = cursor.getString(cursor.getColumnIndex("coverurllarge"));
                            dt.setCoverUrlLarge(coverurllarge);
                            String coverurlmiddle = cursor.getString(cursor.getColumnIndex("coverurlmiddle"));
                            dt.setCoverUrlMiddle(coverurlmiddle);
                            String playurl32 = cursor.getString(cursor.getColumnIndex("playurl32"));
                            dt.setPlayUrl32(playurl32);
                            String endtime = cursor.getString(cursor.getColumnIndex("endtime"));
                            dt.setEndTime(endtime);
                            String downloadedsavefilepath = cursor.getString(cursor.getColumnIndex("downloadedsavefilepath"));
                            dt.setDownloadedSaveFilePath(downloadedsavefilepath);
                            String radiorate24aacurl = cursor.getString(cursor.getColumnIndex("radiorate24aacurl"));
                            dt.setRadioRate24AacUrl(radiorate24aacurl);
                            int downloadstatus = cursor.getInt(cursor.getColumnIndex("downloadstatus"));
                            dt.setDownloadStatus(downloadstatus);
                            String starttime = cursor.getString(cursor.getColumnIndex("starttime"));
                            dt.setStartTime(starttime);
                            int radioid = cursor.getInt(cursor.getColumnIndex("radioid"));
                            dt.setRadioId(radioid);
                            String trackintro = cursor.getString(cursor.getColumnIndex("trackintro"));
                            dt.setTrackIntro(trackintro);
                            String playurl64 = cursor.getString(cursor.getColumnIndex("playurl64"));
                            dt.setPlayUrl64(playurl64);
                            int downloadcount = cursor.getInt(cursor.getColumnIndex("downloadcount"));
                            dt.setDownloadCount(downloadcount);
                            String playurl64m4a = cursor.getString(cursor.getColumnIndex("playurl64m4a"));
                            dt.setPlayUrl64M4a(playurl64m4a);
                            int ordernum = cursor.getInt(cursor.getColumnIndex("ordernum"));
                            dt.setOrderNum(ordernum);
                            int playsize64 = cursor.getInt(cursor.getColumnIndex("playsize64"));
                            dt.setPlaySize64(playsize64);
                            int lastplayedmills = cursor.getInt(cursor.getColumnIndex("lastplayedmills"));
                            dt.setLastPlayedMills(lastplayedmills);
                            // Flags are stored as integers: only 1 maps to true, so 0, NULL (which
                            // getInt reads as 0) or any other value gives false.
                            boolean isautopaused = cursor.getInt(cursor.getColumnIndex("isautopaused")) == 1;
                            dt.setAutoPaused(isautopaused);
                            int playcount = cursor.getInt(cursor.getColumnIndex("playcount"));
                            dt.setPlayCount(playcount);
                            boolean islike = cursor.getInt(cursor.getColumnIndex("islike")) == 1;
                            dt.setLike(islike);
                            String radioname = cursor.getString(cursor.getColumnIndex("radioname"));
                            dt.setRadioName(radioname);

                            int trackstatus = cursor.getInt(cursor.getColumnIndex("trackstatus"));
                            dt.setTrackStatus(trackstatus);
                            String sequenceid = cursor.getString(cursor.getColumnIndex("sequenceid"));
                            dt.setSequenceId(sequenceid);
                            String radiorate64tsurl = cursor.getString(cursor.getColumnIndex("radiorate64tsurl"));
                            dt.setRadioRate64TsUrl(radiorate64tsurl);
                            String tracktitle = cursor.getString(cursor.getColumnIndex("tracktitle"));
                            dt.setTrackTitle(tracktitle);
                            String coverurlsmall = cursor.getString(cursor.getColumnIndex("coverurlsmall"));
                            dt.setCoverUrlSmall(coverurlsmall);
                            long timeline = cursor.getLong(cursor.getColumnIndex("timeline"));
                            dt.setTimeline(timeline);
                            String radiorate64aacurl = cursor.getString(cursor.getColumnIndex("radiorate64aacurl"));
                            dt.setRadioRate64AacUrl(radiorate64aacurl);
                            String radiorate24tsurl = cursor.getString(cursor.getColumnIndex("radiorate24tsurl"));
                            dt.setRadioRate24TsUrl(radiorate24tsurl);
                            String tracktags = cursor.getString(cursor.getColumnIndex("tracktags"));
                            dt.setTrackTags(tracktags);
                            int playsource = cursor.getInt(cursor.getColumnIndex("playsource"));
                            dt.setPlaySource(playsource);
                            String kind = cursor.getString(cursor.getColumnIndex("kind"));
                            dt.setKind(kind);
                            int programid = cursor.getInt(cursor.getColumnIndex("programid"));
                            dt.setProgramId(programid);
                            long createdat = cursor.getLong(cursor.getColumnIndex("createdat"));
                            dt.setCreatedAt(createdat);
                            long downloadtime = cursor.getLong(cursor.getColumnIndex("downloadtime"));
                            dt.setDownloadTime(downloadtime);
                            // playsize64m4a and playsize24m4a are read with getString, unlike the
                            // integer playsize32 and playsize64 above.
                            String playsize64m4a = cursor.getString(cursor.getColumnIndex("playsize64m4a"));
                            dt.setPlaySize64m4a(playsize64m4a);
                            int downloadedsize = cursor.getInt(cursor.getColumnIndex("downloadedsize"));
                            dt.setDownloadedSize(downloadedsize);
                            long dataid = cursor.getLong(cursor.getColumnIndex("dataid"));
                            dt.setDataId(dataid);
                            int insertsequence = cursor.getInt(cursor.getColumnIndex("insertsequence"));
                            dt.setInsertSequence(insertsequence);
                            int commentcount = cursor.getInt(cursor.getColumnIndex("commentcount"));
                            dt.setCommentCount(commentcount);
                            long updatedat = cursor.getLong(cursor.getColumnIndex("updatedat"));
                            dt.setUpdatedAt(updatedat);
                            int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                            dt.setDuration(duration);
                            String playurl24m4a = cursor.getString(cursor.getColumnIndex("playurl24m4a"));
                            dt.setPlayUrl24M4a(playurl24m4a);
                            int source = cursor.getInt(cursor.getColumnIndex("source"));
                            dt.setSource(source);
                            int favoritecount = cursor.getInt(cursor.getColumnIndex("favoritecount"));
                            dt.setFavoriteCount(favoritecount);
                            String playsize24m4a = cursor.getString(cursor.getColumnIndex("playsize24m4a"));
                            dt.setPlaySize24M4a(playsize24m4a);
                            // these columns may be missing in older table versions
                            if (cursor.getColumnIndex("playpathhq")>=0){
                                // The setter is called only when the column is present; otherwise
                                // the Track keeps whatever value its constructor gave it.
                                String playpathhq = cursor.getString(cursor.getColumnIndex("playpathhq"));
                                dt.setPlayPathHq(playpathhq);
                            }
                            if (cursor.getColumnIndex("orderpositon")>=0){
                                int orderpositon = cursor.getInt(cursor.getColumnIndex("orderpositon"));
                                dt.setOrderPositon(orderpositon);
                            }
                            // The row's primary key is the value that the announcer and
                            // subordinatedalbum tables store in track_id, so it selects this
                            // track's child rows.
                            int trackid = cursor.getInt(cursor.getColumnIndex("id"));
                            String announcersql = "select * from announcer where track_id = " + trackid;
                            // Runs one extra query per track for announcers and one for albums, so
                            // N tracks cost 2N+1 queries; for example, 50 tracks run 101 queries.
                            Cursor announcercursor = db.rawQuery(announcersql, null);
                            // Every matching announcer row is mapped, but each one calls
                            // setAnnouncer. With several matches the last row read is kept; with
                            // none, the Track's announcer is left unset.
                            while (announcercursor.moveToNext()) {
                                Announcer an = new Announcer();
                                int followingcount = announcercursor.getInt(announcercursor.getColumnIndex("followingcount"));
                                an.setFollowingCount(followingcount);
                                String vsignature = announcercursor.getString(announcercursor.getColumnIndex("vsignature"));
                                an.setVsignature(vsignature);
                                int releasedtrackcount = announcercursor.getInt(announcercursor.getColumnIndex("releasedtrackcount"));
                                an.setReleasedTrackCount(releasedtrackcount);
                                long vcategoryid = announcercursor.getLong(announcercursor.getColumnIndex("vcategoryid"));
                                an.setvCategoryId(vcategoryid);
                                String nickname = announcercursor.getString(announcercursor.getColumnIndex("nickname"));
                                an.setNickname(nickname);
                                String announcerposition = announcercursor.getString(announcercursor.getColumnIndex("announcerposition"));
                                an.setAnnouncerPosition(announcerposition);
                                // verified uses the same encoding as the track flags: only 1 means
                                // true.
                                int verified = announcercursor.getInt(announcercursor.getColumnIndex("verified"));
                                an.setVerified(verified == 1);
                                String vdesc = announcercursor.getString(announcercursor.getColumnIndex("vdesc"));
                                an.setVdesc(vdesc);
                                long releasedalbumcount = announcercursor.getLong(announcercursor.getColumnIndex("releasedalbumcount"));
                                an.setReleasedAlbumCount(releasedalbumcount);
                                String avatarurl = announcercursor.getString(announcercursor.getColumnIndex("avatarurl"));
                                an.setAvatarUrl(avatarurl);
                                long followercount = announcercursor.getLong(announcercursor.getColumnIndex("followercount"));
                                an.setFollowerCount(followercount);
                                // The announcer table has its own kind column, separate from the
                                // track's, hence the separate local name.
                                String announcerkind = announcercursor.getString(announcercursor.getColumnIndex("kind"));
                                an.setKind(announcerkind);
                                long announcerid = announcercursor.getLong(announcercursor.getColumnIndex("announcerid"));
                                an.setAnnouncerId(announcerid);
                                dt.setAnnouncer(an);

                            }
                            // Closed right after its loop, so at most one child cursor is open
                            // beside the outer track cursor at any time.
                            announcercursor.close();
                            String albumsql = "select * from subordinatedalbum where track_id = " + trackid;


                            Cursor albumcursor = db.rawQuery(albumsql, null);

                            // Same last-row-wins rule as the announcer loop: setAlbum is called
                            // for each matching row, and with no row the album stays unset.
                            while (albumcursor.moveToNext()) {
                                SubordinatedAlbum sa = new SubordinatedAlbum();
                                long uptodatetime = albumcursor.getLong(albumcursor.getColumnIndex("uptodatetime"));
                                sa.setUptoDateTime(uptodatetime);
                                String albumcoverurllarge = albumcursor.getString(albumcursor.getColumnIndex("coverurllarge"));
                                sa.setCoverUrlLarge(albumcoverurllarge);
                                String albumcoverurlmiddle = albumcursor.getString(albumcursor.getColumnIndex("coverurlmiddle"));
                                sa.setCoverUrlMiddle(albumcoverurlmiddle);
                                String albumtitle = albumcursor.getString(albumcursor.getColumnIndex("albumtitle"));
                                sa.setAlbumTitle(albumtitle);
                                String albumcoverurlsmall = albumcursor.getString(albumcursor.getColumnIndex("coverurlsmall"));
                                sa.setCoverUrlSmall(albumcoverurlsmall);
                                long albumid = albumcursor.getLong(albumcursor.getColumnIndex("albumid"));
                                sa.setAlbumId(albumid);
                                dt.setAlbum(sa);
                            }
                            albumcursor.close();
                            // The Track is added only after both child queries finish, so an
                            // exception partway through a row drops that track but keeps the
                            // earlier ones.
                            downloadDataList.add(dt);
                        }
                        cursor.close();
                    }
                }catch (Exception e){
                    // The exception is printed and swallowed; the caller still receives a list and
                    // cannot tell a failed read from a short table.
                    e.printStackTrace();
                }
                return downloadDataList;
            }

            @Override
            protected void onPostExecute(List<Track> tracks) {
                // A null callback is allowed; the read still happens and its list is discarded.
                if (callback != null) {
                    callback.onResult(tracks);
                }
            }
        }.myexec();
    }

     /**
      * Loads modelClass rows through LitePal's static findAll inside a task. isEager true also
      * loads associated models, and ids limits the result to those primary keys; with no ids,
      * every row is returned. The typed list is passed to callback.onResult.
      */
     public synchronized  <T> void findAll(final IDbDataCallBack<List<T>> callback, final Class<T> modelClass,final boolean isEager, final long... ids){

        new MyAsyncTask<Void, Void,  List<T>>() {
            @Override
            protected  List<T> doInBackground(Void... params) {
                return  DataSupport.findAll(modelClass,isEager,ids);
            }

            @Override
            protected void onPostExecute( List<T> t) {
                if (callback != null) {
                    callback.onResult(t);
                }
            }
        }.myexec();
    }

     /**
      * Deletes rows of modelClass's table that match the where-clause array conditions (template
      * first, ? arguments after) and reports the number of deleted rows to the callback.
      */
     public synchronized  <T> void deleteAll(final IDbDataCallBack<Integer> callback,final Class<?> modelClass,final String... conditions) {
        new MyAsyncTask<Void, Void,  Integer>() {
            @Override
            protected  Integer doInBackground(Void... params) {
                // Calls the static DataSupport.deleteAll, so no field of this instance affects
                // which rows are removed.
                return  DataSupport.deleteAll(modelClass,conditions);
            }

            @Override
            protected void onPostExecute(Integer t) {
                if (callback != null) {
                    callback.onResult(t);
                }
            }
        }.myexec();
    }

}
