/*
 * Shows the dictation view in its own WindowManager window and keeps it inside the usable screen
 * area. The position is stored as fractions of the available horizontal and vertical travel,
 * loaded from and saved to shared preferences. place converts these fractions to pixels whenever
 * the view lays out or insets change, so a saved spot adapts to new screen sizes. attach must run
 * before move or refresh do anything, and detach clears the view so later calls return early.
 */
package app.tortedex.dictation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

/** Owns the WindowManager window and the saved on-screen position of the floating dictation view. */
final class FloatingMicWindow {
  private final Context context;
  private final WindowManager windows;

  private final SharedPreferences preferences;
  private final WindowManager.LayoutParams layout;
  /**
   * Scratch rectangles reused by every place call.
   */
  private final Rect visible = new Rect(), display = new Rect();
  private FloatingDictationView view;
  private float xFraction, yFraction;

  FloatingMicWindow(Context context, WindowManager windows, int type) {
    this.context = context;
    this.windows = windows;
    preferences = context.getSharedPreferences("floating-mic-position", Context.MODE_PRIVATE);
    // The window never takes key focus, and touches outside it reach the windows below.
    layout = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
        PixelFormat.TRANSLUCENT);
    // A top-left gravity makes layout.x and layout.y plain offsets, which matches place's
    // arithmetic.
    layout.gravity = Gravity.TOP | Gravity.LEFT;
    layout.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      layout.setFitInsetsTypes(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout()
          | WindowInsets.Type.ime());
    }
    layout.setTitle(context.getText(R.string.floating_service_name));
  }

  void attach(FloatingDictationView dictation) {
    view = dictation;
    // Default position: the right edge, just above the vertical middle.
    xFraction = preferences.getFloat("x", 1f);
    yFraction = preferences.getFloat("y", .48f);
    // Content changes alter the measured size, so re-place the window to keep it within
    // both the display bounds and the current IME frame.
    dictation.addOnLayoutChangeListener((ignored, left, top, right, bottom, oldLeft, oldTop,
        oldRight, oldBottom) -> refresh());
    dictation.setOnApplyWindowInsetsListener((ignored, insets) -> {
      // Posted so that placement runs after the current insets dispatch; the insets are returned
      // unchanged.
      ignored.post(this::refresh);
      return insets;
    });
    // Placed before addView so the window first appears at its saved spot. update is false because
    // the window does not exist yet.
    place(0, 0, false);
    // On failure the view is cleared, so move and refresh return early.
    try { windows.addView(dictation, layout); }
    catch (RuntimeException e) { view = null; throw e; }
  }

  void move(int dx, int dy, boolean persist) {
    if (view == null) return;
    place(dx, dy, true);
    // Drags persist only on their final done call, so preferences are written once per drag.
    if (persist) {
      preferences.edit().putFloat("x", xFraction).putFloat("y", yFraction).apply();
    }
  }

  void refresh() {
    if (view != null && view.isAttachedToWindow()) place(0, 0, true);
  }

  /**
   * The usable area is the window bounds minus bars, cutout and IME on R and later, or the full
   * display size otherwise. It is then intersected with the visible frame. Deltas change the
   * fractions relative to the travel left for a 48dp target inside 6dp margins. For example, at
   * width 1080 and density 3: 1080 - 36 - 144 = 900, so dx 90 adds 0.1.
   */
  private void place(int dx, int dy, boolean update) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowMetrics metrics = windows.getCurrentWindowMetrics();
      display.set(metrics.getBounds());
      Insets occluded = metrics.getWindowInsets().getInsets(
          WindowInsets.Type.systemBars()
              | WindowInsets.Type.displayCutout()
              | WindowInsets.Type.ime());
      display.set(display.left + occluded.left, display.top + occluded.top,
          display.right - occluded.right, display.bottom - occluded.bottom);
    } else {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      display.set(0, 0, metrics.widthPixels, metrics.heightPixels);
    }
    if (view.isAttachedToWindow()) {
      view.getWindowVisibleDisplayFrame(visible);
      if (!visible.isEmpty()) display.intersect(visible);
    }
    int margin = TortedexViews.dp(context, 6), touch = TortedexViews.dp(context, 48);
    int xRange = Math.max(0, display.width() - margin * 2 - touch);
    int yRange = Math.max(0, display.height() - margin * 2 - touch);
    if (dx != 0 && xRange > 0) {
      xFraction = Math.max(0, Math.min(1, xFraction + dx / (float) xRange));
    }
    if (dy != 0 && yRange > 0) {
      yFraction = Math.max(0, Math.min(1, yFraction + dy / (float) yRange));
    }
    // On the right half, the action control is kept on the right edge of the row.
    boolean actionOnRight = xFraction >= .5f;
    view.alignAction(actionOnRight);
    int panelWidth = Math.max(touch, view.getWidth()), panelHeight = Math.max(touch, view.getHeight());
    int anchorX = margin + Math.round(xRange * xFraction);
    int anchorY = margin + Math.round(yRange * yFraction);
    // On the right side, the row extends leftward so the action stays over the anchor. Vertically,
    // the row is centred on the anchor's 48dp slot.
    int x = anchorX - (actionOnRight ? panelWidth - touch : 0);
    int y = anchorY - (panelHeight - touch) / 2;
    // Final clamp so the whole row, not just the anchor, stays within the margins.
    x = Math.max(margin, Math.min(x, display.width() - margin - panelWidth));
    y = Math.max(margin, Math.min(y, display.height() - margin - panelHeight));
    // Returning when nothing changed also ends the loop in which a layout change triggers refresh
    // and refresh updates the layout.
    if (layout.x == x && layout.y == y) return;
    layout.x = x;
    layout.y = y;
    if (update && view.isAttachedToWindow()) windows.updateViewLayout(view, layout);
  }

  void detach() {
    FloatingDictationView dictation = view;
    view = null;
    // The view is removed only while it still has a parent, so a second detach or a failed attach
    // does nothing.
    if (dictation != null && dictation.getParent() != null) windows.removeViewImmediate(dictation);
  }
}
