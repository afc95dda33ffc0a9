/*
 * Shows one listen list, a column of albums or tracks, under a header with its title, intro and
 * editor. The "id", "title" and "contentType" arguments choose the column and the row adapter:
 * type 2 plays tracks, type 1 opens albums. loadData fetches the column detail, reveals the
 * header, and passes the reply to setAlbumData or setTrackData by its own content type. The track
 * path makes a second batch request to turn the column's track ids into full Track rows. Between
 * onResume and onPause the fragment listens to the player and redraws rows on playback changes.
 */
package com.ximalaya.ting.android.htc.fragment.finding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ximalaya.ting.android.framework.adapter.HolderAdapter;
import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.listenList.ListenAlbumAdaper;
import com.ximalaya.ting.android.htc.adapter.listenList.ListenTrackAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.fragment.album.AlbumFragment;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.column.ColumnDetail;
import com.ximalaya.ting.android.opensdk.model.column.ColumnDetailAlbum;
import com.ximalaya.ting.android.opensdk.model.column.ColumnDetailTrack;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 听单详情fragment
 *
 */
public class ListenListDetailFragment extends BaseFragment2 implements
        IXmPlayerStatusListener {

    private ListView mListView;
    /**
     * ListenTrackAdapter for type 2, ListenAlbumAdaper for type 1, and null for any other type,
     * which is why every use checks for null.
     */
    private HolderAdapter mAdapter;
    private long mId;
    private View view_listen_header;
    /**
     * Set by loadData, then cleared by the error callback or by setAlbumData/setTrackData once
     * they run.
     */
    private boolean mIsLoading;
    private TextView title;
    private TextView info;
    private TextView editor;
    private int mContentType = 0;
    /**
     * Header title taken from the arguments, not from the server reply.
     */
    private String title_string;
    private View dividerView;

    public ListenListDetailFragment() {
        super(true, null);
    }

    public ListenListDetailFragment(boolean canSlided,
            SlideView.IOnFinishListener finishListener) {
        super(canSlided, finishListener);
    }

    @Override
    protected View getNoContentView() {
        // The no-content view shows a loading message rather than an empty notice.
        View noContentView = View.inflate(getActivity(),
                R.layout.view_no_content, null);
        ((TextView) noContentView.findViewById(R.id.textView1))
                .setText("正在加载....");
        return noContentView;
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        mListView = (ListView) findViewById(R.id.listview);

        view_listen_header = LayoutInflater.from(getActivity()).inflate(
                R.layout.view_listen_header, null);
        // The inflated header sits inside a wrapper layout, so it can be set to GONE without
        // removing the header the ListView holds.
        LinearLayout headerView = new LinearLayout(getActivity());
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.addView(view_listen_header);

        // Hidden until column data arrives; the success callback shows it.
        view_listen_header.setVisibility(View.GONE);
        // The header is added before setAdapter, which older ListView versions require.
        mListView.addHeaderView(headerView);
        title = (TextView) view_listen_header.findViewById(R.id.title);
        info = (TextView) view_listen_header.findViewById(R.id.info);
        editor = (TextView) view_listen_header.findViewById(R.id.editor);
        dividerView = findViewById(R.id.view_divide);
        setTitle("听单详情");
        if (bundle != null) {
            // A missing id reads as 0.
            mId = bundle.getLong("id");
            title_string = bundle.getString("title");
            mContentType = bundle.getInt("contentType");
            // 2: track list, 1: album list
            if (mContentType == 2) {
                mAdapter = new ListenTrackAdapter(getActivity(),
                        new ArrayList<Track>(), ListenListDetailFragment.this);
            } else if (mContentType == 1) {
                mAdapter = new ListenAlbumAdaper(getActivity(),
                        new ArrayList<Object>(), ListenListDetailFragment.this);
            }

            mListView.setAdapter(mAdapter);
            mListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView,
                                View view, int position, long l) {
                            int listPos = position
                                    - mListView.getHeaderViewsCount();
                            // Subtracting the header count maps the row position to an adapter
                            // index; header taps give a negative index and are ignored.
                            if (OneClickHelper.getInstance().onClick(view)
                                    && listPos >= 0
                                    && listPos < mAdapter.getCount()) {

                                if (mContentType == 2) {
                                    PlayTools.playList(getActivity(),
                                            mAdapter.getListData(), listPos);
                                } else {
                                    // Any type other than 2 takes this path, and toAlbum ignores
                                    // items that are not Album objects.
                                    toAlbum(mAdapter.getItem(listPos), view);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onPause() {
        // Listening stops while paused; resume registers again and redraws rows to catch playback
        // changes missed in between.
        XmPlayerManager.getInstance(getActivity())
                .removePlayerStatusListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        XmPlayerManager.getInstance(getActivity()).addPlayerStatusListener(
                this);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void toAlbum(Object item, View view) {

        if (item instanceof Album) {
            Album album = (Album) item;

            Bundle args = new Bundle();
            // The album reaches AlbumFragment as a JSON string under the "album" key.
            args.putString("album", new Gson().toJson(album));

            startFragment(AlbumFragment.class, args);
        }
    }

    @Override
    protected void loadData() {
        if (mIsLoading)
            return;
        mIsLoading = true;
        Map<String, String> params = new HashMap<String, String>();
        // The column id is sent as a decimal string, because the parameter map holds only strings.
        params.put(DTransferConstants.ID, "" + mId);

        CommonRequest.getComlumnDetail(params,
                new IDataCallBack<ColumnDetail>() {

                    @Override
                    public void onSuccess(final ColumnDetail object) {
                        doAfterAnimation(new IHandleOk() {
                            @Override
                            public void onReady() {
                                view_listen_header.setVisibility(View.VISIBLE);
                                dividerView.setVisibility(View.VISIBLE);
                                // Which setter runs, and the cast it gets, depend on the reply's
                                // own content type, not on mContentType.
                                if (object.getColumnContentType() == 1) {
                                    setAlbumData((ColumnDetailAlbum) object);
                                } else if (object.getColumnContentType() == 2) {
                                    setTrackData((ColumnDetailTrack) object);
                                }
                                onPageLoadingCompleted(LoadCompleteType.OK);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        // On failure the flag is cleared, existing rows are dropped and the
                        // network-error state is shown.
                        mIsLoading = false;
                        if (canUpdateUi()) {
                            if (mAdapter != null) {
                                mAdapter.clear();
                            }
                            onPageLoadingCompleted(LoadCompleteType.NETWOEKERROR);
                            showToastShort(R.string.net_error);
                        }
                    }
                });
    }

    private void setAlbumData(ColumnDetailAlbum object) {
        title.setText(title_string);
        info.setText(object.getColumnIntro());
        // In the album layout the editor's name follows a dash line; the track layout shows the
        // bare name.
        editor.setText("————" + object.getColumnEditor().getNickName());
        if (mAdapter != null) {
            mAdapter.clear();
            mIsLoading = false;
            if (canUpdateUi()) {
                // OK is set first, and an empty album list then switches the page to the
                // no-content state.
                onPageLoadingCompleted(LoadCompleteType.OK);
                if (object == null || object.getAlbumList() == null
                        || object.getAlbumList().isEmpty()) {
                    onPageLoadingCompleted(LoadCompleteType.NOCONTENT);
                } else {
                    mAdapter.addListData(object.getAlbumList());
                }
            }
        }
    }

    private void setTrackData(ColumnDetailTrack object) {
        title.setText(title_string);
        info.setText(object.getColumnIntro());
        editor.setText(object.getColumnEditor().getNickName());
        if (mAdapter != null) {
            // Rows are cleared here, before the batch request, and the batch reply then appends
            // the full tracks.
            mAdapter.clear();
            mIsLoading = false;
            if (canUpdateUi()) {
                onPageLoadingCompleted(LoadCompleteType.OK);
                if (object == null || object.getTrackList() == null || object.getTrackList().isEmpty()) {
                    onPageLoadingCompleted(LoadCompleteType.NOCONTENT);
                } else {
                    if (object.getTrackList().size() > 0) {
                        // Only the data ids are read from the column's tracks; the list is filled
                        // with Track objects from getBatchTracks.
                        Map<String, String> specificParams = new HashMap<String, String>();
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < object.getTrackList().size(); i++) {
                            buffer.append(object.getTrackList().get(i).getDataId());
                            buffer.append(",");
                        }
                        // Ids 11, 22 and 33 build "11,22,33,", and dropping the last character
                        // gives "11,22,33"; the else branch guarantees at least one id.
                        String tracksIds = buffer.substring(0,buffer.length()-1);

                        specificParams.put(DTransferConstants.TRACK_IDS,tracksIds);
                        CommonRequest.getBatchTracks(specificParams, new IDataCallBack<BatchTrackList>() {
                            @Override
                            public void onSuccess(BatchTrackList object) {
                                mAdapter.addListData(object.getTracks());
                            }

                            @Override
                            public void onError(int code, String message) {
                                // The rows never came: shown as a failed column reply, which a
                                // tap on the error view asks for again.
                                if (canUpdateUi()) {
                                    onPageLoadingCompleted(LoadCompleteType.NETWOEKERROR);
                                    showToastShort(R.string.net_error);
                                }
                            }
                        });
                    }

                }
            }

        }
    }

    @Override
    public int getContainerLayoutId() {
        return R.layout.fra_listen_detail;
    }

    @Override
    public void onPlayStart() {
        // Play start, pause, stop, completion, sound switch and player errors all redraw the
        // visible rows so they can show the current playback state; preparing, buffering and
        // progress updates are ignored.
        notifyAdapter();
    }

    @Override
    public void onPlayPause() {
        notifyAdapter();
    }

    @Override
    public void onPlayStop() {
        notifyAdapter();
    }

    @Override
    public void onSoundPlayComplete() {
        notifyAdapter();
    }

    @Override
    public void onSoundPrepared() {

    }

    @Override
    public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {
        notifyAdapter();
    }

    @Override
    public void onBufferingStart() {

    }

    @Override
    public void onBufferingStop() {

    }

    @Override
    public void onBufferProgress(int percent) {

    }

    @Override
    public void onPlayProgress(int currPos, int duration) {

    }

    @Override
    public boolean onError(XmPlayerException e) {
        notifyAdapter();
        return false;
    }

    private void notifyAdapter() {
        // Null-safe because the adapter is absent for unknown content types and before initUi.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

}
