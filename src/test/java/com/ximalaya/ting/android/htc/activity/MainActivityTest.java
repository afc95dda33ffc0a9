package com.ximalaya.ting.android.htc.activity;

import static org.junit.Assert.assertTrue;

import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.htc.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host is settled after every test, whether it passed or failed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    /** The start job: the launcher shows the find tab with recommended albums from the stand-in. */
    @Test
    public void startShowsRecommendedAlbumsFromTheServer() throws Exception {
        // Declared final so the anonymous Callable below can read it.
        final MainActivity activity = AppHost.launch();
        List<String> texts = AppHost.texts(activity.getWindow().getDecorView());
        // The message lists every text found, so a failure shows what the screen held.
        assertTrue(texts.toString(), texts.contains("发现") && texts.contains("我的") && texts.contains("设置"));
        assertTrue(texts.toString(), texts.contains("Stories") && texts.contains("Harbour Lights"));
        // The bundled first page has no covers: a cover in the cache came with the server's answer.
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ImageManager.from(activity).getFromMemCache("http://media.openapi.test/cover/a101.png") != null;
            }
        }));
    }
}
