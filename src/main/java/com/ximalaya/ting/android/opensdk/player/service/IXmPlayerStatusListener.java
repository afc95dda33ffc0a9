/*
 * Callback contract for player state changes: start, pause, stop, completion, preparation, track
 * switches from the previous to the current model, play progress, buffering and errors. onError
 * returns a boolean result to its caller.
 */
package com.ximalaya.ting.android.opensdk.player.service;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;

public interface IXmPlayerStatusListener {

	public void onPlayStart();

	public void onPlayPause();

	public void onPlayStop();

	public void onSoundPlayComplete();

	public void onSoundPrepared();

	public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel);

	/**
	 * 播放进度回调
	 * 
	 * @param currPos
	 *            当前已播放时间
	 * @param duration
	 *            全长
	 */
	public void onPlayProgress(int currPos, int duration);

	public boolean onError(XmPlayerException exception);

	public void onBufferingStart();

	public void onBufferingStop();

	public void onBufferProgress(int percent);
}
