package org.galmeza.port;

/** Small tap/hold arbiter for command zones that forward actions directly.
 *  Moving beyond the slop cancels; only the pointer that began the gesture can move or end it. */
final class CommandZoneDirectGesture {
    static final int NONE = 0, TAP = 1, HOLD = 2;

    private final float slop;
    private int pointer = -1;
    private float startX, startY;
    private long began;
    private boolean held;

    CommandZoneDirectGesture(float slop) {
        if (!Float.isFinite(slop) || slop < 0f)
            throw new IllegalArgumentException("Invalid touch slop");
        this.slop = slop;
    }

    void begin(int pointer, float x, float y, long now) {
        // Any earlier gesture is dropped first, and invalid input leaves the arbiter inactive.
        cancel();
        if (pointer < 0 || !Float.isFinite(x) || !Float.isFinite(y) || now < 0) return;
        this.pointer = pointer;
        startX = x;
        startY = y;
        began = now;
    }

    boolean active() { return pointer >= 0; }

    void move(int pointer, float x, float y) {
        if (!active() || pointer != this.pointer) return;
        if (!Float.isFinite(x) || !Float.isFinite(y)
                || Math.hypot((double) x - startX, (double) y - startY) > slop) cancel();
    }

    /** Returns true once, when the hold threshold is first reached. */
    boolean hold(long now) {
        // A time before the start never counts. The 300 ms threshold matches the one in end.
        if (!active() || held || now < began
                || now - began < CommandZoneGesture.HOLD_MS) return false;
        held = true;
        return true;
    }

    /** Releases the matching active pointer; any unmatched or cancelled pointer is inert. */
    int end(int pointer, float x, float y, long now) {
        if (!active() || pointer != this.pointer) return NONE;
        // The release position is checked first, so lifting outside the slop reports NONE.
        move(pointer, x, y);
        // Once hold has fired, the release reports NONE, so the hold is delivered only once. A
        // release at 300 ms or later with no hold call reports HOLD.
        int gesture = !active() || held || now < began ? NONE
                : now - began >= CommandZoneGesture.HOLD_MS ? HOLD : TAP;
        cancel();
        return gesture;
    }

    /** Drops the tracked pointer without reporting a gesture. */
    void cancel() {
        pointer = -1;
        held = false;
        began = 0;
    }
}
