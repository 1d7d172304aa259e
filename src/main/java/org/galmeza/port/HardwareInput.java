package org.galmeza.port;

/**
 * Maps Android key codes and mouse events to game input.
 */
final class HardwareInput {
  static final int LEFT = 1;
  static final int RIGHT = 2;
  static final int MIDDLE = 4;
  private static final int SOURCE_MOUSE = 0x2002;
  private static final int TOOL_TYPE_MOUSE = 3;
  static final float ZOOM_STEP = 1.15f;
  static final int WHEEL_DELTA = 120;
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

  static boolean isMouse(int source, int tool) {
    // Every bit of SOURCE_MOUSE must be set; a mouse tool type alone also counts.
    return (source & SOURCE_MOUSE) == SOURCE_MOUSE || tool == TOOL_TYPE_MOUSE;
  }

  /**
   * Returns 2 for the left 12% of the width, 1 for the right 12%, else 0. Width 1000 gives 2 at x
   * <= 120 and 1 at x >= 880. Zero, negative or NaN width gives 0.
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
   * Returns 0 for keys with no mapping.
   */
  static int scanCode(int keyCode) {
    if (keyCode >= 29 && keyCode <= 54) return LETTERS[keyCode - 29];
    // Digits 1..9
    if (keyCode >= 8 && keyCode <= 16) return keyCode + 2 - 8;
    // F1..F10
    if (keyCode >= 131 && keyCode <= 140) return keyCode + 59 - 131;
    if (keyCode >= 144 && keyCode <= 153) return KEYPAD[keyCode - 144];
    switch (keyCode) {
      case 7: return 11;
      case 19: return 200;
      case 20: return 208;
      case 21: return 203;
      case 22: return 205;
      case 55: return 51;
      case 56: return 52;
      case 57: return 56;
      case 58: return 184;
      case 59: return 42;
      case 60: return 54;
      case 61: return 15;
      case 62: return 57;
      case 66:
      case 160: return 28;
      case 67: return 14;
      case 68: return 41;
      case 69: return 12;
      case 70: return 13;
      case 71: return 26;
      case 72: return 27;
      case 73: return 43;
      case 74: return 39;
      case 75: return 40;
      case 76: return 53;
      case 92: return 201;
      case 93: return 209;
      case 111: return 1;
      case 112: return 211;
      case 113: return 29;
      case 114: return 157;
      case 115: return 58;
      case 116: return 70;
      case 121: return 197;
      case 122: return 199;
      case 123: return 207;
      case 124: return 210;
      case 141: return 87;
      case 142: return 88;
      case 143: return 69;
      case 154: return 181;
      case 155: return 55;
      case 156: return 74;
      case 157: return 78;
      case 158: return 83;
      default: return 0;
    }
  }

  static final class Mouse {
    private final Output out;
    private final float slop;
    /**
     * held is the button set last reported. ignored holds buttons held through cancel, which stay
     * silent until released.
     */
    private int held, ignored;
    private float lastX, lastY, grabX, grabY, wheelRest;
    /**
     * Set far in the past so the first scroll starts a fresh burst without the subtraction
     * overflowing.
     */
    private long wheelAt = Long.MIN_VALUE / 2;
    private boolean placed, grabbing, grabbed;

    Mouse(Output out, float slop) { this.out = out; this.slop = slop; }
    int held() { return held; }

    void pointer(float x, float y, int buttons) {
      buttons &= LEFT | RIGHT | MIDDLE;
      ignored &= buttons;
      int pressed = buttons & ~ignored;
      if (grabbing) {
        // A middle drag becomes a grab once it passes slop. The first delta is measured from the
        // press point, later ones from the last position.
        if (!grabbed && Math.hypot(x - grabX, y - grabY) > slop) {
          grabbed = true; out.grab(x, y, x - grabX, y - grabY);
        } else if (grabbed && (x != lastX || y != lastY)) {
          out.grab(x, y, x - lastX, y - lastY);
        }
      }
      // The first position after creation or cancel is sent as absolute.
      if (!placed || x != lastX || y != lastY) {
        out.move(x, y, !placed);
        placed = true;
      }
      lastX = x; lastY = y;
      // Only left and right are reported as buttons; middle drives grab and middleClick.
      for (int b = 0; b < 2; b++) {
        int bit = 1 << b;
        if (((held ^ pressed) & bit) != 0) out.button(b, (pressed & bit) != 0);
      }
      if ((pressed & ~held & MIDDLE) != 0) {
        grabbing = true; grabbed = false; grabX = x; grabY = y;
      } else if ((held & ~pressed & MIDDLE) != 0) {
        // A middle release before passing slop counts as a click.
        if (grabbing && !grabbed) out.middleClick(x, y);
        grabbing = false;
      }
      held = pressed;
    }

    void scroll(float x, float y, float amount, long now) {
      if (amount == 0 || Float.isNaN(amount) || Float.isInfinite(amount)) return;
      boolean fresh = now - wheelAt > WHEEL_BURST_MS;
      wheelAt = now;
      // A gap over 400 ms, or a change of direction, drops the leftover fraction.
      if (fresh || Math.signum(wheelRest) == -Math.signum(amount)) wheelRest = 0;
      if (!placed || x != lastX || y != lastY) {
        out.move(x, y, !placed); placed = true; lastX = x; lastY = y;
      }
      wheelRest += amount;
      // Whole notches are sent and the fraction is carried; the cast truncates toward zero. Three
      // 0.4 steps send 0, 0, then 1 notch with 0.2 left. Zoom uses the raw amount at 1.15 per
      // unit.
      int notches = (int) wheelRest;
      wheelRest -= notches;
      out.wheel(x, y, notches * WHEEL_DELTA, (float) Math.pow(ZOOM_STEP, amount), fresh);
    }

    void cancel() {
      for (int b = 0; b < 2; b++) if ((held & (1 << b)) != 0) out.button(b, false);
      // placed is cleared so the next move is absolute.
      ignored |= held; held = 0; placed = grabbing = grabbed = false;
      wheelRest = 0; wheelAt = Long.MIN_VALUE / 2;
    }
  }
}
