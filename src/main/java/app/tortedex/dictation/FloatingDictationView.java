/*
 * Builds the floating dictation row as a horizontal layout with a discard control, a detail column
 * (status text, live transcript preview and level meter) and a main action control, and switches
 * it between visual states. Callers drive it through idle, listening, partial, batchCapture,
 * processing, notice and offerCopy. Each of these reconfigures the controls' glyph, label and
 * colours and then calls show to set visibility and reveal the detail column. The shared fields
 * noticeVisible and copyAction decide what the two click listeners do. Drags and accessibility
 * move actions on the action control are reported through the Drag callback; the row never
 * repositions itself.
 */
package app.tortedex.dictation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/** Floating dictation row: discard control, status detail with level meter, and the action control. */
final class FloatingDictationView extends LinearLayout {
  /**
   * ARGB colour constants shared by the row and its nested views; Meter also paints its bars with
   * RECORDING.
   */
  private static final int SURFACE = 0xf1282a26, RIM = 0xb7b7c4af;
  private static final int PAPER = 0xfff7f5ef, MINT = 0xffe6f2e3, RECORDING = 0xffffc188;
  private static final int FEATHER = 0xfffaf3d9, STOP_INK = 0xff43271c, CONTROL = 0xd9173e34;

  private final GradientDrawable panel;
  private final Control cancel, action;
  private final TextView status, preview;
  private final Meter meter;
  private final LinearLayout detail;
  /**
   * Read only by listening(), so a change made through finishLabel(int) shows on the next
   * listening state.
   */
  private int finishLabel = R.string.floating_finish;
  /**
   * Non-null only between offerCopy and the next idle; while set, tapping the action runs it
   * instead of starting dictation.
   */
  private Runnable copyAction;
  /**
   * Set only by notice and cleared by idle and listening.
   */
  private boolean noticeVisible;

  /**
   * start runs on an action tap with no copy pending, and discard runs on a close tap with no
   * notice showing; drag goes only to the action control, so only that control can be dragged.
   */
  FloatingDictationView(Context context, Runnable start, Runnable discard, Drag drag) {
    super(context);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    setPadding(0, 0, 0, 0);
    panel = TortedexViews.panel(context, SURFACE, 24, false);
    panel.setStroke(dp(1), RIM);

    // A null Drag keeps the close control on the default press-and-click touch handling.
    cancel = new Control(context, null);
    // A generated id is needed so the status label can name this control as a traversal target.
    cancel.setId(View.generateViewId());
    cancel.configure(Glyph.CLOSE, R.string.floating_discard, SURFACE, PAPER);
    cancel.setOnClickListener(v -> {
      if (noticeVisible) idle(); else discard.run();
    });
    addView(cancel, new LayoutParams(dp(48), dp(48)));

    detail = new LinearLayout(context);
    detail.setOrientation(VERTICAL);
    detail.setGravity(Gravity.CENTER_VERTICAL);
    // Detail text follows the locale's direction, not the row's.
    detail.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
    detail.setMinimumHeight(dp(48));
    detail.setPaddingRelative(dp(10), dp(4), dp(10), dp(4));
    status = TortedexViews.label(context, 14, PAPER, true);
    status.setId(View.generateViewId());
    status.setMaxWidth(dp(168));
    status.setIncludeFontPadding(false);
    status.setMaxLines(4);
    status.setEllipsize(TextUtils.TruncateAt.END);
    // A polite live region makes accessibility services announce each status change without
    // interrupting speech already in progress.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setAccessibilityTraversalBefore(cancel.getId());
    detail.addView(status, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    preview = TortedexViews.label(context, 13, MINT, false);
    preview.setMaxWidth(dp(168));
    preview.setIncludeFontPadding(false);
    preview.setSingleLine(true);
    // Ellipsizing at the start keeps the newest end of a growing partial transcript visible.
    preview.setEllipsize(TextUtils.TruncateAt.START);
    detail.addView(preview, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    meter = new Meter(context);
    detail.addView(meter, new LayoutParams(dp(67), dp(15)));
    // 164dp is only the initial width; onMeasure recomputes it on every pass.
    addView(detail, new LayoutParams(dp(164), LayoutParams.WRAP_CONTENT));

    action = new Control(context, drag);
    // Together with the status rule, accessibility traversal runs action, then status, then close,
    // whatever the row's visual order.
    action.setAccessibilityTraversalBefore(status.getId());
    action.setOnClickListener(v -> {
      Runnable afterCopy = copyAction;
      if (afterCopy != null) afterCopy.run(); else start.run();
    });
    addView(action, new LayoutParams(dp(48), dp(48)));
    // Applies the starting state, because the views above are all created visible.
    idle();
  }

  void finishLabel(int label) { finishLabel = label; }

  /**
   * Returns a standalone control in the start appearance, not connected to any row or callback.
   */
  static View sample(Context context) {
    Control sample = new Control(context, null);
    sample.configure(Glyph.MIC, R.string.floating_start, CONTROL, FEATHER);
    // Decorative sample only; hidden from accessibility services.
    sample.setContentDescription(null);
    sample.setFocusable(false);
    sample.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    return sample;
  }

  /**
   * Flipping the row's layout direction reverses child order: LTR puts the last-added action on
   * the right, RTL puts it on the left. The guard skips the call when the direction already
   * matches.
   */
  void alignAction(boolean right) {
    int direction = right ? LAYOUT_DIRECTION_LTR : LAYOUT_DIRECTION_RTL;
    if (getLayoutDirection() != direction) setLayoutDirection(direction);
  }

  /**
   * The detail column gets whatever width remains after the two 48dp controls, capped at 164dp and
   * never negative. For example, 220dp available gives min(164, 124) = 124dp. An unspecified width
   * uses the full 164dp. The width is set before super.onMeasure so the current pass uses it.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    ((LayoutParams) detail.getLayoutParams()).width = MeasureSpec.getMode(widthMeasureSpec)
        == MeasureSpec.UNSPECIFIED
        ? dp(164)
        : Math.max(0, Math.min(dp(164), measuredWidth - dp(96)));
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Clears the notice and any pending copy and removes the panel background. show(0, ...) then
   * hides the detail, meter and close control, leaving only the start control.
   */
  void idle() {
    noticeVisible = false;
    copyAction = null;
    setBackground(null);
    action.configure(Glyph.MIC, R.string.floating_start, CONTROL, FEATHER);
    action.setEnabled(true);
    show(0, PAPER, false, false);
  }

  void listening() {
    noticeVisible = false;
    // The stop control shows finishLabel. A fill of 0 makes the close control's background fully
    // transparent.
    action.configure(Glyph.STOP, finishLabel, RECORDING, STOP_INK);
    cancel.configure(Glyph.CLOSE, R.string.floating_discard, 0, PAPER);
    // Cleared so bars from an earlier session do not carry over.
    meter.clear();
    show(R.string.listening, PAPER, true, true);
  }

  /**
   * Ignored unless the meter is visible, which is only the case after listening or batchCapture.
   * An empty text hides the preview line.
   */
  void partial(String text) {
    if (meter.getVisibility() != VISIBLE) return;
    preview.setText(text);
    preview.setVisibility(text.isEmpty() ? GONE : VISIBLE);
  }

  /**
   * Shows the recording layout with different status text. It leaves the action control and the
   * meter history unchanged.
   */
  void batchCapture() { show(R.string.recording_until_stop, PAPER, true, true); }

  /**
   * Disabling the action makes taps do nothing while processing. The close control stays visible
   * so discarding remains possible.
   */
  void processing(boolean slower) {
    action.configure(Glyph.WORKING, R.string.processing, CONTROL, MINT);
    action.setEnabled(false);
    show(slower ? R.string.processing_longer : R.string.processing, PAPER, false, true);
  }

  /**
   * Calls idle first, so any pending copy is dropped and the action returns to the start
   * appearance.
   */
  void notice(int text) {
    idle();
    // Sent and copied notices use MINT, a discard notice uses PAPER, and every other notice uses
    // RECORDING.
    int color = text == R.string.floating_sent || text == R.string.overlay_copied
        ? MINT : text == R.string.floating_discarded ? PAPER : RECORDING;
    noticeVisible = true;  // While a notice shows, the close control dismisses it instead of discarding.
    cancel.configure(Glyph.CLOSE, R.string.floating_dismiss, 0, PAPER);
    show(text, color, false, true);
  }

  /**
   * copyAction must be assigned after notice(), because notice calls idle, which clears it.
   */
  void offerCopy(int text, Runnable copy) {
    notice(text);
    copyAction = copy;
    action.configure(Glyph.COPY, R.string.copy_transcript, CONTROL, MINT);
  }

  /**
   * Each call shifts the meter history by one bar.
   */
  void level(float level) { meter.level(level); }

  /**
   * A text of 0 hides the whole detail column. The preview is always cleared, so partial text from
   * an earlier state never lingers.
   */
  private void show(int text, int color, boolean recording, boolean visibleCancel) {
    // Computed before visibility changes, so the animation runs only when the detail goes from
    // hidden to shown.
    boolean reveal = text != 0 && detail.getVisibility() != VISIBLE;
    preview.setText("");
    preview.setVisibility(GONE);
    if (text != 0) {
      // The panel background appears with the first status text and is removed only by idle.
      if (getBackground() != panel) setBackground(panel);
      status.setTextColor(color);
      status.setText(text);
    }
    status.setVisibility(text == 0 ? GONE : VISIBLE);
    detail.setVisibility(text == 0 ? GONE : VISIBLE);
    meter.setVisibility(recording ? VISIBLE : GONE);
    cancel.setVisibility(visibleCancel ? VISIBLE : GONE);
    // Skipped when the row is detached or animators are disabled; the detail then keeps its normal
    // alpha and position.
    if (reveal && isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled()) {
      detail.setAlpha(.5f);
      // The detail slides in slightly and settles back to its resting position.
      detail.setTranslationX(getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -dp(4) : dp(4));
      detail.animate().alpha(1).translationX(0).setDuration(150)
          .setInterpolator(new DecelerateInterpolator()).start();
    }
  }

  private int dp(float value) { return TortedexViews.dp(getContext(), value); }

  /**
   * dx and dy are pixel deltas. done is true once at the end of a drag and on every accessibility
   * step.
   */
  interface Drag { void move(int dx, int dy, boolean done); }

  private enum Glyph { MIC, STOP, WORKING, CLOSE, COPY }

  /**
   * Draws one of the Glyph shapes itself over a ripple background, and optionally turns drags into
   * Drag callbacks.
   */
  private static final class Control extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drag onMove;
    private final Drawable lark;
    private final int touchSlop;
    private Glyph glyph;
    private int ink;
    private boolean dragging;
    private float startX, startY, lastX, lastY;

    Control(Context context, Drag onMove) {
      super(context);
      this.onMove = onMove;
      // mutate() gives this control its own drawable state, so tinting it does not change other
      // users of the same resource.
      lark = context.getDrawable(R.drawable.penlark_glyph).mutate();
      // The bounds are in dp around the centre, because onDraw translates to the centre and scales
      // by density.
      lark.setBounds(-13, -13, 13, 13);
      touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
      setFocusable(true);
    }

    /**
     * Builds a fresh background on each call. The MIC glyph adds a rim stroke, a diagonal gradient
     * ending in fill, and a 5dp inset instead of 4dp.
     */
    void configure(Glyph glyph, int label, int fill, int ink) {
      this.glyph = glyph;
      this.ink = ink;
      setContentDescription(getResources().getText(label));
      GradientDrawable shape = TortedexViews.panel(getContext(), fill, 20, false);
      if (glyph == Glyph.MIC) {
        lark.setTint(ink);
        shape.setStroke(TortedexViews.dp(getContext(), 1), RIM);
        shape.setColors(new int[] {0xde345c4f, fill});
        shape.setOrientation(GradientDrawable.Orientation.TL_BR);
      }
      int inset = TortedexViews.dp(getContext(), glyph == Glyph.MIC ? 5 : 4);
      setBackground(new InsetDrawable(
          new RippleDrawable(ColorStateList.valueOf(0x508de1c1), shape, null), inset));
      invalidate();
    }

    /**
     * Without a Drag callback, all touch handling is the default press and click.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
      if (onMove == null) return super.onTouchEvent(event);
      // Raw screen coordinates stay consistent while the window itself moves under the finger.
      float x = event.getRawX(), y = event.getRawY();
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          startX = lastX = x;
          startY = lastY = y;
          dragging = false;
          break;
        case MotionEvent.ACTION_MOVE:
          // A drag begins only once the finger travels farther than the touch slop from the down
          // point.
          if (!dragging && Math.hypot(x - startX, y - startY) > touchSlop) {
            dragging = true;
            // Once the touch becomes a drag, cancel the pending press so it never clicks.
            MotionEvent cancelEvent = MotionEvent.obtain(event);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
          }
          if (dragging) {
            // lastX and lastY advance by the rounded amount that was reported, not to the raw
            // position, so sub-pixel remainders carry forward. For example, from 0 a move to 0.4
            // reports nothing, and a move to 0.8 then reports 1.
            int dx = Math.round(x - lastX), dy = Math.round(y - lastY);
            if (dx != 0 || dy != 0) {
              onMove.move(dx, dy, false);
              lastX += dx;
              lastY += dy;
            }
            return true;
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // The end of a drag sends one done call with zero delta, and the event is consumed so no
          // click follows. A touch that never became a drag falls through to super and clicks.
          if (dragging) {
            onMove.move(0, 0, true);
            dragging = false;
            return true;
          }
          break;
        default:
          break;
      }
      return super.onTouchEvent(event);
    }

    /**
     * Accessibility services treat the control as a button.
     */
    @Override public CharSequence getAccessibilityClassName() { return Button.class.getName(); }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(info);
      // Move actions are offered only on the draggable control.
      if (onMove == null) return;
      info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.floating_move_up,
          getResources().getText(R.string.floating_move_up)));
      info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.floating_move_down,
          getResources().getText(R.string.floating_move_down)));
      info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.floating_move_left,
          getResources().getText(R.string.floating_move_left)));
      info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.floating_move_right,
          getResources().getText(R.string.floating_move_right)));
    }

    /**
     * Each move action shifts the window by 48dp in a single step flagged done. Any other id goes
     * to super.
     */
    @Override public boolean performAccessibilityAction(int id, Bundle arguments) {
      if (onMove != null) {
        int step = TortedexViews.dp(getContext(), 48);
        int dx = id == R.id.floating_move_left ? -step : id == R.id.floating_move_right ? step : 0;
        int dy = id == R.id.floating_move_up ? -step : id == R.id.floating_move_down ? step : 0;
        if (dx != 0 || dy != 0) {
          onMove.move(dx, dy, true);
          return true;
        }
      }
      return super.performAccessibilityAction(id, arguments);
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float density = getResources().getDisplayMetrics().density;
      canvas.save();
      // Glyphs are drawn in dp units around the view's centre.
      canvas.translate(getWidth() / 2f, getHeight() / 2f);
      canvas.scale(density, density);
      paint.setColor(ink);
      paint.setStrokeWidth(2);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStyle(Paint.Style.STROKE);
      switch (glyph) {
        case MIC:
          lark.draw(canvas);
          break;
        case STOP:
          paint.setStyle(Paint.Style.FILL);
          canvas.drawRoundRect(-6.5f, -6.5f, 6.5f, 6.5f, 2.6f, 2.6f, paint);
          break;
        case WORKING:
          paint.setStyle(Paint.Style.FILL);
          // Three dots at -6, 0 and 6 dp.
          for (int i = -6; i <= 6; i += 6) canvas.drawCircle(i, 0, 1.5f, paint);
          break;
        case CLOSE:
          canvas.drawLine(-5.5f, -5.5f, 5.5f, 5.5f, paint);
          canvas.drawLine(5.5f, -5.5f, -5.5f, 5.5f, paint);
          break;
        case COPY:
          // A rounded front sheet, plus two lines forming the top-left corner of a sheet behind
          // it.
          canvas.drawRoundRect(-3f, -3f, 7f, 8f, 1f, 1f, paint);
          canvas.drawLine(-7f, -7f, 3f, -7f, paint);
          canvas.drawLine(-7f, -7f, -7f, 4f, paint);
          break;
        default:
          break;
      }
      canvas.restore();
    }
  }

  /**
   * Keeps the last 7 amplitudes and draws them as vertical bars, oldest on the left.
   */
  private static final class Meter extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] samples = new float[7];

    Meter(Context context) {
      super(context);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      paint.setColor(RECORDING);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(TortedexViews.dp(context, 2));
    }

    void clear() { Arrays.fill(samples, 0); invalidate(); }
    void level(float amplitude) {
      // Shifts the history left by one, drops the oldest value and writes the newest into the last
      // slot.
      System.arraycopy(samples, 1, samples, 0, samples.length - 1);
      samples[samples.length - 1] = amplitude; invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
      float step = (float) getWidth() / samples.length, centre = getHeight() / 2f;
      for (int i = 0; i < samples.length; i++) {
        // Each bar is centred in its slot. Its half-height is 8% of the view height plus 36%
        // scaled by the sample. For example, a height of 40px and a sample of 0.5 give a
        // half-height of 10.4px.
        float x = step * (i + .5f), half = getHeight() * (.08f + .36f * samples[i]);
        canvas.drawLine(x, centre - half, x, centre + half, paint);
      }
    }
  }
}
