/*
 * Exercises HlsDownloadThread.download, which fetches one segment URL into a BufferItem and
 * returns its byte count, or -1 on failure. One test reads from the TestHost server and checks the
 * buffer, the matching cache file and its removal by cleanUpCacheHLS. One counts attempts against
 * a local HttpServer that fails its first answers. One uses a raw socket that breaks a response
 * off midway and checks that no descriptor stays open on the cache file. Each test first resets
 * the cache directory.
 */
package com.ximalaya.ting.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ximalaya.ting.android.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class HlsDownloadThreadTest {

    @Test
    public void fetchesSegmentIntoBufferAndCacheFile() throws Exception {
        TestHost.startServer();
        // Sets the cache directory from the test application before any cache path is computed.
        XMediaPlayerConstants.resetCacheDir(RuntimeEnvironment.getApplication());
        String url = "http://media.openapi.test/audio/101001.mp3";
        BufferItem item = new BufferItem();

        int size = new HlsDownloadThread(url, item).download();

        // 312 s at the stand-in's 100 bytes a second
        assertEquals(31200, size);
        String text = new String(item.getBuffer(), StandardCharsets.US_ASCII);
        assertTrue(text.startsWith("OPENAPI-AUDIO 101001 312\n"));
        File file = new File(PlayerUtil.getHlsFilePath(url));
        // The cache file holds exactly the bytes handed to the buffer.
        assertArrayEquals(item.getBuffer(), Files.readAllBytes(file.toPath()));

        PlayerUtil.cleanUpCacheHLS();
        assertTrue(!file.exists());
    }

    @Test
    public void retriesAFailedSegmentUpToThreeTimes() throws Exception {
        XMediaPlayerConstants.resetCacheDir(RuntimeEnvironment.getApplication());
        final AtomicInteger hits = new AtomicInteger();
        final byte[] segment = "segment".getBytes(StandardCharsets.US_ASCII);
        // a segment server whose first two answers fail, and whose /bad segment always fails
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flaky.createContext("/", ex -> {
            // Trace: for /seg.ts hits 1 and 2 fail with 503 and hit 3 succeeds, three attempts;
            // after the reset /bad.ts fails on hits 1, 2 and 3 and download returns -1, so three
            // attempts is the cap.
            boolean fail = hits.incrementAndGet() < 3 || ex.getRequestURI().getPath().startsWith("/bad");
            // A length of -1 tells HttpServer to send no body.
            ex.sendResponseHeaders(fail ? 503 : 200, fail ? -1 : segment.length);
            if (!fail) {
                ex.getResponseBody().write(segment);
            }
            ex.close();
        });
        flaky.start();
        try {
            String base = "http://127.0.0.1:" + flaky.getAddress().getPort();
            BufferItem item = new BufferItem();
            assertEquals(segment.length, new HlsDownloadThread(base + "/seg.ts", item).download());
            assertEquals(3, hits.get());
            assertArrayEquals(segment, item.getBuffer());
            hits.set(0);
            assertEquals(-1, new HlsDownloadThread(base + "/bad.ts", new BufferItem()).download());
            assertEquals(3, hits.get());
        } finally {
            // In finally so a failed assertion does not leave the server bound.
            flaky.stop(0);
        }
    }

    @Test
    public void aSegmentBrokenOffMidwayLeavesNoFileOpen() throws Exception {
        XMediaPlayerConstants.resetCacheDir(RuntimeEnvironment.getApplication());
        // a segment server that announces 4096 bytes and drops the connection after 1024
        final ServerSocket broken = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(() -> {
            while (true) {
                try (Socket socket = broken.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    String line;
                    // Reads the request headers up to the blank line before answering.
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                    }
                    // Announces 4096 bytes but sends only 1024, so the client's read comes up
                    // short.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    socket.getOutputStream().write(new byte[1024]);
                    socket.getOutputStream().flush();
                    // Linger 0 makes the close at the end of the try send a reset instead of a
                    // normal end of stream, so the client sees an error mid-body.
                    socket.setSoLinger(true, 0);
                } catch (IOException e) {
                    // Closing broken in finally makes accept throw, which ends this thread so join
                    // can return.
                    return;
                }
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + broken.getLocalPort() + "/seg.ts";
            assertEquals(-1, new HlsDownloadThread(url, new BufferItem()).download());
            String file = PlayerUtil.getHlsFilePath(url);
            // On Linux /proc/self/fd holds one symbolic link per open descriptor, pointing at its
            // target; none may point at the segment's cache file.
            try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
                assertTrue("the segment's file is still open", fds.noneMatch(fd -> {
                    try {
                        return Files.readSymbolicLink(fd).toString().startsWith(file);
                    } catch (IOException e) {
                        // A descriptor closed between listing and reading its link is skipped.
                        return false;
                    }
                }));
            }
        } finally {
            broken.close();
            server.join();
        }
    }
}
