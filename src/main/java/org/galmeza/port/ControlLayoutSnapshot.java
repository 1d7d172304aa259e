/*
 * Picks the control-layout preferences out of a settings map and copies them into a new map in the
 * source's iteration order, leaving the source unchanged.
 */
package org.galmeza.port;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Copies only the preference identities owned by the control layout. */
final class ControlLayoutSnapshot {
    static boolean isLayoutKey(String key) {
        return key != null && !ControlLayout.removedMenuKey(key) && (key.startsWith("pos-")
                || key.startsWith("control-") || "extra".equals(key)
                || "groupWheel".equals(key) || "markerWheel".equals(key)
                || "zone-left-mode".equals(key) || "zone-left-tap".equals(key)
                || "zone-left-hold".equals(key) || "zone-right-mode".equals(key)
                || "zone-right-tap".equals(key) || "zone-right-hold".equals(key));
    }

    /** A fresh, type-preserving snapshot; defensively copies shared mutable collections. */
    static Map<String, Object> capture(Map<String, ?> source) {
        Map<String, Object> captured = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : source.entrySet()) {
            if (!isLayoutKey(entry.getKey())) continue;
            Object value = entry.getValue();
            // Set values are copied, so later edits to the source's sets do not reach the
            // snapshot; other values are stored as the same objects.
            if (value instanceof Set)
                value = new LinkedHashSet<>((Set<?>) value);
            captured.put(entry.getKey(), value);
        }
        // isLayoutKey already skipped the removed-menu keys, so here this only rewrites legacy
        // placement 1 to HIDDEN in the copy.
        ControlLayout.cleanRemovedMenu(captured);
        return captured;
    }
}
