package com.ximalaya.ting.android.htc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ximalaya.ting.android.htc.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * The start command (see README): starts the app in its host, Robolectric, prints the texts of
 * the first screen and saves a picture of the window to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * Every assertion-free step here only produces output; the test passes as long as launching,
     * drawing and writing the file do not throw.
     */
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch();
        // two more seconds for the covers and banners on their way
        final long end = System.currentTimeMillis() + 2000;
        // The condition depends only on the clock, so AppHost.waitFor serves as a plain two-second
        // wait with the app running.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        View root = activity.getWindow().getDecorView();
        for (String text : AppHost.texts(root)) {
            System.out.println(text);
        }
        // At w360dp-h640dp and xhdpi (2 pixels per dp) the screen is 720 by 1280 pixels. The
        // bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what makes this draw paint real pixels into the
        // bitmap.
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target/ does not exist there.
        File file = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
