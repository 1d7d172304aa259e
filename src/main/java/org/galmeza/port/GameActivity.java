/*
 * Runs one game session: onCreate picks a frame size from the stored resolution, starts the
 * process-wide engine and builds a stack of views: game frame, control layer, cursor overlay,
 * side-zone list and editor bar. A Choreographer callback is posted in onResume, removed in
 * onPause and reposted by doFrame itself. Each tick it has the engine draw into a shared bitmap,
 * advances the held-touch, zone and gamepad timers and refreshes the cursor. Touch, mouse,
 * keyboard and gamepad input is converted from screen pixels to frame coordinates through the
 * letterboxed rectangle set in GameView.onSizeChanged. It then goes to the engine, the MouseGate
 * or a control action. The layout editor pauses drawing, snapshots the layout preferences and
 * restores them on cancel.
 */
package org.galmeza.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/** The game screen: starts the engine, shows its frame and hands it every input. */
public abstract class GameActivity extends Activity implements Choreographer.FrameCallback {
    /** The original edition's own frame heights. */
    static final int[] STRONGHOLD_HEIGHTS = {600, 720, 768, 900, 1080};
    /**
     * Threshold handed to GamepadControls.axis for all four stick axes; trigger and hat values are
     * passed on without it.
     */
    private static final float DEADZONE = 0.2f;
    /** The engine of this process's game, or null with no game. */
    private static GameEngine engine;

    private String edition;
    private SharedPreferences prefs;
    /**
     * Size of the engine's frame in pixels, fixed in onCreate; every screen-to-frame conversion
     * scales by these.
     */
    private int frameWidth, frameHeight;
    /**
     * Bitmap the engine draws into on each tick. GameView scales it onto the screen, and the loupe
     * samples from it.
     */
    private Bitmap frame;
    /**
     * Screen rectangle the frame is drawn into, set in onSizeChanged. frameX, frameY, touched and
     * drawCursor divide by its width and height.
     */
    private final RectF shown = new RectF();
    private GameView view;
    private View cursorView;
    private TouchControls controls;
    private LinearLayout zoneList, editorBar;
    private SeekBar slider;
    /**
     * Main-thread handler; MouseGate's delayed actions are posted here, so they run on the UI
     * thread with the rest of the input.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SemanticTouchControls touch;
    private MouseGate gate;
    private HardwareInput.Mouse mouse;
    private GamepadControls gamepad;
    private final CommandZoneGesture zoneGesture = new CommandZoneGesture();
    private CommandZoneDirectGesture zoneDirect;
    /**
     * Side zone of the current finger (0 left, 1 right, -1 none), chosen at ACTION_DOWN and reset
     * on up or cancel. zoneSelection is the highlighted list row.
     */
    private int zone = -1, zoneSelection = -1;
    /**
     * Whether the current zone touch uses the direct gesture instead of the list; read once when
     * the finger lands.
     */
    private boolean zoneActions;
    /**
     * Control ids listed for the zone being touched; pick and showZoneList index into this list.
     */
    private List<String> zoneIds = new ArrayList<>();
    private final PointerRedraw redraw = new PointerRedraw();
    /**
     * Decoded cursor image, reloaded whenever native setting 3 differs from cursorSetting.
     */
    GameCursor cursor;
    private Bitmap cursorImage;
    /**
     * Recomputed on every tick: true in touchpad mode, after mouse activity, or while the gamepad
     * reports its cursor visible.
     */
    boolean cursorShown;
    private int cursorSetting;
    private boolean mouseShown, touchpad, vibration, loupe, diagnostics, smooth;
    /**
     * sensitivity scales touchpad motion; boxX and boxY hold the finger's last screen position
     * during a touchpad box drag.
     */
    private float sensitivity, boxX, boxY;
    /**
     * True while the layout editor is open. doFrame then skips drawing and the input timers but
     * still updates the cursor.
     */
    private boolean paused;
    /**
     * Layout preferences captured when the editor opens, written back if it is cancelled.
     */
    private Map<String, Object> snapshot;

    protected abstract String gameEdition();

    /**
     * True from a successful onCreate until onDestroy of that game or a failed start.
     */
    static boolean gameRunning() { return engine != null; }

    /** The running engine's nine native settings, or null with no game. */
    static int[] gameSettings() { return engine == null ? null : engine.settings(); }

    /** Sends a native setting to the running game; stored values reach it at the next start. */
    static void gameSetting(int index, int value) {
        if (engine != null) engine.setting(index, value);
    }

    /** {width, height} of a stored frame height, or of a legacy WxH value's nearest height. */
    static int[] strongholdMode(String value, int width, int height, boolean wide) {
        // The height is read after the last 'x'. With no 'x', indexOf gives -1, so the whole
        // string is parsed. For example, "1280x800" gives 800 and "900" gives 900. A null or
        // non-numeric value throws and keeps 720.
        int wanted = 720;
        try {
            wanted = Integer.parseInt(value.substring(value.indexOf('x') + 1).trim());
        } catch (RuntimeException malformed) {
            // An unreadable value keeps the recommended 720.
        }
        // Picks the listed height closest to the wanted one. The strict < keeps the earlier,
        // smaller height on a tie: 744 is 24 from both 720 and 768 and yields 720. 800 yields 768.
        int nearest = STRONGHOLD_HEIGHTS[0];
        for (int candidate : STRONGHOLD_HEIGHTS)
            if (Math.abs(candidate - wanted) < Math.abs(nearest - wanted)) nearest = candidate;
        // The width comes from TouchControls.frameWidth for that height, the landscape display
        // size and the wide flag.
        return new int[] {TouchControls.frameWidth(nearest, width, height, wide), nearest};
    }

    /**
     * Performance figures are keyed by the app's version code, so each build records its own. If
     * the package info cannot be found, "performance-0" is used.
     */
    private static String performanceKey(Context context) {
        try {
            return "performance-" + context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException missing) {
            return "performance-0";
        }
    }

    /** Drops the performance figures that other builds of the app recorded. */
    static void forgetOtherBuildsPerformance(Context context, SharedPreferences prefs) {
        // Every key beginning "performance-" except the current build's is removed. apply writes
        // the change asynchronously.
        String keep = performanceKey(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet())
            if (key.startsWith("performance-") && !key.equals(keep)) editor.remove(key);
        editor.apply();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        edition = gameEdition();
        String path = getIntent().getStringExtra("game");
        prefs = getSharedPreferences("controls-" + edition, MODE_PRIVATE);
        Point display = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(display);
        // Normalises the display to landscape: the longer side becomes x. A 1080 by 2400 portrait
        // reading becomes 2400 by 1080.
        display.set(Math.max(display.x, display.y), Math.min(display.x, display.y));
        boolean wide = prefs.getBoolean("wide", true);
        // The original edition snaps to its own list of heights with a default of "720". Other
        // editions let TouchControls.resolution decide from "auto", the density and the wide flag.
        int[] size = GameFiles.original(edition)
            ? strongholdMode(prefs.getString("resolution", "720"), display.x, display.y, wide)
            : TouchControls.resolution(prefs.getString("resolution", "auto"), display.x, display.y,
                getResources().getDisplayMetrics().density, wide);
        frameWidth = size[0];
        frameHeight = size[1];
        try {
            // The engine constructor, the stored settings, the options and the pid file all sit
            // inside the try. Any IOException among them sends the player back to the launcher.
            engine = new GameEngine(new File(path == null ? "" : path), edition, frameWidth,
                frameHeight, getIntent().getBooleanExtra("skipMovies", false));
            // A native setting overrides the engine's default only when a "game-<index>" key has
            // been stored for it.
            for (int i = 0; i < GameEngine.DEFAULTS.length; i++)
                if (prefs.contains("game-" + i)) engine.setting(i, prefs.getInt("game-" + i, 0));
            engine.options(options());
            // Writes this process's id as ASCII to "game-pid-<edition>" in the files directory.
            // The pending marker is deleted and success recorded only after the engine and the pid
            // file succeeded.
            Files.write(new File(getFilesDir(), "game-pid-" + edition).toPath(),
                Integer.toString(Process.myPid()).getBytes(StandardCharsets.US_ASCII));
            GameFiles.pending(getFilesDir(), edition).delete();
            GameFiles.recordSuccess(getFilesDir(), edition, path);
        } catch (IOException failure) {
            // Clearing the engine makes gameRunning false and makes onResume, onPause and doFrame
            // return at once. The launcher gets the error message and the edition, and CLEAR_TOP
            // clears the activities above it.
            engine = null;
            startActivity(new Intent(this, LauncherActivity.class)
                .putExtra("error", failure.getMessage()).putExtra("edition", edition)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            // Returning here skips buildScreen, so the views, the touch classifier, the gate, the
            // mouse and the gamepad stay null. The lifecycle methods guard on the engine before
            // touching them.
            return;
        }
        frame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        // The platform touch slop is shared by the touch classifier and the direct zone gesture,
        // so both treat small movements alike.
        float slop = ViewConfiguration.get(this).getScaledTouchSlop();
        touch = new SemanticTouchControls(this::touched, slop);
        zoneDirect = new CommandZoneDirectGesture(slop);
        // The gate's clicks and moves go straight to the engine; its delayed steps are scheduled
        // on the main handler.
        gate = new MouseGate(new MouseGate.Output() {
            @Override public void move(float x, float y, boolean absolute) { engine.move(x, y, absolute); }
            @Override public void button(int button, boolean down) { engine.button(button, down); }
        }, new MouseGate.Scheduler() {
            @Override public void post(Runnable action, long delayMs) { handler.postDelayed(action, delayMs); }
            @Override public void remove(Runnable action) { handler.removeCallbacks(action); }
        });
        // Hardware mouse: moves always reach the engine as absolute frame positions, since mouse()
        // converts them beforehand. A grab pans opposite to the drag, a middle click is button 2
        // pressed and released, and the wheel sends only its zoom factor.
        mouse = new HardwareInput.Mouse(new HardwareInput.Output() {
            @Override public void button(int button, boolean down) { engine.button(button, down); }
            @Override public void move(float x, float y, boolean absolute) { engine.move(x, y, true); }
            @Override public void grab(float x, float y, float dx, float dy) { engine.pan(-dx, -dy); }
            @Override public void middleClick(float x, float y) {
                engine.button(2, true);
                engine.button(2, false);
            }
            @Override public void wheel(float x, float y, int delta, float zoom, boolean fresh) {
                engine.zoom(zoom);
            }
        }, slop);
        // Gamepad moves and pans arrive as fractions of the frame and are scaled to pixels. A move
        // of 0.1 on a 1280-wide frame is 128 frame pixels, sent as a relative move. A positive
        // zoom direction uses ZOOM_STEP, anything else its reciprocal.
        gamepad = new GamepadControls(new GamepadControls.Output() {
            @Override public void key(int scan, boolean down) { engine.key(scan, down); }
            @Override public void move(float x, float y) {
                engine.move(x * frameWidth, y * frameHeight, false);
            }
            @Override public void pan(float x, float y) { engine.pan(x * frameWidth, y * frameHeight); }
            @Override public void zoom(int dir) {
                engine.zoom(dir > 0 ? HardwareInput.ZOOM_STEP : 1 / HardwareInput.ZOOM_STEP);
            }
            @Override public void button(int which, boolean down) { engine.button(which, down); }
            @Override public void action(int action) { gamepadAction(action); }
            @Override public void command(int id, int mods) { engine.command(id, mods); }
        });
        buildScreen();
    }

    /**
     * Rebuilt from the preferences at start and at every resume, so values changed on the settings
     * screen reach the engine. The UI scale defaults to 100 for the original edition and 120
     * otherwise.
     */
    private Map<String, Object> options() {
        Map<String, Object> options = new TreeMap<>();
        options.put("worldFilter", prefs.getString("worldFilter", "fsr"));
        options.put("uiFilter", prefs.getString("uiFilter", "fsr"));
        options.put("sharpness", prefs.getInt("sharpness", 25));
        options.put("deband", prefs.getBoolean("deband", false));
        options.put("crispText", prefs.getBoolean("crispText", true));
        options.put("uiScale", prefs.getInt("uiScale", GameFiles.original(edition) ? 100 : 120));
        options.put("powersScale", prefs.getInt("powersScale", 150));
        options.put("smoothCamera", prefs.getBoolean("smoothCamera", true));
        return options;
    }

    /**
     * Children are added bottom to top: game view, control layer, cursor overlay, zone list,
     * editor bar. That order is also their drawing and touch order.
     */
    private void buildScreen() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        view = new GameView(this);
        root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // While editing, the layer takes every touch away from its buttons and hands it to
        // editorTouch. Otherwise it intercepts nothing, and touches its buttons leave unhandled
        // fall through to the game view beneath.
        FrameLayout layer = new FrameLayout(this) {
            @Override public boolean onInterceptTouchEvent(MotionEvent event) {
                return controls.editing;
            }
            @Override public boolean onTouchEvent(MotionEvent event) {
                return controls.editing && controls.editorTouch(event);
            }
        };
        root.addView(layer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        controls = new TouchControls(this, layer);
        // The cursor has its own full-screen view, so it can be redrawn without redrawing the game
        // frame.
        cursorView = new View(this) {
            @Override protected void onDraw(Canvas canvas) { drawCursor(canvas); }
        };
        root.addView(cursorView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        zoneList = new LinearLayout(this);
        zoneList.setOrientation(LinearLayout.VERTICAL);
        zoneList.setVisibility(View.GONE);
        // The list is 180 dp wide and full height (-1 is MATCH_PARENT). It stays hidden until a
        // zone gesture shows it, and showZoneList places it horizontally.
        root.addView(zoneList, new FrameLayout.LayoutParams(Theme.dp(this, 180), -1));
        editorBar = Theme.row(this);
        editorBar.setBackgroundColor(0xE015181C);
        slider = new SeekBar(this);
        // Progress 0..200 maps to a scale of 0.5..2.0 as (progress + 50) / 100, so 100 gives 1.5.
        // Only user changes resize, so the setProgress in editorSelected does not feed back into
        // the controls.
        slider.setMax(200);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (user) controls.resize((progress + 50) / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        Button save = Theme.button(this, "Save", true);
        save.setOnClickListener(button -> closeEditor(true));
        Button cancel = Theme.button(this, "Cancel", false);
        cancel.setOnClickListener(button -> closeEditor(false));
        editorBar.addView(slider, Theme.weight(this, 1, 8));
        editorBar.addView(save, Theme.weight(this, 0.4f, 8));
        editorBar.addView(cancel, Theme.weight(this, 0.4f, 8));
        editorBar.setVisibility(View.GONE);
        root.addView(editorBar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        // The game view holds focus so key events and the soft keyboard reach it.
        view.requestFocus();
    }

    /**
     * Never below 1, so divisions such as pick's cannot divide by zero before layout.
     */
    int screenWidth() { return Math.max(1, view.getWidth()); }
    int screenHeight() { return Math.max(1, view.getHeight()); }

    @Override protected void onResume() {
        super.onResume();
        if (engine == null) return;
        // Settings apply on return from the settings screen.
        touchpad = prefs.getBoolean("touchpad", false);
        sensitivity = prefs.getFloat("sensitivity", 1f);
        vibration = prefs.getBoolean("vibration", true);
        loupe = prefs.getBoolean("loupe", false);
        diagnostics = prefs.getBoolean("touchDiagnostics", false);
        // Bitmap filtering is off only when the world filter is "pixels".
        smooth = !"pixels".equals(prefs.getString("worldFilter", "fsr"));
        touch.buildingSwipes(prefs.getBoolean("buildingSwipes", true));
        engine.options(options());
        // Buttons are placed once the screen has its size.
        view.post(() -> {
            controls.build(prefs);
            if (prefs.getBoolean("layoutEditRequest", false)) {
                prefs.edit().remove("layoutEditRequest").commit();
                openEditor();
            }
        });
        // Starts the frame loop; doFrame keeps it alive by reposting itself.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override protected void onPause() {
        super.onPause();
        if (engine == null) return;
        // Stops the frame loop and stores the engine's frame time under the current build's
        // performance key.
        Choreographer.getInstance().removeFrameCallback(this);
        prefs.edit().putFloat(performanceKey(this), (float) engine.frameMillis()).apply();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The frame is created only after a successful start, so only a fully started activity
        // stops the engine and clears the static reference.
        if (engine != null && frame != null) {
            engine.stop();
            engine = null;
        }
    }

    @Override public void doFrame(long frameTimeNanos) {
        if (engine == null) return;
        long now = SystemClock.uptimeMillis();
        // Order per tick: the engine draws into the frame, then the gamepad, touch-hold and
        // zone-hold timers advance, then the readouts and the view refresh.
        if (!paused) {
            engine.draw(frame);
            if (gamepad.running()) gamepad.tick(now);
            touch.hold(now);
            zoneHold(now);
            controls.readouts(engine.speed(), engine.zoom());
            view.invalidate();
        }
        // The cursor is decoded on first use and again when native setting 3 changes. While
        // decoding returns null, it is retried on every tick and nothing is drawn.
        int setting = engine.settings()[3];
        if (cursor == null || setting != cursorSetting) {
            cursor = GameCursor.decode(engine.cursorFile());
            cursorImage = cursor == null ? null : Bitmap.createBitmap(cursor.argb, cursor.width,
                cursor.height, Bitmap.Config.ARGB_8888);
            cursorSetting = setting;
        }
        cursorShown = touchpad || mouseShown || gamepad.cursorVisible(now);
        // The overlay is invalidated only when PointerRedraw reports a redraw is needed for the
        // current visibility.
        if (redraw.needed(cursorShown)) cursorView.invalidate();
        Choreographer.getInstance().postFrameCallback(this);
    }

    private void drawCursor(Canvas canvas) {
        if (!cursorShown || cursor == null) return;
        // One scale serves both axes because the shown rectangle keeps the frame's aspect. With a
        // 1280-wide frame shown 1920 wide, the scale is 1.5. A cursor at x 100 with hot spot 4 is
        // drawn at shown.left + 144.
        float scale = shown.width() / frameWidth;
        float x = shown.left + engine.cursorX() * scale - cursor.hotX * scale;
        float y = shown.top + engine.cursorY() * scale - cursor.hotY * scale;
        canvas.drawBitmap(cursorImage, null,
            new RectF(x, y, x + cursor.width * scale, y + cursor.height * scale), null);
    }

    /**
     * Inverse of the letterbox mapping. With shown.left 240 and width 1440 for a 1280 frame,
     * screen x 960 gives (720) * 1280 / 1440 = 640. Points outside the rectangle map outside the
     * frame unclamped.
     */
    private float frameX(float x) { return (x - shown.left) * frameWidth / shown.width(); }
    private float frameY(float y) { return (y - shown.top) * frameHeight / shown.height(); }

    /** Semantic touch events, answered or handed to the engine in frame coordinates. */
    private void touched(int type, int sequence, float x, float y, float dx, float dy, float scale) {
        // QUERY events only ask the engine to classify the point and return the answer with the
        // sequence number; nothing reaches the engine's touch handler. Deltas are scaled from
        // screen to frame pixels.
        float toFrame = frameWidth / shown.width(), fx = frameX(x), fy = frameY(y);
        if (type == SemanticTouchControls.QUERY) {
            touch.classified(sequence, engine.classify(fx, fy));
            return;
        }
        // In touchpad mode, touches classified as world go to the gate. Any type touchpad() does
        // not take still falls through to the engine.
        if (touchpad && "WORLD".equals(touch.classificationName())
                && touchpad(type, x, y, dx * toFrame * sensitivity, dy * toFrame * sensitivity))
            return;
        engine.touch(type, fx, fy, dx * toFrame, dy * toFrame, scale);
        // OPEN_TOOLS also opens the scribe's book. Holds, tool opening and UI holds give a 30 ms
        // pulse when vibration is on.
        if (type == SemanticTouchControls.OPEN_TOOLS) openBook();
        if (vibration && (type == SemanticTouchControls.HOLD || type == SemanticTouchControls.OPEN_TOOLS
                || type == SemanticTouchControls.UI_HOLD_BEGIN))
            getSystemService(Vibrator.class).vibrate(VibrationEffect.createOneShot(30,
                VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /** World touches in touchpad mode: the finger moves the cursor and clicks through the gate. */
    private boolean touchpad(int type, float x, float y, float dx, float dy) {
        // The finger drives the cursor like a laptop pad: taps click left, cancel clicks right,
        // pans move relatively. A box drag holds the left button from begin to end and moves by
        // the change since the last update, scaled by sensitivity.
        float toFrame = frameWidth / shown.width() * sensitivity;
        switch (type) {
            case SemanticTouchControls.TAP:
            case SemanticTouchControls.DOUBLE_TAP: gate.click(0); return true;
            case SemanticTouchControls.CANCEL: gate.click(1); return true;
            case SemanticTouchControls.PAN: gate.move(dx, dy, false); return true;
            case SemanticTouchControls.BOX_BEGIN: gate.beginDrag(); boxX = x; boxY = y; return true;
            case SemanticTouchControls.BOX_UPDATE:
                gate.move((x - boxX) * toFrame, (y - boxY) * toFrame, false);
                boxX = x;
                boxY = y;
                return true;
            case SemanticTouchControls.BOX_END: gate.hold(0, false); return true;
            default: return false;
        }
    }

    private final class GameView extends View {
        /**
         * Filtering is set per draw from smooth, so a filter change applies without recreating the
         * view.
         */
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        GameView(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The frame is scaled into the screen and letterboxed where the aspects differ.
            float scale = Math.min(width / (float) frameWidth, height / (float) frameHeight);
            float left = (width - frameWidth * scale) / 2, top = (height - frameHeight * scale) / 2;
            shown.set(left, top, left + frameWidth * scale, top + frameHeight * scale);
            touch.bounds(shown.left, shown.top, shown.right, shown.bottom);
        }

        @Override protected void onDraw(Canvas canvas) {
            paint.setFilterBitmap(smooth);
            canvas.drawBitmap(frame, null, shown, paint);
            long now = SystemClock.uptimeMillis();
            // The loupe draws a square of size 120 dp times loupeSize percent, placed 1.2 sizes
            // above the finger and clamped to the top. half is the source half-width in frame
            // pixels. With size 360, zoom 200 and frame over shown 1280 / 1920, half is 180 / 2 *
            // 0.667 = 60. That 120-pixel square appears at twice its normal on-screen size.
            if (loupe && touch.loupe(now) == 0) {
                float size = Theme.dp(getContext(), 120) * prefs.getInt("loupeSize", 100) / 100f;
                float half = size / 2 / (prefs.getInt("loupeZoom", 200) / 100f) * frameWidth / shown.width();
                int fx = (int) frameX(touch.fingerX()), fy = (int) frameY(touch.fingerY());
                float top = Math.max(0, touch.fingerY() - size * 1.2f);
                canvas.drawBitmap(frame, new Rect((int) (fx - half), (int) (fy - half),
                    (int) (fx + half), (int) (fy + half)), new RectF(touch.fingerX() - size / 2,
                    top, touch.fingerX() + size / 2, top + size), paint);
            }
            // The diagnostics overlay shows the touch classification and phase in yellow near the
            // frame's top-left corner.
            if (diagnostics) {
                Paint text = new Paint();
                text.setColor(Color.YELLOW);
                text.setTextSize(Theme.dp(getContext(), 14));
                canvas.drawText(touch.classificationName() + " \u00b7 " + touch.phase(),
                    shown.left + 8, shown.top + text.getTextSize() * 2, text);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Mouse-driven touch events take the mouse path; finger touches go to the gesture
            // path.
            if (HardwareInput.isMouse(event.getSource(), event.getToolType(0))) return mouse(event);
            return touchEvent(event);
        }

        @Override public boolean onGenericMotionEvent(MotionEvent event) {
            // Joystick moves carry all axes in one event. Triggers take the larger of the trigger
            // and brake or gas axes, since a controller may report either.
            if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                    && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                gamepad.motion(GamepadControls.axis(event.getAxisValue(MotionEvent.AXIS_X), DEADZONE),
                    GamepadControls.axis(event.getAxisValue(MotionEvent.AXIS_Y), DEADZONE),
                    GamepadControls.axis(event.getAxisValue(MotionEvent.AXIS_Z), DEADZONE),
                    GamepadControls.axis(event.getAxisValue(MotionEvent.AXIS_RZ), DEADZONE),
                    Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                        event.getAxisValue(MotionEvent.AXIS_BRAKE)),
                    Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                        event.getAxisValue(MotionEvent.AXIS_GAS)),
                    event.getAxisValue(MotionEvent.AXIS_HAT_X),
                    event.getAxisValue(MotionEvent.AXIS_HAT_Y), event.getEventTime());
                return true;
            }
            if (HardwareInput.isMouse(event.getSource(), event.getToolType(0))) return mouse(event);
            return super.onGenericMotionEvent(event);
        }

        /**
         * Declaring a text editor lets the soft keyboard open on this view. TYPE_NULL with a
         * non-editor BaseInputConnection makes it send plain key events to onKeyDown and onKeyUp.
         */
        @Override public boolean onCheckIsTextEditor() { return true; }

        @Override public InputConnection onCreateInputConnection(EditorInfo info) {
            // The soft keyboard types through key events, the path of a hardware keyboard.
            info.inputType = InputType.TYPE_NULL;
            info.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            return new BaseInputConnection(this, false);
        }
    }

    private boolean touchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        long time = event.getEventTime();
        float x = event.getX(), y = event.getY();
        // The zone is chosen only when the first finger lands. Every later event of that gesture
        // goes to zoneTouch while zone is set.
        if (action == MotionEvent.ACTION_DOWN) zone = zoneAt(x, y);
        if (zone >= 0) return zoneTouch(event, action, x, y, time);
        switch (action) {
            case MotionEvent.ACTION_DOWN: touch.down(x, y, time); break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pair. Moves with two or more fingers use the
                // first two pointers, and further pointer-downs are ignored.
                if (event.getPointerCount() == 2)
                    touch.secondDown(event.getX(0), event.getY(0), event.getX(1), event.getY(1), time);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2)
                    touch.pairMove(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                else touch.move(x, y, time);
                break;
            case MotionEvent.ACTION_POINTER_UP: touch.pointerUp(time); break;
            case MotionEvent.ACTION_UP: touch.up(x, y, time); break;
            case MotionEvent.ACTION_CANCEL: touch.abort(); break;
            default: break;
        }
        return true;
    }

    // Side zones: the screen's left and right edges.

    private static List<String> placedIn(Map<String, ?> settings, int placement) {
        // Callers read the settings once for all ids: SettingsActivity.controlPlacement reads them
        // per id.
        List<String> ids = new ArrayList<>();
        // Ids are returned in ControlLayout.IDS order, which is the order lists and the book show
        // them.
        for (String id : ControlLayout.IDS)
            if (ControlLayout.placement(settings, id) == placement) ids.add(id);
        return ids;
    }

    /** The zone (0 left, 1 right) that holds commands at x, y, or -1. */
    private int zoneAt(float x, float y) {
        // Each edge has a 32 dp strip. A side is active in direct mode if it has actions,
        // otherwise if controls are placed in it. The left side is tested first, so it wins where
        // the strips overlap.
        float width = Theme.dp(this, 32);
        Map<String, ?> settings = prefs.getAll();
        for (int side = 0; side < 2; side++) {
            boolean enabled = ControlLayout.zoneDirect(settings, side)
                ? ControlLayout.hasZoneActions(settings, side)
                : !placedIn(settings, side == 0 ? ControlLayout.LEFT_ZONE : ControlLayout.RIGHT_ZONE)
                    .isEmpty();
            if (CommandZoneGesture.contains(enabled, side == 0 ? 0 : view.getWidth() - width, 0, width,
                    view.getHeight(), x, y)) return side;
        }
        return -1;
    }

    private boolean zoneTouch(MotionEvent event, int action, float x, float y, long time) {
        // Only the first pointer is followed; pointer-down and pointer-up events inside a zone
        // gesture are ignored.
        int pointer = event.getPointerId(0);
        // The zone's mode is read once, when the finger lands.
        if (action == MotionEvent.ACTION_DOWN) zoneActions = ControlLayout.zoneDirect(prefs.getAll(), zone);
        if (action == MotionEvent.ACTION_DOWN) {
            if (zoneActions) zoneDirect.begin(pointer, x, y, time);
            else {
                zoneIds = placedIn(prefs.getAll(),
                    zone == 0 ? ControlLayout.LEFT_ZONE : ControlLayout.RIGHT_ZONE);
                zoneSelection = -1;
                zoneGesture.begin(pointer, time);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (zoneActions) zoneDirect.move(pointer, x, y);
            else if (zoneGesture.move(pointer, time, pick(y))) {
                zoneSelection = zoneGesture.selected();
                showZoneList(zone);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (zoneActions) {
                // A direct gesture that ends as NONE does nothing; otherwise the zone's hold or
                // tap action runs.
                int gesture = zoneDirect.end(pointer, x, y, time);
                if (gesture != CommandZoneDirectGesture.NONE)
                    runControl(ControlLayout.zoneAction(prefs.getAll(), zone,
                        gesture == CommandZoneDirectGesture.HOLD));
            } else {
                int picked = zoneGesture.end(pointer, time, pick(y));
                zoneList.setVisibility(View.GONE);
                if (picked >= 0) runControl(zoneIds.get(picked));
            }
            // Clearing the zone hands the next touch back to zoneAt and the gesture path.
            zone = -1;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            zoneDirect.cancel();
            zoneGesture.cancel();
            zoneList.setVisibility(View.GONE);
            zone = -1;
        }
        return true;
    }

    /** The list item under the finger: the list shares the screen's height evenly. */
    private int pick(float y) {
        if (zoneIds.isEmpty()) return -1;
        // Rows share the full screen height. With 4 ids on a 1080-high screen, y = 600 gives 600 *
        // 4 / 1080 = 2.2, so row 2. Results are clamped to the valid rows.
        return Math.max(0, Math.min(zoneIds.size() - 1, (int) (y * zoneIds.size() / screenHeight())));
    }

    private void zoneHold(long now) {
        // Called on every tick during a zone touch. A direct hold fires the zone's hold action
        // when the gesture reports it, and a long list press shows the list if hidden.
        if (zone < 0) return;
        if (zoneDirect.active() && zoneDirect.hold(now))
            runControl(ControlLayout.zoneAction(prefs.getAll(), zone, true));
        if (zoneGesture.held(now) && zoneList.getVisibility() != View.VISIBLE) showZoneList(zone);
    }

    private void showZoneList(int side) {
        zoneList.removeAllViews();
        for (int i = 0; i < zoneIds.size(); i++) {
            TextView item = Theme.text(this, ControlLayout.label(zoneIds.get(i)), 15, Theme.TEXT, true);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(Theme.dp(this, 12), 0, 0, 0);
            item.setBackgroundColor(i == zoneSelection ? 0xE0B8862B : 0xC023272E);
            // Weight 1 with zero height gives every row an equal share, matching the rows pick
            // computes.
            zoneList.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }
        // The left list starts just past the 32 dp strip. The right list ends at the right strip:
        // 180 dp wide plus 32 dp is 212.
        zoneList.setX(side == 0 ? Theme.dp(this, 32) : screenWidth() - Theme.dp(this, 212));
        zoneList.setVisibility(View.VISIBLE);
    }

    // Controls: on-screen buttons, zone picks and the book menu.

    /** A control picked from a list: pressed and released. */
    private void runControl(String id) {
        // An empty id, a slot with no control assigned, is ignored.
        if (id.isEmpty()) return;
        press(id, true);
        press(id, false);
    }

    /** A control's press (down) and release; actions run on release. */
    void press(String id, boolean down) {
        // Keyboard controls send both edges of their scan code, mouse-button controls hold the
        // gate's button, and other controls act once on release.
        int scan = ControlLayout.scan(id);
        if (scan != 0) engine.key(scan, down);
        else if ("lmb".equals(id) || "rmb".equals(id)) gate.hold("lmb".equals(id) ? 0 : 1, down);
        else if (!down) action(id);
    }

    private void action(String id) {
        switch (id) {
            case "settings": openSettings(); break;
            case "layout": openEditor(); break;
            case "switch":
                startActivity(new Intent(this, LauncherActivity.class).putExtra("showLauncher", true)
                    .putExtra("edition", edition)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case "text": showKeyboard(); break;
            case "help": help(false); break;
            case "gamepad_help": help(true); break;
            case "editor": {
                List<String> ids = new ArrayList<>();
                for (String candidate : ControlLayout.IDS)
                    if (candidate.startsWith("editor_")) ids.add(candidate);
                choose("Editor", ids, this::runControl);
                break;
            }
            case "groups":
            case "markers": {
                // Each item sends '1' plus its index, so the third item sends '3'. Groups use mods
                // 0 and markers mods 2.
                String[] digits = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
                int mods = "groups".equals(id) ? 0 : 2;
                new AlertDialog.Builder(this).setTitle(ControlLayout.label(id))
                    .setItems(digits, (dialog, which) -> engine.command('1' + which, mods)).show();
                break;
            }
            case "speed":
            // These ids are readouts only; pressing them does nothing.
            case "zoom_value": break;
            // Any other id is passed to the engine by name.
            default: engine.control(id);
        }
    }

    private void choose(String title, List<String> ids, Consumer<String> run) {
        // Dialog rows show the labels, and a pick hands the matching id to run.
        String[] labels = new String[ids.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = ControlLayout.label(ids.get(i));
        new AlertDialog.Builder(this).setTitle(title)
            .setItems(labels, (dialog, which) -> run.accept(ids.get(which)))
            .setNegativeButton("Close", null).show();
    }

    /** The scribe's book: the controls placed in it. */
    private void openBook() {
        choose("Scribe's book", placedIn(prefs.getAll(), ControlLayout.BOOK_ZONE), this::runControl);
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.settingsClass(edition)));
    }

    private void showKeyboard() {
        view.requestFocus();
        getSystemService(InputMethodManager.class).showSoftInput(view, 0);
    }

    private void help(boolean gamepadHelp) {
        new AlertDialog.Builder(this).setTitle(gamepadHelp ? "Gamepad" : "Help")
            .setMessage(gamepadHelp
                ? "Left stick: cursor. Right stick: camera. A: left click, B: right click. "
                    + "L1 and R1: zoom, left stick press: reset zoom. "
                    + "Hold Select with a button for a command: the D-pad, A, B, X, Y and L1 send 1 to 9, "
                    + "left stick press opens the book, right stick press the keyboard, Start the settings."
                : "Tap to select and click, drag to move the camera, pinch to zoom, twist to rotate. "
                    + "Hold on the map for a right click. Two-finger tap cancels. "
                    + "Hold the book for the scribe's book, and the side zones for their commands.")
            .setPositiveButton("OK", null).show();
    }

    private void gamepadAction(int action) {
        // Action codes not listed here are ignored.
        if (action == GamepadControls.HELP) help(true);
        else if (action == GamepadControls.RESET_ZOOM) engine.resetZoom();
        else if (action == GamepadControls.TOOLS) openBook();
        else if (action == GamepadControls.KEYBOARD) showKeyboard();
        else if (action == GamepadControls.SETTINGS) openSettings();
    }

    // Layout editor, over the paused game.

    private void openEditor() {
        // The snapshot is taken before any edit so cancel can restore it. Setting editing makes
        // the control layer take every touch, and a null selection disables the slider.
        snapshot = ControlLayoutSnapshot.capture(prefs.getAll());
        paused = true;
        controls.editing = true;
        editorSelected(null);
        editorBar.setVisibility(View.VISIBLE);
    }

    void editorSelected(String id) {
        // The slider is enabled only with a selected control and shows its scale through the
        // inverse of the slider mapping: 1.5 becomes progress 100.
        slider.setEnabled(id != null);
        slider.setProgress(Math.round(controls.selectedScale() * 100) - 50);
    }

    private void closeEditor(boolean save) {
        if (!save) {
            // Cancel removes every layout key, including ones added while editing, then writes
            // back the snapshot. Only string, integer and boolean values are restored. commit is
            // synchronous, so the rebuild below reads the restored layout.
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : prefs.getAll().keySet())
                if (ControlLayoutSnapshot.isLayoutKey(key)) editor.remove(key);
            for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) editor.putString(entry.getKey(), (String) value);
                else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
                else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            }
            editor.commit();
        }
        // Either way editing ends, drawing resumes and the controls are rebuilt from the
        // preferences.
        controls.editing = false;
        paused = false;
        editorBar.setVisibility(View.GONE);
        controls.build(prefs);
    }

    // Keyboard, mouse and gamepad.

    private static boolean fromGamepad(KeyEvent event) {
        return (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private boolean key(int code, KeyEvent event, boolean down) {
        if (engine == null) return false;
        // Gamepad buttons GamepadControls handles go to it with their repeat count. Other keys map
        // to engine scan codes, and unmapped keys return false so the activity's default handling
        // runs.
        if (fromGamepad(event) && GamepadControls.handles(code))
            return gamepad.key(code, down, event.getRepeatCount(), event.getEventTime());
        int scan = HardwareInput.scanCode(code);
        if (scan == 0) return false;
        engine.key(scan, down);
        return true;
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        return key(code, event, true) || super.onKeyDown(code, event);
    }

    @Override public boolean onKeyUp(int code, KeyEvent event) {
        return key(code, event, false) || super.onKeyUp(code, event);
    }

    private boolean mouse(MotionEvent event) {
        // Mouse positions are converted to frame coordinates before HardwareInput sees them.
        float x = frameX(event.getX()), y = frameY(event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_SCROLL:
                mouse.scroll(x, y, event.getAxisValue(MotionEvent.AXIS_VSCROLL), event.getEventTime());
                break;
            case MotionEvent.ACTION_HOVER_EXIT: {
                // The cursor stays at the side the mouse left by.
                int edge = HardwareInput.exitEdges(event.getX(), view.getWidth());
                // An exit edge of 2 parks the cursor at x 0; any other nonzero edge parks it at
                // the last column. The cursor is hidden until the mouse returns.
                if (edge != 0) engine.move(edge == 2 ? 0 : frameWidth - 1, y, true);
                mouseShown = false;
                return true;
            }
            case MotionEvent.ACTION_CANCEL: mouse.cancel(); break;
            default: mouse.pointer(x, y, event.getButtonState());
        }
        // Any other mouse event shows the cursor.
        mouseShown = true;
        return true;
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (engine == null) return;
        // Losing focus cancels mouse and gamepad state, so no button or stick stays held.
        // Regaining focus resets the gamepad.
        if (focused) gamepad.reset();
        else {
            mouse.cancel();
            gamepad.cancel();
        }
    }
}
