/*
 * Hands download events to an IDataCallback on the thread of the Handler given at construction.
 * Each post method wraps the callback, the track and an event code in a runnable and posts it; the
 * runnable's run picks the callback method by that code. Codes 1 and 3 to 7 carry a track, while
 * code 8 carries none and calls onDelete.
 */
package com.ximalaya.ting.android.framework.download;

import android.os.Handler;

import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.concurrent.Executor;

public class ExecutorDelivery {
	/** Used for posting responses to the handler's thread. */
	private final Executor mResponsePoster;

	public ExecutorDelivery(final Handler handler) {
		// Posting rather than calling directly means the callback runs later on the handler's
		// thread, not on the caller's.
		mResponsePoster = new Executor() {
			@Override
			public void execute(Runnable command) {
				handler.post(command);
			}
		};
	}

	public void postDownloadProgress(IDataCallback callback, Track t) {
		mResponsePoster.execute(new ResponseDeliveryRunnable(callback, t, 1));
	}

	public void postStartNewTask(IDataCallback callback, Track t) {
		mResponsePoster.execute(new ResponseDeliveryRunnable(callback, t, 3));
	}

	public void postDownloadedTrack(IDataCallback callback, Track t) {
		mResponsePoster.execute(new ResponseDeliveryRunnable(callback, t, 4));
	}

	public void postUpdateTrack(IDataCallback callback, Track t) {
		mResponsePoster.execute(new ResponseDeliveryRunnable(callback, t, 5));
	}
	
	public void postCancelTrack(IDataCallback callback, Track t) {
		mResponsePoster.execute(new ResponseDeliveryRunnable(callback, t, 6));
	}
	
	public void postErrorTrack(IDataCallback callback, Track t) {
        mResponsePoster.execute(new ResponseDeliveryRunnable(callback, t, 7));
	}
	
	public void postDeleteTrack(IDataCallback callback) {
        mResponsePoster.execute(new ResponseDeliveryRunnable(callback, null, 8));
	}

	private class ResponseDeliveryRunnable implements Runnable {
		private IDataCallback callback;
		private Track track;
		private int code;

		public ResponseDeliveryRunnable(IDataCallback callback, Track t, int code) {
			this.callback = callback;
			this.track = t;
			this.code = code;
		}

		@Override
		public void run() {
			// A code with no branch, such as 2, does nothing; each post method fixes its own code,
			// so only listed codes arrive.
			if (code == 1) {
				callback.onDownloadProgress(track);
			} else if (code == 3) {
				callback.onStartNewTask(track);
			} else if (code == 4) {
				callback.onComplete(track);
			} else if (code == 5) {
				callback.onUpdateTrack(track);
			} else if (code == 6) {
				callback.onCancel(track);
			} else if (code == 7) {
				callback.onError(track);
			} else if (code == 8) {
				callback.onDelete();
			}
		}
	}
}
