/*
 * Drives the extreme edition's game activity with synthetic multi-touch events on a fixed
 * landscape screen and checks the input lines the engine logs in response. start opens the game
 * through Host and waits two frames so the screen view and its buttons exist. finger builds
 * MotionEvents from fractions of that view's size, and last reads the newest line of Host.log for
 * the edition. Each test sets options in the controls-extreme preferences before start, so they
 * shape how the activity places its controls and routes touches, and endGame takes the activity
 * down after each test.
 */
package org.galmeza.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-xhdpi")
public class TouchTest {
    private ActivityController<ExtremeGameActivity> game;
    private View screen;
    /**
     * Uptime of the last ACTION_DOWN, reused as every later event's downTime so the events read as
     * one gesture.
     */
    private long downAt;

    @After public void endGame() {
        // Null when a test failed before start; otherwise the activity goes through pause, stop
        // and destroy so none outlives its test.
        if (game != null) game.pause().stop().destroy();
    }

    private static SharedPreferences prefs() {
        return Host.installed().getSharedPreferences("controls-extreme", Context.MODE_PRIVATE);
    }

    private void start() throws Exception {
        game = Host.game(ExtremeGameActivity.class, "extreme");
        // The first frame attaches the screen and places the buttons, the second lays them out.
        Host.frame();
        Host.frame();
        screen = ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private String last() throws Exception {
        List<String> log = Host.log("extreme");
        // Throws IndexOutOfBoundsException when nothing has been logged yet.
        return log.get(log.size() - 1);
    }

    /** A finger event at fractions of the screen, handed to the activity as Android routes it;
     *  a second finger mirrors the first around the centre. */
    private void finger(int action, float x, float y, int fingers) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downAt = now;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Coordinates are in the screen view's pixels: on a 1000-pixel-wide view, x 0.4 puts
            // finger 0 at 400 and the mirrored finger 1 at 600.
            coords[i].x = (i == 0 ? x : 1 - x) * screen.getWidth();
            coords[i].y = (i == 0 ? y : 1 - y) * screen.getHeight();
        }
        // With two fingers, down and up actions carry pointer index 1, so POINTER_DOWN and
        // POINTER_UP name the mirrored second finger; MOVE carries no index.
        game.get().dispatchTouchEvent(MotionEvent.obtain(downAt, now, action | (fingers > 1
            && action != MotionEvent.ACTION_MOVE ? 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : 0),
            fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0));
    }

    /** A finger event at the middle of a view. */
    private void finger(int action, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The target's centre is taken in window coordinates and divided by the screen view's size
        // to get the fractions that finger takes.
        finger(action, (at[0] + target.getWidth() / 2f) / screen.getWidth(),
            (at[1] + target.getHeight() / 2f) / screen.getHeight(), 1);
    }

    private void tap(float x, float y) {
        finger(MotionEvent.ACTION_DOWN, x, y, 1);
        finger(MotionEvent.ACTION_UP, x, y, 1);
    }

    private TextView button(String label) {
        return find(game.get().getWindow().getDecorView(), label);
    }

    private static TextView find(View view, String label) {
        // contentEquals compares the label with any CharSequence, so styled text matches by its
        // characters; unlike Start.print, this walk also enters hidden views.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), label);
                // The first match in depth-first order wins.
                if (found != null) return found;
            }
        return null;
    }

    @Test public void worldAndPanelGesturesReachTheEngine() throws Exception {
        start();
        tap(0.5f, 0.5f);
        // Expected values are in the engine's frame coordinates, not screen pixels: the middle of
        // the screen reads 500,300.
        assertEquals("click 500,300", last());
        finger(MotionEvent.ACTION_DOWN, 0.5f, 0.5f, 1);
        finger(MotionEvent.ACTION_MOVE, 0.6f, 0.5f, 1);
        finger(MotionEvent.ACTION_MOVE, 0.7f, 0.5f, 1);
        finger(MotionEvent.ACTION_UP, 0.7f, 0.5f, 1);
        // Dragging 0.2 of the width reads as 200 frame units, and the camera moves the opposite
        // way to the finger, ending at -200,0.
        assertEquals("camera -200,0", last());
        finger(MotionEvent.ACTION_DOWN, 0.4f, 0.4f, 1);
        finger(MotionEvent.ACTION_POINTER_DOWN, 0.4f, 0.4f, 2);
        finger(MotionEvent.ACTION_MOVE, 0.3f, 0.3f, 2);
        finger(MotionEvent.ACTION_POINTER_UP, 0.3f, 0.3f, 2);
        finger(MotionEvent.ACTION_UP, 0.3f, 0.3f, 1);
        // The fingers start at 0.4 and its mirror 0.6 on each axis and end at 0.3 and 0.7, so
        // their distance doubles from 0.2 to 0.4 and the zoom reaches 2.
        assertEquals("zoom 2.00", last());
        tap(0.5f, 0.95f);
        // 0.95 of the height lands in the bottom panel, so the tap arrives as a UI click there and
        // the engine enters placing mode.
        assertEquals("ui click 500,570, placing a building", last());
    }

    @Test public void touchpadTapClicksAtTheCursor() throws Exception {
        // commit writes synchronously, so the option is stored before start builds the controls.
        prefs().edit().putBoolean("touchpad", true).commit();
        start();
        tap(0.2f, 0.2f);
        for (int i = 0; i < 10; i++) Host.frame();
        List<String> log = Host.log("extreme");
        // The tap at 0.2,0.2 gives a press and release of button 0 at 500,300, where the cursor
        // starts, not where the finger touched.
        assertEquals("button 0 down 500,300", log.get(log.size() - 2));
        assertEquals("button 0 up 500,300", log.get(log.size() - 1));
    }

    @Test public void onScreenButtonsSendKeysOpenSettingsAndHideAsSet() throws Exception {
        prefs().edit().putBoolean("extra", true).commit();
        start();
        TextView f5 = button("F5");
        finger(MotionEvent.ACTION_DOWN, f5);
        assertEquals("key 0x3f down", last());
        finger(MotionEvent.ACTION_UP, f5);
        assertEquals("key 0x3f up", last());
        TextView settings = button("Settings");
        finger(MotionEvent.ACTION_DOWN, settings);
        finger(MotionEvent.ACTION_UP, settings);
        // Robolectric records the started intent instead of launching it, so the class name of the
        // next started activity is checked.
        assertEquals(ExtremeSettingsActivity.class.getName(),
            shadowOf(game.get()).getNextStartedActivity().getComponent().getClassName());
        SettingsActivity.controlChoices(game.get(), prefs(), () -> {});
        // clickOnItem picks entries by position, so 11 and 1 depend on the order controlChoices
        // lists them in; the pause and resume afterwards make the game apply the changed
        // preferences.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(11);
        Host.frame();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Host.frame();
        game.pause().resume();
        Host.frame();
        // find also walks hidden views, so null means that no view carries the F5 label at all.
        assertNull(button("F5"));
        assertTrue(button("F1 \u00b7 castle") != null);
    }

    @Test public void sideZonesRunTheirPickAfterTheHoldOrTheirHoldAction() throws Exception {
        prefs().edit().putInt("control-f5", ControlLayout.LEFT_ZONE)
            .putInt("control-f1", ControlLayout.LEFT_ZONE).commit();
        start();
        // x 0.005 is at the far left edge, inside the left zone that both F5 and F1 were placed
        // in.
        finger(MotionEvent.ACTION_DOWN, 0.005f, 0.2f, 1);
        for (int i = 0; i < 25; i++) Host.frame();
        finger(MotionEvent.ACTION_MOVE, 0.005f, 0.8f, 1);
        finger(MotionEvent.ACTION_UP, 0.005f, 0.8f, 1);
        // The release is of a key other than 0x3f, the code F5 sends in the button test, so
        // holding and then sliding down picked another control than F5.
        assertEquals("key 0x3b up", last());
        // In actions mode with f5 as the hold action, holding alone fires F5: its release is
        // logged within the 25 frames, and lifting afterwards adds no new key line.
        prefs().edit().putString("zone-left-mode", "actions").putString("zone-left-hold", "f5").commit();
        finger(MotionEvent.ACTION_DOWN, 0.005f, 0.5f, 1);
        for (int i = 0; i < 25; i++) Host.frame();
        assertEquals("key 0x3f up", last());
        finger(MotionEvent.ACTION_UP, 0.005f, 0.5f, 1);
        assertEquals("key 0x3f up", last());
    }

    @Test public void layoutEditorCancelRestoresAndSaveKeeps() throws Exception {
        start();
        game.pause();
        SettingsActivity settings = GameTest.section(ExtremeSettingsActivity.class, "game");
        GameTest.click(settings, GameTest.titled(settings, "Edit button layout"));
        // Asking for the layout editor finishes the settings screen, and the game shows the editor
        // when it resumes.
        assertTrue(settings.isFinishing());
        game.resume();
        Host.frame();
        Host.frame();
        // The editor is the screen view's second child, and the zoom_value control is found in it
        // by tag.
        View layer = ((ViewGroup) screen).getChildAt(1);
        View zoom = layer.findViewWithTag("zoom_value");
        float x = zoom.getX();
        for (String choice : new String[] {"Cancel", "Save"}) {
            // The press lands 5 pixels inside the control's top-left corner, so after the drag to
            // 0.3,0.5 its left edge should sit 5 pixels left of the finger.
            float fx = (zoom.getX() + 5) / screen.getWidth(), fy = (zoom.getY() + 5) / screen.getHeight();
            finger(MotionEvent.ACTION_DOWN, fx, fy, 1);
            finger(MotionEvent.ACTION_MOVE, 0.3f, 0.5f, 1);
            finger(MotionEvent.ACTION_UP, 0.3f, 0.5f, 1);
            // The position is stored during the drag itself, before Save or Cancel is chosen.
            assertTrue(prefs().contains("pos-zoom_value"));
            TextView chosen = button(choice);
            finger(MotionEvent.ACTION_DOWN, chosen);
            finger(MotionEvent.ACTION_UP, chosen);
            Host.frame();
            zoom = layer.findViewWithTag("zoom_value");
            if (choice.equals("Cancel")) {
                assertFalse(prefs().contains("pos-zoom_value"));
                assertEquals(x, zoom.getX(), 0.5f);
                // Cancel closed the editor, so it is requested again through the preference for
                // the Save round.
                prefs().edit().putBoolean("layoutEditRequest", true).commit();
                game.pause().resume();
                Host.frame();
                Host.frame();
                zoom = layer.findViewWithTag("zoom_value");
            }
        }
        // After Save the dragged place stays: 0.3 of the width minus the 5-pixel grip offset,
        // within a pixel.
        assertEquals(0.3f * screen.getWidth() - 5, zoom.getX(), 1f);
    }
}
