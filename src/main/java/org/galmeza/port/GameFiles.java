package org.galmeza.port;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Finds, checks and names the game files of the three editions. */
final class GameFiles {
    /** Tile order of the launcher. */
    static final String[] EDITIONS = {"classic", "extreme", "stronghold"};
    private static final String[] TITLES = {"Stronghold Crusader", "Crusader Extreme", "Stronghold HD"};
    private static final String[] PROGRAMS = {"Stronghold Crusader.exe",
        "Stronghold_Crusader_Extreme.exe", "Stronghold.exe"};
    private static final String[] PATH_KEYS = {"game", "extremeGame", "strongholdGame"};
    private static final String[] FOLDERS = {"game", "extreme", "stronghold"};
    /** Folders that complete an edition's data beside its program file. */
    private static final String[] DATA = {"gm", "fx"};
    private static final String LAST_SUCCESS = "last-success";

    private GameFiles() {}

    static final class Check {
        final String error, warning;
        Check(String error, String warning) { this.error = error; this.warning = warning; }
    }

    static final class Scan {
        final String[] paths = new String[EDITIONS.length];
        final String[] problems = new String[EDITIONS.length];
        final String[] warnings = new String[EDITIONS.length];
        String discoveryProblem;
        boolean complete() {
            for (String problem : problems) if (problem != null) return false;
            return true;
        }
    }

    /** Index in EDITIONS; an unknown edition is read as Extreme, as the launcher does. */
    private static int index(String edition) {
        for (int i = 0; i < EDITIONS.length; i++) if (EDITIONS[i].equals(edition)) return i;
        return 1;
    }

    static String title(String edition) { return TITLES[index(edition)]; }
    static boolean original(String edition) { return "stronghold".equals(edition); }
    static String pathKey(String edition) { return PATH_KEYS[index(edition)]; }
    static String program(String edition) { return PROGRAMS[index(edition)]; }
    /** Folder under /sdcard/Stronghold where the edition's game writes stronghold.log. */
    static String userdata(String edition) { return "userdata-" + EDITIONS[index(edition)]; }

    static File root() { return new File(Environment.getExternalStorageDirectory(), "Stronghold"); }

    static String[] savedPaths(String game, String extremeGame, String strongholdGame) {
        String[] saved = {game, extremeGame, strongholdGame};
        for (int i = 0; i < saved.length; i++)
            if (saved[i] == null) saved[i] = new File(root(), FOLDERS[i]).getAbsolutePath();
        return saved;
    }

    /** Entry of the folder whose name matches, ignoring case, or null. */
    private static File child(File folder, String name) {
        File[] entries = folder.listFiles();
        if (entries != null)
            for (File entry : entries) if (entry.getName().equalsIgnoreCase(name)) return entry;
        return null;
    }

    static Check check(File folder, String edition, boolean verify) {
        String program = program(edition);
        if (folder == null || !folder.isDirectory())
            return new Check("Folder not found: " + folder, null);
        File exe = child(folder, program);
        if (exe == null || !exe.isFile())
            return new Check("No " + program + " in " + folder, null);
        if (verify) {
            try (InputStream input = new FileInputStream(exe)) {
                if (input.read() < 0) return new Check(program + " is empty in " + folder, null);
            } catch (IOException unreadable) {
                return new Check(program + " cannot be read in " + folder, null);
            }
        }
        List<String> missing = new ArrayList<>();
        for (String data : DATA) {
            File found = child(folder, data);
            if (found == null || !found.isDirectory()) missing.add(data);
        }
        return new Check(null, missing.isEmpty() ? null : "The folders " + String.join(", ", missing)
            + " are missing beside " + program + ". The game may not start or may lack data.");
    }

    /** The folder itself, then the game folders directly inside it. */
    private static List<File> candidates(File folder) {
        List<File> found = new ArrayList<>();
        found.add(folder);
        File[] entries = folder.listFiles();
        if (entries != null) {
            Arrays.sort(entries);
            for (File entry : entries) if (entry.isDirectory()) found.add(entry);
        }
        return found;
    }

    static Scan scan(String[] savedPaths, File folder, boolean selected, boolean verify) {
        Scan scan = new Scan();
        boolean readable = folder != null && folder.isDirectory() && folder.listFiles() != null;
        if (!readable) scan.discoveryProblem = "The folder " + folder + " is missing or cannot be read.";
        boolean foundThere = false;
        List<File> there = readable ? candidates(folder) : new ArrayList<>();
        for (int i = 0; i < EDITIONS.length; i++) {
            String edition = EDITIONS[i];
            List<File> order = new ArrayList<>(there);
            // A chosen folder wins over the saved path; otherwise the saved path is tried first.
            if (selected) order.add(new File(savedPaths[i]));
            else order.add(0, new File(savedPaths[i]));
            Check first = null;
            File chosen = null;
            for (File candidate : order) {
                Check check = check(candidate, edition, verify);
                if (check.error != null) continue;
                if (chosen == null || first.warning != null && check.warning == null) {
                    chosen = candidate;
                    first = check;
                }
            }
            if (chosen == null) {
                scan.paths[i] = savedPaths[i];
                scan.problems[i] = check(new File(savedPaths[i]), edition, verify).error;
            } else {
                scan.paths[i] = chosen.getAbsolutePath();
                scan.warnings[i] = first.warning;
                foundThere |= there.contains(chosen);
            }
        }
        if (selected && readable && !foundThere)
            scan.discoveryProblem = "No game files were found in " + folder
                + ". Choose the folder with the game's program file, or its parent folder.";
        return scan;
    }

    /** Marker that stays while a launch has not started cleanly. */
    static File pending(File filesDir, String edition) {
        return new File(filesDir, "launch-pending-" + edition);
    }

    /** Edition and path of the last clean start, or null. */
    static String[] lastSuccess(File filesDir) {
        try {
            String[] lines = new String(Files.readAllBytes(new File(filesDir, LAST_SUCCESS).toPath()),
                StandardCharsets.UTF_8).split("\n", 2);
            return lines.length == 2 && !lines[0].isEmpty() ? lines : null;
        } catch (IOException missing) {
            return null;
        }
    }

    static void recordSuccess(File filesDir, String edition, String path) throws IOException {
        Files.write(new File(filesDir, LAST_SUCCESS).toPath(),
            (edition + "\n" + path).getBytes(StandardCharsets.UTF_8));
    }

    /** The file, or the first free "name (N).ext" beside it. */
    static File uniqueFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File target = file;
        for (int number = 2; target.exists(); ++number)
            target = new File(file.getParentFile(), base + " (" + number + ")" + extension);
        return target;
    }

    /** Staging file an archive entry is written to before it is published. */
    static File archiveStaging(File writable, int index) {
        return new File(writable.getParentFile(), ".extracting-" + index + ".part");
    }

    /** The entry's name, or for a map whose name was lost, "Map <crc>.<ext>" in the same folder. */
    static String archiveMapName(String name, long crc) {
        int slash = name.lastIndexOf('/');
        String file = name.substring(slash + 1);
        int dot = file.lastIndexOf('.');
        String extension = dot >= 0 ? file.substring(dot + 1) : "";
        boolean lost = file.indexOf('\uFFFD') >= 0 || file.indexOf('?') >= 0;
        if (!lost || !extension.toLowerCase(Locale.ROOT).equals("map")) return name;
        return name.substring(0, slash + 1)
            + String.format(Locale.ROOT, "Map %08x.%s", crc & 0xFFFFFFFFL, extension);
    }
}
