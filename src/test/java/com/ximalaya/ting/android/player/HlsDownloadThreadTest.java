package com.ximalaya.ting.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ximalaya.ting.android.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HlsDownloadThreadTest {

    @Test
    public void fetchesSegmentIntoBufferAndCacheFile() throws Exception {
        TestHost.startServer();
        XMediaPlayerConstants.resetCacheDir(RuntimeEnvironment.getApplication());
        String url = "http://media.openapi.test/audio/101001.mp3";
        BufferItem item = new BufferItem();

        int size = new HlsDownloadThread(url, item).download();

        // 312 s at the stand-in's 100 bytes a second
        assertEquals(31200, size);
        String text = new String(item.getBuffer(), StandardCharsets.US_ASCII);
        assertTrue(text.startsWith("OPENAPI-AUDIO 101001 312\n"));
        File file = new File(PlayerUtil.getHlsFilePath(url));
        assertArrayEquals(item.getBuffer(), Files.readAllBytes(file.toPath()));

        PlayerUtil.cleanUpCacheHLS();
        assertTrue(!file.exists());
    }
}
