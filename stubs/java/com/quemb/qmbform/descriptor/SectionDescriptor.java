// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A titled group of rows with an optional footer. A multi-value section lets the user delete its
 * rows and, when it can add values, add new rows like its first one.
 */
public class SectionDescriptor extends FormItemDescriptor {
    private final ArrayList<RowDescriptor> mRows = new ArrayList<RowDescriptor>();
    private String mFooterTitle;
    private boolean mMultivalueSection;
    private boolean mCanAddValue = true;
    private MultiValueDelegate mMultiValueDelegate;
    private FormDescriptor mFormDescriptor;

    public static SectionDescriptor newInstance(String tag, String title) {
        SectionDescriptor section = new SectionDescriptor();
        section.mTag = tag;
        section.mTitle = title;
        return section;
    }

    public void addRow(RowDescriptor row) {
        addRow(row, mRows.size());
    }

    /** Adds the row with its own cell config, which overrides the form's for that row. */
    public void addRow(RowDescriptor row, HashMap<String, Object> cellConfig) {
        row.setCellConfig(cellConfig);
        addRow(row);
    }

    public void addRow(RowDescriptor row, int index) {
        row.setSectionDescriptor(this);
        mRows.add(index, row);
        if (mMultivalueSection && mMultiValueDelegate != null) {
            mMultiValueDelegate.onAddedRow(row);
        }
        if (mFormDescriptor != null) {
            mFormDescriptor.notifyRowAdded(row, this);
        }
    }

    public void removeRow(RowDescriptor row) {
        if (mRows.remove(row)) {
            row.setSectionDescriptor(null);
            if (mFormDescriptor != null) {
                mFormDescriptor.notifyRowRemoved(row, this);
            }
        }
    }

    public List<RowDescriptor> getRows() {
        return mRows;
    }

    public void setFooterTitle(String footerTitle) {
        mFooterTitle = footerTitle;
        notifyChanged(null);
    }

    public String getFooterTitle() {
        return mFooterTitle;
    }

    public void setMultivalueSection(Boolean multivalueSection) {
        mMultivalueSection = multivalueSection;
        notifyChanged(null);
    }

    public boolean isMultivalueSection() {
        return mMultivalueSection;
    }

    public void setCanAddValue(Boolean canAddValue) {
        mCanAddValue = canAddValue;
        notifyChanged(null);
    }

    public boolean getCanAddValue() {
        return mCanAddValue;
    }

    public void setmMultiValueDelegate(MultiValueDelegate multiValueDelegate) {
        mMultiValueDelegate = multiValueDelegate;
    }

    public FormDescriptor getFormDescriptor() {
        return mFormDescriptor;
    }

    void setFormDescriptor(FormDescriptor formDescriptor) {
        mFormDescriptor = formDescriptor;
    }

    void notifyChanged(RowDescriptor row) {
        if (mFormDescriptor != null) {
            mFormDescriptor.notifyChanged(row, this);
        }
    }
}
