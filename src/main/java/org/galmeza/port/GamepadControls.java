/*
 * Turns gamepad key and axis events into pointer moves, panning, zoom, key and button output, and
 * menu commands on an Output. key and motion fold buttons, analog triggers and the hat into one
 * bitmask, and then call update, which compares it with the previous mask. With Select held, new
 * presses become commands or actions; otherwise buttons pass through apply to their normal
 * mapping. Stick values are only stored, so tick must run each frame to turn them, and held L1/R1
 * zoom repeats, into output.
 */
package org.galmeza.port;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_BUTTON_A;
import static android.view.KeyEvent.KEYCODE_BUTTON_B;
import static android.view.KeyEvent.KEYCODE_BUTTON_C;
import static android.view.KeyEvent.KEYCODE_BUTTON_L1;
import static android.view.KeyEvent.KEYCODE_BUTTON_L2;
import static android.view.KeyEvent.KEYCODE_BUTTON_MODE;
import static android.view.KeyEvent.KEYCODE_BUTTON_R1;
import static android.view.KeyEvent.KEYCODE_BUTTON_R2;
import static android.view.KeyEvent.KEYCODE_BUTTON_SELECT;
import static android.view.KeyEvent.KEYCODE_BUTTON_START;
import static android.view.KeyEvent.KEYCODE_BUTTON_THUMBL;
import static android.view.KeyEvent.KEYCODE_BUTTON_THUMBR;
import static android.view.KeyEvent.KEYCODE_BUTTON_X;
import static android.view.KeyEvent.KEYCODE_BUTTON_Y;
import static android.view.KeyEvent.KEYCODE_BUTTON_Z;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;

final class GamepadControls {
  interface Output {
    void key(int scan, boolean down);
    void move(float x, float y);
    void pan(float x, float y);
    void zoom(int dir);
    void button(int which, boolean down);
    void action(int action);
    void command(int id, int mods);
  }

  static final long CURSOR_IDLE_MS = 30_000L;
  static final int HELP = 1;
  static final int RESET_ZOOM = 2;
  static final int TOOLS = 3;
  static final int KEYBOARD = 4;
  static final int SETTINGS = 5;

  private static final int[] KEYS = {
    KEYCODE_BUTTON_A, KEYCODE_BUTTON_B, KEYCODE_BUTTON_C, KEYCODE_BUTTON_X,
    KEYCODE_BUTTON_Y, KEYCODE_BUTTON_Z, KEYCODE_BUTTON_L1, KEYCODE_BUTTON_R1,
    KEYCODE_BUTTON_L2, KEYCODE_BUTTON_R2, KEYCODE_BUTTON_THUMBL,
    KEYCODE_BUTTON_THUMBR, KEYCODE_BUTTON_START, KEYCODE_BUTTON_SELECT,
    KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT
  };

  private final Output out;
  /**
   * normal is what apply last reported down; keys and axes hold bits from key events and from
   * motion; state is their union at the last update; suppressed marks buttons held together with
   * Select, which stay silent until released.
   */
  private long normal, axes, keys, state, suppressed;
  private float lx, ly, rx, ry;
  /**
   * A blocked input was deflected at cancel and is ignored until it returns to rest, so a stick
   * still held after a cancel does not resume moving.
   */
  private boolean selectUsed, blockLeft, blockRight, blockTriggers, blockHat;
  private long repeatAt;
  private long frameAt = -1;
  private long activeAt = -1;
  GamepadControls(Output out) { this.out = out; }

  // Mode and Back share the Select bit.
  private static long bit(int code) {
    if (code == KEYCODE_BUTTON_MODE || code == KEYCODE_BACK) code = KEYCODE_BUTTON_SELECT;
    for (int i = 0; i < KEYS.length; i++) if (KEYS[i] == code) return 1L << i;
    return 0;
  }
  static boolean handles(int code) { return bit(code) != 0; }
  private static boolean has(long mask, int code) { return (mask & bit(code)) != 0; }
  /**
   * Clamps the deadzone to 0.16..0.9 and rescales the rest of the range to 0..1, keeping the sign:
   * value 0.58 with deadzone 0.1 uses 0.16 and gives (0.58 - 0.16) / 0.84 = 0.5. NaN or infinite
   * input yields 0.
   */
  static float axis(float value, float deadzone) {
    if (!Float.isFinite(value) || !Float.isFinite(deadzone)) return 0;
    deadzone = Math.max(0.16f, Math.min(0.9f, deadzone));
    return Math.abs(value) <= deadzone ? 0f
        : Math.copySign(Math.min(1f, (Math.abs(value) - deadzone) / (1f - deadzone)), value);
  }

  boolean key(int code, boolean down, int repeats, long now) {
    long bit = bit(code);
    if (bit == 0) return false;
    // Auto-repeated downs are consumed without changing state; zoom repeat is driven by tick
    // instead.
    if (down && repeats != 0) return true;
    keys = down ? keys | bit : keys & ~bit;
    update(now);
    return true;
  }

  void motion(float moveX, float moveY, float viewX, float viewY, float zoomLeft,
      float zoomRight, float hatX, float hatY, long now) {
    // A block lifts only at rest: sticks exactly zero, both triggers below 0.25, hat within 0.5 on
    // both axes.
    if (blockLeft && moveX == 0 && moveY == 0) blockLeft = false;
    if (blockRight && viewX == 0 && viewY == 0) blockRight = false;
    if (blockTriggers && zoomLeft < .25f && zoomRight < .25f) blockTriggers = false;
    if (blockHat && Math.abs(hatX) < .5f && Math.abs(hatY) < .5f) blockHat = false;
    lx = blockLeft ? 0 : moveX; ly = blockLeft ? 0 : moveY;
    rx = blockRight ? 0 : viewX; ry = blockRight ? 0 : viewY;
    long next = 0;
    if (!blockTriggers) {
      // A trigger counts as pressed above 0.55 but stays pressed down to 0.4 once set in the
      // previous axes mask, so a value hovering near a threshold does not toggle.
      if (zoomLeft > (has(axes, KEYCODE_BUTTON_L2) ? .4f : .55f)) next |= bit(KEYCODE_BUTTON_L2);
      if (zoomRight > (has(axes, KEYCODE_BUTTON_R2) ? .4f : .55f)) next |= bit(KEYCODE_BUTTON_R2);
    }
    if (!blockHat) {
      if (hatX < -.5f) next |= bit(KEYCODE_DPAD_LEFT);
      if (hatX > .5f) next |= bit(KEYCODE_DPAD_RIGHT);
      if (hatY < -.5f) next |= bit(KEYCODE_DPAD_UP);
      if (hatY > .5f) next |= bit(KEYCODE_DPAD_DOWN);
    }
    axes = next;
    update(now);
  }

  /**
   * Buttons returning 0 here get no key from apply; A and B are sent as buttons instead.
   */
  private static int scan(int code) {
    switch (code) {
      case KEYCODE_BUTTON_C: return 0x1c;
      case KEYCODE_BUTTON_X: return 0x39;
      case KEYCODE_BUTTON_Y: return 0x19;
      case KEYCODE_BUTTON_Z: return 0x0e;
      case KEYCODE_BUTTON_R2: return 0x2a;
      case KEYCODE_BUTTON_THUMBR: return 0x3b;
      case KEYCODE_BUTTON_START: return 1;
      case KEYCODE_DPAD_LEFT: return 0x2d;
      case KEYCODE_DPAD_RIGHT: return 0x2e;
      case KEYCODE_DPAD_UP: return 0x4e;
      case KEYCODE_DPAD_DOWN: return 0x4a;
      default: return 0;
    }
  }

  /**
   * Only bits that differ from the last reported set produce output, so apply(0) releases
   * everything still down.
   */
  private void apply(long buttons) {
    long changed = normal ^ buttons; normal = buttons;
    for (int code : KEYS) if ((changed & bit(code)) != 0) {
      boolean down = has(buttons, code);
      if (code == KEYCODE_BUTTON_A || code == KEYCODE_BUTTON_B) out.button(code == KEYCODE_BUTTON_A ? 0 : 1, down);
      else if (scan(code) != 0) out.key(scan(code), down);
    }
  }

  // While Select is held, other buttons issue commands instead of their normal mapping.
  private void update(long now) {
    long down = keys | axes;
    long fresh = down & ~state;
    boolean menu = has(down, KEYCODE_BUTTON_SELECT);
    boolean wasMenu = has(state, KEYCODE_BUTTON_SELECT);
    if (down != state) activeAt = now;
    // Released buttons leave suppressed, and while Select is down every other held button joins
    // it, so a combo button does not fire its normal mapping when Select is let go first.
    state = down; suppressed &= state;
    if (menu) {
      if (!wasMenu) selectUsed = false;
      suppressed |= state & ~bit(KEYCODE_BUTTON_SELECT);
    }
    // Holding Select passes nothing to the normal mapping, so its press releases any key or button
    // apply had down; old keeps the prior set for the press checks below.
    long old = normal; apply(menu ? 0 : state & ~suppressed);
    if (menu) {
      int[] mapped = {KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN,
          KEYCODE_DPAD_LEFT, KEYCODE_BUTTON_A, KEYCODE_BUTTON_B, KEYCODE_BUTTON_X,
          KEYCODE_BUTTON_Y, KEYCODE_BUTTON_L1};
      // The id is '1' plus the index and mods are 2 for L2 and 1 for R2: Select+L2+Right sends
      // command('2', 2).
      for (int i = 0; i < mapped.length; i++) if (has(fresh, mapped[i])) {
        selectUsed = true; out.command('1' + i,
            (has(state, KEYCODE_BUTTON_L2) ? 2 : 0) | (has(state, KEYCODE_BUTTON_R2) ? 1 : 0));
      }
      if (has(fresh, KEYCODE_BUTTON_R1)) { selectUsed = true; out.command('R', 2); }
      if (has(fresh, KEYCODE_BUTTON_THUMBL)) { selectUsed = true; out.action(TOOLS); }
      if (has(fresh, KEYCODE_BUTTON_THUMBR)) { selectUsed = true; out.action(KEYBOARD); }
      if (has(fresh, KEYCODE_BUTTON_START)) { selectUsed = true; out.action(SETTINGS); }
    } else {
      long pressed = normal & ~old;
      if (has(pressed, KEYCODE_BUTTON_THUMBL)) out.action(RESET_ZOOM);
      if (has(pressed, KEYCODE_BUTTON_L1)) out.zoom(-1);
      if (has(pressed, KEYCODE_BUTTON_R1)) out.zoom(1);
      if (has(pressed, KEYCODE_BUTTON_L1) || has(pressed, KEYCODE_BUTTON_R1))
        repeatAt = now + 350;
      // Select pressed and released with nothing else used asks for help; stick motion during the
      // hold also counts as use (see tick).
      if (wasMenu && !selectUsed) out.action(HELP);
    }
    // Clearing frameAt when idle makes the next tick use a 16 ms step instead of the whole idle
    // gap.
    if (!running()) frameAt = -1;
  }

  boolean running() {
    return lx != 0 || ly != 0 || rx != 0 || ry != 0
        || has(normal, KEYCODE_BUTTON_L1) || has(normal, KEYCODE_BUTTON_R1);
  }

  boolean cursorVisible(long now) { return activeAt >= 0 && now - activeAt < CURSOR_IDLE_MS; }

  void tick(long now) {
    long elapsed = frameAt < 0 ? 16 : now - frameAt;
    // Frame time is clamped to 0..50 ms, so a stall moves at most 50 ms worth and a clock going
    // backwards moves nothing.
    float dt = Math.max(0, Math.min(50, elapsed)) / 1000f; frameAt = now;
    if (lx != 0 || ly != 0 || rx != 0 || ry != 0) {
      activeAt = now;
      if (has(state, KEYCODE_BUTTON_SELECT)) selectUsed = true;
    }
    float magnitude = (float) Math.hypot(lx, ly), scale = Math.min(1f, magnitude);
    // Dividing by magnitude makes the move length 0.95 * s * (0.2 + 0.8 * s) per second, s being
    // the tilt capped at 1: full tilt gives 0.95, half tilt 0.285. L2 cuts this to 22 %.
    float speed = magnitude == 0 ? 0 : .95f * scale * (.2f + .8f * scale) / magnitude;
    if (has(state, KEYCODE_BUTTON_L2)) speed *= .22f;
    if (magnitude > 0) out.move(lx * speed * dt, ly * speed * dt);
    // The right stick is normalized only if longer than 1, so panning tops out at 0.8 per second.
    float look = Math.max(1, (float) Math.hypot(rx, ry));
    if (rx != 0 || ry != 0) out.pan(rx / look * .8f * dt, ry / look * .8f * dt);
    // repeatAt advances every 120 ms even with no shoulder held; a new press in update pushes it
    // 350 ms out. Both shoulders held give direction 0.
    if (now >= repeatAt) {
      int direction = (has(normal, KEYCODE_BUTTON_R1) ? 1 : 0) - (has(normal, KEYCODE_BUTTON_L1) ? 1 : 0);
      if (direction != 0) { out.zoom(direction); activeAt = now; }
      repeatAt = now + 120;
    }
  }

  /**
   * Blocks every input still deflected, clears held state, hides the cursor, and apply(0) releases
   * whatever was reported down.
   */
  void cancel() { blockLeft |= lx != 0 || ly != 0; blockRight |= rx != 0 || ry != 0;
    blockTriggers |= has(axes, KEYCODE_BUTTON_L2) || has(axes, KEYCODE_BUTTON_R2);
    blockHat |= has(axes, KEYCODE_DPAD_UP) || has(axes, KEYCODE_DPAD_DOWN)
        || has(axes, KEYCODE_DPAD_LEFT) || has(axes, KEYCODE_DPAD_RIGHT);
    suppressed = 0; state = 0; axes = 0; keys = 0; lx = ly = rx = ry = 0; activeAt = -1; frameAt = -1; selectUsed = true;
    apply(0); }
  /**
   * Unlike cancel, inputs still deflected take effect on the next motion call.
   */
  void reset() { cancel(); blockLeft = blockRight = blockTriggers = blockHat = false; }
}
