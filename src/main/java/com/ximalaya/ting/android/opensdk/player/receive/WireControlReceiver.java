/*
 * Turns media-button broadcasts, such as those from wired headset buttons, into player commands,
 * but only while the player service instance exists. Only key-release events are acted on.
 * Dedicated previous, next, play and pause keys map straight to service calls. The headset hook
 * and play/pause key count presses within a 400 ms window, using static flags and a
 * Timer-scheduled task that reads them once the window closes. Ordered broadcasts are then
 * aborted.
 */
package com.ximalaya.ting.android.opensdk.player.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.ximalaya.ting.android.opensdk.player.service.XmPlayerService;
import com.ximalaya.ting.android.opensdk.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

//监听耳机按钮
public class WireControlReceiver extends BroadcastReceiver {
    private final static String TAG = WireControlReceiver.class.getSimpleName();
    /**
     * Message code the timer task posts to the handler so that playNext runs on the handler's
     * thread rather than the Timer thread.
     */
    private final static int CLICK_TWO_TIMES = 3001;
    /**
     * Static so the pending task, timer and press flags carry over between broadcasts, which may
     * each reach a new receiver instance.
     */
    private static TimerTask task;
    private static Timer timer;
    /**
     * These flags record how many presses the current window has seen, and the timer task clears
     * all three together.
     */
    private static boolean firstTime = false;
    private static boolean secondTime = false;
    private static boolean thirdTime = false;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        final XmPlayerService service = XmPlayerService.getPlayerSrvice();
        if (service == null)
            return;
        boolean isActionMediaButton = Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction());
        if (isActionMediaButton) {
            // The no-argument Handler binds to the looper of the thread running onReceive.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case CLICK_TWO_TIMES:
                        super.handleMessage(msg);
                        service.playNext();
                        break;
                    }
                }
            };
            // A new task is built on each broadcast, but only the one scheduled by the latest
            // press runs, because every press cancels the previous timer. A single press only logs
            // here, since play/pause was already toggled. A triple press only logs, since playPre
            // already ran.
            task = new TimerTask() {
                @Override
                public void run() {
                    if (thirdTime) {
                        //3次
                        Logger.d(TAG, "按键3次");
                    } else if (secondTime) {
                        Logger.d(TAG, "按键2次");
                        handler.sendEmptyMessage(CLICK_TWO_TIMES);
                    } else if (firstTime) {
                        Logger.d(TAG, "按键一次");
                    }
                    // Resetting the flags lets the next press start a fresh sequence.
                    firstTime = false;
                    secondTime = false;
                    thirdTime = false;
                    timer = null;
                }
            };
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            // Acting only on ACTION_UP handles each down/up pair once.
            boolean isActionUp = KeyEvent.ACTION_UP == event.getAction();
            if (isActionUp) {
                int keycode = event.getKeyCode();
                // For example, a down time of 1000 ms and an event time of 3500 ms gives 2500,
                // which is above 2000, so it counts as a long press. For previous and next, a long
                // press does nothing.
                boolean isLongPress = event.getEventTime() - event.getDownTime() > 2000;

                switch (keycode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (false == firstTime) {
                        firstTime = true;
                        if (service.isPlaying()) {
                            service.pausePlay();
                        } else {
                            try {
                                service.startPlay();
                            } catch (Exception e) {
                                // If startPlay throws, break leaves the switch before a timer is
                                // scheduled.
                                break;
                            }
                        }
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        timer = new Timer();
                        // Example: presses at 0 ms and 300 ms. The second press reschedules the
                        // task to 700 ms, where secondTime is set, so playNext is posted.
                        timer.schedule(task, 400);
                    } else if (false == secondTime) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        timer = new Timer();
                        timer.schedule(task, 400);
                        secondTime = true;
                    } else if (false == thirdTime) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        timer = new Timer();
                        timer.schedule(task, 400);
                        thirdTime = true;
                        service.playPre();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (isLongPress) {
                        // TODO: 长按 表示什么意思
                    } else {
                        service.playPre();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (isLongPress) {
                        // TODO:长按表示什么意思
                    } else {
                        service.playNext();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    service.startPlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    service.pausePlay();
                    break;
                }

                try {
                    // abortBroadcast is valid only for ordered broadcasts and stops lower-priority
                    // receivers from getting the same key. Any exception is swallowed.
                    if (isOrderedBroadcast()) {
                        abortBroadcast();
                    }
                } catch (Exception e) {
                }
            }

        }
    }
}
