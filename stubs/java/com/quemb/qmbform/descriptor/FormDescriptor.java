// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A form: sections in display order plus the form-wide cell config. */
public class FormDescriptor {
    private final ArrayList<SectionDescriptor> mSections = new ArrayList<SectionDescriptor>();
    private HashMap<String, Object> mCellConfig = new HashMap<String, Object>();
    private OnFormRowChangeListener mChangeListener;

    public static FormDescriptor newInstance() {
        return new FormDescriptor();
    }

    public void setCellConfig(HashMap<String, Object> cellConfig) {
        mCellConfig = cellConfig;
        notifyChanged(null, null);
    }

    public HashMap<String, Object> getCellConfig() {
        return mCellConfig;
    }

    public void addSection(SectionDescriptor section) {
        section.setFormDescriptor(this);
        mSections.add(section);
        notifyChanged(null, section);
        for (RowDescriptor row : section.getRows()) {
            notifyRowAdded(row, section);
        }
    }

    public void removeSection(SectionDescriptor section) {
        if (mSections.remove(section)) {
            section.setFormDescriptor(null);
            notifyChanged(null, section);
            for (RowDescriptor row : section.getRows()) {
                notifyRowRemoved(row, section);
            }
        }
    }

    public List<SectionDescriptor> getSections() {
        return mSections;
    }

    /**
     * Row tag to the row's plain value (null when it has none). A multi-value section gives one
     * entry instead: its tag to the list of its rows' non-null values.
     */
    public Map<String, Object> getFormValues() {
        HashMap<String, Object> values = new HashMap<String, Object>();
        for (SectionDescriptor section : mSections) {
            ArrayList<Object> multiValues = new ArrayList<Object>();
            for (RowDescriptor row : section.getRows()) {
                Object v = row.getValue() == null ? null : row.getValue().getValue();
                if (!section.isMultivalueSection()) {
                    values.put(row.getTag(), v);
                } else if (v != null) {
                    multiValues.add(v);
                }
            }
            if (section.isMultivalueSection()) {
                values.put(section.getTag(), multiValues);
            }
        }
        return values;
    }

    public FormValidation getFormValidation(Context context) {
        return new FormValidation(this);
    }

    /**
     * The FormManager showing this form listens here. Besides the row events it gets
     * onRowChanged(null, section) when a section itself (or the whole form) changed.
     */
    public void setOnFormRowChangeListener(OnFormRowChangeListener listener) {
        mChangeListener = listener;
    }

    void notifyRowAdded(RowDescriptor row, SectionDescriptor section) {
        if (mChangeListener != null) {
            mChangeListener.onRowAdded(row, section);
        }
    }

    void notifyRowRemoved(RowDescriptor row, SectionDescriptor section) {
        if (mChangeListener != null) {
            mChangeListener.onRowRemoved(row, section);
        }
    }

    void notifyChanged(RowDescriptor row, SectionDescriptor section) {
        if (mChangeListener != null) {
            mChangeListener.onRowChanged(row, section);
        }
    }
}
