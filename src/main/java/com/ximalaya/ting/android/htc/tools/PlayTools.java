/*
 * Routes playback requests from the UI to XmPlayerManager and adds a mobile-data confirmation step
 * when it is needed. A typical request first checks whether the chosen track is stored locally or
 * downloaded. If not, it goes through confirmNetwork, where the ok callback starts playback. The
 * cancel callback either loads the list without playing, pauses or stops, depending on the method.
 * Afterwards the play screen is opened when the context is a MainActivity. The query helpers read
 * the player's current sound through getCurrSound.
 */
package com.ximalaya.ting.android.htc.tools;

import android.content.Context;
import android.text.TextUtils;

import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.CommonTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播放相关操作工具类
 */
public class PlayTools {
	private static final String TAG = "PlayTools";

	/**
	 * Runs okCallback at once on the calling thread when ToolUtil reports that no confirmation is
	 * needed, so okCallback must be non-null. Otherwise both callbacks are handed to the
	 * confirmation dialog, and cancelCallback is only passed on.
	 */
	public static void confirmNetwork(final DialogBuilder.DialogCallback okCallback,
			final DialogBuilder.DialogCallback cancelCallback){
		if(ToolUtil.isNetworkTypeNeedConfirm()){
	   		 DialogUtil.confirmEnableNetworkWithoutWifi(okCallback,cancelCallback);
	   	 }else{
	   		okCallback.onExecute();
	   	 }
	}

	/**
	 * Plays one track as a one-item list at index 0 after the network check. A null track does
	 * nothing, and the play screen is not opened either.
	 */
	public static void playTrack(final Context ctx, final Track track,
			boolean startActivity) {
		if (track != null) {

			confirmNetwork(new DialogBuilder.DialogCallback() {

				@Override
				public void onExecute() {
					XmPlayerManager.getInstance(ctx.getApplicationContext())
							.playList(Arrays.asList(track), 0);

				}
			}, new DialogBuilder.DialogCallback() {

				@Override
				public void onExecute() {

					/*
					 * 点了取消还是要显示要播放的专辑的内容，但独听是不启动的
					 */
					XmPlayerManager.getInstance(ctx.getApplicationContext())
							.setPlayList(Arrays.asList(track), 0);

				}
			});

			// Runs right after confirmNetwork returns, so the play screen opens whichever of the
			// two callbacks ends up running.
			if ((startActivity) && (ctx instanceof MainActivity)) {
				((MainActivity) ctx).showPlayFragment();
			}
		}

	}

	/**
	 * Same as the four-argument form with startActivity set to true.
	 */
	public static void playTrack(final Context ctx, final List<Track> tracks,
			final int index) {
		PlayTools.playTrack(ctx, tracks, index, true);
	}

	/**
	 * Starts the list directly with no mobile-data confirmation. Null or empty lists are ignored.
	 */
	public static void playTrack(Context ctx, List<Track> tracks, int index,
			boolean startActivity) {
		if (tracks != null && !tracks.isEmpty()) {
			XmPlayerManager.getInstance(ctx.getApplicationContext()).playList(
					tracks, index);

			if ((startActivity) && (ctx instanceof MainActivity)) {
				((MainActivity) ctx).showPlayFragment();
			}
		}
	}
	
	
	/**
	 * Like playTrack but with no startActivity flag and no network check. The play screen opens
	 * whenever ctx is a MainActivity.
	 */
	public static void playLocalList(Context ctx,
			List<Track> tracks, int index) {
		if (tracks != null && !tracks.isEmpty()) {
			XmPlayerManager.getInstance(ctx.getApplicationContext()).playList(
					tracks, index);
			
			if (ctx instanceof MainActivity) {
				((MainActivity) ctx).showPlayFragment();
			}
		}
	}
	
	/**
	 * True only when the track has a non-empty download path and a file exists at that path. A
	 * path whose file was deleted counts as not local. track must be non-null.
	 */
	private static boolean isLocalTrack(Track track){
		boolean isLocal = false;
		if(!TextUtils.isEmpty(track.getDownloadedSaveFilePath())){
			File file = new File(track.getDownloadedSaveFilePath());
			if (file.exists()) {
				isLocal = true;
			}
		}
		return isLocal;
	}

	/**
	 * Defaults startActivity to true.
	 */
	public static void playList(final Context ctx, final List<Track> tracks,
			final int index) {
		playList(ctx, tracks, index, true);
	}
	
	
	/**
	 * Only the track at index decides whether the confirmation is skipped, so index must lie
	 * within tracks or get throws before anything plays. For example, if tracks[2] is already on
	 * disk, playList(ctx, tracks, 2) plays at once even if later tracks need streaming.
	 */
	public static void playList(final Context ctx, final List<Track> tracks,
			final int index, boolean startActivity) {
		if (tracks != null && !tracks.isEmpty()) {

			if(isLocalTrack(tracks.get(index))){
				XmPlayerManager.getInstance(ctx.getApplicationContext()).playList(
						tracks, index);
			}else{
			
				confirmNetwork(new DialogBuilder.DialogCallback() {
	
					@Override
					public void onExecute() {
						XmPlayerManager.getInstance(ctx.getApplicationContext())
								.playList(tracks, index);
	
					}
				}, new DialogBuilder.DialogCallback() {
	
					@Override
					public void onExecute() {
						/*
						 * 点了取消还是要显示要播放的专辑的内容，但独听是不启动的
						 */
						XmPlayerManager.getInstance(ctx.getApplicationContext())
								.setPlayList(tracks, index);
	
					}
				});
			}

			if ((startActivity) && (ctx instanceof MainActivity)) {
				((MainActivity) ctx).showPlayFragment();
			}
		}
	}

	/**
	 * True only when the current sound is a Track with a set album, that album's id equals
	 * albumId, and the player is playing. A paused album gives false.
	 */
	public static boolean isAlbumPlaying(Context ctx, long albumId) {
		PlayableModel curSound = XmPlayerManager.getInstance(ctx).getCurrSound();
		if (curSound != null && curSound instanceof Track) {
			Track curTrack = (Track) curSound;
			if (XmPlayerManager.getInstance(ctx).isPlaying() && curTrack.getAlbum() != null
					&& curTrack.getAlbum().getAlbumId() == albumId) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Unlike playList, cancelling the network dialog here pauses the player instead of loading the
	 * list. The downloaded check uses DownloadTools on the chosen track.
	 */
	public static void playCommonList(final Context ctx, final CommonTrackList  data,final int position, boolean  startActivity) {
		
		// Any exception inside, including one from the cast or from reading the element at
		// position, ends the call with nothing played and nothing reported.
		try {
			if(position<=data.getTracks().size()){
				
				
				if(DownloadTools.isTrackDownloaded((Track) data.getTracks().get(position))){
					XmPlayerManager.getInstance(ctx).playList(data, position);
				}else{
					
		
					confirmNetwork(new DialogBuilder.DialogCallback() {
	
						@Override
						public void onExecute() {
							XmPlayerManager.getInstance(ctx).playList(data, position);
	
						}
					}, new DialogBuilder.DialogCallback() {
	
						@Override
						public void onExecute() {
							XmPlayerManager xmPlayerManager = XmPlayerManager.getInstance(ctx);
							xmPlayerManager.pause();
	
						}
					});
				}

				if ((startActivity) && (ctx instanceof MainActivity)) {
					((MainActivity) ctx).showPlayFragment();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Resumes the current list. Online sources go through the network check, and cancelling
	 * pauses. For other sources the current track is looked up: a downloaded one is played by its
	 * index, and anything else falls back to play().
	 */
	public static void play(final Context ctx) {
		final XmPlayerManager xmPlayerManager = XmPlayerManager
				.getInstance(ctx);
		if (xmPlayerManager.isOnlineSource()) {
			confirmNetwork(new DialogBuilder.DialogCallback() {
				
				@Override
				public void onExecute() {
					xmPlayerManager.play();
				}
			}, new DialogBuilder.DialogCallback() {
				
				@Override
				public void onExecute() {
					xmPlayerManager.pause();
				}
			});
		}else{
			int currentIndex = XmPlayerManager.getInstance(BaseApplication.getMyApplicationContext()).getCurrentIndex();
			Track track = XmPlayerManager.getInstance(BaseApplication.getMyApplicationContext()).getTrack(currentIndex);
        	boolean trackDownloaded = DownloadTools.isTrackDownloaded(track);
        	if(trackDownloaded){
        		xmPlayerManager.play(currentIndex);
        	}else{
        		xmPlayerManager.play();
        	}
		}
	}
	/**
	 * 播放当前播放列表中 index 位置的声音
	 */
	public static void play(final Context ctx,final int index) {
		Track track = XmPlayerManager.getInstance(BaseApplication.getMyApplicationContext()).getTrack(index);
		boolean trackDownloaded = DownloadTools.isTrackDownloaded(track);
		if(!trackDownloaded){
			// Cancel here stops the player rather than pausing it.
			confirmNetwork(new DialogBuilder.DialogCallback() {
				
				@Override
				public void onExecute() {
					XmPlayerManager.getInstance(ctx).play(index);
				}
			}, new DialogBuilder.DialogCallback() {
				
				@Override
				public void onExecute() {
					XmPlayerManager.getInstance(ctx).stop();
				}
			});
		}else{
			XmPlayerManager.getInstance(ctx).play(index);
		}
	}

	public static void playPre(final Context ctx) {
		final XmPlayerManager xmPlayerManager = XmPlayerManager
				.getInstance(ctx);
		if (xmPlayerManager.isOnlineSource()) {
			// No cancel callback is given, so declining the dialog runs nothing from this method.
			confirmNetwork(new DialogBuilder.DialogCallback() {
				
			@Override
			public void onExecute() {
				xmPlayerManager.playPre();
			}
			}, null);
		}else{
			xmPlayerManager.playPre();
		}
	}

	public static void playNext(final Context ctx) {
		final XmPlayerManager xmPlayerManager = XmPlayerManager
				.getInstance(ctx);
		if (xmPlayerManager.isOnlineSource()) {
			// As in playPre, declining runs no callback from here.
			confirmNetwork(new DialogBuilder.DialogCallback() {
				
				@Override
				public void onExecute() {
					xmPlayerManager.playNext();
				}
		}, null);
		}else{
			xmPlayerManager.playNext();
		}
	
	}

	public static void setCurrentTrack(Context ctx, Track t) {
	}

	/**
	 * Returns null both when nothing is current and when the current sound is a PlayableModel
	 * other than a Track.
	 */
	public static Track getCurTrack(Context context) {
		
		PlayableModel curSound = XmPlayerManager.getInstance(context)
				.getCurrSound();
		if (curSound == null) {
			return null;
		}
		if (curSound instanceof Track) {
			return (Track) curSound;
		}
		return null;
	}
	
	/**
	 * Compares the current sound using Track.equals, so t must be non-null. A null current sound
	 * gives false.
	 */
	public static boolean isCurrentTrack(Context ctx ,Track t) {
		XmPlayerManager xmp = XmPlayerManager.getInstance(ctx);
		PlayableModel curSound = xmp.getCurrSound();
		return t.equals(curSound);
	}
	
	/**
	 * Uses the same match as isCurrentTrack and also requires the player to be playing.
	 */
	public static boolean isCurrentTrackPlaying(Context ctx ,Track t) {
		XmPlayerManager xmp = XmPlayerManager.getInstance(ctx);
		PlayableModel curSound = xmp.getCurrSound();
		return t.equals(curSound) && xmp.isPlaying();
	}
	
	/**
	 * First looks for the id in the current play list and, if found, plays it there by index with
	 * no network check. Otherwise it fetches the track by id and plays it through playTrack, which
	 * does run the check.
	 */
	public static void goPlayByTrackId(final Context actContext, long trackId) {
		
		// Builds a probe Track that carries only the id. contains and indexOf find a listed track
		// only if Track.equals matches on that id.
		Track t = new Track();
		t.setDataId(trackId);
		XmPlayerManager xmp = XmPlayerManager.getInstance(actContext);
		boolean inList = false;
		if(xmp.getPlayList()!=null && xmp.getPlayList().contains(t)){
			int index = xmp.getPlayList().indexOf(t);
			if(index>=0){
				inList = true;
				xmp.play(index);
				if (actContext instanceof MainActivity) {
					((MainActivity) actContext).showPlayFragment();
				}
			}
		}	
		if(!inList){
			Map<String, String> params = new HashMap<String, String>();
			params.put("ids",""+trackId);
			
			CommonRequest.getBatchTracks(params, new IDataCallBack<BatchTrackList>() {
				
				@Override
				public void onSuccess(BatchTrackList trackList) {
					// Only the first returned track is played. An empty or missing result leaves
					// playback untouched, and so does an error.
					if(trackList!=null && trackList.getTracks()!=null&& !trackList.getTracks().isEmpty()){
						playTrack(actContext,trackList.getTracks().get(0),true);
					}
				}
				
				@Override
				public void onError(int code, String message) {
				}
			});
			
		}
		
	}
}
