/*
 * Turns the Material Slider into a vertical control by swapping the measured and sized width and
 * height and rotating the canvas a quarter turn counter-clockwise before drawing. Touch handling
 * replaces the slider's own handling: the finger's Y position is mapped to a value, with the top
 * giving valueTo and the bottom giving 0. The listener is notified both on touch and on every
 * programmatic setValue.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalSeekBar extends com.google.android.material.slider.Slider {
    protected com.google.android.material.slider.Slider.OnChangeListener listener;
    protected int width, height, oldWidth, oldHeight;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public synchronized void setOnValueChangedListener(com.google.android.material.slider.Slider.OnChangeListener l) {
        this.listener = l;
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        // After the -90 degree rotation the content lies above the view; shifting by the height
        // brings it back into bounds.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes swapped sizes so the slider lays out along the view's height; the unswapped sizes
        // are kept for setValue to replay.
        super.onSizeChanged(h, w, oldh, oldw);
        this.width = w;
        this.height = h;
        this.oldWidth = oldw;
        this.oldHeight = oldh;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                try {
                    // Keeps a scrolling parent from taking over the drag until ACTION_UP.
                    getParent().requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {

                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with valueTo 100, height 400 and y 100, the value is 100 - 25 = 75.
                // Drags above or below the view give values outside 0 to valueTo and are ignored.
                float x = getValueTo() - ((int) ((getValueTo() * event.getY()) / getHeight()));
                if (x >= 0 && x <= getValueTo()) {
                    setValue(x);
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                    if (listener != null) {
                        // setValue has already notified the listener with fromUser false, so each
                        // accepted move reaches the listener twice.
                        listener.onValueChange(this, x, true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                try {
                    getParent().requestDisallowInterceptTouchEvent(false);
                } catch (Exception e) {

                }
                break;
        }
        // Consumes every event while the view is enabled, including actions not handled above.
        return true;
    }


    @Override
    public void setValue(float x) {
        super.setValue(x);
        // Replays the last recorded sizes through onSizeChanged after each value change.
        onSizeChanged(width, height, oldWidth, oldHeight);
        if (listener != null) {
            listener.onValueChange(this, x, false);
        }
    }
}
