/*
 * Collects the text of every visible TextView under an activity's window, depth first, one per
 * line after a leading newline; empty texts show as blank lines, and a hidden view hides its whole
 * subtree.
 */
package org.galmeza.port;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The texts a screen shows, one a line, in layout order. */
final class Texts {
    private Texts() {}

    static String of(Activity activity) {
        StringBuilder texts = new StringBuilder("\n");
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
