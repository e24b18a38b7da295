package com.cysarel.appsecurity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host (README): sign-in with -Demail and -Dname, then a PNG of the main
 * screen in target/main-screen.png. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        // Falls back to the defaults when -Demail or -Dname is not given.
        MainActivity main = AppHost.launchAndSignIn(
                System.getProperty("email", "guard@example.com"), System.getProperty("name", "Guard"))
                .get();
        // Lets tasks posted after launch run before the screen is drawn.
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        // No window draws the decor view here, so it is measured and laid out by hand at 480x800.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Draws real pixels only because of the NATIVE graphics mode on this class.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File out = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Main screen written to " + out.getAbsolutePath());
    }
}
