// A small working stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/** Draws the PieData's slices clockwise from the top as arcs, each label at its slice's middle. */
public class PieChart extends View {
    private PieData data;
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        slicePaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setData(PieData data) {
        this.data = data;
        // Unlike MPAndroidChart, whose setData waits for a call to invalidate(), this stub redraws
        // at once.
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null) {
            // With no data this stub draws nothing, where MPAndroidChart shows its no-data text.
            return;
        }
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = 0;
        for (PieEntry entry : entries) {
            total += Math.max(0, entry.getValue());
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (total <= 0 || radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // The full oval is filled; MPAndroidChart's PieChart cuts a centre hole by default.
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Slice space is taken as pixels here; MPAndroidChart's setSliceSpace takes dp.
        float gap = (float) Math.toDegrees(set.getSliceSpace() / radius);
        float start = -90f;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = 360f * Math.max(0, entry.getValue()) / total;
            if (sweep <= 0) {
                continue;
            }
            float drawn = (sweep > gap && sweep < 360f) ? sweep - gap : sweep;
            slicePaint.setColor(set.getColor(i));
            canvas.drawArc(oval, start + (sweep - drawn) / 2f, drawn, true, slicePaint);
            String label = entry.getLabel();
            if (label != null && label.length() > 0) {
                double middle = Math.toRadians(start + sweep / 2f);
                float x = cx + (float) Math.cos(middle) * radius * 0.6f;
                float y = cy + (float) Math.sin(middle) * radius * 0.6f - (labelPaint.ascent() + labelPaint.descent()) / 2f;
                canvas.drawText(label, x, y, labelPaint);
            }
            start += sweep;
        }
    }
}
