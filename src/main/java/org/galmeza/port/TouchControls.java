package org.galmeza.port;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Frame sizes of the touch editions' resolution modes, and the on-screen control buttons. */
final class TouchControls {
    private static final float BUTTON_DP = 44;

    /** {width, height} of a resolution mode on a display of width x height pixels. */
    static int[] resolution(String value, int width, int height, float density, boolean wide) {
        int frameHeight, fixedWidth = 0;
        if ("device".equals(value)) frameHeight = height;
        else if ("minimum".equals(value)) frameHeight = 600;
        else if (value != null && value.matches("\\d+x\\d+")) {
            fixedWidth = Integer.parseInt(value.substring(0, value.indexOf('x')));
            frameHeight = Integer.parseInt(value.substring(value.indexOf('x') + 1));
        } else frameHeight = Math.min(height, Math.max(600, Math.round(height / density)));
        return new int[] {wide || fixedWidth == 0
            ? frameWidth(frameHeight, width, height, wide) : fixedWidth, frameHeight};
    }

    /** With wide the display's aspect at that height, else the game's own mode: 800 wide at 600,
     *  16:9 rounded up to even above it. */
    static int frameWidth(int frameHeight, int width, int height, boolean wide) {
        if (wide && width > 0 && height > 0) return Math.round(frameHeight * (float) width / height);
        if (frameHeight == 600) return 800;
        int sixteenNine = (int) Math.ceil(frameHeight * 16 / 9.0);
        return sixteenNine + (sixteenNine & 1);
    }

    private final GameActivity game;
    private final FrameLayout layer;
    final Map<String, TextView> buttons = new LinkedHashMap<>();
    private SharedPreferences prefs;
    boolean editing;
    private String selected;
    private float grabX, grabY, startSpan, startScale;

    TouchControls(GameActivity game, FrameLayout layer) {
        this.game = game;
        this.layer = layer;
    }

    /** Places a button for every control on screen, at its stored spot or a default one. */
    void build(SharedPreferences prefs) {
        this.prefs = prefs;
        layer.removeAllViews();
        buttons.clear();
        float opacity = prefs.getFloat("opacity", 0.75f);
        float scale = prefs.getInt("controlsScale", 100) / 100f;
        int row = 0, columnWidth = 0;
        float columnRight = game.screenWidth() - Theme.dp(game, 8);
        Map<String, ?> settings = prefs.getAll();
        for (int i = 0; i < ControlLayout.IDS.length; i++) {
            String id = ControlLayout.IDS[i];
            if (ControlLayout.placement(settings, id) != ControlLayout.SCREEN) continue;
            TextView button = Theme.text(game, ControlLayout.LABELS[i], 13, Theme.TEXT, true);
            button.setGravity(Gravity.CENTER);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(0xCC23272E);
            shape.setStroke(Theme.dp(game, 1), Theme.PRIMARY);
            shape.setCornerRadius(Theme.dp(game, 8));
            button.setBackground(shape);
            button.setAlpha(opacity);
            button.setTag(id);
            button.setOnTouchListener((view, event) -> {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) game.press(id, true);
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    game.press(id, false);
                return true;
            });
            int size = Theme.dp(game, BUTTON_DP * scale);
            button.setMinWidth(size);
            button.setPadding(size / 5, 0, size / 5, 0);
            layer.addView(button, new FrameLayout.LayoutParams(WRAP_CONTENT, size));
            buttons.put(id, button);
            float[] spot = position(id);
            if (spot == null) {
                // Default spots fill columns from the right edge, below the menu bar, each button
                // against its column's right side.
                button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int width = button.getMeasuredWidth();
                button.setX(columnRight - width);
                button.setY(size + row * size * 1.2f);
                columnWidth = Math.max(columnWidth, width);
                if (++row * size * 1.2f > game.screenHeight() * 0.6f) {
                    row = 0;
                    columnRight -= columnWidth + size / 5f;
                    columnWidth = 0;
                }
            } else {
                button.setX(spot[0] * game.screenWidth());
                button.setY(spot[1] * game.screenHeight());
                button.setScaleX(spot[2]);
                button.setScaleY(spot[2]);
            }
        }
    }

    /** {x, y, size} of pos-&lt;id&gt;, x and y as fractions of the screen, or null. */
    private float[] position(String id) {
        String value = prefs.getString("pos-" + id, null);
        if (value == null) return null;
        String[] parts = value.split(",");
        try {
            return new float[] {Float.parseFloat(parts[0]), Float.parseFloat(parts[1]),
                Float.parseFloat(parts[2])};
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private void store(TextView button) {
        prefs.edit().putString("pos-" + button.getTag(), String.format(Locale.ROOT, "%.4f,%.4f,%.2f",
            button.getX() / game.screenWidth(), button.getY() / game.screenHeight(),
            button.getScaleX())).apply();
    }

    void readouts(int speed, float zoom) {
        TextView readout = buttons.get("speed");
        if (readout != null) readout.setText("Speed " + speed);
        readout = buttons.get("zoom_value");
        if (readout != null) readout.setText(String.format(Locale.ROOT, "%.0f%%", zoom * 100));
    }

    /** Size of the selected button in the editor, as the slider sets it. */
    void resize(float scale) {
        TextView button = selected == null ? null : buttons.get(selected);
        if (button == null) return;
        scale = Math.max(0.5f, Math.min(2.5f, scale));
        button.setScaleX(scale);
        button.setScaleY(scale);
        store(button);
    }

    float selectedScale() {
        TextView button = selected == null ? null : buttons.get(selected);
        return button == null ? 1f : button.getScaleX();
    }

    /** Editor touches: a finger drags the button under it, a second finger resizes it. */
    boolean editorTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            selected = null;
            for (TextView button : buttons.values()) {
                if (event.getX() >= button.getX() && event.getX() < button.getX() + button.getWidth()
                        && event.getY() >= button.getY()
                        && event.getY() < button.getY() + button.getHeight()) {
                    selected = (String) button.getTag();
                    grabX = event.getX() - button.getX();
                    grabY = event.getY() - button.getY();
                }
            }
            game.editorSelected(selected);
            return true;
        }
        TextView button = selected == null ? null : buttons.get(selected);
        if (button == null) return true;
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            startSpan = span(event);
            startScale = button.getScaleX();
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
            resize(startScale * span(event) / startSpan);
            game.editorSelected(selected);
        } else if (action == MotionEvent.ACTION_MOVE) {
            button.setX(event.getX() - grabX);
            button.setY(event.getY() - grabY);
        } else if (action == MotionEvent.ACTION_UP) {
            store(button);
        }
        return true;
    }

    private static float span(MotionEvent event) {
        return Math.max(1, (float) Math.hypot(event.getX(1) - event.getX(0),
            event.getY(1) - event.getY(0)));
    }
}
