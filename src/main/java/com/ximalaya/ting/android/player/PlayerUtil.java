package com.ximalaya.ting.android.player;

import android.text.TextUtils;

import com.ximalaya.ting.android.opensdk.httputil.Config;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Player helpers: HTTP connections for audio data, and the cache files named after their URL.
 */
public class PlayerUtil {
    private static volatile Config sHttpConfig;

    /** The proxy and timeouts the player's own connections use; null means the defaults. */
    public static void setHttpConfig(Config config) {
        sHttpConfig = config;
    }

    /**
     * Opens (without connecting) a connection to url, through the configured proxy if any.
     * Throws MalformedURLException for a bad url.
     */
    public static HttpURLConnection getHttpURLConnection(String url) throws IOException {
        // Read once, so a concurrent setHttpConfig cannot change the config between the proxy
        // check and the timeouts.
        Config config = sHttpConfig;
        URL u = new URL(url);
        HttpURLConnection conn;
        // The proxy is used only with a non-empty host and a positive port; otherwise
        // openConnection() follows the JVM's default proxy settings.
        if (config != null && config.useProxy && !TextUtils.isEmpty(config.proxyHost)
                && config.proxyPort > 0) {
            conn = (HttpURLConnection) u.openConnection(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(config.proxyHost, config.proxyPort)));
        } else {
            conn = (HttpURLConnection) u.openConnection();
        }
        // Without a config, the timeouts come from a fresh Config's defaults.
        Config c = config != null ? config : new Config();
        conn.setConnectTimeout(c.connectionTimeOut);
        conn.setReadTimeout(c.readTimeOut);
        return conn;
    }

    /**
     * The cache file of an HLS segment: the md5 of its url in the HLS cache dir (the system temp
     * dir before XMediaPlayerConstants.resetCacheDir ran).
     */
    public static String getHlsFilePath(String url) {
        String dir = XMediaPlayerConstants.getHlsCacheDir();
        if (dir == null)
            dir = System.getProperty("java.io.tmpdir");
        // The same url always maps to the same file name, so a segment downloaded once is found
        // again.
        return new File(dir, MD5.md5(url)).getAbsolutePath();
    }

    /** Deletes every cached HLS segment. */
    public static void cleanUpCacheHLS() {
        // Does nothing before resetCacheDir ran, as the dir is null then.
        deleteFiles(XMediaPlayerConstants.getHlsCacheDir(), null);
    }

    /** Deletes the cached sounds except the one of keepUrl (which may be null). */
    public static void cleanUpCacheSound(String keepUrl) {
        // Kept files are matched by name prefix, the md5 of keepUrl; an empty keepUrl keeps
        // nothing.
        String keep = TextUtils.isEmpty(keepUrl) ? null : MD5.md5(keepUrl);
        deleteFiles(XMediaPlayerConstants.getSoundCacheDir(), keep);
    }

    /** Deletes the files of dir whose name does not start with keepPrefix. */
    private static void deleteFiles(String dir, String keepPrefix) {
        if (dir == null)
            return;
        File[] files = new File(dir).listFiles();
        // listFiles gives null when the dir is missing or cannot be read.
        if (files == null)
            return;
        for (File f : files) {
            // Subdirectories are never removed, and a failed delete is ignored.
            if (f.isFile() && (keepPrefix == null || !f.getName().startsWith(keepPrefix)))
                f.delete();
        }
    }
}
