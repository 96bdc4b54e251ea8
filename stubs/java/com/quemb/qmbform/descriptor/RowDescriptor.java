// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

import java.util.HashMap;

/**
 * One form row. Types: textInline, textViewInline, numberInline, booleanSwitch, booleanCheck,
 * date, time, selectorPickerDialog and image.
 */
public class RowDescriptor extends FormItemDescriptor {
    private String mRowType;
    private Value<?> mValue;
    private boolean mRequired;
    private boolean mDisabled;
    private DataSource<?> mDataSource;
    private ImageDelegate mImageDelegate;
    private HashMap<String, Object> mCellConfig;
    private SectionDescriptor mSectionDescriptor;

    public static RowDescriptor newInstance(String tag, String rowType, String title) {
        return newInstance(tag, rowType, title, null);
    }

    public static RowDescriptor newInstance(String tag, String rowType, String title, Value<?> value) {
        RowDescriptor row = new RowDescriptor();
        row.mTag = tag;
        row.mRowType = rowType;
        row.mTitle = title;
        row.mValue = value;
        return row;
    }

    public String getRowType() {
        return mRowType;
    }

    public void setTitle(String title) {
        mTitle = title;
        notifyChanged();
    }

    public Value<?> getValue() {
        return mValue;
    }

    /** Shows the new value; only a user's edit (through the FormManager) reports onValueChanged. */
    public void setValue(Value<?> value) {
        mValue = value;
        notifyChanged();
    }

    public boolean getRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        mRequired = required;
    }

    public boolean getDisabled() {
        return mDisabled;
    }

    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
        notifyChanged();
    }

    public DataSource<?> getDataSource() {
        return mDataSource;
    }

    public void setDataSource(DataSource<?> dataSource) {
        mDataSource = dataSource;
    }

    public ImageDelegate getImageDelegate() {
        return mImageDelegate;
    }

    public void setImageDelegate(ImageDelegate imageDelegate) {
        mImageDelegate = imageDelegate;
    }

    public HashMap<String, Object> getCellConfig() {
        return mCellConfig;
    }

    /** Per-row cell config; its keys override the form's for this row. */
    public void setCellConfig(HashMap<String, Object> cellConfig) {
        mCellConfig = cellConfig;
        notifyChanged();
    }

    public SectionDescriptor getSectionDescriptor() {
        return mSectionDescriptor;
    }

    void setSectionDescriptor(SectionDescriptor sectionDescriptor) {
        mSectionDescriptor = sectionDescriptor;
    }

    private void notifyChanged() {
        if (mSectionDescriptor != null) {
            mSectionDescriptor.notifyChanged(this);
        }
    }
}
