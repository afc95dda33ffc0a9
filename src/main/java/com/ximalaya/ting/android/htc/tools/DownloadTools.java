/*
 * Wraps the shared Downloader instance, adding a storage-permission check and a mobile-data
 * confirmation step. Each method fetches Downloader.getCurrentInstance() and does nothing when it
 * is null. When ToolUtil.isNetworkTypeNeedConfirm() is true, the add methods call the two-argument
 * addRequest with false and resume only from the dialog's accept callback. Resume and start go
 * through confirmNetwork, which either hands the action to DialogUtil or runs it at once.
 * Declining passes a null callback, so requests already queued stay as they are.
 */
package com.ximalaya.ting.android.htc.tools;

import android.Manifest;

import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.download.Request;
import com.ximalaya.ting.android.framework.util.ManagePermissionUtil;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.htc.HTCApplication;
import com.ximalaya.ting.android.htc.model.MyTrack;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

public class DownloadTools {
    public static boolean isTrackDownloaded(Track t) {
        Downloader downloader = Downloader.getCurrentInstance();
        if (downloader != null) {
            return downloader.isAddToDownload(t);
        } else {
            return false;
        }
    }

    public static void addTaskList(List<MyTrack> trackList) {
        // checkPermission also returns false when there is no Downloader, so this exits before any
        // request is built.
        if (!checkPermission()) {
            return;
        }
        final Downloader downloader = Downloader.getCurrentInstance();

        if (downloader == null || trackList == null) {
            return;
        }
        if (ToolUtil.isNetworkTypeNeedConfirm()) {
            // In both branches, items whose getTrack() is null are skipped.
            for (MyTrack myTrack : trackList) {
                if (myTrack.getTrack() != null) {
                    Request request = new Request(myTrack.getTrack());
                    downloader.addRequest(request, false);
                }
            }
            // One dialog covers the whole list, and its accept callback resumes all downloads, not
            // only the ones added here.
            DialogUtil.confirmEnableNetworkWithoutWifi(new DialogBuilder.DialogCallback() {
                @Override
                public void onExecute() {
                    downloader.resumeAllDownload();
                }
            }, null);
        } else {
            for (MyTrack myTrack : trackList) {
                if (myTrack.getTrack() != null) {
                    Request request = new Request(myTrack.getTrack());
                    downloader.addRequest(request);
                }
            }
        }
    }

    /**
     * Returns true once the request is handed to the Downloader, even if the user later declines
     * the mobile-data prompt; false means no permission or no Downloader.
     */
    public static boolean addTask(final Track t) {
        if (!checkPermission()) {
            return false;
        }
        Request request = new Request(t);
        final Downloader downloader = Downloader.getCurrentInstance();
        if (downloader != null) {
            if (ToolUtil.isNetworkTypeNeedConfirm()) {
                downloader.addRequest(request, false);
                DialogUtil.confirmEnableNetworkWithoutWifi(new DialogBuilder.DialogCallback() {
                    @Override
                    public void onExecute() {
                        downloader.resume(t);
                    }
                }, null);
            } else {
                downloader.addRequest(request);
            }
            return true;
        }
        return false;
    }

    /**
     * Needs a Downloader first, then asks ManagePermissionUtil for WRITE_EXTERNAL_STORAGE against
     * the top activity, with a message telling the user to grant storage access in system
     * settings.
     */
    private static boolean checkPermission() {
        Downloader downloader = Downloader.getCurrentInstance();

        if (downloader == null) {
            return false;
        }
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        return ManagePermissionUtil.checkPermission(HTCApplication.getTopActivity(),
                permission,
                345,
                "请到 \"设置\"-\"应用\"中找到我们的应用进行手动授权," +
                        "打开\"存储空间\"权限,才能进行操作");
    }

    public static void pauseAll(boolean notDoublePause) {
        Downloader downloader = Downloader.getCurrentInstance();
        if (downloader != null) {
            downloader.pauseAllDownload(notDoublePause);
        }
    }

    public static void pause(final Track t) {
        Downloader downloader = Downloader.getCurrentInstance();
        if (downloader != null) {
            downloader.pause(t);
        }
    }

    public static void resumeAll() {
        Downloader downloader = Downloader.getCurrentInstance();
        if (downloader != null) {
            confirmNetwork(new DialogBuilder.DialogCallback() {
                @Override
                public void onExecute() {
                    downloader.resumeAllDownload();
                }
            });
        }
    }

    public static void resume(final Track t) {
        Downloader downloader = Downloader.getCurrentInstance();
        if (downloader != null) {
            confirmNetwork(new DialogBuilder.DialogCallback() {
                @Override
                public void onExecute() {
                    downloader.resume(t);
                }
            });
        }
    }

    public static void start(final Track t) {
        Downloader downloader = Downloader.getCurrentInstance();
        if (downloader != null) {
            confirmNetwork(new DialogBuilder.DialogCallback() {
                @Override
                public void onExecute() {
                    downloader.start(t);
                }
            });
        }
    }

    /**
     * When confirmation is needed but there is no usable top activity, the callback never runs;
     * otherwise it runs immediately on the calling thread.
     */
    private static void confirmNetwork(DialogBuilder.DialogCallback callback) {
        if (ToolUtil.isNetworkTypeNeedConfirm()) {
            DialogUtil.confirmEnableNetworkWithoutWifi(callback, null);
        } else {
            callback.onExecute();
        }
    }

}
