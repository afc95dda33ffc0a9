package com.ximalaya.ting.android.framework.download;

import android.text.TextUtils;

import com.ximalaya.ting.android.framework.util.HttpUrlUtil;
import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * One track download, run on Downloader's worker thread. It fetches the track's download URL into
 * the save path, going on from the bytes already on disk (HTTP Range), and keeps the track's sizes
 * and status current: 1 running, 2 paused (isRunning turned false), 3 error, 4 finished. Requests
 * are equal when their tracks have the same data id.
 */
public class Request implements Runnable {
    /**
     * 8 KiB per read.
     */
    private static final int BUFFER_SIZE = 8 * 1024;
    /** Least time between two progress reports (listeners and database). */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Track track;
    /** The stop flag: cleared by Downloader to pause or remove the task; polled while reading. */
    public volatile boolean isRunning = true;

    public Request(Track track) {
        this.track = track;
    }

    public Track getTrack() {
        return track;
    }

    @Override
    public void run() {
        Downloader downloader = Downloader.getCurrentInstance();
        // Paused or removed while it waited in the queue.
        if (!isRunning || track == null) {
            return;
        }
        // Marks this as the task being run; clearCurrent removes the mark only while it still
        // points here, so a later task keeps its own.
        downloader.currentExcutingTask = this;
        track.setDownloadStatus(1);
        downloader.onStart(this);
        downloader.updateDownloadInfo(this);

        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            File file = getSaveFile(downloader);
            // Saved before the request, so a later attempt finds this same file and resumes it.
            track.setDownloadedSaveFilePath(file.getAbsolutePath());
            // Bytes already on disk are the resume offset; a new file starts at 0.
            long downloaded = file.exists() ? file.length() : 0;

            connection = HttpUrlUtil.getHttpURLConnection(track.getDownloadUrl(), null);
            if (downloaded > 0) {
                // With 1 MiB on disk this asks for "bytes=1048576-", the rest of the file.
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            int code = connection.getResponseCode();
            long total;
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // "bytes 1048576-4194303/4194304" gives 4194304; without a usable header the total
                // is what's on disk plus this part's length.
                total = totalFromContentRange(connection.getHeaderField("Content-Range"), downloaded + connection.getContentLength());
            } else if (code == HttpURLConnection.HTTP_OK) {
                // The server ignored the range: start the file over.
                downloaded = 0;
                // getContentLength is -1 when the server sends no length; a total of 0 or less is
                // handled after the read.
                total = connection.getContentLength();
            } else if (code == 416 && downloaded > 0
                    && downloaded == totalFromContentRange(connection.getHeaderField("Content-Range"), -1)) {
                // Nothing left to fetch: the file on disk is already whole.
                total = downloaded;
            } else {
                if (code == 416) {
                    // The file on disk doesn't fit the server's: fetch it again next time.
                    file.delete();
                }
                // Caught below, so the track ends in status 3.
                throw new IOException("HTTP " + code + " for " + track.getDownloadUrl());
            }
            // An unknown total keeps the size stored before.
            if (total > 0) {
                track.setDownloadSize(total);
            }
            track.setDownloadedSize(downloaded);
            // Saves the sizes before any bytes are read.
            Util.updateTrackToDb(true, this, downloader);

            // Here 416 means the file on disk is already whole, so nothing is read.
            if (code != 416) {
                // Appends when resuming; after a 200, downloaded is 0 and the file is written from
                // the start.
                output = new FileOutputStream(file, downloaded > 0);
                input = connection.getInputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                long lastReport = System.currentTimeMillis();
                int n;
                // isRunning is checked before every read, so a pause takes effect after one more
                // buffer or once a blocked read returns.
                while (isRunning && (n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                    downloaded += n;
                    track.setDownloadedSize(downloaded);
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 500 ms, not after every 8 KiB buffer.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        downloader.updateProcessBar(this);
                        Util.updateTrackToDb(true, this, downloader);
                    }
                }
                output.flush();
            }

            // Stopped by Downloader: the bytes read so far stay on disk for a resume.
            if (!isRunning) {
                onStopped(downloader);
            } else if (total > 0 && downloaded < total) {
                // The stream ended before the total; thrown so the catch marks the track as
                // failed.
                throw new IOException("connection closed at " + downloaded + " of " + total + " bytes");
            } else {
                // With no known total, the bytes read are the size.
                if (total <= 0) {
                    track.setDownloadSize(downloaded);
                }
                track.setDownloadStatus(4);
                track.setDownloadTime(System.currentTimeMillis());
                Util.updateTrackToDb(true, this, downloader);
                // Cleared before the callbacks, so they see no task running.
                clearCurrent(downloader);
                downloader.updateProcessBar(this);
                downloader.onComplete(this);
                downloader.updateDownloadInfo(this);
            }
        } catch (Exception e) {
            // A failure after isRunning turned false counts as a pause, not an error.
            if (!isRunning) {
                onStopped(downloader);
            } else {
                // Kept resumable: the bytes on disk stay for the next attempt.
                track.setDownloadStatus(3);
                Util.updateTrackToDb(true, this, downloader);
                clearCurrent(downloader);
                downloader.onError(this);
                downloader.updateDownloadInfo(this);
            }
        } finally {
            closeQuietly(input);
            closeQuietly(output);
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every path, the early returns included, so no exit leaves this task marked
            // as current.
            clearCurrent(downloader);
        }
    }

    /**
     * isRunning turned false: a running task becomes paused. Downloader.start sets a task it
     * pre-empts back to 0 (waiting) itself, which is kept.
     */
    private void onStopped(Downloader downloader) {
        if (track.getDownloadStatus() == 1) {
            track.setDownloadStatus(2);
        }
        Util.updateTrackToDb(true, this, downloader);
        clearCurrent(downloader);
        downloader.updateDownloadInfo(this);
    }

    private void clearCurrent(Downloader downloader) {
        if (downloader.currentExcutingTask == this) {
            downloader.currentExcutingTask = null;
        }
    }

    /**
     * The file already chosen for this track, or a new one in the current save path named after
     * the URL's hash (with the URL's extension).
     */
    private File getSaveFile(Downloader downloader) throws IOException {
        // A path saved by an earlier attempt comes first, so a resume writes to the same file even
        // after the save path has changed.
        if (!TextUtils.isEmpty(track.getDownloadedSaveFilePath())) {
            return new File(track.getDownloadedSaveFilePath());
        }
        String url = track.getDownloadUrl();
        String name = Util.hashKeyForDisk(url) + extensionOf(url);
        String dir = StorageUtils.getCurSavePath();
        // With no current save path, the file goes to the disk cache folder.
        File file = TextUtils.isEmpty(dir) ? new File(Util.getDiskCacheDir(downloader.context, name)) : new File(dir, name);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("can't create " + parent);
        }
        return file;
    }

    private static String extensionOf(String url) {
        String path = url;
        // The query is dropped first, so a "?v=1.2" doesn't count as an extension.
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // The dot must be in the last path segment with at most 4 characters after it: "/a/b.mp3"
        // gives ".mp3", while "/a.b/c" and "/a/b.backup" give "".
        if (dot > slash && path.length() - dot <= 5) {
            return path.substring(dot);
        }
        return "";
    }

    /** The total of "bytes a-b/total", or fallback when the header is missing or "*". */
    private static long totalFromContentRange(String contentRange, long fallback) {
        if (contentRange != null) {
            int slash = contentRange.lastIndexOf('/');
            if (slash >= 0) {
                try {
                    return Long.parseLong(contentRange.substring(slash + 1).trim());
                } catch (NumberFormatException e) {
                    // "*": total unknown
                }
            }
        }
        return fallback;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Request)) {
            return false;
        }
        Track other = ((Request) o).track;
        // Requests with a null track equal only themselves; hashCode gives 0 for them, which stays
        // consistent.
        return track != null && other != null && track.getDataId() == other.getDataId();
    }

    @Override
    public int hashCode() {
        if (track == null) {
            return 0;
        }
        long id = track.getDataId();
        // Folds the 64-bit id into an int the way Long.hashCode does.
        return (int) (id ^ (id >>> 32));
    }
}
