package com.ximalaya.ting.android;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import openapi.OpenApiServer;

/**
 * Starts the open API stand-in and routes the JVM's HTTP to it (http.proxyHost/http.proxyPort),
 * and lets Robolectric's MediaPlayer "play" its audio: the duration comes from the audio's first
 * line ("OPENAPI-AUDIO id seconds"), read from the URL or from a downloaded file.
 */
public class TestHost {
    /** Preparation takes this long on the main looper's clock (use idleFor to pass it). */
    public static final int PREPARATION_DELAY_MS = 10;

    /**
     * Set once; later calls in the same class loader reuse the server and its port.
     */
    private static OpenApiServer sServer;

    /**
     * Starts the server once per class loader (Robolectric's sandbox), sets the proxy properties
     * and registers the media info; call it in each @Before, as Robolectric resets the
     * MediaPlayer shadow's statics between tests.
     */
    public static synchronized OpenApiServer startServer() throws IOException {
        if (sServer == null) {
            sServer = OpenApiServer.start();
        }
        // Set on every call; the default ProxySelector reads these, so plain HttpURLConnections,
        // the player's included when it has no proxy config, reach the server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
        registerMediaInfo();
        return sServer;
    }

    public static void registerMediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                int seconds = audioSeconds(sourceOf(source));
                // Null when the header can't be read, so the shadow has no info for this source;
                // seconds are turned into ms, e.g. 30 gives 30000.
                return seconds < 0 ? null : new ShadowMediaPlayer.MediaInfo(seconds * 1000, PREPARATION_DELAY_MS);
            }
        });
    }

    /**
     * A new process has no player manager yet: Robolectric keeps statics from test to test, so
     * the manager an earlier test bound to its own service is let go.
     */
    public static void newPlayerManager() throws ReflectiveOperationException {
        // Cleared by reflection; renaming the private field breaks this with NoSuchFieldException.
        Field f = XmPlayerManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static String sourceOf(DataSource source) {
        try {
            // The source string is a private Robolectric field; if it can't be read, sourceOf
            // gives null and the audio counts as unreadable.
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The seconds named by the audio's header line, or -1 when it can't be read. */
    private static int audioSeconds(String source) {
        if (source == null) {
            return -1;
        }
        try (InputStream in = open(source)) {
            // Only the first line is read, as ASCII.
            String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII)).readLine();
            String[] parts = line == null ? new String[0] : line.split(" ");
            // E.g. "OPENAPI-AUDIO 101001 30" gives 30; another word count or first word gives -1,
            // and a non-number throws NumberFormatException, caught below.
            return parts.length == 3 && parts[0].equals("OPENAPI-AUDIO") ? Integer.parseInt(parts[2]) : -1;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static InputStream open(String source) throws IOException {
        if (source.startsWith("http://")) {
            HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
            // Only the first 64 bytes are asked for, enough for the header line.
            c.setRequestProperty("Range", "bytes=0-63");
            return c.getInputStream();
        }
        // file: URIs are decoded through URI; anything else is taken as a plain path.
        return new FileInputStream(source.startsWith("file:") ? new File(URI.create(source)) : new File(source));
    }
}
