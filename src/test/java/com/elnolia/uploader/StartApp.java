/*
 * Launches the app the way a launcher would and saves a PNG of its first screen. Native graphics
 * mode makes the drawing produce real pixels. The test first clears the database singleton and
 * marks the monitor service unbindable. It then takes the launcher activity class from the
 * manifest's launch intent instead of naming it, and prints where the image was written.
 */
package com.elnolia.uploader;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches the app through the manifest's launcher intent and saves
 * what it shows to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestApp.reset();
        TestApp.noMonitor();
        Intent launch = TestApp.app().getPackageManager().getLaunchIntentForPackage(TestApp.app().getPackageName());
        assertNotNull(launch);
        // The class name comes from the manifest, so asSubclass throws ClassCastException if the
        // launch target is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        View screen = activity.getWindow().getDecorView();
        // The decor view has a size only after setup and visible have laid it out; a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
