/*
 * Runs the launcher activity against a freshly started API server, waits for its first list to
 * answer, then draws the whole window into a bitmap and writes it as a PNG. The spice binding must
 * come before the activity is built so that its requests reach a service.
 */
package pl.melvodex.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import apiserver.ApiServer;
import pl.melvodex.android.ui.activity.MainActivity;

/**
 * The start: runs the app's launcher against the API replacement server under Robolectric and
 * saves a picture of the screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.startForApiProperty();
        try {
            TestHost.bindSpiceService();
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Without this wait the picture could show the loading state instead of the answered
            // list.
            TestHost.awaitFirstList(activity);
            View root = activity.getWindow().getDecorView();
            // Sizes the bitmap from the decor view, which setup() has already measured and laid
            // out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // Quality 100 is passed, though PNG output is lossless anyway.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png);
        } finally {
            // Stops the server even when drawing or writing fails, so a later test can start its
            // own.
            server.stop();
        }
    }
}
