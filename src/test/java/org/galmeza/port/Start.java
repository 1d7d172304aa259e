/*
 * Boots the launcher in Robolectric at a fixed 411 by 891 dp phone size, prints the visible
 * non-empty texts of its window and writes a PNG of the drawn window. It runs either as a JUnit
 * test or through main, which runs the same test and turns its result into an exit code. Native
 * graphics mode makes the canvas draw real pixels, so the screenshot holds what the views paint.
 */
package org.galmeza.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as its host does, prints what the launcher shows and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    public static void main(String[] args) {
        // Runs this class's tests in-process; each failure's stack trace goes to stderr, and the
        // exit status is 0 only when all of them passed.
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void launcher() throws Exception {
        Host.installed();
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view is attached and laid out before its size is read below.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Host.settle(() -> false);
        View decor = launcher.getWindow().getDecorView();
        print(decor);
        // The bitmap takes the decor's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File shot = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot);
    }

    private static void print(View view) {
        // A hidden or gone view ends the walk for its whole subtree; unlike Texts.collect, empty
        // TextViews print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
