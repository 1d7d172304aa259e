package org.galmeza.port;

/** Tracks the single active command-zone pointer and the option selected after a hold.
 * Only the current gesture is kept. */
final class CommandZoneGesture {
    static final long HOLD_MS = 300;
    private int pointer = -1;
    private long began;
    private int selection = -1;

    void begin(int pointer, long now) {
        cancel();
        if (pointer < 0) return;
        this.pointer = pointer;
        began = now;
    }

    /** Updates the selection once the hold has elapsed; returns whether the selection changed.
     * Before the hold elapses the selection stays cleared. */
    boolean move(int pointer, long now, int selection) {
        if (!active() || pointer != this.pointer) return false;
        // Before the hold, or with a negative selection, the stored value is forced to -1.
        if (!held(now) || selection < 0) selection = -1;
        // Repeating the same selection returns false; only a real change, such as -1 to 2, returns
        // true.
        boolean changed = this.selection != selection;
        this.selection = selection;
        return changed;
    }

    int selected() { return selection; }

    /** @return true once the current pointer has entered the held-command phase. */
    boolean held(long now) { return active() && now >= began && now - began >= HOLD_MS; }

    boolean active() { return pointer >= 0; }

    /** @return the selection if the matching pointer ended after the hold, otherwise -1. */
    int end(int pointer, long now, int selection) {
        // The result uses the selection passed in, not the stored one. A non-matching pointer
        // still cancels the active gesture.
        int finished = !active() || pointer != this.pointer || !held(now)
                || selection < 0 ? -1 : selection;
        cancel();
        return finished;
    }

    void cancel() {
        pointer = -1;
        selection = -1;
        began = 0;
    }

    /** Rectangular origin test; non-finite coordinates and an inactive zone never match. */
    static boolean contains(boolean enabled, float x, float y, float width, float height,
                            float eventX, float eventY) {
        // Right and bottom edges are exclusive and are summed in double; x 10 and width 5 covers
        // 10 up to but not including 15.
        return enabled && Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(width)
                && Float.isFinite(height) && Float.isFinite(eventX) && Float.isFinite(eventY)
                && width > 0 && height > 0
                && eventX >= x && eventY >= y && eventX < x + (double) width
                && eventY < y + (double) height;
    }
}
