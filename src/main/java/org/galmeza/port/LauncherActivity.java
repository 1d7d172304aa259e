/*
 * Launcher screen that finds each edition's game files, imports them from a picked folder or ZIP
 * archive, and starts the matching game activity. handleIntent runs on creation and on each new
 * intent. It either shows a loading text and goes straight to the preflight check in attempt, or
 * builds the launcher UI with showLauncher. showLauncher starts a background scan whose results
 * fill the per-edition tiles and store working paths in preferences. Folder copies and archive
 * extraction run on a worker thread through transfer, which rescans the new folder when done. The
 * UI-thread flags showingLauncher, scanVersion, selectingFiles and checking decide which worker
 * callbacks still apply.
 */
package org.galmeza.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class LauncherActivity extends Activity {
    /**
     * Called on the worker thread with bytes done, total bytes (zero or below when unknown, as
     * copyTree always passes -1) and the number of files finished.
     */
    private interface Progress { void update(long done, long total, int files); }
    /**
     * Body of a transfer, run on the worker thread; an InterruptedIOException from it is reported
     * as a cancellation rather than an error.
     */
    private interface Work { void run(Progress progress) throws IOException; }
    /**
     * The position of an edition in this array indexes gameStatus, play, the savedPaths result and
     * the scan result arrays; gameTile also uses positions 0 and 1 to choose icons and titles.
     */
    private static final String[] EDITIONS = GameFiles.EDITIONS;
    /**
     * Authority of the system external storage documents provider; documentUri builds start URIs
     * with it and treePath only maps tree URIs under it to paths.
     */
    private static final String EXTERNAL_STORAGE =
        "com.android.externalstorage.documents";
    /**
     * Request codes for startActivityForResult; onActivityResult ignores any other code.
     */
    private static final int PICK_GAME_FOLDER = 11;
    private static final int PICK_ARCHIVE = 13;
    private SharedPreferences preferences;
    private TextView status;
    /**
     * True while a preflight check or its compatibility dialog is pending, so further Play presses
     * are ignored by attempt.
     */
    private boolean checking;
    /**
     * True while a scan of a user-chosen folder runs, so detectGames does not start a default scan
     * that would supersede it.
     */
    private boolean selectingFiles;
    /**
     * Incremented for each scan and whenever the launcher is left; a scan callback applies its
     * result only if its captured value still matches.
     */
    private int scanVersion;
    /**
     * Volatile because the Cancel button sets it on the UI thread while copyStream and copyTree
     * poll it on the worker thread.
     */
    private volatile boolean transferCancelled;
    /**
     * Extra text appended to the success status of a transfer; reset at its start, set by unzip on
     * the worker and read on the UI thread after the worker finishes.
     */
    private String transferNotice;
    private LinearLayout setupActions;
    private Button changeFiles;
    private TextView filesHint;
    private Button access;
    private Switch skip;
    /**
     * True while the launcher layout is the content view; false during the loading screen and
     * after a launch, and it gates rescans, rebuilds and picker results.
     */
    private boolean showingLauncher;
    /**
     * Per-edition views, replaced each time showLauncher rebuilds the layout.
     */
    private final TextView[] gameStatus = new TextView[EDITIONS.length];
    private final Button[] play = new Button[EDITIONS.length];

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.edgeToEdge(this);
        preferences = getSharedPreferences("LauncherActivity", MODE_PRIVATE);
        // handleIntent decides whether the first view is the launcher or the auto-launch loading
        // text.
        handleIntent(getIntent());
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding recomputes the wide or narrow layout for the new screen width; the status
        // line returns to its default text and a new scan starts.
        if (showingLauncher) showLauncher(null);
    }

    private static String pathKey(String edition) { return GameFiles.pathKey(edition); }
    /**
     * Passes the three stored path preferences, any of which may be null, to GameFiles.savedPaths;
     * gamePath indexes the returned array by edition position.
     */
    private String[] savedPaths() {
        return GameFiles.savedPaths(preferences.getString("game", null),
            preferences.getString("extremeGame", null),
            preferences.getString("strongholdGame", null));
    }

    /**
     * Looks up the saved path by the edition's position in EDITIONS; an edition not in the array
     * gets the fixed default path.
     */
    private String gamePath(String edition) {
        String[] paths = savedPaths();
        for (int i = 0; i < EDITIONS.length; ++i) {
            if (EDITIONS[i].equals(edition)) return paths[i];
        }
        return "/sdcard/Stronghold/game";
    }

    /**
     * The folder last stored by selectFolder, defaulting to a folder under the external storage
     * root; it seeds the manual path dialog and the folder picker's start location.
     */
    private File filesFolder() {
        return new File(preferences.getString("filesFolder",
            new File(Environment.getExternalStorageDirectory(), "Stronghold").getAbsolutePath()));
    }
    static Class<? extends SettingsActivity> settingsClass(String edition) {
        return GameFiles.original(edition)
            ? StrongholdSettingsActivity.class
            : SettingsActivity.settingsClass(edition);
    }

    private int dp(float value) { return Theme.dp(this, value); }

    /**
     * Adds an invisible spacer one pixel wide and the given height in dp.
     */
    private void gap(LinearLayout parent, int value) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(value)));
    }

    private TextView heading(LinearLayout parent, String text) {
        TextView view = Theme.text(this, text, 17, 0xFFEEF2F6, true);
        parent.addView(view);
        return view;
    }

    private TextView note(LinearLayout parent, String text) {
        TextView view = Theme.text(this, text, 13, 0xFFA7B3C0, false);
        view.setPadding(0, dp(4), 0, dp(6));
        parent.addView(view);
        return view;
    }

    /**
     * Builds the whole view tree from scratch on every call and reassigns status, access,
     * filesHint, setupActions, changeFiles, skip and the per-edition arrays. A non-null error is
     * shown in the status line as an error. It then refreshes the access button and starts a
     * default scan.
     */
    private void showLauncher(String error) {
        showingLauncher = true;
        FrameLayout root = new FrameLayout(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Tablets and landscape screens place the tiles and options side by side.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 600;

        LinearLayout heading = Theme.row(this);
        ImageView icon = new ImageView(this);
        icon.setImageResource(resource("ic_stronghold", "mipmap"));
        heading.addView(icon, new LinearLayout.LayoutParams(dp(52), dp(52)));
        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.setPadding(dp(14), 0, 0, 0);
        TextView title = Theme.text(this, "Stronghold Launcher", 25, 0xFFE7B45C, true);
        titleBox.addView(title);
        titleBox.addView(Theme.text(this, "Stronghold HD, Crusader and Crusader Extreme · Android ARM64",
            13, 0xFFA7B3C0, false));
        heading.addView(titleBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Its text and visibility are set by updateStorageAccess; on wide screens it sits in the
        // heading row, otherwise on its own full-width row.
        access = Theme.button(this, "", false);
        access.setOnClickListener(view -> openStorageSettings());
        if (wide) heading.addView(access, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        page.addView(heading);
        if (!wide) {
            gap(page, 8);
            page.addView(access, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        gap(page, 14);
        status = Theme.text(this, error == null ? "Choose a game" : error, 14,
            error == null ? 0xFFA7B3C0 : 0xFFFFA08C, false);
        status.setPadding(dp(4), 0, dp(4), dp(10));
        page.addView(status);

        LinearLayout setup = Theme.card(this);
        heading(setup, "Game files");
        filesHint = note(setup, "Checking installed games…");
        setupActions = Theme.row(this);
        Button folder = Theme.button(this, "Choose folder…", false);
        // requestStorage returns true after sending the user to grant access, so the picker opens
        // only when access is already granted.
        folder.setOnClickListener(view -> { if (!requestStorage()) pickFolder(); });
        Button zip = Theme.button(this, "Extract ZIP…", false);
        zip.setOnClickListener(view -> { if (!requestStorage()) pickArchive(); });
        setupActions.addView(folder, Theme.weight(this, 1, 0));
        setupActions.addView(zip, Theme.weight(this, 1, 8));
        setup.addView(setupActions);
        // Hidden until a scan reports every edition complete; scanGames then swaps it with
        // setupActions.
        changeFiles = Theme.button(this, "Change game files…", false);
        changeFiles.setVisibility(View.GONE);
        changeFiles.setOnClickListener(view -> fileActions());
        setup.addView(changeFiles, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        page.addView(setup);

        LinearLayout body = new LinearLayout(this);
        // On wide screens the game tiles and the options card become two weighted columns, with
        // options slightly wider at weight 1.15 against 1.
        body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout games = new LinearLayout(this);
        LinearLayout options = new LinearLayout(this);
        games.setOrientation(LinearLayout.VERTICAL);
        options.setOrientation(LinearLayout.VERTICAL);
        body.addView(games, wide ? Theme.weight(this, 1, 0)
            : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        body.addView(options, wide ? Theme.weight(this, 1.15f, 14)
            : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        page.addView(body);
        // Each tile stores its status text and Play button at the same index as its edition.
        for (int i = 0; i < EDITIONS.length; ++i) games.addView(gameTile(i));

        LinearLayout launch = Theme.card(this);
        heading(launch, "Launch");
        skip = new Switch(this);
        skip.setText("Skip movies, ads and the online warning");
        skip.setTextColor(0xFFEEF2F6);
        skip.setChecked(preferences.getBoolean("skipMovies", false));
        skip.setPadding(0, dp(6), 0, dp(6));
        // Each toggle is saved at once, so the choice survives rebuilds and is read again by the
        // auto-launch path in handleIntent.
        skip.setOnCheckedChangeListener((ignored, checked) ->
            preferences.edit().putBoolean("skipMovies", checked).apply());
        launch.addView(skip);
        note(launch, "Launch options take effect when a new game process starts. Save your match before restarting.");
        options.addView(launch);

        // The page padding is recomputed from the window insets whenever they are dispatched to
        // the root.
        root.setOnApplyWindowInsetsListener((view, insets) ->
            Theme.padInsets(page, insets, dp(20), dp(14), dp(20), dp(20)));
        setContentView(root);
        updateStorageAccess();
        // The scan result later enables Play buttons and replaces the "Checking" texts set while
        // building.
        detectGames();
    }

    private int resource(String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private View gameTile(int index) {
        String edition = EDITIONS[index];
        LinearLayout card = Theme.card(this);
        LinearLayout top = Theme.row(this);
        ImageView icon = new ImageView(this);
        // Position 0 and 1 get their own icons; any other position reuses the launcher icon.
        icon.setImageResource(resource(index == 0 ? "ic_classic"
            : index == 1 ? "ic_extreme" : "ic_stronghold", "mipmap"));
        top.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(dp(12), 0, 0, 0);
        details.addView(Theme.text(this, index == 0 ? "Stronghold Crusader"
            : index == 1 ? "Crusader Extreme" : "Stronghold HD",
            19, 0xFFEEF2F6, true));
        gameStatus[index] = Theme.text(this, "Checking files…", 13, 0xFFA7B3C0, false);
        details.addView(gameStatus[index]);
        top.addView(details, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.addView(top);
        gap(card, 10);
        LinearLayout actions = Theme.row(this);
        play[index] = Theme.button(this, "Play", true);
        // Disabled until a scan marks this edition ready.
        Theme.enable(play[index], false);
        play[index].setOnClickListener(view ->
            attempt(edition, gamePath(edition), skip.isChecked()));
        Button settings = Theme.button(this, "Settings", false);
        settings.setOnClickListener(view ->
            startActivity(new Intent(this, settingsClass(edition))));
        actions.addView(play[index], Theme.weight(this, 1.3f, 0));
        actions.addView(settings, Theme.weight(this, 1, 8));
        card.addView(actions);
        return card;
    }

    /**
     * Item positions map to actions: 0 folder picker, 1 archive picker, 2 manual path, 3 rescan.
     * Every choice, including the rescan, is dropped when file access is missing, because
     * requestStorage then opens the access prompt instead.
     */
    private void fileActions() {
        new AlertDialog.Builder(this).setTitle("Game files")
            .setItems(new String[] {
                "Choose folder…", "Extract ZIP…", "Enter folder path manually…",
                "Check again"
            }, (dialog, which) -> {
                if (requestStorage()) return;
                if (which == 0) pickFolder();
                else if (which == 1) pickArchive();
                else if (which == 2) manualFolder();
                else detectGames();
            }).show();
    }

    private void manualFolder() {
        // Pre-filled with the last chosen folder; the entered text is trimmed and scanned as a
        // user selection.
        EditText path = Theme.field(this, filesFolder().getAbsolutePath(),
            "Game folder or parent folder containing games");
        new AlertDialog.Builder(this)
            .setTitle("Folder containing game files")
            .setView(path)
            .setPositiveButton("Check", (dialog, which) ->
                selectFolder(new File(path.getText().toString().trim()), ""))
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void setStatus(String message, boolean error) {
        // Does nothing until showLauncher has created the status view at least once.
        if (status == null) return;
        status.setText(message);
        status.setTextColor(error ? 0xFFFFA08C : 0xFFA7B3C0);
    }

    private void detectGames() {
        // Skipped while a scan of a user-chosen folder is in progress; such a default scan sets no
        // status message.
        if (selectingFiles) return;
        scanGames(new File(Environment.getExternalStorageDirectory(), "Stronghold"),
            false, null);
    }

    private void selectFolder(File folder, String addedNotice) {
        // The folder is stored before scanning, so it becomes the default for the next manual
        // entry and picker start even if no game is found there.
        preferences.edit().putString("filesFolder", folder.getAbsolutePath()).apply();
        scanGames(folder, true, "Game files in " + folder + addedNotice);
    }

    /**
     * Returns at once unless the launcher is shown. The scan runs on its own thread and posts its
     * result to the UI thread. Example: if scan 2 is still running when scan 3 starts, scanVersion
     * is 3, so scan 2's callback returns without touching views or preferences. The noticePrefix
     * is shown only for scans with a non-null prefix.
     */
    private void scanGames(File folder, boolean selected, String noticePrefix) {
        if (!showingLauncher) return;
        // Results of scans superseded by a newer one are discarded.
        int version = ++scanVersion;
        selectingFiles = selected;
        // Read on the UI thread before the worker starts, so the worker never touches preferences.
        String[] paths = savedPaths();
        new Thread(() -> {
            GameFiles.Scan result = GameFiles.scan(paths, folder, selected, true);
            runOnUiThread(() -> {
                // Also drops results once the launcher was left or the activity is finishing or
                // destroyed, because the views in the arrays may no longer be on screen.
                if (version != scanVersion || !showingLauncher || isFinishing()
                        || isDestroyed()) return;
                // Cleared only by the current scan, so default scans are allowed again once the
                // user's selection has been applied.
                selectingFiles = false;
                SharedPreferences.Editor editor = preferences.edit();
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < EDITIONS.length; ++i) {
                    String edition = EDITIONS[i];
                    String problem = result.problems[i];
                    String warning = result.warnings[i];
                    boolean ready = problem == null;
                    // Only ready editions overwrite their stored path; an edition with a problem
                    // keeps its earlier value, and its title is added to the list in the hint.
                    if (ready) editor.putString(pathKey(edition), result.paths[i]);
                    else {
                        if (names.length() > 0) names.append(", ");
                        names.append(GameFiles.title(edition));
                    }
                    // A ready edition with a warning shows the warning in the ready-with-warning
                    // colour instead of "Ready to launch"; a problem text always wins.
                    gameStatus[i].setText(ready
                        ? (warning == null ? "Ready to launch" : warning) : problem);
                    gameStatus[i].setTextColor(ready
                        ? (warning == null ? 0xFF9FD59A : 0xFFE7B45C) : 0xFFFFA08C);
                    Theme.enable(play[i], ready);
                }
                editor.apply();
                boolean complete = result.complete();
                // When every edition is complete, the two pick buttons are replaced by the single
                // "Change game files…" button, which opens fileActions.
                setupActions.setVisibility(complete ? View.GONE : View.VISIBLE);
                changeFiles.setVisibility(complete ? View.VISIBLE : View.GONE);
                filesHint.setText(complete
                    ? "All three games were found and verified."
                    : "Add files: " + names + ". Folders and ZIP files are detected automatically; you can select a parent folder containing several games.");
                // A discovery problem replaces the notice and is shown as an error; scans without
                // a prefix leave the status line untouched.
                if (noticePrefix != null)
                    setStatus(result.discoveryProblem != null ? result.discoveryProblem
                        : noticePrefix, result.discoveryProblem != null);
            });
        }, "game-discovery").start();
    }

    /**
     * Returns false when access is already granted. Otherwise it opens the settings page or
     * permission request and returns true, so callers stop.
     */
    private boolean requestStorage() {
        if (storageAllowed()) return false;
        openStorageSettings();
        return true;
    }

    private void updateStorageAccess() {
        if (access == null) return;
        boolean granted = storageAllowed();
        // Hidden once granted; onResume calls this again, so returning from the settings page
        // hides the button.
        access.setText("Allow file access");
        access.setVisibility(granted ? View.GONE : View.VISIBLE);
    }

    private void openStorageSettings() {
        // From API 30 the all-files-access settings page for this package is opened. Older
        // versions request the legacy read and write permissions with request code 12, which
        // onRequestPermissionsResult matches.
        if (Build.VERSION.SDK_INT >= 30) {
            startActivity(new Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        } else {
            requestPermissions(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 12);
        }
    }

    private boolean storageAllowed() {
        // Below API 30 only the write permission is checked.
        return Build.VERSION.SDK_INT >= 30
            ? Environment.isExternalStorageManager()
            : checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Rescans after the permission dialog whatever the user chose; a denial simply leaves
        // editions without readable files.
        if (request == 12) {
            updateStorageAccess();
            if (showingLauncher) detectGames();
        }
    }

    private void pickFolder() {
        // A read grant that can be made persistent is requested so onActivityResult can keep it
        // with takePersistableUriPermission.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        Uri start = documentUri(filesFolder());
        // The start location is set only when the last folder maps to a location on primary
        // storage.
        if (start != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, start);
        try {
            startActivityForResult(intent, PICK_GAME_FOLDER);
        } catch (ActivityNotFoundException missing) {
            setStatus("The system folder picker is unavailable on this device.", true);
            manualFolder();
        }
    }

    private void pickArchive() {
        // The type is left open with several ZIP MIME types as hints, including the generic binary
        // type some providers report for ZIP files.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed",
                "application/x-zip", "application/octet-stream"
            });
        try {
            startActivityForResult(intent, PICK_ARCHIVE);
        } catch (ActivityNotFoundException missing) {
            setStatus("The system file picker is unavailable on this device.", true);
        }
    }

    // Maps a folder on primary storage to a document URI for the picker's start location.
    static Uri documentUri(File folder) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String target = folder.getAbsolutePath();
        // Walks up to the nearest existing directory, so a missing /sdcard/Stronghold/game opens
        // at /sdcard/Stronghold; if no ancestor exists, target becomes empty and the check below
        // returns null.
        while (folder != null && !folder.isDirectory()) {
            folder = folder.getParentFile();
            target = folder == null ? "" : folder.getAbsolutePath();
        }
        // Folders outside primary storage have no primary document id.
        if (!target.equals(root) && !target.startsWith(root + "/")) return null;
        // With root /sdcard, target /sdcard/Stronghold gives relative "Stronghold" and document id
        // "primary:Stronghold"; target equal to root gives an empty relative path, because
        // Math.min keeps substring within bounds.
        String relative = target.substring(Math.min(target.length(), root.length() + 1));
        return DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE, "primary:" + relative);
    }

    // Resolves a picked tree URI to a file system path when the provider allows it.
    static File treePath(Uri uri) {
        String id;
        try {
            // Throws IllegalArgumentException for a URI that is not a document tree, which this
            // method maps to null.
            id = DocumentsContract.getTreeDocumentId(uri);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        if ("com.android.providers.downloads.documents".equals(uri.getAuthority()))
            return id.startsWith("raw:") ? new File(id.substring(4)) : null;
        if (!EXTERNAL_STORAGE.equals(uri.getAuthority())) return null;
        // External storage document ids have the form "volume:relative path"; an id without a
        // colon cannot be mapped.
        int colon = id.indexOf(':');
        if (colon < 0) return null;
        String volume = id.substring(0, colon);
        String relative = id.substring(colon + 1);
        File base;
        // "primary" maps to the external storage root, "home" to its Documents folder, and any
        // other volume such as "1234-5678" to /storage/1234-5678.
        if ("primary".equalsIgnoreCase(volume))
            base = Environment.getExternalStorageDirectory();
        else if ("home".equalsIgnoreCase(volume))
            base = new File(Environment.getExternalStorageDirectory(), "Documents");
        else
            base = new File("/storage", volume);
        // An empty relative part means the volume root itself was picked.
        return relative.isEmpty() ? base : new File(base, relative);
    }

    @Override protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        // Ignores cancelled or empty results, unrelated request codes and results that arrive
        // after the launcher was left.
        if (result != RESULT_OK || data == null || data.getData() == null || !showingLauncher
                || (requestCode != PICK_GAME_FOLDER && requestCode != PICK_ARCHIVE))
            return;
        Uri uri = data.getData();
        if (requestCode == PICK_ARCHIVE) {
            confirmArchive(uri);
            return;
        }
        try {
            // The persistable grant is optional, so a provider that refuses it does not stop the
            // import.
            getContentResolver().takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException optional) {
        }
        File direct = treePath(uri);
        // The folder is used in place only if its path is a readable directory, which needs file
        // access; otherwise its contents are copied through the document provider.
        if (direct != null && direct.isDirectory() && direct.canRead())
            selectFolder(direct, "");
        else confirmFolderCopy(uri);
    }

    private String displayName(Uri uri, String fallback) {
        // Any runtime failure, empty cursor or null name yields the fallback, so callers always
        // get a name.
        try (Cursor cursor = getContentResolver().query(
                uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        return fallback;
    }

    private long documentSize(Uri uri) {
        try (Cursor cursor = getContentResolver().query(
                uri, new String[] { OpenableColumns.SIZE }, null, null, null)) {
            // Returns -1 when the size is unknown or the query fails; a reported size of 0 comes
            // back as 0, and callers treat anything not above 0 as unknown.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getLong(0);
        } catch (RuntimeException ignored) {
        }
        return -1;
    }

    private static String safeName(String name) {
        if (name == null) name = "";
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe and
        // control characters become underscores, so "a/b:c" becomes "a_b_c".
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Empty, "." and ".." would not name a new child folder, so they become "game".
        return name.isEmpty() || name.equals(".") || name.equals("..") ? "game" : name;
    }

    private static File freshFolder(String name) {
        File parent = new File(Environment.getExternalStorageDirectory(), "Stronghold");
        File target = new File(parent, name);
        // Adds " (2)", " (3)" and so on until the name is unused, e.g. "game" then "game (2)"; the
        // folder is only created later by transfer.
        for (int number = 2; target.exists(); ++number)
            target = new File(parent, name + " (" + number + ")");
        return target;
    }

    private static String megabytes(long bytes) {
        // Below 1 MiB the value is rounded up to whole KiB, so 1 byte shows "1 KB" and 0 shows "0
        // KB".
        if (bytes < 1024L * 1024L)
            return String.format(Locale.ROOT, "%.0f KB", Math.ceil(bytes / 1024.0));
        // From 1 MiB it is rounded to whole MiB, so 3,145,728 bytes shows "3 MB".
        return String.format(Locale.ROOT, "%.0f MB", bytes / (1024.0 * 1024.0));
    }

    private void confirmArchive(Uri uri) {
        String displayName = displayName(uri, "archive.zip");
        long size = documentSize(uri);
        // The ".zip" ending is matched case-insensitively, so "Game.ZIP" gives the folder name
        // "Game".
        String base = displayName.toLowerCase(Locale.ROOT).endsWith(".zip")
            ? displayName.substring(0, displayName.length() - 4) : displayName;
        File target = freshFolder(safeName(base));
        StatFs storage = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Free space is measured on the external storage root, where freshFolder places the
        // target.
        long free = storage.getAvailableBytes();
        String message = "Archive «" + displayName + "»"
            + (size > 0 ? " (" + megabytes(size) + ")" : "")
            + " will be extracted to\n" + target
            + "\n\nFree space: " + megabytes(free)
            + ". The extracted game uses about 1 GB.";
        new AlertDialog.Builder(this).setTitle("Extract the game?")
            .setMessage(message)
            .setPositiveButton("Extract", (dialog, which) -> transfer(
                "Extracting archive", target, progress -> unzip(uri, target, size, progress)))
            .setNegativeButton("Cancel", null).show();
    }

    private void confirmFolderCopy(Uri tree) {
        // The tree's root document URI is queried to get the picked folder's display name for the
        // target folder.
        Uri folder = DocumentsContract.buildDocumentUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree));
        String displayName = displayName(folder, "game");
        File target = freshFolder(safeName(displayName));
        new AlertDialog.Builder(this).setTitle("Copy the game?")
            .setMessage("The folder «" + displayName
                + "» cannot be accessed directly by path. Copy it to\n" + target + "?")
            .setPositiveButton("Copy", (dialog, which) -> transfer(
                "Copying folder", target,
                progress -> copyTree(tree, DocumentsContract.getTreeDocumentId(tree),
                    target, progress)))
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * Resets the cancel flag and notice, then shows a dialog that cannot be dismissed by back or
     * outside touches; its Cancel button only sets transferCancelled, which the work polls. The
     * screen stays on until the worker posts its result, which is shown in the status line or
     * followed by a scan of target.
     */
    private void transfer(String title, File target, Work work) {
        transferCancelled = false;
        transferNotice = "";
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(12), dp(24), dp(4));
        ProgressBar bar = new ProgressBar(this, null,
            android.R.attr.progressBarStyleHorizontal);
        // The range 0 to 1000 gives tenths of a percent; the bar stays indeterminate until a
        // positive total is reported.
        bar.setMax(1000);
        bar.setIndeterminate(true);
        TextView percent = Theme.text(this, "Preparing…", 14, 0xFFA7B3C0, false);
        percent.setPadding(0, dp(8), 0, 0);
        box.addView(bar);
        box.addView(percent);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
            .setView(box).setCancelable(false)
            .setNegativeButton("Cancel", (ignored, which) -> transferCancelled = true)
            .show();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A one-element array lets the lambda update the time; it is used only by the worker
        // thread.
        long[] lastUpdate = { 0 };
        // Progress is posted to the UI at most every 120 ms.
        Progress progress = (done, total, files) -> {
            long now = System.nanoTime();
            if (now - lastUpdate[0] < 120_000_000L) return;
            lastUpdate[0] = now;
            runOnUiThread(() -> {
                if (total > 0) {
                    bar.setIndeterminate(false);
                    // Example: 300 MB done of 1200 MB gives 250, a quarter of the bar; the result
                    // is capped at 1000.
                    bar.setProgress((int) Math.min(1000, done * 1000 / total));
                }
                percent.setText(files + " files · " + megabytes(done)
                    + (total > 0 ? " of " + megabytes(total) : ""));
            });
        };
        new Thread(() -> {
            String error = null;
            try {
                // The target may already exist, e.g. when a previous canceled transfer left it
                // behind.
                if (!target.isDirectory() && !target.mkdirs())
                    throw new IOException("Could not create folder " + target);
                work.run(progress);
            } catch (InterruptedIOException canceled) {
                error = "Canceled. Partially copied files remain in " + target;
            } catch (IOException | RuntimeException problem) {
                error = "Error: " + problem.getMessage();
            }
            final String finalError = error;
            runOnUiThread(() -> {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (dialog.isShowing()) dialog.dismiss();
                // The screen-on flag and dialog are cleaned up even when the activity is
                // finishing; only the status update and rescan are skipped.
                if (isFinishing() || isDestroyed()) return;
                if (finalError != null) setStatus(finalError, true);
                else selectFolder(target, transferNotice);
            });
        }, "game-transfer").start();
    }

    /**
     * Copies with a 256 KiB buffer until read returns no more bytes. The cancel flag is checked
     * after each read, before writing, and throws InterruptedIOException. Only the output file is
     * closed here; the caller keeps ownership of the input stream.
     */
    private void copyStream(InputStream input, File target) throws IOException {
        byte[] buffer = new byte[256 * 1024];
        try (OutputStream output = new FileOutputStream(target)) {
            int read;
            while ((read = input.read(buffer)) > 0) {
                if (transferCancelled) throw new InterruptedIOException();
                output.write(buffer, 0, read);
            }
        }
    }

    private void unzip(Uri uri, File target, long total, Progress progress)
            throws IOException {
        // Every written path must begin with this canonical prefix, including its trailing
        // separator, so a sibling folder whose name merely starts with the same text is rejected.
        String prefix = target.getCanonicalPath() + File.separator;
        int files = 0;
        int recovered = 0;
        try (InputStream raw = getContentResolver().openInputStream(uri)) {
            if (raw == null) throw new IOException("archive is inaccessible");
            // Counting sits outside the buffer, so count tracks bytes taken from the archive
            // document and is comparable with its reported size.
            Counting input = new Counting(new BufferedInputStream(raw, 64 * 1024));
            try (ZipInputStream zip = new ZipInputStream(input)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName().replace('\\', '/');
                    // macOS metadata folders and nameless entries are skipped and not counted as
                    // files.
                    if (name.startsWith("__MACOSX/") || name.isEmpty()) continue;
                    File out = new File(target, name);
                    // Entries must stay inside the target folder.
                    String canonical = out.getCanonicalPath()
                        + (entry.isDirectory() ? File.separator : "");
                    if (!canonical.startsWith(prefix))
                        throw new IOException("invalid archive path: " + name);
                    if (entry.isDirectory()) {
                        if (!out.isDirectory() && !out.mkdirs())
                            throw new IOException("could not create " + out);
                    } else {
                        File parent = out.getParentFile();
                        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                            throw new IOException("could not create " + parent);
                        // Written to a staging file first, then renamed to the recovered map name.
                        File writable = GameFiles.uniqueFile(out);
                        File partial = GameFiles.archiveStaging(writable, files);
                        // The CRC is read only after the entry's data has been consumed, when
                        // ZipInputStream has it even for entries that store it after the data.
                        copyStream(zip, partial);
                        String safeName = GameFiles.archiveMapName(name, entry.getCrc());
                        if (!name.equals(safeName)) ++recovered;
                        // When GameFiles.archiveMapName gives a different name, the file is
                        // published at the top of target under that name and counted as recovered;
                        // otherwise it stays at the path uniqueFile chose.
                        File publish = name.equals(safeName) ? writable
                            : new File(target, safeName);
                        // The final path component is sanitised and the prefix checked again,
                        // because the recovered name comes from entry data.
                        publish = new File(publish.getParentFile(), safeName(publish.getName()));
                        if (!publish.getCanonicalPath().startsWith(prefix))
                            throw new IOException("invalid recovered name: " + safeName);
                        // The rename is skipped when the staging file already is the published
                        // file.
                        if (!partial.equals(publish)) {
                            File finalName = GameFiles.uniqueFile(publish);
                            if (!partial.renameTo(finalName))
                                throw new IOException("could not recover map name: " + finalName);
                        }
                        ++files;
                        // Progress counts archive bytes consumed, so done moves toward the
                        // document size given as total.
                        progress.update(input.count, total, files);
                    }
                }
            } catch (IllegalArgumentException filenameEncoding) {
                // ZipInputStream decodes entry names as UTF-8 by default and throws
                // IllegalArgumentException on malformed names.
                throw new IOException("archive filenames are not UTF-8; repack the game as a standard ZIP file");
            }
        }
        // A stream that is not a ZIP yields no entries, so both cases end here with no files
        // written.
        if (files == 0) throw new IOException("the archive is empty or is not a ZIP file");
        if (recovered > 0)
            transferNotice = "\nThe archive lost the names of " + recovered
                + " maps: they were saved as “Map …”. All files were saved separately.";
    }

    // Copies a document tree breadth-first; each queue item holds a document id and its target folder.
    private void copyTree(Uri tree, String rootId, File target, Progress progress)
            throws IOException {
        ArrayDeque<Object[]> pending = new ArrayDeque<>();
        pending.add(new Object[] { rootId, target });
        long copied = 0;
        int files = 0;
        String[] columns = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        while (!pending.isEmpty()) {
            Object[] item = pending.removeFirst();
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, (String) item[0]);
            try (Cursor cursor = getContentResolver().query(
                    children, columns, null, null, null)) {
                if (cursor == null)
                    throw new IOException("the file provider did not return the folder contents");
                while (cursor.moveToNext()) {
                    // Cancellation is checked before each child, in addition to the checks in
                    // copyStream.
                    if (transferCancelled) throw new InterruptedIOException();
                    // Provider names are sanitised so a child cannot name a path outside its
                    // parent folder.
                    File outFile = new File((File) item[1], safeName(cursor.getString(1)));
                    String mime = cursor.getString(2);
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                        if (!outFile.isDirectory() && !outFile.mkdirs())
                            throw new IOException("could not create " + outFile);
                        // Subfolders are created now and their children listed later, in queue
                        // order.
                        pending.add(new Object[] { cursor.getString(0), outFile });
                    } else {
                        Uri document = DocumentsContract.buildDocumentUriUsingTree(
                            tree, cursor.getString(0));
                        try (InputStream input = getContentResolver()
                                .openInputStream(document)) {
                            if (input == null)
                                throw new IOException("could not open " + outFile.getName());
                            copyStream(new BufferedInputStream(input, 64 * 1024), outFile);
                        }
                        // Progress counts bytes written to disk, with no total, so the dialog
                        // shows the file count and size but no percentage.
                        copied += outFile.length();
                        ++files;
                        progress.update(copied, -1, files);
                    }
                }
            }
        }
    }

    static Class<? extends GameActivity> gameClass(String edition) {
        // "classic" has its own activity; editions accepted by GameFiles.original use
        // StrongholdGameActivity and every other edition uses ExtremeGameActivity.
        if ("classic".equals(edition)) return ClassicGameActivity.class;
        return GameFiles.original(edition)
            ? StrongholdGameActivity.class
            : ExtremeGameActivity.class;
    }

    // True when the recorded pid of the edition's game process is still alive.
    private boolean running(String edition) {
        String saved;
        try {
            saved = new String(Files.readAllBytes(
                new File(getFilesDir(), "game-pid-" + edition).toPath()),
                StandardCharsets.US_ASCII);
        } catch (IOException missing) {
            return false;
        }
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
            manager.getRunningAppProcesses();
        if (processes != null) {
            String process = getPackageName() + ":" + edition;
            for (ActivityManager.RunningAppProcessInfo candidate : processes) {
                // Both the process name, the package name plus ":" plus the edition, and the saved
                // pid must match, so a reused pid in another process does not count.
                if (candidate.processName.equals(process)
                        && Integer.toString(candidate.pid).equals(saved)) return true;
            }
        }
        return false;
    }

    /**
     * Ignored while another check is pending. The path, skip choice and edition are written with
     * commit, which writes synchronously, so they are stored before launch can finish the
     * activity. The file check then runs on a background thread.
     */
    private void attempt(String edition, String path, boolean skipMovies) {
        if (checking) return;
        preferences.edit().putString(pathKey(edition), path)
            .putBoolean("skipMovies", skipMovies)
            .putString("edition", edition).commit();
        if (requestStorage()) {
            // Rebuilds the launcher with a message, which also replaces the loading text shown by
            // the auto-launch path.
            showLauncher("Access to the game files is required to launch.");
            return;
        }
        checking = true;
        setStatus("Checking files…", false);
        new Thread(() -> {
            GameFiles.Check check = GameFiles.check(new File(path), edition, true);
            runOnUiThread(() -> {
                checking = false;
                if (isFinishing() || isDestroyed()) return;
                // An error rebuilds the launcher with that error, whether the check started from a
                // tile or from the loading screen.
                if (check.error != null) showLauncher(check.error);
                else if (check.warning != null) {
                    // Kept true while the warning dialog is open, so Play cannot start a second
                    // check.
                    checking = true;
                    new AlertDialog.Builder(this)
                        .setTitle("Compatibility warning")
                        .setMessage(check.warning)
                        .setPositiveButton("Launch anyway", (dialog, which) ->
                            launch(edition, path, skipMovies))
                        .setNegativeButton("Cancel", null)
                        .setOnDismissListener(dialog -> {
                            checking = false;
                            // If the user cancels from the auto-launch loading screen, the
                            // launcher is shown; after "Launch anyway", launch has already started
                            // finishing the activity, so nothing is rebuilt.
                            if (!isFinishing() && !showingLauncher) showLauncher(null);
                        }).show();
                } else launch(edition, path, skipMovies);
            });
        }, "game-preflight").start();
    }

    private void launch(String edition, String path, boolean skipMovies) {
        try {
            // When the game process is already running, the marker is left as it is.
            if (!running(edition)) {
                // Marker removed by a clean start; if it remains, the next launch reports a crash.
                File boundary = GameFiles.pending(getFilesDir(), edition);
                if (boundary.exists() && !boundary.delete())
                    throw new IOException("Could not update launch state");
                if (!boundary.createNewFile())
                    throw new IOException("Could not save launch state");
            }
            showingLauncher = false;
            selectingFiles = false;
            // Invalidates any scan still running, so its callback does not touch the views being
            // left.
            ++scanVersion;
            // The game activity is started in a new task without animations, then this launcher's
            // task is removed.
            startActivity(new Intent(this, gameClass(edition))
                    .putExtra("game", path).putExtra("skipMovies", skipMovies)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION),
                ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle());
            overridePendingTransition(0, 0);
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.AppTask appTask : manager.getAppTasks()) {
                // App tasks that report no base activity are removed as well.
                if (appTask.getTaskInfo().baseActivity == null) appTask.finishAndRemoveTask();
            }
            finishAndRemoveTask();
        } catch (IOException | RuntimeException failure) {
            // A failure to write the marker or start the activity returns to the launcher with the
            // message.
            showLauncher("Could not start the game: " + failure.getMessage());
        }
    }

    /**
     * Resets file selection and invalidates running scans, then picks the edition from the
     * intent's "edition" extra, else the last successful launch, else the saved preference, else
     * "extreme". Any value other than "classic" that GameFiles.original rejects becomes "extreme".
     */
    private void handleIntent(Intent launchIntent) {
        selectingFiles = false;
        ++scanVersion;
        String[] last = GameFiles.lastSuccess(getFilesDir());
        String requested = launchIntent.getStringExtra("edition");
        String chosen = requested != null ? requested : last != null ? last[0]
            : preferences.getString("edition", "extreme");
        String edition = "classic".equals(chosen) || GameFiles.original(chosen)
            ? chosen : "extreme";
        String error = launchIntent.getStringExtra("error");
        File boundary = GameFiles.pending(getFilesDir(), edition);
        // A marker left by launch while the game is no longer running means the last start did not
        // end cleanly; the crash message is used unless the intent brought its own error. Deleting
        // the marker reports it only once.
        if (boundary.exists() && !running(edition)) {
            if (error == null)
                error = "The game exited with an error. Check the folder and try again. Log: /sdcard/Stronghold/"
                    + GameFiles.userdata(edition) + "/stronghold.log";
            boundary.delete();
        }
        // Goes straight to the check when there is no error, the intent does not ask for the
        // launcher, and either "launchGame" is set or a last successful launch exists.
        if (error == null && !launchIntent.getBooleanExtra("showLauncher", false)
                && (launchIntent.getBooleanExtra("launchGame", false) || last != null)) {
            showingLauncher = false;
            ++scanVersion;
            TextView loading = Theme.text(this,
                "Starting " + GameFiles.title(edition) + "…", 16, 0xFFA7B3C0, false);
            loading.setGravity(Gravity.CENTER);
            setContentView(loading);
            // Without an explicit edition the last successful path is used; otherwise the
            // edition's stored path.
            String path = requested == null && last != null ? last[1] : gamePath(edition);
            attempt(edition, path, preferences.getBoolean("skipMovies", false));
        } else showLauncher(error);
    }

    @Override protected void onNewIntent(Intent launchIntent) {
        super.onNewIntent(launchIntent);
        // Stored so later getIntent calls return this intent.
        setIntent(launchIntent);
        handleIntent(launchIntent);
    }

    @Override protected void onResume() {
        super.onResume();
        updateStorageAccess();
        // Rescans when the launcher is shown, e.g. after returning from the settings page or a
        // file manager.
        if (showingLauncher) detectGames();
    }

    // Counts bytes read from the underlying archive stream for progress reporting.
    private static final class Counting extends FilterInputStream {
        long count;
        Counting(InputStream input) { super(input); }
        /**
         * A single-byte read adds one unless it reached the end of the stream.
         */
        @Override public int read() throws IOException {
            int value = super.read();
            if (value >= 0) ++count;
            return value;
        }
        @Override public int read(byte[] buffer, int offset, int limit) throws IOException {
            int read = super.read(buffer, offset, limit);
            // Only positive counts are added, so end of stream (-1) and empty reads leave the
            // total unchanged.
            if (read > 0) count += read;
            return read;
        }
    }
}
