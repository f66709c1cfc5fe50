/*
 * Draws a gray track with a green segment from its left end to a white round thumb, and turns
 * touches into a value from 0 to 1. A touch maps its x position into that range, clamps it through
 * setSelectedMaxValue, redraws, and reports 0 and the new maximum to the listener. onDraw maps the
 * stored value back to a thumb position, with the same inset of one thumb radius at each end.
 */
package com.cysafen.pettutorblu.customseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar from 0 to 1 whose selected range runs from 0 to the selected maximum. The user drags the
 * thumb to set the maximum, and each change is reported to the OnRangeSeekBarChangeListener.
 */
public class RangeSeekBar extends View {

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float selectedMaxValue = 1f;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedMaxValue(Number value) {
        selectedMaxValue = Math.max(0f, Math.min(1f, value.floatValue()));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        return getHeight() / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // The thumb centre moves between points one radius in from each side. Width 300 and
            // radius 20 give a span of 260, so x = 150 maps to 130 / 260 = 0.5, while x = 400 maps
            // past 1 and is clamped to 1. A span of zero or less, as before layout, gives 0
            // instead of being divided by.
            float span = getWidth() - 2 * thumbRadius();
            setSelectedMaxValue(span > 0 ? (event.getX() - thumbRadius()) / span : 0f);
            if (listener != null) {
                listener.onRangeSeekBarValuesChanged(this, 0f, selectedMaxValue);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = thumbRadius();
        float centerY = getHeight() / 2f;
        float thumbX = radius + selectedMaxValue * (getWidth() - 2 * radius);
        paint.setStrokeWidth(radius / 2f);
        paint.setColor(Color.GRAY);
        canvas.drawLine(radius, centerY, getWidth() - radius, centerY, paint);
        paint.setColor(Color.rgb(47, 168, 79));
        canvas.drawLine(radius, centerY, thumbX, centerY, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX, centerY, radius, paint);
    }
}
