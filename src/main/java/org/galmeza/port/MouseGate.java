/*
 * Sends mouse presses after a delay. A click presses after 30 ms and releases 90 ms later.
 * beginDrag presses the left button after 30 ms, holding relative moves and adding them up until
 * then. Every request first cancels pending ones and releases both buttons.
 */
package org.galmeza.port;

final class MouseGate {
  interface Output { void move(float x, float y, boolean absolute); void button(int button, boolean down); }
  interface Scheduler { void post(Runnable action, long delayMs); void remove(Runnable action); }

  private final boolean[] down = new boolean[2];
  private final Output out;
  private final Scheduler scheduler;
  /**
   * Each runnable clears its own field before acting, so cancel removes only runnables still
   * scheduled.
   */
  private Runnable press, release;
  private float nextX, nextY;
  private boolean pendingMove, pendingDrag;

  MouseGate(Output out, Scheduler scheduler) { this.out = out; this.scheduler = scheduler; }

  /**
   * Repeated states are dropped, so Output sees only real changes.
   */
  private void button(int button, boolean state) {
    if (down[button] == state) return;
    down[button] = state;
    out.button(button, state);
  }

  void cancel() {
    if (press != null) scheduler.remove(press);
    if (release != null) scheduler.remove(release);
    press = release = null; pendingMove = pendingDrag = false; nextX = nextY = 0;
    button(0, false);
    button(1, false);
  }

  void hold(int source, boolean state) { cancel(); button(source, state); }

  void click(int source) {
    cancel();
    press = () -> {
      press = null;
      button(source, true);
      release = () -> { release = null; button(source, false); };
      scheduler.post(release, 90);
    };
    scheduler.post(press, 30);
  }

  void beginDrag() {
    cancel(); pendingDrag = true;
    press = () -> {
      press = null; pendingDrag = false;
      button(0, true);
      if (pendingMove) {
        out.move(nextX, nextY, false); pendingMove = false;
      }
    };
    scheduler.post(press, 30);
  }

  void move(float x, float y, boolean absolute) {
    // While a drag press is pending, relative moves are held and added up, and sent as one move
    // after the press.
    if (!pendingDrag || absolute) {
      out.move(x, y, absolute);
      return;
    }
    nextX += x; nextY += y; pendingMove = true;
  }
}
