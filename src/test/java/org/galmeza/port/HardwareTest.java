/*
 * Robolectric tests showing that keyboard, mouse and gamepad input on the game screen reaches the
 * engine, read back as lines of the edition's engine log. Each test starts an Extreme game, notes
 * the log length, dispatches events through the activity and compares only the lines written after
 * that. Pointer positions are given as fractions of the game view's size and come out in the
 * engine's 1000×600 coordinates. The last test also compares the drawn cursor with the image a
 * second engine instance gives for the same setting.
 */
package org.galmeza.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-xhdpi")
public class HardwareTest {
    /**
     * Set by start and torn down after each test, so static game state does not carry over between
     * tests.
     */
    private ActivityController<ExtremeGameActivity> game;
    /**
     * The game's view inside the content frame; its pixel size scales the motion coordinates.
     */
    private View screen;

    @After public void endGame() {
        if (game != null) game.pause().stop().destroy();
    }

    private void start() throws Exception {
        game = Host.game(ExtremeGameActivity.class, "extreme");
        // The frame lays the views out, so the screen view has a real width and height before any
        // event is built.
        Host.frame();
        screen = ((ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0))
            .getChildAt(0);
    }

    /** The engine's log from the line after the given count. */
    private static List<String> since(int lines) throws Exception {
        List<String> log = Host.log("extreme");
        // A view of the log from that index on; for example, since(10) skips the ten lines already
        // there.
        return log.subList(lines, log.size());
    }

    private void key(int action, int code, int source) {
        long now = SystemClock.uptimeMillis();
        // Uses device id -1, scan code 0 and no meta state or flags, so the activity must map the
        // key code itself; the assertion requires the event to be consumed.
        KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, -1, 0, 0, source);
        assertTrue(game.get().dispatchKeyEvent(event));
    }

    private MotionEvent motion(int action, float x, float y, int buttons, int source, int axis, float value) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        // Only mouse events carry the mouse tool type; joystick pointers get 0.
        properties.toolType = source == InputDevice.SOURCE_MOUSE ? MotionEvent.TOOL_TYPE_MOUSE : 0;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // For example, x 0.4 becomes 0.4 × the view's width in pixels, which the engine logs as
        // 400 of its 1000.
        coords.x = x * screen.getWidth();
        coords.y = y * screen.getHeight();
        // An axis of -1 means no axis value is set.
        if (axis >= 0) coords.setAxisValue(axis, value);
        long now = SystemClock.uptimeMillis();
        // A single pointer with the given button state, precision 1, device id 0 and no edge
        // flags.
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {properties},
            new MotionEvent.PointerCoords[] {coords}, 0, buttons, 1, 1, 0, 0, source, 0);
    }

    @Test public void typedLettersAndEnterReachTheEngineAsScanCodes() throws Exception {
        start();
        int before = Host.log("extreme").size();
        // Each key is pressed and released before the next one.
        for (int code : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_ENTER}) {
            key(KeyEvent.ACTION_DOWN, code, InputDevice.SOURCE_KEYBOARD);
            key(KeyEvent.ACTION_UP, code, InputDevice.SOURCE_KEYBOARD);
        }
        // The expected lines give each key's scan code in hex, first down, then up.
        assertEquals(List.of("key 0x1e down", "key 0x1e up", "key 0x23 down", "key 0x23 up",
            "key 0x1c down", "key 0x1c up"), since(before));
    }

    @Test public void mouseButtonsMovesAndTheWheelReachTheEngine() throws Exception {
        start();
        int before = Host.log("extreme").size();
        // Mouse presses go through dispatchTouchEvent; the press first logs a cursor move to the
        // press point.
        assertTrue(game.get().dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 0.4f, 0.5f,
            MotionEvent.BUTTON_PRIMARY, InputDevice.SOURCE_MOUSE, -1, 0)));
        assertTrue(game.get().dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, 0.6f, 0.5f,
            MotionEvent.BUTTON_PRIMARY, InputDevice.SOURCE_MOUSE, -1, 0)));
        assertTrue(game.get().dispatchTouchEvent(motion(MotionEvent.ACTION_UP, 0.6f, 0.5f, 0,
            InputDevice.SOURCE_MOUSE, -1, 0)));
        // The wheel goes through dispatchGenericMotionEvent; one notch, AXIS_VSCROLL 1, is logged
        // as zoom 1.15.
        assertTrue(game.get().dispatchGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, 0.6f, 0.5f, 0,
            InputDevice.SOURCE_MOUSE, MotionEvent.AXIS_VSCROLL, 1)));
        // 0.4 × 1000 = 400 and 0.5 × 600 = 300; the move to 0.6 gives 600,300, and the release is
        // reported where the pointer is.
        assertEquals(List.of("cursor 400,300", "button 0 down 400,300", "cursor 600,300",
            "button 0 up 600,300", "zoom 1.15"), since(before));
    }

    @Test public void gamepadClicksMovesAndSendsSelectCommands() throws Exception {
        start();
        int before = Host.log("extreme").size();
        // With no mouse in use, the A button clicks where the cursor stands, at the screen centre
        // 500,300.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        assertEquals(List.of("button 0 down 500,300", "button 0 up 500,300"), since(before));
        // Full right deflection on the X axis is held over two frames and then released.
        assertTrue(game.get().dispatchGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, 0, 0, 0,
            InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_X, 1)));
        Host.frame();
        Host.frame();
        assertTrue(game.get().dispatchGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, 0, 0, 0,
            InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_X, 0)));
        // The third line since the count is the move; the pattern allows 510 to 599, so the cursor
        // must have moved right by at least 10 and less than 100 in those two frames, with y
        // unchanged.
        String moved = since(before).get(2);
        assertTrue(moved, moved.matches("cursor 5[1-9]\\d,300"));
        before = Host.log("extreme").size();
        // While SELECT is held, A is logged as one command line instead of a click.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT, InputDevice.SOURCE_GAMEPAD);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        assertEquals(List.of("command 5 mods 0"), since(before));
    }

    @Test public void theCursorIsTheSettingsImageAndHidesWhenTheGamepadIdles() throws Exception {
        start();
        File classic = LauncherTest.game(new File(GameFiles.root(), "classic"), "Stronghold Crusader.exe", true);
        // A second engine on a classic folder at 1000×600 gives the expected cursor image for each
        // setting value.
        GameEngine reference = new GameEngine(classic, "classic", 1000, 600, false);
        // A gamepad press first, so that the cursor is shown.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        // Setting 3 is set to 2 and then to 1, so each change has to swap the image rather than
        // match by chance.
        for (int setting : new int[] {2, 1}) {
            GameActivity.gameSetting(3, setting);
            reference.setting(3, setting);
            Host.frame();
            assertTrue(game.get().cursorShown);
            assertArrayEquals(GameCursor.decode(reference.cursorFile()).argb, game.get().cursor.argb);
        }
        // After the idle time passes with no gamepad input and one frame runs, the cursor hides.
        ShadowSystemClock.advanceBy(Duration.ofMillis(GamepadControls.CURSOR_IDLE_MS));
        Host.frame();
        assertFalse(game.get().cursorShown);
    }
}
