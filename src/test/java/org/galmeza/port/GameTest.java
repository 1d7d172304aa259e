/*
 * Robolectric tests of the game screen and its settings pages, run on an 800×480 dp landscape
 * xhdpi display, which is 1600×960 px. Game screens start either from the launcher's own Play
 * intent or through Host.game. Their state is checked through GameActivity's static accessors, the
 * engine log and the edition's "controls-" preferences. Settings pages are driven through their
 * list views: section opens a page, titled finds a row by title, click taps a row and tap presses
 * a dialog button. Each helper that reads the list runs a frame first, so rows added or relabelled
 * by an earlier tap are present.
 */
package org.galmeza.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-xhdpi")
public class GameTest {
    /**
     * The running game, if a test started one; the wildcard lets either edition's activity fit.
     */
    private ActivityController<? extends GameActivity> game;

    /**
     * Tears the game down after each test because gameRunning and gameSettings are static and
     * would otherwise carry over; gameSettingsReachTheRunningGame shows that destroy clears
     * gameSettings to null.
     */
    @After public void endGame() {
        if (game != null) game.pause().stop().destroy();
    }

    /**
     * The preferences file that a game and its settings pages share for one edition, for example
     * "controls-extreme".
     */
    private static SharedPreferences prefs(String edition) {
        return Host.installed().getSharedPreferences("controls-" + edition, Context.MODE_PRIVATE);
    }

    /** Opens a settings section and returns the activity, as a tap on its entry does. */
    static SettingsActivity section(Class<? extends SettingsActivity> type, String section) {
        // With a null section the main page itself is returned; otherwise the page's "section-"
        // row is tapped, for example "section-graphics".
        SettingsActivity settings = Robolectric.buildActivity(type).setup().get();
        if (section != null) click(settings, settings.getPreferenceScreen().findPreference("section-" + section));
        return settings;
    }

    static void click(SettingsActivity settings, Preference preference) {
        // Runs pending main-looper work first, so the adapter lists the current rows.
        Host.frame();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Matches by identity rather than by title, so the adapter must hold this exact Preference
        // object; the screen is only used for the failure message.
        for (int i = 0; i < settings.getListView().getAdapter().getCount(); i++)
            if (settings.getListView().getAdapter().getItem(i) == preference) {
                settings.getListView().performItemClick(null, i, 0);
                return;
            }
        throw new AssertionError(preference.getTitle() + " not shown on " + screen.getTitle());
    }

    /**
     * Robolectric's most recent dialog, cast because every dialog these pages show is an
     * AlertDialog; null if none was shown.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** Taps a button of the latest dialog. */
    private static void tap(int button) {
        dialog().getButton(button).performClick();
        // The frame lets the click's posted work and any list refresh run before the next
        // assertion.
        Host.frame();
    }

    static Preference titled(SettingsActivity settings, String title) {
        Host.frame();
        for (int i = 0; i < settings.getListView().getAdapter().getCount(); i++) {
            // The cast assumes every row of the page is a Preference.
            Preference preference = (Preference) settings.getListView().getAdapter().getItem(i);
            // contentEquals compares the characters, so a styled title still matches its plain
            // string; the first matching row wins.
            if (title.contentEquals(preference.getTitle())) return preference;
        }
        throw new AssertionError(title);
    }

    @Test public void playFromTheLauncherRunsTheGameScreen() throws Exception {
        Host.installed();
        File folder = LauncherTest.game(new File(GameFiles.root(), "extreme"),
            "Stronghold_Crusader_Extreme.exe", true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher checks folders in the background and shows "Checking" until it is done, so
        // Play is only tapped after that text goes away.
        Host.settle(() -> !Texts.of(launcher).contains("Checking"));
        // Tile 1 is the Extreme tile; the tiles run Crusader, Extreme, HD.
        LauncherTest.play(launcher, 1).performClick();
        Host.settle(launcher::isFinishing);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // The game is built from the very intent the launcher started, so it receives exactly the
        // launcher's extras.
        game = Robolectric.buildActivity(ExtremeGameActivity.class, started).setup();
        File files = launcher.getFilesDir();
        assertTrue(GameActivity.gameRunning());
        // The launcher leaves a pending marker when it launches (see LauncherTest); a game that
        // runs removes it.
        assertFalse(GameFiles.pending(files, "extreme").exists());
        assertArrayEquals(new String[] {"extreme", folder.getAbsolutePath()}, GameFiles.lastSuccess(files));
        // The pid file holds this process's pid as decimal text.
        assertEquals(Integer.toString(android.os.Process.myPid()),
            new String(Files.readAllBytes(new File(files, "game-pid-extreme").toPath())));
        // 1000x600 is the engine size the game picks at the default resolution on this display.
        assertEquals("start extreme in " + folder + " at 1000x600", Host.log("extreme").get(0));
        assertArrayEquals(GameEngine.DEFAULTS, GameActivity.gameSettings());
        // Pausing writes the performance-1 entry, which settingsForgetOtherBuildsPerformanceOnly
        // expects to be kept.
        game.pause();
        assertTrue(prefs("extreme").contains("performance-1"));
    }

    @Test public void aFolderWithoutTheProgramReturnsToTheLauncherWithTheError() {
        File folder = new File(GameFiles.root(), "empty");
        folder.mkdirs();
        Intent intent = new Intent(Host.installed(), ClassicGameActivity.class).putExtra("game", folder.getPath());
        // The intent is built by hand with only the "game" extra and points at an empty folder, so
        // the activity gives up during setup, before any engine starts.
        ClassicGameActivity failed = Robolectric.buildActivity(ClassicGameActivity.class, intent).setup().get();
        assertTrue(failed.isFinishing());
        assertFalse(GameActivity.gameRunning());
        Intent back = shadowOf(failed).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        // The error text and the edition go back as extras, so the launcher can show the error on
        // the right tile.
        assertEquals("No Stronghold Crusader.exe in " + folder, back.getStringExtra("error"));
        assertEquals("classic", back.getStringExtra("edition"));
    }

    @Test public void gameSettingsReachTheRunningGameAndTheNextStart() throws Exception {
        game = Host.game(ExtremeGameActivity.class, "extreme");
        SettingsActivity settings = section(ExtremeSettingsActivity.class, "game");
        Preference speed = titled(settings, "Game speed");
        // What the list's dialog reports when 60 is picked.
        speed.getOnPreferenceChangeListener().onPreferenceChange(speed, "60");
        // Index 0 of the settings array holds the speed, and the change is logged as "setting 0 =
        // 60".
        assertEquals(60, GameActivity.gameSettings()[0]);
        assertEquals("setting 0 = 60", Host.log("extreme").get(Host.log("extreme").size() - 1));
        game.pause().stop().destroy();
        // After destroy no settings are live; the restart then reads 60 back from the saved
        // preferences.
        assertNull(GameActivity.gameSettings());
        game = Host.game(ExtremeGameActivity.class, "extreme");
        assertEquals(60, GameActivity.gameSettings()[0]);
    }

    @Test public void resetPutsBackTheDefaultsAndSendsThemToTheGame() throws Exception {
        // game-5 and game-3 get non-default values and a "pos-menu" entry is saved, so the reset
        // can be seen to undo all three.
        prefs("classic").edit().putInt("game-5", 10).putInt("game-3", 1).putString("pos-menu", "0,0,1").commit();
        game = Host.game(ClassicGameActivity.class, "classic");
        // The stored value is loaded into index 5 when the game starts.
        assertEquals(10, GameActivity.gameSettings()[5]);
        SettingsActivity settings = section(ClassicSettingsActivity.class, null);
        // A null section opens the main page, where "Reset settings" sits; nothing is reset until
        // its confirm dialog is accepted.
        click(settings, titled(settings, "Reset settings"));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(GameEngine.DEFAULTS, GameActivity.gameSettings());
        // 90 is the default written back for index 5, read here from the preferences rather than
        // from the live array.
        assertEquals(90, prefs("classic").getInt("game-5", 0));
        assertFalse(prefs("classic").contains("pos-menu"));
    }

    @Test public void minimumGraphicsSetsItsSixValues() {
        SettingsActivity settings = section(ExtremeSettingsActivity.class, "graphics");
        // Only the confirm button applies the values; the six checks follow.
        click(settings, titled(settings, "Use minimum graphics"));
        tap(DialogInterface.BUTTON_POSITIVE);
        SharedPreferences prefs = prefs("extreme");
        assertEquals("minimum", prefs.getString("resolution", null));
        assertEquals("bilinear", prefs.getString("worldFilter", null));
        assertEquals("bilinear", prefs.getString("uiFilter", null));
        assertEquals(0, prefs.getInt("sharpness", -1));
        assertFalse(prefs.getBoolean("deband", true) || prefs.getBoolean("crispText", true));
        // The Resolution row's current entry then reads the minimum's label.
        assertEquals("Minimum \u00b7 1000 \u00d7 600", ((ListPreference) titled(settings, "Resolution")).getEntry());
    }

    @Test public void resolutionLabelsFollowTheDisplayOnBothGraphicsPages() {
        SettingsActivity crusader = section(ClassicSettingsActivity.class, "graphics");
        // On a 1600×960 px display the Crusader list offers Auto and Minimum (both 1000×600), the
        // device size, then 1200×720, 1800×1080 and 2400×1440, all at the display's 5:3 aspect.
        assertEquals(Arrays.asList("Auto \u00b7 1000 \u00d7 600", "Minimum \u00b7 1000 \u00d7 600",
            "Device \u00b7 1600 \u00d7 960", "1200 \u00d7 720", "1800 \u00d7 1080", "2400 \u00d7 1440"),
            Arrays.asList(entries(crusader)));
        SettingsActivity original = section(StrongholdSettingsActivity.class, "graphics");
        // With Full screen on, the 720 px row follows the display aspect: 720 × 5/3 = 1200.
        assertEquals("720 px high \u00b7 1200 \u00d7 720 (recommended)", entries(original)[1]);
        // The tap turns Full screen off, and the list is rebuilt with the fixed sizes below, for
        // example 1280 wide for 720 px high.
        click(original, titled(original, "Full screen"));
        assertFalse(((CheckBoxPreference) titled(original, "Full screen")).isChecked());
        assertEquals(Arrays.asList("600 px high \u00b7 800 \u00d7 600 (minimum)",
            "720 px high \u00b7 1280 \u00d7 720 (recommended)", "768 px high \u00b7 1366 \u00d7 768",
            "900 px high \u00b7 1600 \u00d7 900", "1080 px high \u00b7 1920 \u00d7 1080"),
            Arrays.asList(entries(original)));
    }

    private static String[] entries(SettingsActivity settings) {
        // The labels of the page's Resolution list, turned into plain strings so they can be
        // compared as a list.
        CharSequence[] labels = ((ListPreference) titled(settings, "Resolution")).getEntries();
        String[] texts = new String[labels.length];
        for (int i = 0; i < labels.length; i++) texts[i] = labels[i].toString();
        return texts;
    }

    @Test public void settingsForgetOtherBuildsPerformanceOnly() {
        // Two performance entries are stored, and only one of them should survive once settings
        // open.
        prefs("classic").edit().putFloat("performance-1", 4f).putFloat("performance-7", 9f).commit();
        // Opening the main page alone is enough to run the cleanup.
        section(ClassicSettingsActivity.class, null);
        // performance-1 is the key a running game writes on pause, and it is kept; the entry with
        // another number is removed.
        assertTrue(prefs("classic").contains("performance-1"));
        assertFalse(prefs("classic").contains("performance-7"));
    }
}
