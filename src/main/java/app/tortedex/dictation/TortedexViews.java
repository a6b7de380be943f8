/*
 * Builds the pieces of code-built screens: rounded or oval panels, text labels, full-width rows,
 * and buttons whose fill and text fade when disabled. Sizes are given in dp and converted with the
 * display density by dp. tintButton wraps a panel in a ripple and gives both background and text
 * color two-state lists.
 */
package app.tortedex.dictation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** View helpers shared by the screens, which are built in code. */
final class TortedexViews {
    /**
     * The first entry matches a disabled view and the empty set matches everything else; lists use
     * the first match, so the disabled state must come first.
     */
    private static final int[][] ENABLED_STATES = {{-android.R.attr.state_enabled}, {}};

    private TortedexViews() {
    }

    /** A rounded fill; oval makes it a circle or ellipse instead. */
    static GradientDrawable panel(Context context, int color, int radiusDp, boolean oval) {
        GradientDrawable panel = new GradientDrawable();
        panel.setShape(oval ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        panel.setCornerRadius(dp(context, radiusDp));
        panel.setColor(color);
        return panel;
    }

    static TextView label(Context context, int sp, int color, boolean bold) {
        TextView label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        label.setTextColor(color);
        if (bold) label.setTypeface(Typeface.DEFAULT_BOLD);
        return label;
    }

    static int dp(Context context, float value) {
        // The value is scaled by density and rounded: 12 dp at density 2.0 gives 24 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout.LayoutParams line(Context context, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, topDp);
        return params;
    }

    static TextView button(Context context, int label, boolean primary) {
        // The text color 0 is only a placeholder until tintButton sets the ink.
        TextView button = label(context, 16, 0, primary);
        button.setText(label);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 48));
        button.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    /**
     * A disabled control shows its fill and ink faded. An outlined one draws the fill as its edge
     * on a clear ground.
     */
    static void tintButton(TextView view, int fill, int ink, boolean outlined) {
        // An outlined button gets fill color 0 (transparent) and a 1 dp stroke in the fill color.
        GradientDrawable shape = panel(view.getContext(), outlined ? 0 : fill, 14, false);
        if (!outlined) shape.setColor(new ColorStateList(ENABLED_STATES, new int[] {faded(fill), fill}));
        else shape.setStroke(dp(view.getContext(), 1), fill);
        // The ripple uses the ink's RGB at a fixed low alpha of 0x33.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000 | (ink & 0xffffff)),
            shape, null));
        view.setTextColor(new ColorStateList(ENABLED_STATES, new int[] {faded(ink), ink}));
    }

    private static int faded(int color) {
        // Halves the alpha and keeps the RGB: an alpha of 0xFF becomes 0x7F.
        return (color & 0xffffff) | ((color >>> 25) << 24);
    }
}
