/*
 * Builds a settings page for one game edition entirely in code: a home list linking to Graphics,
 * Audio and Game screens, plus launcher and reset entries. Every value widget is non-persistent,
 * and its listener writes to the edition's own SharedPreferences file, so widgets and file agree
 * only through these listeners and explicit setValue calls. onCreate converts old values, records
 * the native game settings, builds all screens and then shows the requested section. showSection
 * swaps the root screen and tracks the current section for Back and rotation. Settings with a
 * native counterpart are also sent to the game as they change, and the static zone and button
 * menus chain AlertDialogs that reopen after each choice.
 */
package org.galmeza.port;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/** Per-edition settings, stored in that edition's own preferences file and
 *  split into Graphics, Audio and Game sections. */
public abstract class SettingsActivity extends PreferenceActivity {
    /**
     * Opened in onCreate before any builder runs; every widget listener writes here directly
     * because no widget persists on its own.
     */
    private SharedPreferences prefs;
    //Native game settings read when the page opens; null when none are available
    private int[] game;
    //The home screen and its sections
    private PreferenceScreen home, graphics, audio, gameplay;
    //Current section name, kept across rotations
    private String section = "";

    /** The settings class for an edition. */
    static Class<? extends SettingsActivity> settingsClass(String edition) {
        // A null or unrecognised edition falls through both literal comparisons, which are
        // null-safe, and selects the Extreme class.
        return "classic".equals(edition) ? ClassicSettingsActivity.class
            : "stronghold".equals(edition) ? StrongholdSettingsActivity.class
            : ExtremeSettingsActivity.class;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.edgeToEdge(this);
        ((ViewGroup) getWindow().getDecorView()).getChildAt(0).setOnApplyWindowInsetsListener(
            (view, insets) -> Theme.padInsets(view, insets, 0, 0, 0, 0));
        // Provisional title; showSection at the end of onCreate replaces it with the section name.
        setTitle("Settings \u00b7 " + GameFiles.title(edition()));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Each edition gets its own file, e.g. edition "classic" reads and writes
        // "controls-classic".
        prefs = getSharedPreferences("controls-" + edition(), MODE_PRIVATE);
        //Values written by older releases are converted before anything reads them
        migrate(prefs);
        // Runs before the screens are built, so the menus never read entries that the cleanup
        // would drop.
        cleanRemovedMenu(prefs);
        GameActivity.forgetOtherBuildsPerformance(this, prefs);
        // May be null; nativeValue then falls back to the last-game- values stored on an earlier
        // open.
        game = GameActivity.gameSettings();
        //On the first open, remember the native values and refresh the
        //stored game keys that already exist
        if (game != null && savedInstanceState == null) {
            // Skipped after a rotation, so reopening does not overwrite choices made while the
            // page was open.
            SharedPreferences.Editor init = prefs.edit();
            for (int i = 0; i < game.length; i++) {
                init.putInt("last-game-" + i, game[i]);
                // Only keys the user already set are refreshed; unset game-N keys stay missing and
                // keep following the native value through nativeValue.
                if (prefs.contains("game-" + i)) init.putInt("game-" + i, game[i]);
            }
            // commit finishes the write before buildScreens reads these keys.
            init.commit();
        }
        buildScreens();
        // A null extra or an unknown name makes showSection fall back to the home list.
        showSection(savedInstanceState == null
            ? getIntent().getStringExtra("section") : savedInstanceState.getString("section"));
    }

    /**
     * Called on creation and again after a reset; each call creates fresh screens and widgets, so
     * nothing from an earlier build is reused.
     */
    private void buildScreens() {
        // home must exist before newSection runs, because each section adds its entry to home.
        home = getPreferenceManager().createPreferenceScreen(this);
        graphics = newSection("graphics", "Graphics", "Resolution, UI scale and image quality");
        audio = newSection("audio", "Audio", "Music, effects and speech");
        gameplay = newSection("game", "Game", "Game speed, tooltips and controls");
        if (GameFiles.original(edition())) {
            strongholdSettings(graphics);
        } else {
            crusaderGraphics(graphics);
        }
        // describe finds its keys with findSetting, so every described key must already have been
        // added by the graphics builder above.
        graphicsDescriptions();
        // Added after the edition's graphics widgets, so the action sits at the end of the
        // Graphics page.
        minimumGraphics(graphics);
        gameSettings();
        controlSettings();
        // Reset is added after the sections, so its entry follows them on the home list.
        resetSettings();
        Preference folder = new Preference(this);
        folder.setTitle("Launcher and game folders");
        home.addPreference(folder);
        folder.setOnPreferenceClickListener(preference -> {
            // CLEAR_TOP closes activities stacked above an existing launcher instance instead of
            // opening a second one.
            startActivity(new Intent(this, LauncherActivity.class)
                .putExtra("showLauncher", true).putExtra("edition", edition())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;
        });
    }

    /** Graphics page for the editions other than the original Stronghold:
     *  resolution, aspect ratio, UI scale, filters, sharpening and image quality. */
    private void crusaderGraphics(PreferenceGroup screen) {
        // The values are either symbolic modes or width x height strings; resolutionLabels later
        // replaces these entries with computed pixel sizes.
        list(screen, "resolution", "Resolution",
            new String[] {"Auto", "Minimum", "Device", "720p", "1080p", "1440p"},
            new String[] {"auto", "minimum", "device", "1280x720", "1920x1080",
                          "2560x1440"},
            prefs.getString("resolution", "auto"),
            value -> prefs.edit().putString("resolution", value).apply());
        Preference note = new Preference(this);
        note.setTitle("Resolution and aspect ratio take effect the next time the game starts");
        note.setSummary("Save your match before restarting. Minimum uses the engine's smallest frame, 600 pixels high, with the screen's aspect ratio. Resolution does not change automatically during a match.");
        note.setSelectable(false);
        screen.addPreference(note);
        // Its listener in toggle relabels the resolution list, since the computed sizes depend on
        // this flag.
        toggle(screen, "wide", "Use device aspect ratio", true);
        // Needs the resolution list registered in graphics; it reads "wide" from prefs, not from
        // the checkbox.
        resolutionLabels();
        // Index -1 marks a setting with no native counterpart, so integers stores it without
        // sending it to the game.
        integers(screen, "uiScale", "UI scale",
            new int[] {75, 90, 100, 110, 120, 150, 175, 200}, 120, "%", -1);
        if ("extreme".equals(edition()))
            integers(screen, "powersScale", "Special powers panel size",
                new int[] {75, 100, 120, 150, 175, 200, 250, 300}, 150, "%", -1);
        // names and modes are parallel: the label at index i is shown for the mode at index i.
        String[] names = {"FSR 1.0", "Bicubic", "Sharp pixels", "Bilinear"};
        String[] modes = {"fsr", "bicubic", "pixels", "bilinear"};
        list(screen, "worldFilter", "World filter", names, modes,
            prefs.getString("worldFilter", "fsr"),
            value -> prefs.edit().putString("worldFilter", value).apply());
        list(screen, "uiFilter", "UI filter", names, modes,
            prefs.getString("uiFilter", "fsr"),
            value -> prefs.edit().putString("uiFilter", value).apply());
        // integers labels the 0 choice as "Off" only for this key.
        integers(screen, "sharpness", "Sharpening", new int[] {0, 25, 50, 75, 100}, 25, "%", -1);
        toggle(screen, "deband", "Gradient smoothing", false);
        toggle(screen, "crispText", "Crisp text", true);
    }

    /** Adds descriptions to the graphics settings. */
    private void graphicsDescriptions() {
        // The list summary becomes "%s" plus this text, so the selected filter appears above the
        // description.
        describe("worldFilter", "The map is scaled to the screen independently of the UI. "
            + "FSR 1.0 keeps edges crisp. Bicubic is softer, Sharp pixels preserves a pixelated look without jagged edges, and bilinear is the softest. Applies immediately.");
        describe("uiFilter", "The UI is scaled to the screen independently of the map. "
            + "FSR 1.0 keeps edges crisp. Bicubic is softer, Sharp pixels preserves a pixelated look without jagged edges, and bilinear is the softest. Applies immediately.");
        describe("sharpness", "Strength of image sharpening. Applies immediately.");
        describe("deband", "Reduces 16-bit color banding in the sky and water. Applies immediately.");
        describe("crispText", "Redraws text at the screen's resolution. Applies immediately.");
        describe("uiScale", "Size of panels, windows, resources and tooltips during a match. Limited by the frame size so the entire UI fits. Applies immediately.");
        if ("extreme".equals(edition()))
            describe("powersScale", "Size of the special powers side panel, independently of the main UI. Applies immediately.");
    }

    /** Sets a preference summary whose ListPreference value is rendered with
     *  %s; a literal '%' in the description is escaped so the formatter
     *  cannot throw.  For plain preferences the summary is the text. */
    private void describe(String key, String text) {
        Preference preference = findSetting(key);
        // E.g. for the sharpness list the summary becomes "%s\nStrength of image sharpening…", and
        // the formatter inserts the chosen entry such as "25%" on the first line.
        preference.setSummary(
            preference instanceof ListPreference ? "%s\n" + text.replace("%", "%%") : text);
    }

    /** Game and audio settings backed by native game values. */
    private void gameSettings() {
        // The original edition allows slower speeds: a minimum of 10 gives (90 - 10) / 5 + 1 = 17
        // choices, 10 to 90, while 20 gives 15 choices, 20 to 90.
        int speedMin = GameFiles.original(edition()) ? 10 : 20;
        int speedCount = (90 - speedMin) / 5 + 1;
        int[] speeds = new int[speedCount];
        for (int i = 0; i < speedCount; i++) speeds[i] = speedMin + i * 5;
        // Game setting 0 is sent to the game on change; a stored game-0 value wins over the native
        // default, which wins over 40.
        integers(gameplay, "game-0", "Game speed", speeds,
            nativeValue(0, 40), "", 0);
        gameToggle(gameplay, 1, "Tooltips", true);
        toggle(gameplay, "smoothCamera", "Smooth camera movement", true);
        namedGame(gameplay, 2, "Scroll speed", new String[] {"Slow", "Normal", "Fast"},
                  new int[] {0, 1, 2}, 0);
        // The stored values 1 and 2 differ from the list positions 0 and 1; integers of the
        // values, not positions, are written.
        namedGame(gameplay, 3, "Cursor", new String[] {"Arrow", "Sword"}, new int[] {1, 2}, 2);
        gameToggle(audio, 4, "Sound enabled", true);
        // 21 steps of 5 cover 0 to 100 inclusive.
        int[] percent = new int[21];
        for (int i = 0; i <= 20; i++) percent[i] = i * 5;
        // The last argument sends each change to native setting 5; the native value or 90 is the
        // default when nothing is stored.
        integers(audio, "game-5", "Music volume", percent, nativeValue(5, 90), "%", 5);
        integers(audio, "game-6", "Effects volume", percent, nativeValue(6, 80), "%", 6);
        integers(audio, "game-7", "Speech volume", percent, nativeValue(7, 85), "%", 7);
        //The original Stronghold has no Genie setting
        if (!GameFiles.original(edition())) gameToggle(audio, 8, "Genie", true);
    }

    /** Touch control settings in the Game section. */
    private void controlSettings() {
        // Control widgets go into a titled group inside the Game screen; clearSettings recurses
        // into it on reset.
        PreferenceCategory controls = category(gameplay, "Controls");
        toggle(controls, "touchpad", "Touchpad with cursor", false);
        // Labels use the multiplication sign as unit, e.g. 1.25 becomes "1.25×".
        floatChoices(controls, "sensitivity", "Touchpad sensitivity",
            new float[] {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 2.5f}, 1f, "\u00d7");
        integers(controls, "controlsScale",
            "Button size", new int[] {75, 90, 100, 110, 120, 130, 140, 150, 175, 200}, 100, "%", -1);
        // floatChoices labels this key as a rounded percentage, e.g. 0.75 becomes "75%", so the
        // empty unit is never shown.
        floatChoices(controls, "opacity",
            "Button visibility", new float[] {0.25f, 0.5f, 0.75f, 1f}, 0.75f, "");
        //Placement of every touch control button
        Preference layout = new Preference(this);
        layout.setTitle("Touch control buttons");
        layout.setSummary("Individual buttons on screen, in side lists and in the scribe's book. Any button can be hidden; left click is hidden by default.");
        controls.addPreference(layout);
        layout.setOnPreferenceClickListener(preference -> {
            // Nothing on this page displays placements, so the change callback does nothing.
            controlChoices(this, prefs, () -> {});
            return true;
        });

        Preference zones = new Preference(this);
        zones.setTitle("Side zones");
        zones.setSummary("A command list or separate tap and hold actions for each zone");
        controls.addPreference(zones);
        zones.setOnPreferenceClickListener(preference -> {
            // The item index 0 or 1 is passed on as the zone, matching the left and right zones
            // zoneChoices accepts.
            new AlertDialog.Builder(this).setTitle("Side zones")
                .setItems(new String[] {"Left zone", "Right zone"}, (dialog, which) ->
                    zoneChoices(this, prefs, which, () -> {}))
                .setNegativeButton("Done", null).show();
            return true;
        });

        toggle(controls, "buildingSwipes", "Swipe to change building categories", true);
        loupeSettings(controls);
        toggle(controls, "vibration", "Vibration", true);
        toggle(controls, "touchDiagnostics", "Touch diagnostics", false);
        Preference edit = new Preference(this);
        edit.setTitle("Edit button layout");
        edit.setSummary("Preview over the paused game: move, pinch or use the slider to resize, then Save or Cancel");
        controls.addPreference(edit);
        edit.setOnPreferenceClickListener(preference -> {
            // Layout editing happens over the game screen, so without a running game only a toast
            // appears and the page stays open.
            if (!GameActivity.gameRunning()) {
                Toast.makeText(this, "Start the game first: the layout is edited over the game screen.",
                    Toast.LENGTH_LONG).show();
                return true;
            }
            // commit writes the request before the activity finishes, rather than leaving it to a
            // background apply.
            prefs.edit().putBoolean("layoutEditRequest", true).commit();
            finish();
            return true;
        });
        Preference reset = new Preference(this);
        reset.setTitle("Reset button layout");
        controls.addPreference(reset);
        reset.setOnPreferenceClickListener(preference -> {
            SharedPreferences.Editor editor = prefs.edit();
            // The loop walks the snapshot returned by getAll; removals go to the editor, so the
            // map is never changed while iterating.
            for (String key : prefs.getAll().keySet())
                if (key.startsWith("pos-")) editor.remove(key);
            editor.apply();
            Toast.makeText(this, "Default layout restored", Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    static int controlPlacement(SharedPreferences prefs, String id) {
        // Placement is computed from a full snapshot of the file, so keys other than this button's
        // may influence the result.
        return ControlLayout.placement(prefs.getAll(), id);
    }

    /** Menu for one side zone: its mode and, in action mode, its tap and hold
     *  actions.  Zones other than left (0) and right (1) are ignored. */
    static void zoneChoices(Context context, SharedPreferences prefs,
                            int zone, Runnable changed) {
        // Only 0 (left) and 1 (right) have key prefixes and titles below.
        if (zone < 0 || zone > 1) return;
        // Read fresh on each call; the dialogs reopen this method after every change so the menu
        // reflects the new mode.
        boolean direct = ControlLayout.zoneDirect(prefs.getAll(), zone);
        String prefix = zone == 0 ? "zone-left-" : "zone-right-";
        String[] modeLabels = {"Command list", "Tap and hold actions"};
        // An empty id means no action and is shown as "None".
        String tap = ControlLayout.zoneAction(prefs.getAll(), zone, false);
        String hold = ControlLayout.zoneAction(prefs.getAll(), zone, true);
        // Item positions matter to the handler: in action mode 0 is the mode, 1 tap and 2 hold; in
        // list mode 0 is the mode and 1 opens the command placement menu.
        String[] items = direct
            ? new String[] {"Mode: " + modeLabels[1],
                "Tap: " + (tap.isEmpty() ? "None" : ControlLayout.label(tap)),
                "Hold: " + (hold.isEmpty() ? "None" : ControlLayout.label(hold))}
            : new String[] {"Mode: " + modeLabels[0],
                "List commands"};
        new AlertDialog.Builder(context)
            .setTitle(zone == 0 ? "Left side zone" : "Right side zone")
            .setItems(items, (dialog, item) -> {
                // Any item other than 0 goes to the placement menu in list mode, or to the tap (1)
                // or hold (2) chooser in action mode.
                if (item == 0)
                    new AlertDialog.Builder(context).setTitle("Side zone mode")
                        .setSingleChoiceItems(modeLabels, direct ? 1 : 0, (d, which) -> {
                            // Choice 1 stores "actions" and choice 0 stores "list", matching the
                            // order of modeLabels.
                            prefs.edit().putString(prefix + "mode", which == 1 ? "actions" : "list").apply();
                            changed.run();
                            d.dismiss();
                            // The mode was captured when the outer menu opened, so the menu is
                            // rebuilt instead of reused.
                            zoneChoices(context, prefs, zone, changed);
                        }).setNegativeButton("Back", (d, which) ->
                            zoneChoices(context, prefs, zone, changed)).show();
                else if (!direct)
                    controlChoices(context, prefs, changed);
                else
                    zoneActionChoices(context, prefs, zone, item == 2, changed);
            }).setNegativeButton("Done", null).show();
    }

    private static void zoneActionChoices(Context context, SharedPreferences prefs,
                                          int zone, boolean hold, Runnable changed) {
        // ids and labels stay parallel; position 0 is the empty id shown as "None", which clears
        // the action.
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ids.add("");
        labels.add("None");
        // Only buttons allowed in a side zone can be tap or hold actions.
        for (String id : ControlLayout.IDS)
            if (ControlLayout.inZone(id)) {
                ids.add(id);
                labels.add(ControlLayout.label(id));
            }
        new AlertDialog.Builder(context).setTitle(hold ? "Hold action" : "Tap action")
            .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                // E.g. zone 1 with hold true writes "zone-right-hold".
                prefs.edit().putString((zone == 0 ? "zone-left-" : "zone-right-") + (hold ? "hold" : "tap"),
                    ids.get(which)).apply();
                changed.run();
                // Reopens the zone menu so the new tap or hold label shows.
                zoneChoices(context, prefs, zone, changed);
            }).setNegativeButton("Back", (dialog, which) ->
                zoneChoices(context, prefs, zone, changed)).show();
    }

    /** The removed menu entry is purged without disturbing independent
     *  settings stored in the same file. */
    static void cleanRemovedMenu(SharedPreferences prefs) {
        // ControlLayout edits a mutable copy and reports whether it changed anything; nothing is
        // written when it did not.
        Map<String, ?> before = prefs.getAll();
        Map<String, Object> after = new HashMap<>(before);
        if (!ControlLayout.cleanRemovedMenu(after)) return;
        SharedPreferences.Editor editor = prefs.edit();
        // Keys missing from the copy are removed and changed ones rewritten; the cast requires
        // every changed value to be an Integer.
        for (String key : before.keySet())
            if (!after.containsKey(key)) editor.remove(key);
            else if (!Objects.equals(before.get(key), after.get(key)))
                editor.putInt(key, (Integer) after.get(key));
        editor.apply();
    }

    /** Placement menu for every touch control button. */
    static void controlChoices(Context context, SharedPreferences prefs,
                               Runnable changed) {
        // labels and values are parallel: the label at index i names placement values[i].
        String[] labels = {"On screen", "Hidden", "In the left zone",
            "In the right zone", "In the scribe's book"};
        int[] values = {ControlLayout.SCREEN, ControlLayout.HIDDEN, ControlLayout.LEFT_ZONE,
            ControlLayout.RIGHT_ZONE, ControlLayout.BOOK_ZONE};
        int count = ControlLayout.IDS.length;
        String[] summaries = new String[count];
        for (int index = 0; index < count; index++) {
            // Each button's stored placement is looked up to build its summary line.
            int placement = controlPlacement(prefs, ControlLayout.IDS[index]);
            // Defaults to "Hidden" when the placement matches none of the five options.
            int selected = 1;
            for (int option = 0; option < values.length; option++)
                if (values[option] == placement) selected = option;
            // Each line reads like "<button> · In the left zone".
            summaries[index] = ControlLayout.LABELS[index] + " \u00b7 "
                + labels[selected];
        }
        new AlertDialog.Builder(context).setTitle("Choose a button")
            .setItems(summaries, (dialog, which) -> {
                // Starts with all five options; buttons that cannot sit in a side zone are cut to
                // the first two.
                String[] allowedLabels = labels;
                int[] allowedValues = values;
                String id = ControlLayout.IDS[which];
                //Buttons that cannot go to a side zone are only shown or hidden
                if (!ControlLayout.inZone(id))
                    allowedLabels = new String[] {labels[0], labels[1]};
                // SCREEN and HIDDEN are also the first two of the full list, so the two shortened
                // arrays stay parallel.
                if (!ControlLayout.inZone(id))
                    allowedValues = new int[] {ControlLayout.SCREEN, ControlLayout.HIDDEN};
                int current = controlPlacement(prefs, id);
                // As above, "Hidden" is preselected when the current placement is not offered.
                int selected = 1;
                for (int option = 0; option < allowedValues.length; option++)
                    if (allowedValues[option] == current) selected = option;
                // A final copy is needed because allowedValues is reassigned above and the lambda
                // must capture an effectively final variable.
                int[] finalValues = allowedValues;
                new AlertDialog.Builder(context)
                    .setTitle(ControlLayout.LABELS[which])
                    .setSingleChoiceItems(allowedLabels, selected, (d, option) -> {
                        // The placement is stored as an int under "control-" plus the button id.
                        prefs.edit().putInt("control-" + id, finalValues[option]).apply();
                        changed.run();
                        d.dismiss();
                        // Reopening rebuilds the summaries so the changed placement is visible.
                        controlChoices(context, prefs, changed);
                    }).setNegativeButton("Back", (d, option) ->
                        controlChoices(context, prefs, changed)).show();
            }).setNeutralButton("Default buttons", (dialog, which) -> {
                // Removing the keys leaves every button and zone to the defaults ControlLayout
                // returns for missing entries.
                SharedPreferences.Editor editor = prefs.edit();
                for (String id : ControlLayout.IDS) editor.remove("control-" + id);
                for (String prefix : new String[] {"zone-left-", "zone-right-"})
                    editor.remove(prefix + "mode").remove(prefix + "tap")
                        .remove(prefix + "hold");
                editor.remove("extra").remove("groupWheel").remove("markerWheel").apply();
                changed.run();
                controlChoices(context, prefs, changed);
            }).setNegativeButton("Done", null).show();
    }

    /** Graphics page for the original Stronghold, whose resolutions are the
     *  game's own frame heights. */
    private void strongholdSettings(PreferenceGroup screen) {
        // This edition stores a frame height string; "720" is used when nothing is stored.
        String saved = prefs.getString("resolution", "720");
        //A stored width x height value is converted to its frame height
        if (saved.contains("x")) {
            // Index 1 of the mode array is the frame height, as in strongholdResolutionLabels, so
            // a stored "WxH" value keeps only its height.
            int height = GameActivity.strongholdMode(saved, 1, 1, false)[1];
            saved = Integer.toString(height);
            prefs.edit().putString("resolution", saved).apply();
        }
        // Entries and values both start as plain heights; strongholdResolutionLabels replaces the
        // entries with full descriptions.
        int n = GameActivity.STRONGHOLD_HEIGHTS.length;
        String[] heights = new String[n];
        for (int i = 0; i < n; i++) heights[i] = Integer.toString(GameActivity.STRONGHOLD_HEIGHTS[i]);
        list(screen, "resolution", "Resolution", heights, heights, saved,
            v -> prefs.edit().putString("resolution", v).apply());
        // Same "wide" key as the other editions, shown here as Full screen; its listener calls
        // strongholdResolutionLabels.
        toggle(screen, "wide", "Full screen", true);
        strongholdResolutionLabels();
        Preference note = new Preference(this);
        note.setTitle("Applies the next time the game starts");
        note.setSummary("Frame height uses the game's original display modes. Full screen adjusts the frame width to the screen's aspect ratio, without side bars. When disabled, the game's 16:9 modes are used with bars (600 pixels high uses 4:3).");
        note.setSelectable(false);
        screen.addPreference(note);
        // This edition's UI scale starts at 100% and defaults to 100.
        integers(screen, "uiScale", "UI scale",
            new int[] {100, 110, 120, 130, 150, 175, 200}, 100, "%", -1);
        String[] names = {"FSR 1.0", "Bicubic", "Sharp pixels", "Bilinear"};
        String[] modes = {"fsr", "bicubic", "pixels", "bilinear"};
        list(screen, "worldFilter", "Map filter", names, modes,
            prefs.getString("worldFilter", "fsr"),
            value -> prefs.edit().putString("worldFilter", value).apply());
        list(screen, "uiFilter", "UI and menu filter", names, modes,
            prefs.getString("uiFilter", "fsr"),
            value -> prefs.edit().putString("uiFilter", value).apply());
        integers(screen, "sharpness",
            "Sharpening", new int[] {0, 25, 50, 75, 100}, 25, "%", -1);
        toggle(screen, "deband", "Gradient smoothing", false);
        toggle(screen, "crispText", "Crisp text", true);
    }

    /** Action that switches every graphics setting to its lightest value,
     *  after confirmation. */
    private void minimumGraphics(PreferenceGroup screen) {
        Preference minimum = new Preference(this);
        minimum.setTitle("Use minimum graphics");
        minimum.setSummary("Minimum resolution, bilinear filters, no sharpening, gradient smoothing or crisp text. Resolution changes after restarting the game.");
        screen.addPreference(minimum);
        minimum.setOnPreferenceClickListener(preference -> {
            new AlertDialog.Builder(this)
                .setTitle("Use minimum graphics?")
                .setMessage("This selects the minimum resolution and bilinear filters, and disables sharpening, gradient smoothing and crisp text. "
                    + "Resolution changes after restarting the game. Save your match first.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Apply", (dialog, which) -> applyMinimumGraphics())
                .show();
            return true;
        });
    }

    /** Applies the minimum values and synchronizes the option widgets with them. */
    private void applyMinimumGraphics() {
        // The original edition stores frame heights, so its smallest frame is the height "600";
        // the others use the symbolic "minimum" mode.
        String resolution = GameFiles.original(edition()) ? "600" : "minimum";
        // The widgets are non-persistent and do not reread the file, so each one is set
        // separately; without the calls below the page would keep showing the old values.
        prefs.edit().putString("resolution", resolution)
            .putString("worldFilter", "bilinear").putString("uiFilter", "bilinear")
            .putInt("sharpness", 0).putBoolean("deband", false)
            .putBoolean("crispText", false).commit();
        ((ListPreference) findSetting("resolution")).setValue(resolution);
        ((ListPreference) findSetting("worldFilter")).setValue("bilinear");
        ((ListPreference) findSetting("uiFilter")).setValue("bilinear");
        ((ListPreference) findSetting("sharpness")).setValue("0");
        ((CheckBoxPreference) findSetting("deband")).setChecked(false);
        ((CheckBoxPreference) findSetting("crispText")).setChecked(false);
        Toast.makeText(this, "Minimum graphics applied. Save your match before restarting.",
            Toast.LENGTH_LONG).show();
    }

    /**
     * E.g. with no native values and no stored last-game-5, nativeValue(5, 90) returns 90.
     */
    private int nativeValue(int setting, int fallback) {
        //Native values win; otherwise the last value seen is used
        return game == null ? prefs.getInt("last-game-" + setting, fallback) : game[setting];
    }

    /** Building placement magnifier. */
    private void loupeSettings(PreferenceGroup controls) {
        toggle(controls, "loupe", "Building placement magnifier", false);
        integers(controls, "loupeSize", "Magnifier size", new int[] {50, 75, 100, 125, 150, 175, 200}, 100, "%", -1);
        integers(controls, "loupeZoom",
            "Magnifier zoom", new int[] {150, 200, 250, 300, 350, 400}, 200, "%", -1);
    }

    private void strongholdResolutionLabels() {
        // Entries are rebuilt from the existing values, so this can run again whenever "wide"
        // changes.
        ListPreference list = (ListPreference) findSetting("resolution");
        Point display = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(display);
        // Orders the real display size as long side by short side, so a portrait 1080 × 2400
        // becomes 2400 × 1080.
        display.set(Math.max(display.x, display.y), Math.min(display.x, display.y));
        // Read from prefs, which the "wide" listener writes before calling here.
        boolean wide = prefs.getBoolean("wide", true);
        CharSequence[] values = list.getEntryValues();
        String[] labels = new String[values.length];
        for (int i = 0; i < labels.length; i++) {
            // mode[0] is the frame width and mode[1] the height computed for this display and the
            // wide flag.
            int[] mode = GameActivity.strongholdMode(values[i].toString(),
                display.x, display.y, wide);
            // Only the 720 and 600 heights get a suffix; others show the height and size alone.
            labels[i] = mode[1] + " px high \u00b7 " + mode[0] + " \u00d7 " + mode[1]
                + (mode[1] == 720 ? " (recommended)" : mode[1] == 600 ? " (minimum)" : "");
        }
        list.setEntries(labels);
        // "%s" lets the summary show the entry now selected under the new labels.
        list.setSummary("%s");
    }

    /** Every mode is labelled with the concrete pixel size it selects, so the
     *  choice is meaningful before it is made. */
    private void resolutionLabels() {
        ListPreference resolution = (ListPreference) findSetting("resolution");
        Point real = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(real);
        // Long side first, as in strongholdResolutionLabels, so the labels do not change with
        // orientation.
        real.set(Math.max(real.x, real.y), Math.min(real.x, real.y));
        float scale = getResources().getDisplayMetrics().density;
        boolean wide = prefs.getBoolean("wide", true);
        CharSequence[] values = resolution.getEntryValues();
        String[] labels = new String[values.length];
        for (int i = 0; i < labels.length; i++) {
            String value = values[i].toString();
            // The size comes from the same helper for every value, including the fixed 720p to
            // 1440p choices.
            int[] size = TouchControls.resolution(value, real.x, real.y, scale, wide);
            // Symbolic modes get a name before the size; fixed sizes show only width × height.
            String tag = value.equals("auto") ? "Auto \u00b7 "
                : value.equals("minimum") ? "Minimum \u00b7 "
                : value.equals("device") ? "Device \u00b7 " : "";
            labels[i] = tag + size[0] + " \u00d7 " + size[1];
        }
        resolution.setEntries(labels);
        // Summary set again so it renders the selected entry with its new label.
        resolution.setSummary("%s");
    }

    /** Converts values written by older releases: "autoplus" becomes "auto",
     *  and the single imageFilter key is split into worldFilter and uiFilter
     *  where those are not set yet, then removed. */
    static void migrate(SharedPreferences prefs) {
        // A missing key reads as "auto", so nothing is written unless "autoplus" is actually
        // stored.
        if ("autoplus".equals(prefs.getString("resolution", "auto")))
            prefs.edit().putString("resolution", "auto").commit();
        if (!prefs.contains("imageFilter")) return;
        String old = prefs.getString("imageFilter", "bicubic");
        // "pixels" and "bilinear" carry over; any other old value, including the "bicubic"
        // default, becomes "fsr".
        String mode = "pixels".equals(old) || "bilinear".equals(old) ? old : "fsr";
        SharedPreferences.Editor edit = prefs.edit().remove("imageFilter");
        // New keys that already exist take priority over the converted old value.
        if (!prefs.contains("worldFilter")) edit.putString("worldFilter", mode);
        if (!prefs.contains("uiFilter")) edit.putString("uiFilter", mode);
        // commit makes the conversion finish before onCreate goes on to read these keys.
        edit.commit();
    }

    private PreferenceCategory category(PreferenceGroup parent, String title) {
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle(title);
        parent.addPreference(category);
        return category;
    }

    /**
     * Shared by integers, namedGame and floatChoices: every choice is a string, and the Change
     * callback converts it and stores it in prefs.
     */
    private void list(PreferenceGroup parent, String key, String title,
                      String[] entries, String[] values, String value, Change change) {
        ListPreference item = new ListPreference(this);
        item.setKey(key);
        item.setTitle(title);
        item.setPersistent(false);  //values go to the right store via change
        item.setEntries(entries);
        item.setEntryValues(values);
        // The initial selection comes from the caller's value, not from the framework's default
        // store.
        item.setValue(value);
        // "%s" makes the summary show the selected entry's label.
        item.setSummary("%s");
        parent.addPreference(item);
        // The listener returns true, so the change is always accepted.
        item.setOnPreferenceChangeListener((preference, newValue) -> {
            String selection = (String) newValue;
            change.set(selection);
            item.setValue(selection);   //the framework does not persist it
            return true;
        });
    }

    private void integers(PreferenceGroup parent, String key, String title,
                          int[] values, int defaultValue, String unit, int gameSetting) {
        // The stored value wins over the default; a value from any source appears in the list
        // because it is added to the choices below.
        int saved = prefs.getInt(key, defaultValue);
        // A TreeSet sorts the choices and merges duplicates, so a saved 130 for UI scale is
        // inserted between 120 and 150.
        TreeSet<Integer> choices = new TreeSet<>();
        for (int choice : values) choices.add(choice);
        choices.add(saved);
        String[] labels = new String[choices.size()], valuesList = new String[choices.size()];
        int i = 0;
        for (int choice : choices) {
            valuesList[i] = Integer.toString(choice);
            // Labels append the unit, e.g. 120 becomes "120%"; only sharpness 0 reads "Off".
            labels[i] = key.equals("sharpness") && choice == 0
                ? "Off" : choice + unit;
            i++;
        }
        list(parent, key, title, labels, valuesList, Integer.toString(saved), value -> {
            // Values were written with Integer.toString, so parsing back always yields an int.
            int chosen = Integer.parseInt(value);
            prefs.edit().putInt(key, chosen).apply();
            //A negative index means the setting has no native game counterpart
            if (gameSetting >= 0) GameActivity.gameSetting(gameSetting, chosen);
        });
    }

    private void namedGame(PreferenceGroup parent, int setting, String title,
                           String[] labels, int[] values, int defaultValue) {
        String key = "game-" + setting;
        String[] valueList = new String[values.length];
        for (int i = 0; i < values.length; i++) valueList[i] = Integer.toString(values[i]);
        list(parent, key, title, labels, valueList, Integer.toString(
            prefs.getInt(key, nativeValue(setting, defaultValue))), value -> {
            int chosen = Integer.parseInt(value);
            prefs.edit().putInt(key, chosen).apply();
            // Every named choice has a native counterpart and is sent to the game at once.
            GameActivity.gameSetting(setting, chosen);
        });
    }

    private void toggle(PreferenceGroup parent, String key, String title, boolean defaultValue) {
        CheckBoxPreference preference = new CheckBoxPreference(this);
        preference.setKey(key);
        preference.setTitle(title);
        preference.setPersistent(false);
        // The stored boolean wins over the default.
        preference.setChecked(prefs.getBoolean(key, defaultValue));
        parent.addPreference(preference);
        preference.setOnPreferenceChangeListener((item, newValue) -> {
            prefs.edit().putBoolean(key, (Boolean) newValue).apply();
            // The labellers read "wide" from prefs, so they must run after the write above to show
            // the new sizes.
            if (key.equals("wide")) {
                if (GameFiles.original(edition())) strongholdResolutionLabels();
                else resolutionLabels();
            }
            return true;
        });
    }

    /** Checkbox backed by a native game setting. */
    private void gameToggle(PreferenceGroup parent, int setting, String title, boolean defaultValue) {
        String key = "game-" + setting;
        CheckBoxPreference preference = new CheckBoxPreference(this);
        preference.setKey(key);
        preference.setTitle(title);
        preference.setPersistent(false);
        // Native toggles are stored as 0 or 1; any nonzero value counts as checked.
        preference.setChecked(prefs.getInt(key, nativeValue(setting, defaultValue ? 1 : 0)) != 0);
        parent.addPreference(preference);
        preference.setOnPreferenceChangeListener((item, newValue) -> {
            // Converted to 1 or 0, the integer form the game settings and stored game keys use.
            int value = (Boolean) newValue ? 1 : 0;
            prefs.edit().putInt(key, value).apply();
            GameActivity.gameSetting(setting, value);
            return true;
        });
    }

    private void floatChoices(PreferenceGroup parent, String key, String title,
                              float[] values, float defaultValue, String unit) {
        // The stored float wins over the default and is merged into the choices below.
        float saved = prefs.getFloat(key, defaultValue);
        TreeSet<Float> choices = new TreeSet<>();
        for (float choice : values) choices.add(choice);
        choices.add(saved);
        String[] labels = new String[choices.size()], valuesList = new String[choices.size()];
        int i = 0;
        for (float choice : choices) {
            // Float.toString is also used for the saved value, so the initial selection matches
            // its entry string exactly, e.g. "0.75".
            valuesList[i] = Float.toString(choice);
            // Opacity shows as a rounded percentage, e.g. 0.5 becomes "50%"; other keys append the
            // unit.
            labels[i] = key.equals("opacity")
                ? Math.round(choice * 100) + "%" : choice + unit;
            i++;
        }
        list(parent, key, title, labels, valuesList, Float.toString(saved), value ->
            prefs.edit().putFloat(key, Float.parseFloat(value)).apply());
    }

    /**
     * Receives the selected value string; each caller parses it and writes it to prefs.
     */
    private interface Change { void set(String value); }

    private PreferenceScreen newSection(String name, String title, String summary) {
        // The section screen is not added to home; it is only shown when its entry is clicked
        // through showSection.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        Preference entry = new Preference(this);
        entry.setKey("section-" + name);
        entry.setTitle(title);
        entry.setSummary(summary);
        // Opens the section by swapping the root screen rather than nesting it.
        entry.setOnPreferenceClickListener(preference -> {
            showSection(name);
            return true;
        });
        home.addPreference(entry);
        return screen;
    }

    /**
     * Also used for home: a null, empty or unknown name selects it.
     */
    private void showSection(String name) {
        PreferenceScreen screen = "graphics".equals(name) ? graphics
            : "audio".equals(name) ? audio : "game".equals(name) ? gameplay : home;
        section = screen == home ? "" : name;   //an unknown name falls back to home
        // The Graphics, Audio and Game screens are root screens swapped in place, not pushed, so
        // Back is handled by onBackPressed.
        setPreferenceScreen(screen);
        setTitle((screen == graphics ? "Graphics" : screen == audio ? "Audio"
            : screen == gameplay ? "Game" : "Settings")
            + " \u00b7 " + GameFiles.title(edition()));
        // Each section opens at its first item, whatever position the previous screen was at.
        getListView().setSelection(0);
    }

    /**
     * Searches only the three sections, never home; callers cast the result directly, so each key
     * looked up must exist.
     */
    private Preference findSetting(String key) {
        for (PreferenceScreen screen : new PreferenceScreen[] {graphics, audio, gameplay}) {
            Preference candidate = screen.findPreference(key);
            if (candidate != null) return candidate;
        }
        return null;
    }

    private void resetSettings() {
        Preference reset = new Preference(this);
        reset.setTitle("Reset settings");
        reset.setSummary("Graphics, audio, game, controls and button layout for this edition");
        home.addPreference(reset);
        reset.setOnPreferenceClickListener(preference -> {
            new AlertDialog.Builder(this).setTitle("Reset settings?")
                .setMessage("Restore the default graphics, audio, game and control settings for \u201c"
                    + GameFiles.title(edition()) + "\u201d? "
                    + "The button layout will also be reset. Saves and the game folder will be kept.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset", (dialog, which) -> {
                    // Every keyed widget in the three sections is removed, including those inside
                    // the Controls category.
                    SharedPreferences.Editor editor = prefs.edit();
                    clearSettings(graphics, editor);
                    clearSettings(audio, editor);
                    clearSettings(gameplay, editor);
                    // Button positions, placements and zone settings are removed by prefix,
                    // matching the keys written by the layout and placement menus.
                    for (String key : prefs.getAll().keySet())
                        if (key.startsWith("pos-") || key.startsWith("control-")
                            || key.startsWith("zone-") || key.equals("extra")) editor.remove(key);
                    editor.remove("imageFilter").remove("layoutEditRequest")
                        .remove("groupWheel").remove("markerWheel");
                    //Default native game values, stored and sent to the game
                    game = new int[] {40, 1, 0, 2, 1, 90, 80, 85, 1};
                    // The original edition has no Genie, so only settings 0 to 7 are written and
                    // sent; the others also send setting 8.
                    for (int i = 0; i < (GameFiles.original(edition()) ? 8 : 9); i++) {
                        // Writing both keys makes the rebuilt widgets and later opens start from
                        // the defaults.
                        editor.putInt("game-" + i, game[i]).putInt("last-game-" + i, game[i]);
                        GameActivity.gameSetting(i, game[i]);
                    }
                    // commit finishes before buildScreens, so the rebuilt widgets read the reset
                    // values.
                    editor.commit();
                    //Rebuild every control from the reset values
                    buildScreens();
                    // The rebuilt screens replace the old ones, so the home list is shown again.
                    showSection("");
                    Toast.makeText(this, "Default settings restored. Resolution changes after restarting the game.",
                        Toast.LENGTH_LONG).show();
                }).show();
            return true;
        });
    }

    /**
     * Recurses into nested groups; plain preferences without a key, such as notes and actions, are
     * skipped.
     */
    private void clearSettings(PreferenceGroup screen, SharedPreferences.Editor editor) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            if (preference.getKey() != null) editor.remove(preference.getKey());
            if (preference instanceof PreferenceGroup)
                clearSettings((PreferenceGroup) preference, editor);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back to reopen the same section after a rotation.
        outState.putString("section", section);
    }

    //Back from a nested section returns to the section list, not out of settings
    @Override public void onBackPressed() {
        // An empty section means the home list is showing, so Back leaves the activity.
        if (section.isEmpty()) super.onBackPressed();
        else showSection("");
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar up arrow goes through the same path as Back, so it also returns from
            // a section first.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Edition of this entry point; it names the preferences file and the title. */
    protected abstract String edition();
}
