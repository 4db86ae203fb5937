// Replacement for the waveform seek bar of com.frolo.waveformseekbar, which no registry serves (it ships with the
// app). Own code, written from its caller ActivityPlayer: a View drawing the waveform it is given as bars, the played
// part brighter; a touch sets the progress (0..1) from its x position, and the callback hears the drag.
package com.frolo.waveformseekbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WaveformSeekBar extends View
{
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG), restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] waveform = new int[0];
    private float progress;
    // Bar heights grow from 0 to 1 while a waveform set with animation appears
    private float scale = 1;
    private Callback callback;

    public WaveformSeekBar(Context context)
    {
        this(context, null);
    }

    public WaveformSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        playedPaint.setColor(Color.WHITE);
        restPaint.setColor(0x60FFFFFF);
    }

    public void setWaveform(int[] waveform, boolean animate)
    {
        this.waveform = waveform;
        invalidate();
        if (animate)
        {
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    scale = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }
    }

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    public float getProgressPercent()
    {
        return progress;
    }

    public void setProgressInPercentage(float percent)
    {
        setProgress(percent, false);
    }

    private void setProgress(float percent, boolean byUser)
    {
        progress = Math.max(0, Math.min(1, percent));
        invalidate();
        if (callback != null)
            callback.onProgressChanged(this, progress, byUser);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int peak = 1;
        for (int sample : waveform)
            peak = Math.max(peak, sample);
        float barWidth = (float) getWidth() / waveform.length;
        for (int i = 0; i < waveform.length; i++)
        {
            float height = getHeight() * scale * waveform[i] / peak;
            canvas.drawRect(i * barWidth + barWidth / 4, (getHeight() - height) / 2, (i + 0.75f) * barWidth, (getHeight() + height) / 2,
                    (i + 0.5f) / waveform.length <= progress ? playedPaint : restPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (callback != null)
                    callback.onStartTrackingTouch(this);
                setProgress(event.getX() / getWidth(), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(event.getX() / getWidth(), true);
                return true;
            case MotionEvent.ACTION_UP:
                setProgress(event.getX() / getWidth(), true);
                // then the drag ends as on a cancel
            case MotionEvent.ACTION_CANCEL:
                if (callback != null)
                    callback.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface Callback
    {
        void onProgressChanged(WaveformSeekBar seekBar, float percent, boolean byUser);

        void onStartTrackingTouch(WaveformSeekBar seekBar);

        void onStopTrackingTouch(WaveformSeekBar seekBar);
    }
}
