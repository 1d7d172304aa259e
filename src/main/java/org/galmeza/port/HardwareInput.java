/*
 * Maps Android key codes to scan codes and turns mouse pointer and wheel events into button, move,
 * grab, click and wheel calls on an Output. The static helpers keep no state. Mouse keeps the last
 * position, the effective buttons and a wheel remainder across pointer and scroll calls, which
 * share that position. A middle press becomes either a grab once it moves past the slop distance,
 * or a click on release. cancel releases held buttons and makes the next position absolute.
 */
package org.galmeza.port;

import static android.view.InputDevice.SOURCE_MOUSE;
import static android.view.KeyEvent.KEYCODE_0;
import static android.view.KeyEvent.KEYCODE_1;
import static android.view.KeyEvent.KEYCODE_9;
import static android.view.KeyEvent.KEYCODE_A;
import static android.view.KeyEvent.KEYCODE_ALT_LEFT;
import static android.view.KeyEvent.KEYCODE_ALT_RIGHT;
import static android.view.KeyEvent.KEYCODE_APOSTROPHE;
import static android.view.KeyEvent.KEYCODE_BACKSLASH;
import static android.view.KeyEvent.KEYCODE_BREAK;
import static android.view.KeyEvent.KEYCODE_CAPS_LOCK;
import static android.view.KeyEvent.KEYCODE_COMMA;
import static android.view.KeyEvent.KEYCODE_CTRL_LEFT;
import static android.view.KeyEvent.KEYCODE_CTRL_RIGHT;
import static android.view.KeyEvent.KEYCODE_DEL;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static android.view.KeyEvent.KEYCODE_EQUALS;
import static android.view.KeyEvent.KEYCODE_ESCAPE;
import static android.view.KeyEvent.KEYCODE_F1;
import static android.view.KeyEvent.KEYCODE_F10;
import static android.view.KeyEvent.KEYCODE_F11;
import static android.view.KeyEvent.KEYCODE_F12;
import static android.view.KeyEvent.KEYCODE_FORWARD_DEL;
import static android.view.KeyEvent.KEYCODE_GRAVE;
import static android.view.KeyEvent.KEYCODE_INSERT;
import static android.view.KeyEvent.KEYCODE_LEFT_BRACKET;
import static android.view.KeyEvent.KEYCODE_MINUS;
import static android.view.KeyEvent.KEYCODE_MOVE_END;
import static android.view.KeyEvent.KEYCODE_MOVE_HOME;
import static android.view.KeyEvent.KEYCODE_NUMPAD_0;
import static android.view.KeyEvent.KEYCODE_NUMPAD_9;
import static android.view.KeyEvent.KEYCODE_NUMPAD_ADD;
import static android.view.KeyEvent.KEYCODE_NUMPAD_DIVIDE;
import static android.view.KeyEvent.KEYCODE_NUMPAD_DOT;
import static android.view.KeyEvent.KEYCODE_NUMPAD_ENTER;
import static android.view.KeyEvent.KEYCODE_NUMPAD_MULTIPLY;
import static android.view.KeyEvent.KEYCODE_NUMPAD_SUBTRACT;
import static android.view.KeyEvent.KEYCODE_NUM_LOCK;
import static android.view.KeyEvent.KEYCODE_PAGE_DOWN;
import static android.view.KeyEvent.KEYCODE_PAGE_UP;
import static android.view.KeyEvent.KEYCODE_PERIOD;
import static android.view.KeyEvent.KEYCODE_RIGHT_BRACKET;
import static android.view.KeyEvent.KEYCODE_SCROLL_LOCK;
import static android.view.KeyEvent.KEYCODE_SEMICOLON;
import static android.view.KeyEvent.KEYCODE_SHIFT_LEFT;
import static android.view.KeyEvent.KEYCODE_SHIFT_RIGHT;
import static android.view.KeyEvent.KEYCODE_SLASH;
import static android.view.KeyEvent.KEYCODE_SPACE;
import static android.view.KeyEvent.KEYCODE_TAB;
import static android.view.KeyEvent.KEYCODE_Z;
import static android.view.MotionEvent.TOOL_TYPE_MOUSE;

final class HardwareInput {
  /**
   * Bits of the pointer button mask; only LEFT and RIGHT are forwarded as buttons, as index 0 and
   * 1.
   */
  static final int LEFT = 1;
  static final int RIGHT = 2;
  static final int MIDDLE = 4;
  /**
   * Each wheel unit multiplies zoom by this: amount 1 gives 1.15 and amount -1 about 0.87.
   */
  static final float ZOOM_STEP = 1.15f;
  static final int WHEEL_DELTA = 120;
  /**
   * Wheel events further apart than this start a new burst, reported as fresh, and the notch
   * remainder is dropped.
   */
  static final long WHEEL_BURST_MS = 400;

  // Scan codes for the letter keys A..Z.
  private static final byte[] LETTERS = {30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38, 50, 49, 24, 25, 16, 19, 31,
      20, 22, 47, 17, 45, 21, 44};
  // Scan codes for the keypad digits 0..9.
  private static final byte[] KEYPAD = {82, 79, 80, 81, 75, 76, 77, 71, 72, 73};

  interface Output {
    void button(int button, boolean down);
    void move(float x, float y, boolean absolute);
    void grab(float x, float y, float dx, float dy);
    void middleClick(float x, float y);
    void wheel(float x, float y, int delta, float zoom, boolean fresh);
  }

  /**
   * True if the source carries every SOURCE_MOUSE bit or the tool is a mouse.
   */
  static boolean isMouse(int source, int tool) {
    return (source & SOURCE_MOUSE) == SOURCE_MOUSE || tool == TOOL_TYPE_MOUSE;
  }

  /**
   * Returns 2 when x is in the leftmost 12 % of width, 1 in the rightmost 12 %, else 0: with width
   * 1000, x 100 gives 2 and x 900 gives 1. A zero, negative or NaN width gives 0, since the
   * comparisons then fail.
   */
  static int exitEdges(float x, float width) {
    int edge = 0;
    if (!(width <= 0f)) {
      if (x <= .12f * width) edge = 2;
      else if (x >= width * .88f) edge = 1;
    }
    return edge;
  }

  /**
   * Returns 0 for unmapped keys. The range checks rely on the Android key code constants being
   * consecutive within each range: KEYCODE_1 gives 2, KEYCODE_9 gives 10, F1 gives 59 and F10
   * gives 68.
   */
  static int scanCode(int keyCode) {
    if (keyCode >= KEYCODE_A && keyCode <= KEYCODE_Z) return LETTERS[keyCode - KEYCODE_A];
    // Digits 1..9
    if (keyCode >= KEYCODE_1 && keyCode <= KEYCODE_9) return keyCode + 2 - KEYCODE_1;
    // F1..F10
    if (keyCode >= KEYCODE_F1 && keyCode <= KEYCODE_F10) return keyCode + 59 - KEYCODE_F1;
    if (keyCode >= KEYCODE_NUMPAD_0 && keyCode <= KEYCODE_NUMPAD_9) return KEYPAD[keyCode - KEYCODE_NUMPAD_0];
    switch (keyCode) {
      case KEYCODE_0: return 11;
      case KEYCODE_DPAD_UP: return 200;
      case KEYCODE_DPAD_DOWN: return 208;
      case KEYCODE_DPAD_LEFT: return 203;
      case KEYCODE_DPAD_RIGHT: return 205;
      case KEYCODE_COMMA: return 51;
      case KEYCODE_PERIOD: return 52;
      case KEYCODE_ALT_LEFT: return 56;
      case KEYCODE_ALT_RIGHT: return 184;
      case KEYCODE_SHIFT_LEFT: return 42;
      case KEYCODE_SHIFT_RIGHT: return 54;
      case KEYCODE_TAB: return 15;
      case KEYCODE_SPACE: return 57;
      case KEYCODE_ENTER:
      case KEYCODE_NUMPAD_ENTER: return 28;
      case KEYCODE_DEL: return 14;
      case KEYCODE_GRAVE: return 41;
      case KEYCODE_MINUS: return 12;
      case KEYCODE_EQUALS: return 13;
      case KEYCODE_LEFT_BRACKET: return 26;
      case KEYCODE_RIGHT_BRACKET: return 27;
      case KEYCODE_BACKSLASH: return 43;
      case KEYCODE_SEMICOLON: return 39;
      case KEYCODE_APOSTROPHE: return 40;
      case KEYCODE_SLASH: return 53;
      case KEYCODE_PAGE_UP: return 201;
      case KEYCODE_PAGE_DOWN: return 209;
      case KEYCODE_ESCAPE: return 1;
      case KEYCODE_FORWARD_DEL: return 211;
      case KEYCODE_CTRL_LEFT: return 29;
      case KEYCODE_CTRL_RIGHT: return 157;
      case KEYCODE_CAPS_LOCK: return 58;
      case KEYCODE_SCROLL_LOCK: return 70;
      case KEYCODE_BREAK: return 197;
      case KEYCODE_MOVE_HOME: return 199;
      case KEYCODE_MOVE_END: return 207;
      case KEYCODE_INSERT: return 210;
      case KEYCODE_F11: return 87;
      case KEYCODE_F12: return 88;
      case KEYCODE_NUM_LOCK: return 69;
      case KEYCODE_NUMPAD_DIVIDE: return 181;
      case KEYCODE_NUMPAD_MULTIPLY: return 55;
      case KEYCODE_NUMPAD_SUBTRACT: return 74;
      case KEYCODE_NUMPAD_ADD: return 78;
      case KEYCODE_NUMPAD_DOT: return 83;
      default: return 0;
    }
  }

  static final class Mouse {
    private final Output out;
    private final float slop;
    /**
     * held is the button mask last acted on; ignored marks buttons that were down at cancel and
     * are skipped until released.
     */
    private int held, ignored;
    private float lastX, lastY, grabX, grabY, wheelRest;
    /**
     * Starting far in the past makes the first scroll fresh; halving Long.MIN_VALUE keeps now -
     * wheelAt from overflowing.
     */
    private long wheelAt = Long.MIN_VALUE / 2;
    /**
     * placed is false until a first position is sent, and that move is absolute; grabbing tracks a
     * middle press, and grabbed tells whether it has passed the slop.
     */
    private boolean placed, grabbing, grabbed;

    Mouse(Output out, float slop) { this.out = out; this.slop = slop; }
    int held() { return held; }

    void pointer(float x, float y, int buttons) {
      buttons &= LEFT | RIGHT | MIDDLE;
      // A button ignored since cancel becomes usable again once an event shows it released.
      ignored &= buttons;
      int pressed = buttons & ~ignored;
      if (grabbing) {
        // The first grab reports the whole offset from the press point once it exceeds slop; later
        // grabs report deltas from the previous event.
        if (!grabbed && Math.hypot(x - grabX, y - grabY) > slop) {
          grabbed = true; out.grab(x, y, x - grabX, y - grabY);
        } else if (grabbed && (x != lastX || y != lastY)) {
          out.grab(x, y, x - lastX, y - lastY);
        }
      }
      if (!placed || x != lastX || y != lastY) {
        out.move(x, y, !placed);
        placed = true;
      }
      lastX = x; lastY = y;
      // Only left and right reach out.button; middle acts through grab and middleClick.
      for (int b = 0; b < 2; b++) {
        int bit = 1 << b;
        if (((held ^ pressed) & bit) != 0) out.button(b, (pressed & bit) != 0);
      }
      // A middle press records the grab origin; a release that never crossed the slop becomes a
      // click at the release point.
      if ((pressed & ~held & MIDDLE) != 0) {
        grabbing = true; grabbed = false; grabX = x; grabY = y;
      } else if ((held & ~pressed & MIDDLE) != 0) {
        if (grabbing && !grabbed) out.middleClick(x, y);
        grabbing = false;
      }
      held = pressed;
    }

    void scroll(float x, float y, float amount, long now) {
      if (amount == 0 || Float.isNaN(amount) || Float.isInfinite(amount)) return;
      boolean fresh = now - wheelAt > WHEEL_BURST_MS;
      wheelAt = now;
      // The remainder is dropped on a new burst or when the direction reverses, so leftover motion
      // does not carry into the next gesture.
      if (fresh || Math.signum(wheelRest) == -Math.signum(amount)) wheelRest = 0;
      if (!placed || x != lastX || y != lastY) {
        out.move(x, y, !placed); placed = true; lastX = x; lastY = y;
      }
      wheelRest += amount;
      // The cast truncates toward zero and the fraction carries over: three events of 0.4 give 0,
      // 0, then 1 notch (delta 120) with about 0.2 left. The zoom factor uses the raw amount, so
      // it is sent even when notches is 0.
      int notches = (int) wheelRest;
      wheelRest -= notches;
      out.wheel(x, y, notches * WHEEL_DELTA, (float) Math.pow(ZOOM_STEP, amount), fresh);
    }

    /**
     * Held buttons move to ignored, so their later physical release produces no second event.
     */
    void cancel() {
      for (int b = 0; b < 2; b++) if ((held & (1 << b)) != 0) out.button(b, false);
      ignored |= held; held = 0; placed = grabbing = grabbed = false;
      wheelRest = 0; wheelAt = Long.MIN_VALUE / 2;
    }
  }
}
