// Replacement for MPAndroidChart's PieChart (the library is not served by the registry): a View
// that draws its PieData's slices in the data set's colours, or its no-data text while there is
// nothing to show. Hole, legend and value labels are not drawn; their setters take the app's
// settings and change nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

/**
 * On each draw the entries' values are summed; a total of zero or less shows the no-data text in
 * grey at the centre. Otherwise slices run clockwise from the top of a centred square, each drawn
 * slice trimmed by the slice space but kept at least half a degree wide.
 */
public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private PieData data;
    private String noDataText = "";

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setHoleRadius(float percent) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDescription(String description) {
    }

    public void setDrawLegend(boolean enabled) {
    }

    public void setDrawYValues(boolean enabled) {
    }

    public void setDrawXValues(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = 0;
        if (data != null) {
            for (Entry entry : data.getDataSet().getEntries()) {
                total += entry.getVal();
            }
        }
        if (total <= 0) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(12 * getResources().getDisplayMetrics().density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        oval.set((getWidth() - size) / 2f, (getHeight() - size) / 2f, (getWidth() + size) / 2f, (getHeight() + size) / 2f);
        PieDataSet set = data.getDataSet();
        float start = -90;
        for (int i = 0; i < set.getEntries().size(); i++) {
            float sweep = 360f * set.getEntries().get(i).getVal() / total;
            if (sweep > 0) {
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, start + set.getSliceSpace() / 2f, Math.max(sweep - set.getSliceSpace(), 0.5f), true, paint);
            }
            start += sweep;
        }
    }
}
