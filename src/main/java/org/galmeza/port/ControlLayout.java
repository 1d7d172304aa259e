/*
 * Resolves where each on-screen control is placed, what label it shows and, for key controls,
 * which scan code it sends. placement(Map, id) first derives a default from the "extra",
 * "touchpad", "groupWheel" and "markerWheel" flags. It then checks any stored "control-<id>"
 * integer against that default, so an unusable stored value falls back to it. The left and right
 * zones keep their own mode, tap and hold keys, found through zonePrefix.
 */
package org.galmeza.port;

import java.util.Iterator;
import java.util.Map;

/** Control identities, labels and placement rules for the on-screen layout. */
final class ControlLayout {
    /**
     * Placement codes stored in preferences; 1 has no constant because placement reads it as
     * HIDDEN and cleanRemovedMenu rewrites it.
     */
    static final int SCREEN = 0;
    static final int HIDDEN = 2;
    static final int LEFT_ZONE = 3;
    static final int RIGHT_ZONE = 4;
    static final int BOOK_ZONE = 5;

    /** Stable preference/scan-code identities, kept separate from changeable labels. */
    static final String[] IDS = {
            "menu", "pause", "text", "settings", "layout", "help", "switch", "ctrl",
            "shift", "backspace", "enter", "f5", "f1", "slower", "speed", "faster",
            "relief", "zoom", "rotate_left", "rotate_right", "editor", "lmb", "rmb",
            "groups", "markers", "zoom_value", "editor_pause", "editor_resources",
            "editor_lord", "editor_type", "editor_animals", "editor_seams",
            "gamepad_help"};

    /**
     * Matched to IDS by index, so both arrays must keep the same length and order; labels may
     * repeat, as "text" and "enter" both show "Enter".
     */
    static final String[] LABELS = {
            "Menu", "Pause", "Enter", "Settings", "Layout", "?", "Other game / launcher",
            "Ctrl", "Shift", "\u232b", "Enter", "F5", "F1 \u00b7 castle", "\u2212",
            "Game speed", "+", "Terrain", "Zoom", "\u21ba", "\u21bb", "Editor\u2026",
            "LMB", "RMB", "Groups", "Map points", "Map zoom", "Editor: pause",
            "Editor: taxes, gold and rations", "Editor: restore lord",
            "Editor: map type", "Editor: remove animals", "Editor: terrain seams",
            "Gamepad \u00b7 layout"};

    /**
     * Looks the id up by its position in IDS; an unknown or null id throws instead of giving a
     * placeholder label.
     */
    static String label(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return LABELS[i];
        throw new IllegalArgumentException(id);
    }

    static boolean known(String id) {
        for (String known : IDS) if (known.equals(id)) return true;
        return false;
    }

    /** The speed and zoom readouts cannot be placed in a zone. */
    static boolean inZone(String id) {
        return known(id) && !"speed".equals(id) && !"zoom_value".equals(id);
    }

    /**
     * Rules are checked in order and the first match wins. Portrait "menu" gives BOOK_ZONE while
     * landscape "menu" gives SCREEN. "editor_pause" stays HIDDEN even in landscape, but "editor"
     * has no underscore and so follows the landscape rule.
     */
    static int defaultPlacement(String id, boolean landscape, boolean camera,
                                boolean showGroups, boolean showMarkers) {
        if (!known(id)) return HIDDEN;
        if ("zoom_value".equals(id) || "gamepad_help".equals(id)) return SCREEN;
        if ("lmb".equals(id)) return HIDDEN;
        if ("rmb".equals(id)) return camera ? SCREEN : HIDDEN;
        if ("groups".equals(id)) return showGroups ? SCREEN : HIDDEN;
        if ("markers".equals(id)) return showMarkers ? SCREEN : HIDDEN;
        if (id.startsWith("editor_")) return HIDDEN;
        if (!landscape && ("layout".equals(id) || "menu".equals(id))) return BOOK_ZONE;
        return landscape ? SCREEN : HIDDEN;
    }

    /**
     * Legacy 1 becomes HIDDEN, and SCREEN and HIDDEN pass unchanged. A zone code passes only for
     * ids that inZone allows, so "speed" with LEFT_ZONE (3) gets the fallback, as does any
     * unrecognised integer.
     */
    static int placement(String id, int value, int fallback) {
        if (!known(id)) return HIDDEN;
        if (value == 1) return HIDDEN;
        if (value == SCREEN || value == HIDDEN) return value;
        if (value == LEFT_ZONE || value == RIGHT_ZONE || value == BOOK_ZONE)
            return inZone(id) ? value : fallback;
        return fallback;
    }

    static int placement(Map<String, ?> settings, String id) {
        // Only Boolean.TRUE counts, so a missing or non-Boolean flag reads as false; "extra"
        // selects the landscape defaults.
        boolean landscape = Boolean.TRUE.equals(settings.get("extra"));
        boolean camera = Boolean.TRUE.equals(settings.get("touchpad"));
        boolean showGroups = Boolean.TRUE.equals(settings.get("groupWheel"));
        boolean showMarkers = Boolean.TRUE.equals(settings.get("markerWheel"));
        int fallback = defaultPlacement(id, landscape, camera, showGroups, showMarkers);
        Object value = settings.get("control-" + id);
        // A missing or non-Integer stored value is replaced by the default, which is also the
        // fallback, so a rejected zone code lands on the same default.
        return placement(id, value instanceof Integer ? (Integer) value : fallback, fallback);
    }

    /** Zone-specific preference prefix (0 = left, 1 = right), or null for any other zone. */
    private static String zonePrefix(int zone) {
        if (zone == 0) return "zone-left-";
        if (zone == 1) return "zone-right-";
        return null;
    }

    /** Whether the zone is set to forward actions directly. */
    static boolean zoneDirect(Map<String, ?> settings, int zone) {
        String prefix = zonePrefix(zone);
        return prefix != null && "actions".equals(settings.get(prefix + "mode"));
    }

    /** The action bound to the zone's tap or hold, or "" if none is valid. */
    static String zoneAction(Map<String, ?> settings, int zone, boolean hold) {
        String prefix = zonePrefix(zone);
        // Zones other than 0 and 1 read nothing. A value counts only if it is a String that inZone
        // accepts, so "speed" or an unknown id yields "".
        Object value = prefix == null ? null : settings.get(prefix + (hold ? "hold" : "tap"));
        return value instanceof String && inZone((String) value) ? (String) value : "";
    }

    static boolean hasZoneActions(Map<String, ?> settings, int zone) {
        return zoneDirect(settings, zone)
                && (!zoneAction(settings, zone, false).isEmpty()
                || !zoneAction(settings, zone, true).isEmpty());
    }

    /** Preference keys belonging to the removed radial menu. */
    static boolean removedMenuKey(String key) {
        return key != null && (key.startsWith("radial-slot-")
                || "control-more".equals(key) || "pos-more".equals(key)
                || key.startsWith("pos-more-"));
    }

    /** Purges only removed-menu identities and repairs old invalid radial-only placement. */
    static boolean cleanRemovedMenu(Map<String, Object> values) {
        boolean changed = false;
        // Removes through the iterator so keys can be dropped during the walk without a
        // ConcurrentModificationException.
        for (Iterator<String> keys = values.keySet().iterator(); keys.hasNext(); ) {
            if (removedMenuKey(keys.next())) {
                keys.remove();
                changed = true;
            }
        }
        for (String id : IDS) {
            String key = "control-" + id;
            // Only control- keys of known ids are repaired; equals on Integer 1 skips null and
            // non-Integer values.
            if (Integer.valueOf(1).equals(values.get(key))) {
                values.put(key, HIDDEN);
                changed = true;
            }
        }
        return changed;
    }

    /** PC/AT set 1 scan codes for the key controls. */
    static int scan(String id) {
        // Controls that are not keys return 0; a null id makes the string switch throw
        // NullPointerException.
        switch (id) {
            case "ctrl": return 0x1D;
            case "shift": return 0x2A;
            case "backspace": return 0x0E;
            case "enter": return 0x1C;
            case "f5": return 0x3F;
            case "f1": return 0x3B;
            case "slower": return 0x4A;
            case "faster": return 0x4E;
            default: return 0;
        }
    }
}
