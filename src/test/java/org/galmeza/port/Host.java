/*
 * Test support that prepares the Robolectric application as an installed app, starts game screens
 * on prepared folders, reads the engine log and advances simulated time. installed must run before
 * any activity touches storage; every other helper either calls it or expects the test to have
 * called it.
 */
package org.galmeza.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/** What the Android host gives the app here: its package for its uid, and time to run. */
final class Host {
    private Host() {}

    /** The package owns its uid and the storage has its volume, as on a device; file access
     *  then follows the app op. Display frames come as the clock advances, once a frame time. */
    static Application installed() {
        // The choreographer is paused, so frames arrive only through frame and settle; calling
        // installed again just applies the same settings once more.
        Application app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        return app;
    }

    /** A game screen started on a complete folder of the edition, with the launcher's extras,
     *  in touch mode, as after the tap on Play. */
    static <T extends GameActivity> ActivityController<T> game(Class<T> type, String edition)
            throws IOException {
        File folder = LauncherTest.game(new File(GameFiles.root(), edition), GameFiles.program(edition), true);
        // skipMovies is true here, unlike the launcher's Play, which sends false.
        Intent intent = new Intent(installed(), type).putExtra("game", folder.getPath())
            .putExtra("skipMovies", true);
        // Touch mode is set before setup, so the activity sees it from its first layout.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** What the engine stand-in logged for the edition. */
    static List<String> log(String edition) throws IOException {
        // The file is read whole on every call, so it always includes everything written up to
        // that moment.
        return Files.readAllLines(new File(GameFiles.root(),
            GameFiles.userdata(edition) + "/stronghold.log").toPath());
    }

    /** Runs the main looper until the condition holds, while worker threads finish. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // Runs at most 100 rounds of one 16 ms frame plus a 10 ms real sleep, about a second of
        // real time. It does not fail when the condition never holds, so settle(() -> false)
        // simply waits through every round.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            frame();
            Thread.sleep(10);
        }
        // One more frame always runs, so work posted during the final check is handled too.
        frame();
    }

    /** One display frame: its time passes, and what the main looper holds for it runs. */
    static void frame() {
        // 16 ms is about one frame at 60 frames a second.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }
}
