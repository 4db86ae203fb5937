// Replacement for the arc seek bar of com.king.view.arcseekbar, which no registry serves (it ships with the app).
// Own code, written from its caller ActivityEqualizer: a View drawing a 270-degree arc with the progress (0..100) on
// it; a touch sets the progress from its angle around the centre, and the listener hears the drag.
package com.king.view.arcseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ArcSeekBar extends View
{
    // The arc opens downwards: it starts at 135 degrees (lower left) and runs clockwise to the lower right
    private static final float START_ANGLE = 135, SWEEP_ANGLE = 270;
    private static final int MAX = 100;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG), progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float progress, downX, downY;
    // True while a touch has not moved further than a tap may
    private boolean tap;
    private OnChangeListener listener;

    public ArcSeekBar(Context context)
    {
        this(context, null);
    }

    public ArcSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(0x40FFFFFF);
        progressPaint.set(trackPaint);
        progressPaint.setColor(Color.WHITE);
    }

    public void setProgress(int progress)
    {
        setProgress(progress, false);
    }

    public void setOnChangeListener(OnChangeListener listener)
    {
        this.listener = listener;
    }

    private void setProgress(float progress, boolean fromUser)
    {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
        if (listener != null)
            listener.onProgressChanged(this.progress, MAX, fromUser);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float stroke = Math.min(getWidth(), getHeight()) / 12f, size = Math.min(getWidth(), getHeight()) - stroke;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        arcBounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE * progress / MAX, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        // Angle clockwise from the arc's start; a touch in the gap below goes to the nearer end
        float angle = ((float) Math.toDegrees(Math.atan2(dy, dx)) - START_ANGLE + 720) % 360;
        if (angle > SWEEP_ANGLE)
            angle = angle < (SWEEP_ANGLE + 360) / 2 ? SWEEP_ANGLE : 0;
        // The boolean the listener gets tells whether the touch lies on the arc's ring
        float size = Math.min(getWidth(), getHeight());
        boolean onArc = Math.abs(Math.hypot(dx, dy) - (size - size / 12) / 2) <= size / 8;
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = event.getX();
                downY = event.getY();
                tap = true;
                if (listener != null)
                    listener.onStartTrackingTouch(onArc);
                setProgress(MAX * angle / SWEEP_ANGLE, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    tap = false;
                setProgress(MAX * angle / SWEEP_ANGLE, true);
                return true;
            case MotionEvent.ACTION_UP:
                setProgress(MAX * angle / SWEEP_ANGLE, true);
                if (listener != null)
                {
                    listener.onStopTrackingTouch(onArc);
                    if (tap)
                        listener.onSingleTapUp();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null)
                    listener.onStopTrackingTouch(onArc);
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnChangeListener
    {
        void onStartTrackingTouch(boolean onArc);

        void onProgressChanged(float progress, float max, boolean fromUser);

        void onStopTrackingTouch(boolean onArc);

        void onSingleTapUp();
    }
}
