/*
 * Robolectric tests of the launcher screen: finding game folders under the storage root, choosing
 * or typing a folder, extracting a ZIP or copying a picked folder through a documents provider,
 * starting a game, and reporting a marker left by the last run. Tests build folders on disk with
 * game, start the launcher, and use settled to wait until its background check drops the
 * "Checking" text; they then read the whole screen as text through Texts.of. Buttons are found by
 * their label in the view tree and Play buttons by position: tile 0 is Stronghold Crusader, 1 is
 * Crusader Extreme and 2 is Stronghold HD.
 */
package org.galmeza.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The Stronghold folder on external storage, where detected and imported games end up.
     */
    private File root;
    private LauncherActivity launcher;

    @Before public void setUp() {
        Host.installed();
        root = new File(Environment.getExternalStorageDirectory(), "Stronghold");
        root.mkdirs();
        // Registers the provider that serves the document and tree URIs that pick hands back.
        Robolectric.setupContentProvider(TestDocuments.class, TestDocuments.AUTHORITY);
    }

    /** A game folder with the program file, and with gm and fx when complete. */
    static File game(File folder, String program, boolean complete) throws IOException {
        folder.mkdirs();
        // The two bytes "MZ" are enough content for the program file; the launcher matches it by
        // name.
        Files.write(new File(folder, program).toPath(), "MZ".getBytes(StandardCharsets.US_ASCII));
        // An incomplete folder lacks gm and fx, which the launcher reports as missing folders.
        if (complete) {
            new File(folder, "gm").mkdir();
            new File(folder, "fx").mkdir();
        }
        return folder;
    }

    private void start() throws InterruptedException {
        // Each call builds a new launcher; aLeftoverMarkerIsReportedAsACrashOnce relies on this to
        // start twice.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        settled();
    }

    private void settled() throws InterruptedException {
        Host.settle(() -> !Texts.of(launcher).contains("Checking"));
    }

    private Button button(String text) {
        return find(launcher.getWindow().getDecorView(), text);
    }

    private static Button find(View view, String text) {
        // A depth-first search for the first visible button with exactly this label; it returns
        // null when there is none.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())
                && view.getVisibility() == View.VISIBLE) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private Button play(int tile) {
        return play(launcher, tile);
    }

    /** The Play button of a game tile. */
    static Button play(LauncherActivity launcher, int tile) {
        // Room for three Play buttons in view-tree order; a fourth would overflow the array.
        // Unlike find, hidden buttons are counted too.
        Button[] plays = new Button[3];
        // A one-element array, so every level of the recursion shares one running count.
        int[] count = {0};
        collectPlays(launcher.getWindow().getDecorView(), plays, count);
        return plays[tile];
    }

    private static void collectPlays(View view, Button[] plays, int[] count) {
        if (view instanceof Button && "Play".contentEquals(((Button) view).getText()))
            plays[count[0]++] = (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectPlays(((ViewGroup) view).getChildAt(i), plays, count);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks a document as the system picker would answer the launcher's request. */
    private void pick(String action, Uri picked) throws InterruptedException {
        // The button starts the picker through startActivityForResult; the request is taken back
        // from the shadow and answered with RESULT_OK and the picked URI.
        button(action).performClick();
        ShadowActivity shadow = shadowOf(launcher);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        // Settles because the result starts a background check.
        settled();
    }

    private void transferred(String confirm) throws InterruptedException {
        // The confirm button's label shows which transfer the dialog offers, "Extract" or "Copy".
        Button positive = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(confirm, positive.getText().toString());
        positive.performClick();
        // Waits until the dialog has closed and the check that follows the transfer has finished.
        Host.settle(() -> !dialog().isShowing() && !Texts.of(launcher).contains("Checking"));
    }

    @Test public void detectsAParentFolderOfTwoGamesOneIncomplete() throws Exception {
        // The program name is matched without regard to case, so the upper-case extension still
        // counts.
        game(new File(root, "Crusader"), "stronghold crusader.EXE", true);
        game(new File(root, "Extreme"), "Stronghold_Crusader_Extreme.exe", false);
        start();
        String shown = Texts.of(launcher);
        // Each tile shows its name and then, on the next line, its state.
        assertTrue(shown, shown.contains("Stronghold Crusader\nReady to launch\n"));
        assertTrue(shown, shown.contains("Crusader Extreme\nThe folders gm, fx are missing"));
        assertTrue(shown, shown.contains("Stronghold HD\nFolder not found: "));
        // Play is enabled for the incomplete folder too; only a folder that was not found disables
        // it.
        assertTrue(play(0).isEnabled() && play(1).isEnabled() && !play(2).isEnabled());
        android.content.SharedPreferences saved =
            launcher.getSharedPreferences("LauncherActivity", Context.MODE_PRIVATE);
        // Found folders are saved per edition: "game" for Crusader, "extremeGame" for Extreme, and
        // nothing for HD, which was not found.
        assertEquals(new File(root, "Crusader").getAbsolutePath(), saved.getString("game", null));
        assertEquals(new File(root, "Extreme").getAbsolutePath(), saved.getString("extremeGame", null));
        assertNull(saved.getString("strongholdGame", null));
    }

    @Test public void checksAFolderPathEnteredByHandWhenNoPickerExists() throws Exception {
        // launcher() starts the launcher first only to reach its files directory, so the HD folder
        // lies outside the root and appears after the first check.
        File elsewhere = game(new File(launcher().getFilesDir(), "games/HD"), "Stronghold.exe", true);
        // With activity checks on, starting an intent that no activity handles fails, so Choose
        // folder falls back to a dialog where the path is typed.
        shadowOf(launcher.getApplication()).checkActivities(true);
        button("Choose folder…").performClick();
        // The parent folder is typed, and the launcher finds HD inside it.
        AlertDialog manual = dialog();
        ((EditText) shadowOf(manual).getView()).setText(elsewhere.getParent());
        manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settled();
        String shown = Texts.of(launcher);
        assertTrue(shown, shown.contains("Game files in " + elsewhere.getParent()));
        assertTrue(shown, shown.contains("Stronghold HD\nReady to launch\n"));
        assertTrue(play(2).isEnabled());
    }

    private LauncherActivity launcher() throws InterruptedException {
        start();
        return launcher;
    }

    @Test public void extractsAZipAndNamesALostMapByItsCrc() throws Exception {
        File archive = new File(launcher().getCacheDir(), "Crusader.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // Each entry's content is its own name.
            for (String name : new String[] {"Stronghold Crusader.exe", "gm/tiles.gm1", "fx/sound.wav",
                    "maps/\uFFFD\uFFFD.map", "maps/Castle.map"}) {
                // One map name is made of replacement characters, so the launcher treats it as
                // lost; Castle.map keeps its name.
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        pick("Extract ZIP…", TestDocuments.document(archive));
        // Picking opens the confirm dialog before anything is extracted.
        assertTrue(dialog().isShowing());
        transferred("Extract");
        File extracted = new File(root, "Crusader");
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // The expected name is the CRC-32 of the whole entry name, "maps/" included, as eight
        // lower-case hex digits.
        crc.update("maps/\uFFFD\uFFFD.map".getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(extracted, String.format("maps/Map %08x.map", crc.getValue())).isFile());
        assertTrue(new File(extracted, "maps/Castle.map").isFile());
        // Exactly two maps exist, so the lost name was not also written as it stands.
        assertEquals(2, new File(extracted, "maps").list().length);
        String shown = Texts.of(launcher);
        assertTrue(shown, shown.contains("lost the names of 1 maps"));
        assertTrue(shown, shown.contains("Stronghold Crusader\nReady to launch\n"));
    }

    @Test public void refusesAZipEntryThatLeavesTheFolder() throws Exception {
        File archive = new File(launcher().getCacheDir(), "evil.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // A relative entry that would resolve to root/escaped.txt, outside the target folder.
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write(1);
        }
        pick("Extract ZIP…", TestDocuments.document(archive));
        transferred("Extract");
        // Extraction stops with this error, and no file is written outside the folder.
        assertTrue(Texts.of(launcher).contains("Error: invalid archive path: ../escaped.txt"));
        assertFalse(new File(root, "escaped.txt").exists());
    }

    @Test public void copiesAPickedFolderThroughItsProvider() throws Exception {
        File picked = game(new File(launcher().getCacheDir(), "Extreme"),
            "Stronghold_Crusader_Extreme.exe", true);
        // Three bytes in gm, to show that file contents are copied and not only the folder
        // structure.
        Files.write(new File(picked, "gm/tiles.gm1").toPath(), new byte[] {1, 2, 3});
        // A tree URI, which is what the folder picker returns.
        pick("Choose folder…", TestDocuments.tree(picked));
        assertTrue(dialog().isShowing());
        transferred("Copy");
        // The copy lands under the root, named after the picked folder.
        File copy = new File(root, "Extreme");
        assertEquals(3, new File(copy, "gm/tiles.gm1").length());
        assertTrue(Texts.of(launcher).contains("Crusader Extreme\nReady to launch\n"));
    }

    @Test public void playStartsTheGameWithItsFolderAndLeavesTheMarker() throws Exception {
        File folder = game(new File(root, "extreme"), "Stronghold_Crusader_Extreme.exe", true);
        start();
        play(1).performClick();
        // Play finishes the launcher once the game has been started.
        Host.settle(() -> launcher.isFinishing());
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ExtremeGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(folder.getAbsolutePath(), started.getStringExtra("game"));
        // The launcher asks for movies to play; Host.game sets the opposite.
        assertFalse(started.getBooleanExtra("skipMovies", true));
        // The marker stays until the game screen removes it after a good start (see GameTest).
        assertTrue(GameFiles.pending(launcher.getFilesDir(), "extreme").exists());
    }

    @Test public void aWarningAsksBeforeLaunchAndCancelStays() throws Exception {
        game(new File(root, "extreme"), "Stronghold_Crusader_Extreme.exe", false);
        start();
        // For an incomplete folder, Play asks before it launches anything.
        play(1).performClick();
        // The warning appears after a background step, so the test waits for it.
        Host.settle(() -> dialog() != null);
        assertEquals("Compatibility warning", shadowOf(dialog()).getTitle());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // With a condition that never holds, settle runs all its rounds, giving any delayed start
        // every chance to happen.
        Host.settle(() -> false);
        assertFalse(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test public void aFolderThatLostItsProgramShowsTheError() throws Exception {
        File folder = game(new File(root, "game"), "Stronghold Crusader.exe", true);
        start();
        // The program is deleted after the first check, so only Play's own check can notice it is
        // gone.
        new File(folder, "Stronghold Crusader.exe").delete();
        play(0).performClick();
        Host.settle(() -> Texts.of(launcher).contains("No Stronghold"));
        // The error stands on its own line and names the missing program and the folder.
        assertTrue(Texts.of(launcher).contains("\nNo Stronghold Crusader.exe in " + folder + "\n"));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test public void aLeftoverMarkerIsReportedAsACrashOnce() throws Exception {
        // The marker is created before the launcher starts, as if a game had been launched and
        // never removed it.
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        File marker = GameFiles.pending(app.getFilesDir(), "extreme");
        assertTrue(marker.createNewFile());
        start();
        // The report names the log of the edition whose marker was left behind.
        assertTrue(Texts.of(launcher).contains("\nThe game exited with an error. Check the folder and "
            + "try again. Log: /sdcard/Stronghold/userdata-extreme/stronghold.log\n"));
        // Reporting deletes the marker, so the next start no longer reports it.
        assertFalse(marker.exists());
        start();
        // The second launcher shows the plain prompt instead of the report.
        assertTrue(Texts.of(launcher).contains("\nChoose a game\n"));
    }
}
