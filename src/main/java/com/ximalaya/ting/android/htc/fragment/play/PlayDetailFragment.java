/*
 * Shows the current track's large cover inside a parent PlayFragment and passes the loaded image
 * up for the parent's blurred background. The cover is sized once before its first draw. It is
 * reloaded through loadData on track switch, on hidden-state changes, and on resume or becoming
 * visible when the current track differs from the cached one. The player listener is registered in
 * resumeMe and removed in pauseMe, which onPause calls.
 */
package com.ximalaya.ting.android.htc.fragment.play;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

public class PlayDetailFragment extends BaseFragment2 implements IXmPlayerStatusListener {
    /**
     * Track whose cover was last requested. resumeMe compares against it with equals, and
     * onDestroyView nulls it so a recreated view reloads.
     */
    private Track mCurTrack;
    private ImageView mCover;

    @Override
    protected View getLoadingView() {
        return null;
    }

    @Override
    protected View getNoContentView() {
        return null;
    }

    @Override
    protected View getNetworkErrorView() {
        return null;
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {
        setShallLoadDataInit(false);
        mCover = (ImageView) findViewById(R.id.cover);

        final int screenWidth = BaseUtil.getScreenWidth(getActivity());
        final int screenHeight = BaseUtil.getScreenHeight(getActivity());

        // The listener removes itself first, so the sizing runs once. Returning false cancels that
        // draw pass so the next pass uses the new layout params.
        mCover.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mCover.getViewTreeObserver().removeOnPreDrawListener(this);
                // The side is the smaller of 60% of screen width and screen height minus 143dp
                // (20+36+48+27+12). Example: width 1080 gives 648. Height 1920 at density 3 gives
                // 1920 - 429 = 1491, so the cover is 648 by 648.
                int coverSize = (int) (screenWidth * 0.6);
                int shouldSize = screenHeight - BaseUtil.dp2px(getActivity(), 20 + 36 + 48 + 27 + 12);
                coverSize = coverSize > shouldSize ? shouldSize : coverSize;
                ViewGroup.LayoutParams rlp = mCover.getLayoutParams();
                rlp.width = coverSize;
                rlp.height = coverSize;
                mCover.setLayoutParams(rlp);
                return false;
            }
        });

    }

    @Override
    protected void loadData() {
        mCurTrack = PlayTools.getCurTrack(getActivity());

        if (mCurTrack != null) {
            // The image load is deferred through doAfterAnimation. A null current track leaves the
            // previous cover in place.
            doAfterAnimation(new IHandleOk() {
                @Override
                public void onReady() {
                    ImageManager.from(getActivity()).displayImage(mCover, mCurTrack.getCoverUrlLarge(), R.drawable.bg_player_cover, new ImageManager.DisplayCallback() {
                        @Override
                        public void onCompleteDisplay(String url, Bitmap bm) {
                            // The cast assumes the parent is a PlayFragment. The drawable comes
                            // from mCover after display completes, not from the callback bitmap.
                            if (getParentFragment() != null) {
                                ((PlayFragment) getParentFragment()).setBlurBackground(url, mCover.getDrawable());
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both hiding and showing, so the cover is re-requested either way.
        loadData();
    }

    @Override
    public int getContainerLayoutId() {
        return R.layout.fra_player_detail;
    }

    @Override
    public void onPlayStart() {
    }

    @Override
    public void onPlayPause() {
    }

    @Override
    public void onPlayStop() {
    }

    @Override
    public void onSoundPlayComplete() {
    }

    @Override
    public void onSoundPrepared() {
    }

    @Override
    public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {
        // Only reloads while canUpdateUi() allows it. A switch while the view is gone is caught
        // later by resumeMe's track comparison.
        if (canUpdateUi()) {
            loadData();
        }
    }

    @Override
    public void onBufferingStart() {
    }

    @Override
    public void onBufferingStop() {
    }

    @Override
    public void onBufferProgress(int progress) {
    }

    @Override
    public void onPlayProgress(int currPos, int duration) {
    }

    @Override
    public boolean onError(XmPlayerException e) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeMe();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseMe();
    }

    private void pauseMe() {
        XmPlayerManager.getInstance(getActivity()).removePlayerStatusListener(this);
    }

    private void resumeMe() {
        XmPlayerManager.getInstance(getActivity()).addPlayerStatusListener(this);
        Track currTrack = PlayTools.getCurTrack(getActivity());
        // Skips the reload when the current track equals the cached one, which avoids a fresh
        // image load on every resume.
        if (currTrack != null && !currTrack.equals(mCurTrack)) {
            loadData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (canUpdateUi()) {
            // Becoming visible re-registers and may reload. Becoming hidden runs the full onPause,
            // which also removes the player listener.
            if (isVisibleToUser) {
                resumeMe();
            } else {
                onPause();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mCurTrack = null;
    }

}
