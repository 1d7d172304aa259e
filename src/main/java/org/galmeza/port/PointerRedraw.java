/*
 * Returns true while visible and on the first call after hiding.
 */
package org.galmeza.port;

final class PointerRedraw {
  private boolean wasVisible;

  boolean needed(boolean visibleNow) {
    boolean changed = visibleNow || wasVisible;
    wasVisible = visibleNow;
    return changed;
  }
}
