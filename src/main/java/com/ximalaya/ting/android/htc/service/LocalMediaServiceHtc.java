/*
 * Extends the local player service with the app's own responses to three player events. A playback
 * error asks the user to retry. A finished sound resets the sleep-timer choice. A switch to a
 * mobile network pauses downloads and online playback while Wi-Fi-only is on, then asks before
 * going on. Playback actions all go through the XmPlayerManager instance for this service's
 * context.
 */
package com.ximalaya.ting.android.htc.service;

import android.app.Activity;
import android.widget.Toast;

import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.player.LocalMediaService;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.tools.DialogSettingUtil;
import com.ximalaya.ting.android.htc.tools.DialogUtil;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.htc.tools.HTCViewUtil;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;
import com.ximalaya.ting.android.opensdk.util.NetworkType;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

public class LocalMediaServiceHtc extends LocalMediaService {
	@Override
	public boolean onError(XmPlayerException exception) {
		String msg = "发生网络错误，是否重试？";
		Activity act = BaseApplication.getTopActivity();
		// A dialog needs a live activity window, so when there is no top activity, or it is
		// finishing, the message falls back to a long toast.
		if(act != null && !act.isFinishing()){
			HTCViewUtil.createDialog(act).setMessage(msg).setOkBtn("重试", new DialogBuilder.DialogCallback() {
				
				@Override
				public void onExecute() {
					XmPlayerManager xpm= XmPlayerManager.getInstance(getApplicationContext());
					// The retry button toggles: it pauses if the player is still playing, and
					// otherwise calls play.
					if(xpm.isPlaying()){
						xpm.pause();
					}else{
						XmPlayerManager.getInstance(getApplicationContext()).play();
					}
				}
			}).showConfirm();
		}else{
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		// The prompt is only an addition; the error still goes to the base service, and its result
		// is returned.
		return super.onError(exception);
	}
	
	@Override
	public void onSoundPlayComplete() {
		// Saving resets the timer setting to 0, and the player plays the list in order again, so a
		// one-track sleep choice does not carry over to the next sound.
		DialogSettingUtil dialogSettingUtil=new DialogSettingUtil(getApplication());
		dialogSettingUtil.saveSetting();
		XmPlayerManager.getInstance(getApplicationContext()).setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST);
	}
	
	@Override
	public void onNetWorkChange(NetworkType.NetWorkType netType) {
		// Acts only on a usable network that is not Wi-Fi, so losing the network or joining Wi-Fi
		// changes nothing here.
		if(netType != NetworkType.NetWorkType.NETWORKTYPE_INVALID && netType != NetworkType.NetWorkType.NETWORKTYPE_WIFI ){
			// When nothing is saved, the Wi-Fi-only rule counts as on.
			boolean onlyWifi = SharedPreferencesUtil.getInstance(getApplication()).getBoolean(ALiPrefConstants.IS_ENABLE_NETWORK_ONLY_WIFI, true);
			if(onlyWifi){
				final XmPlayerManager xmp = XmPlayerManager.getInstance(getApplication());
				final Downloader downloader = Downloader.getCurrentInstance();
				boolean isPlayOnline = false;
				boolean isDownloading = false;
				// Whether a download was running is read before the pause below, so the prompt
				// reflects the state before pausing; with no downloader, it counts as not
				// downloading.
				if(downloader != null){
					isDownloading = downloader.hasDownloadingTask();
				}
				DownloadTools.pauseAll(true);
				// Only playback from an online source is paused and prompted for; other sources
				// keep playing.
				if(xmp.isPlaying()){
					if(xmp.isOnlineSource()){
						isPlayOnline = true;
						xmp.pause();
					}
				}
				// A running download takes priority, and its prompt both resumes downloads and
				// calls play. Playback alone gets a prompt that only calls play, and with neither,
				// nothing is shown.
				if(isDownloading){
					DialogUtil.confirmEnableNetworkWithoutWifi(new DialogBuilder.DialogCallback() {
						@Override
						public void onExecute() {
							downloader.resumeAllDownload();
							xmp.play();
						}
					}, null);
					
				}else if(isPlayOnline){
					DialogUtil.confirmEnableNetworkWithoutWifi(new DialogBuilder.DialogCallback() {
						@Override
						public void onExecute() {
							xmp.play();
						}
					}, null);
				}
			}
		}
	}
}
