/*
 * Keeps in memory the state the activity pushes in and turns each accepted change into one line of
 * stronghold.log, whose newest line also shows in the drawn menu bar. classify and draw share one
 * geometry: a top bar of at least 12 pixels and a bottom panel sized from the uiScale option, with
 * radar and book squares at its ends, so touches are classified by the regions the frame shows.
 * Repeated button or key states are dropped, so every logged change is a real transition.
 */
package org.galmeza.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the native engine that runs the game's own program files, which is not rebuilt
 * here. It keeps the state that GameActivity hands it (settings, options, cursor, camera, keys),
 * draws a plain frame from it, answers touch classification from the frame's regions, builds the
 * cursor file of the Cursor setting, and logs what it starts with and every input it gets to
 * stronghold.log in the edition's userdata folder.
 */
public final class GameEngine {
    /** Native game settings before anything is stored: the values SettingsActivity's reset writes. */
    static final int[] DEFAULTS = {40, 1, 0, 2, 1, 90, 80, 85, 1};
    private static final String[] TOUCH = {"query", "tap", "double tap", "box begin", "box update",
        "box end", "pan", "transform", "aim begin", "aim update", "aim commit", "cancel", "ui click",
        "ui hold begin", "ui hold end", "ui scroll", "abort", "ui scale", "mode", "ui hover",
        "open tools", "radar toggle", "build swipe", "hold", "zoom reset", "rotate", "wheel", "grab",
        "ui drag begin", "ui drag update", "ui drag end"};

    private final int width, height;
    private final int[] settings = DEFAULTS.clone();
    private final Map<String, Object> options = new TreeMap<>();
    private final boolean[] buttons = new boolean[3];
    private final boolean[] keys = new boolean[256];
    private final File log;
    private final Paint paint = new Paint();
    private float cursorX, cursorY, cameraX, cameraY, zoom = 1f;
    private boolean placing;
    private String last = "";
    private double frameMillis;

    /** Starts the game in the folder; fails with GameFiles.check's error when it can't. */
    GameEngine(File folder, String edition, int width, int height, boolean skipMovies)
            throws IOException {
        GameFiles.Check check = GameFiles.check(folder, edition, true);
        if (check.error != null) throw new IOException(check.error);
        this.width = width;
        this.height = height;
        cursorX = width / 2f;
        cursorY = height / 2f;
        log = new File(GameFiles.root(), GameFiles.userdata(edition) + "/stronghold.log");
        if (!log.getParentFile().isDirectory() && !log.getParentFile().mkdirs())
            throw new IOException("Could not create " + log.getParentFile());
        new FileWriter(log).close();
        input("start " + edition + " in " + folder + " at " + width + "x" + height
            + (skipMovies ? ", movies skipped" : ""));
    }

    private void input(String line) {
        last = line;
        try (Writer writer = new FileWriter(log, true)) {
            writer.write(line + "\n");
        } catch (IOException ignored) {
            // The log is a record only; the game goes on without it.
        }
    }

    private static String at(float x, float y) {
        return String.format(Locale.ROOT, "%.0f,%.0f", x, y);
    }

    int[] settings() { return settings.clone(); }

    void setting(int index, int value) {
        if (index < 0 || index >= settings.length) return;
        settings[index] = value;
        input("setting " + index + " = " + value);
    }

    void options(Map<String, ?> values) {
        if (options.equals(values)) return;
        options.clear();
        options.putAll(values);
        input("options " + options);
    }

    private int panel() {
        Object scale = options.get("uiScale");
        int percent = scale instanceof Integer ? (Integer) scale : 100;
        return Math.min(height / 3, Math.round(height * 0.15f * percent / 100f));
    }

    private int bar() { return Math.max(12, height / 25); }

    /** The SemanticTouchControls kind of the frame region at x, y. */
    int classify(float x, float y) {
        int panel = panel();
        if (y < bar()) return SemanticTouchControls.MENU;
        if (y >= height - panel) {
            if (x < panel) return SemanticTouchControls.RADAR;
            if (x >= width - panel) return SemanticTouchControls.BOOK;
            return SemanticTouchControls.BUILD_PANEL;
        }
        return placing ? SemanticTouchControls.BUILDING : SemanticTouchControls.WORLD;
    }

    /** A semantic touch event in frame coordinates. */
    void touch(int type, float x, float y, float dx, float dy, float scale) {
        String name = type >= 0 && type < TOUCH.length ? TOUCH[type] : "touch " + type;
        switch (type) {
            case SemanticTouchControls.TAP:
                cursorX = x; cursorY = y;
                input("click " + at(x, y));
                return;
            case SemanticTouchControls.PAN:
                pan(-dx, -dy);
                return;
            case SemanticTouchControls.TRANSFORM:
                pan(-dx, -dy);
                zoom(scale);
                return;
            case SemanticTouchControls.UI_CLICK:
                if (classify(x, y) == SemanticTouchControls.BUILD_PANEL) placing = true;
                input("ui click " + at(x, y) + (placing ? ", placing a building" : ""));
                return;
            case SemanticTouchControls.AIM_COMMIT:
                placing = false;
                input("building placed at " + at(x, y));
                return;
            case SemanticTouchControls.CANCEL:
                placing = false;
                break;
            default:
                break;
        }
        input(name + " " + at(x, y) + (dx != 0 || dy != 0 ? " by " + at(dx, dy) : ""));
    }

    void move(float x, float y, boolean absolute) {
        cursorX = Math.max(0, Math.min(width - 1, absolute ? x : cursorX + x));
        cursorY = Math.max(0, Math.min(height - 1, absolute ? y : cursorY + y));
        input("cursor " + at(cursorX, cursorY));
    }

    void button(int button, boolean down) {
        if (button < 0 || button >= buttons.length || buttons[button] == down) return;
        buttons[button] = down;
        input("button " + button + (down ? " down " : " up ") + at(cursorX, cursorY));
    }

    void key(int scan, boolean down) {
        if (scan <= 0 || scan >= keys.length || keys[scan] == down) return;
        keys[scan] = down;
        input(String.format(Locale.ROOT, "key 0x%02x %s", scan, down ? "down" : "up"));
    }

    void pan(float dx, float dy) {
        cameraX += dx;
        cameraY += dy;
        input("camera " + at(cameraX, cameraY));
    }

    void zoom(float factor) {
        if (!(factor > 0) || Float.isInfinite(factor)) return;
        zoom = Math.max(0.25f, Math.min(4f, zoom * factor));
        input(String.format(Locale.ROOT, "zoom %.2f", zoom));
    }

    void resetZoom() {
        zoom = 1f;
        input("zoom 1.00");
    }

    void command(int id, int mods) {
        input("command " + (char) id + " mods " + mods);
    }

    /** An on-screen control that is neither a key nor handled by the activity. */
    void control(String id) {
        input("control " + id);
    }

    int speed() { return settings[0]; }
    float zoom() { return zoom; }
    float cursorX() { return cursorX; }
    float cursorY() { return cursorY; }
    double frameMillis() { return frameMillis; }
    String lastInput() { return last; }

    void stop() {
        input("stop");
    }

    /** Draws the frame: ground that moves with the camera, the menu bar and the bottom panel. */
    void draw(Bitmap frame) {
        long began = System.nanoTime();
        Canvas canvas = new Canvas(frame);
        int tile = Math.max(8, Math.round(64 * zoom));
        int offsetX = Math.floorMod(Math.round(-cameraX), tile * 2) - tile * 2;
        int offsetY = Math.floorMod(Math.round(-cameraY), tile * 2) - tile * 2;
        canvas.drawColor(0xFF4E6B2F);
        paint.setColor(0xFF5C7A38);
        for (int y = offsetY; y < height; y += tile)
            for (int x = offsetX + ((y - offsetY) / tile % 2) * tile; x < width; x += tile * 2)
                canvas.drawRect(x, y, x + tile, y + tile, paint);
        int panel = panel(), bar = bar();
        paint.setColor(0xFF3B2A1A);
        canvas.drawRect(0, 0, width, bar, paint);
        paint.setColor(0xFF6B4E2E);
        canvas.drawRect(0, height - panel, width, height, paint);
        paint.setColor(0xFF1F3A1F);
        canvas.drawRect(0, height - panel, panel, height, paint);
        paint.setColor(0xFF8C1D1D);
        canvas.drawRect(width - panel, height - panel, width, height, paint);
        if (placing) {
            paint.setColor(0x80FFFFFF);
            canvas.drawRect(cursorX - 24, cursorY - 24, cursorX + 24, cursorY + 24, paint);
        }
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(cursorX - 1, cursorY - 6, cursorX + 1, cursorY + 6, paint);
        canvas.drawRect(cursorX - 6, cursorY - 1, cursorX + 6, cursorY + 1, paint);
        String line = last + "  \u00b7  speed " + settings[0];
        if (Boolean.TRUE.equals(options.get("crispText"))) {
            Bitmap text = TextRaster.render(line, 14, 400, 0, 1f, 4, 0, width, bar);
            if (text != null) canvas.drawBitmap(text, 0, 0, paint);
        } else {
            paint.setTextSize(bar * 0.7f);
            canvas.drawText(line, 4, bar * 0.75f, paint);
        }
        double took = (System.nanoTime() - began) / 1e6;
        frameMillis = frameMillis == 0 ? took : frameMillis * 0.9 + took * 0.1;
    }

    /** The Windows cursor file of the Cursor setting: 1 an arrow, 2 a sword. */
    byte[] cursorFile() {
        int size = 32;
        boolean sword = settings[3] == 2;
        int[] argb = new int[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                boolean inside = sword
                    ? Math.abs(x - y) <= 1 && x < 24 || x + y >= 36 && x + y <= 40 && Math.abs(x - y) <= 8
                    : x <= y * 0.6f && y < 22;
                if (inside) argb[y * size + x] = sword ? 0xFFB0BCCB : 0xFFFFFFFF;
                else if (!sword && x <= y * 0.6f + 1.5f && y < 24) argb[y * size + x] = 0xFF000000;
            }
        int xor = size * size * 4, and = size * 4 * size / 32;
        byte[] file = new byte[6 + 16 + 40 + xor + and];
        put16(file, 2, 2);
        put16(file, 4, 1);
        file[6] = (byte) size;
        file[7] = (byte) size;
        put16(file, 10, 0);
        put16(file, 12, 0);
        put32(file, 14, 40 + xor + and);
        put32(file, 18, 22);
        put32(file, 22, 40);
        put32(file, 26, size);
        put32(file, 30, size * 2);
        put16(file, 34, 1);
        put16(file, 36, 32);
        for (int row = 0; row < size; row++)
            for (int x = 0; x < size; x++) {
                // Rows are stored bottom-up, each pixel as blue, green, red, alpha.
                int pixel = argb[(size - 1 - row) * size + x], p = 62 + (row * size + x) * 4;
                file[p] = (byte) pixel;
                file[p + 1] = (byte) (pixel >> 8);
                file[p + 2] = (byte) (pixel >> 16);
                file[p + 3] = (byte) (pixel >>> 24);
            }
        return file;
    }

    private static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    private static void put32(byte[] data, int offset, int value) {
        put16(data, offset, value);
        put16(data, offset + 2, value >> 16);
    }
}
