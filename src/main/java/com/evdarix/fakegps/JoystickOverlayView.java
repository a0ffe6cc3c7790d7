package com.evdarix.fakegps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("ViewConstructor")
public class JoystickOverlayView extends View {

    public interface JoystickListener {
        /** x/y: -1.0 to +1.0 */
        void onMove(float x, float y);
        void onRelease();
    }

    public interface WindowDragListener {
        void onDrag(float deltaX, float deltaY);
    }

    // Layout sizes in px, scaled from dp
    private final float density;
    private final float handleH;
    private final float outerR;
    private final float knobR;
    private final float viewSz;

    // Colors
    private static final int COLOR_HANDLE = 0xAA333333;
    private static final int COLOR_HANDLE_GRIP = 0xFFBDBDBD;
    private static final int COLOR_OUTER_FILL = 0xCCFFFFFF;
    private static final int COLOR_BORDER = 0xFF5DB075;
    private static final int COLOR_KNOB = 0xFF5DB075;
    private static final int COLOR_ARROW = 0x885DB075;

    private final Paint outerFillPaint;
    private final Paint borderPaint;
    private final Paint knobPaint;
    private final Paint handlePaint;
    private final Paint gripPaint;
    private final Paint arrowPaint;

    private final RectF handleRect = new RectF();
    private final Path arrowPath = new Path();

    private float cx, cy;
    private float knobX, knobY;
    private float maxDisplace;

    private static final int MODE_NONE = 0;
    private static final int MODE_JOYSTICK = 1;
    private static final int MODE_WINDOW_DRAG = 2;
    private int touchMode = MODE_NONE;

    private float lastTouchX, lastTouchY;

    // Normalized joystick position: range -1.0 to +1.0 each axis
    // Right from center = positive X, down from center = positive Y (screen coordinates)
    private float normalizedX = 0f;
    private float normalizedY = 0f;
    private JoystickListener joystickListener;
    private WindowDragListener windowDragListener;

    private final Handler updateHandler;

    private boolean loopRunning = false;
    private final Runnable updateLoop = new Runnable() {
        @Override
        public void run() {
            if (!loopRunning) return;
            if (touchMode == MODE_JOYSTICK
                    && joystickListener != null
                    && (normalizedX != 0f || normalizedY != 0f)) {
                joystickListener.onMove(normalizedX, normalizedY);
            }
            updateHandler.postDelayed(this, 50);
        }
    };

    public JoystickOverlayView(Context context) {
        super(context);
        updateHandler = new Handler(Looper.getMainLooper());
        // Compute dp<->px scale factor
        density = context.getResources().getDisplayMetrics().density;
        handleH = 28 * density;
        outerR = 58 * density;
        knobR = 22 * density;
        viewSz = 140 * density;

        outerFillPaint = makePaint(COLOR_OUTER_FILL, Paint.Style.FILL);
        borderPaint = makePaint(COLOR_BORDER, Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f * density);
        knobPaint = makePaint(COLOR_KNOB, Paint.Style.FILL);
        handlePaint = makePaint(COLOR_HANDLE, Paint.Style.FILL);
        gripPaint = makePaint(COLOR_HANDLE_GRIP, Paint.Style.FILL);
        arrowPaint = makePaint(COLOR_ARROW, Paint.Style.FILL);
    }

    private Paint makePaint(int color, Paint.Style style) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(style);
        return p;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = (int) viewSz;
        int h = (int) (handleH + viewSz);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        cx = w / 2f;
        cy = handleH + (h - handleH) / 2f;
        maxDisplace = outerR - knobR - 4f * density;
        knobX = cx;
        knobY = cy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drag handle bar
        handleRect.set(0, 0, getWidth(), handleH);
        canvas.drawRoundRect(handleRect, 8 * density, 8 * density, handlePaint);

        // Grip dots
        float dotY = handleH / 2f;
        float dotStartX = cx - 20 * density;
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(dotStartX + i * 20 * density, dotY, 3 * density, gripPaint);
        }

        // Joystick outer circle
        canvas.drawCircle(cx, cy, outerR, outerFillPaint);
        canvas.drawCircle(cx, cy, outerR, borderPaint);

        // Directional arrows
        float d = outerR - 14 * density;
        drawArrow(canvas, cx, cy - d, 0);   // Up
        drawArrow(canvas, cx, cy + d, 180); // Down
        drawArrow(canvas, cx + d, cy, 90);  // Right
        drawArrow(canvas, cx - d, cy, 270); // Left

        // Knob
        canvas.drawCircle(knobX, knobY, knobR, knobPaint);
    }

    private void drawArrow(Canvas canvas, float x, float y, float rotationDeg) {
        float len = 7 * density;
        canvas.save();
        canvas.rotate(rotationDeg, x, y);
        arrowPath.reset();
        arrowPath.moveTo(x, y - len);
        arrowPath.lineTo(x - 0.7f * len, y + 0.5f * len);
        arrowPath.lineTo(x + 0.7f * len, y + 0.5f * len);
        arrowPath.close();
        canvas.drawPath(arrowPath, arrowPaint);
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float rx = event.getX();
        float ry = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (ry < handleH) {
                    touchMode = MODE_WINDOW_DRAG;
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                } else {
                    float dx = rx - cx;
                    float dy = ry - cy;
                    if (dx * dx + dy * dy <= outerR * outerR) {
                        touchMode = MODE_JOYSTICK;
                        lastTouchX = rx;
                        lastTouchY = ry;
                    }
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == MODE_JOYSTICK) {
                    float dx = rx - cx;
                    float dy = ry - cy;
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    if (dist > maxDisplace) {
                        dx = dx / dist * maxDisplace;
                        dy = dy / dist * maxDisplace;
                    }
                    knobX = cx + dx;
                    knobY = cy + dy;
                    // Normalize to -1.0..+1.0 (relative to maxDisplace, NOT outerR)
                    normalizedX = dx / maxDisplace;
                    normalizedY = dy / maxDisplace;
                    invalidate();
                } else if (touchMode == MODE_WINDOW_DRAG) {
                    if (windowDragListener != null) {
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();
                        windowDragListener.onDrag(rawX - lastTouchX, rawY - lastTouchY);
                        lastTouchX = rawX;
                        lastTouchY = rawY;
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchMode == MODE_JOYSTICK) {
                    knobX = cx;
                    knobY = cy;
                    normalizedX = 0f;
                    normalizedY = 0f;
                    invalidate();
                    if (joystickListener != null) joystickListener.onRelease();
                }
                touchMode = MODE_NONE;
                return true;
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loopRunning = true;
        updateHandler.post(updateLoop);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        loopRunning = false;
        updateHandler.removeCallbacksAndMessages(null);
    }

    public void setJoystickListener(JoystickListener listener) {
        this.joystickListener = listener;
    }

    public void setWindowDragListener(WindowDragListener listener) {
        this.windowDragListener = listener;
    }
}
