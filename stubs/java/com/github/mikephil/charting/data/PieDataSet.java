// A small working stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The slices of a pie, the colours they take in turn, and the gap between slices in pixels. */
public class PieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    private float sliceSpace;
    private int[] colors = {0xFF4A90D9};

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = (entries != null) ? entries : new ArrayList<PieEntry>();
        this.label = label;
    }

    /**
     * Kept as pixels with no limit. MPAndroidChart takes dp and clamps it to 0–20.
     */
    public void setSliceSpace(float sliceSpace) {
        this.sliceSpace = sliceSpace;
    }

    public void setColors(int... colors) {
        if (colors != null && colors.length > 0) {
            this.colors = colors;
        }
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    /** The colour of slice i; the colours repeat when there are more slices than colours. */
    public int getColor(int i) {
        return colors[i % colors.length];
    }
}
