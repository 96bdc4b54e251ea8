// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.widget.TextViewCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quemb.qmbform.descriptor.CellDescriptor;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.ImageDelegate;
import com.quemb.qmbform.descriptor.ImageDelegateListener;
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Shows a FormDescriptor in a ListView: each section's title, its rows, an "Add" cell for a
 * multi-value section that can add values, and its footer. What the user enters in a cell becomes
 * the row's value and is reported to the OnFormRowValueChangedListener. Sections and rows added,
 * removed or changed later are redrawn at once.
 */
public class FormManager {
    private static final int KIND_HEADER = 0;
    private static final int KIND_ROW = 1;
    private static final int KIND_ADD = 2;
    private static final int KIND_FOOTER = 3;

    private FormDescriptor mFormDescriptor;
    private Activity mActivity;
    private FormAdapter mAdapter;
    private OnFormRowClickListener mOnFormRowClickListener;
    private OnFormRowValueChangedListener mOnFormRowValueChangedListener;
    private OnFormRowChangeListener mOnFormRowChangeListener;
    /** A row whose own cell is writing its value: the cell shows it already, so no redraw. */
    private RowDescriptor mQuietRow;
    /** The first row seen in each multi-value section, copied for the rows the user adds. */
    private final HashMap<SectionDescriptor, RowDescriptor> mTemplates = new HashMap<SectionDescriptor, RowDescriptor>();

    public void setup(FormDescriptor formDescriptor, ListView listView, Activity activity) {
        setup(formDescriptor, listView, activity, false);
    }

    /**
     * The callers' flag (always false in the app) selects nothing that can be read from them, so
     * this stand-in draws the form the same way either way.
     */
    public void setup(FormDescriptor formDescriptor, ListView listView, Activity activity, boolean flag) {
        mFormDescriptor = formDescriptor;
        mActivity = activity;
        mAdapter = new FormAdapter();
        formDescriptor.setOnFormRowChangeListener(new OnFormRowChangeListener() {
            @Override
            public void onRowAdded(RowDescriptor row, SectionDescriptor section) {
                mAdapter.notifyDataSetChanged();
                if (mOnFormRowChangeListener != null) {
                    mOnFormRowChangeListener.onRowAdded(row, section);
                }
            }

            @Override
            public void onRowChanged(RowDescriptor row, SectionDescriptor section) {
                if (row == null || row != mQuietRow) {
                    mAdapter.notifyDataSetChanged();
                }
                if (row != null && mOnFormRowChangeListener != null) {
                    mOnFormRowChangeListener.onRowChanged(row, section);
                }
            }

            @Override
            public void onRowRemoved(RowDescriptor row, SectionDescriptor section) {
                mAdapter.notifyDataSetChanged();
                if (mOnFormRowChangeListener != null) {
                    mOnFormRowChangeListener.onRowRemoved(row, section);
                }
            }
        });
        listView.setItemsCanFocus(true);
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        listView.setAdapter(mAdapter);
    }

    public void setOnFormRowClickListener(OnFormRowClickListener listener) {
        mOnFormRowClickListener = listener;
    }

    public void setOnFormRowValueChangedListener(OnFormRowValueChangedListener listener) {
        mOnFormRowValueChangedListener = listener;
    }

    public void setOnFormRowChangeListener(OnFormRowChangeListener listener) {
        mOnFormRowChangeListener = listener;
    }

    private static class Item {
        final int kind;
        final SectionDescriptor section;
        final RowDescriptor row;

        Item(int kind, SectionDescriptor section, RowDescriptor row) {
            this.kind = kind;
            this.section = section;
            this.row = row;
        }
    }

    private class FormAdapter extends BaseAdapter {
        private final ArrayList<Item> mItems = new ArrayList<Item>();

        FormAdapter() {
            collect();
        }

        private void collect() {
            mItems.clear();
            for (SectionDescriptor section : mFormDescriptor.getSections()) {
                if (!TextUtils.isEmpty(section.getTitle())) {
                    mItems.add(new Item(KIND_HEADER, section, null));
                }
                for (RowDescriptor row : section.getRows()) {
                    mItems.add(new Item(KIND_ROW, section, row));
                }
                if (section.isMultivalueSection()) {
                    if (!section.getRows().isEmpty() && !mTemplates.containsKey(section)) {
                        mTemplates.put(section, section.getRows().get(0));
                    }
                    if (section.getCanAddValue() && mTemplates.containsKey(section)) {
                        mItems.add(new Item(KIND_ADD, section, null));
                    }
                }
                if (!TextUtils.isEmpty(section.getFooterTitle())) {
                    mItems.add(new Item(KIND_FOOTER, section, null));
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            collect();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            Item item = mItems.get(position);
            return item.row != null ? item.row : item.section;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /** Builds a fresh cell each time: cells hold live editors bound to their row. */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Item item = mItems.get(position);
            View view;
            if (item.kind == KIND_ROW) {
                view = buildRowView(item.row);
            } else {
                TextView text = new TextView(mActivity);
                text.setPadding(dp(16), dp(item.kind == KIND_HEADER ? 20 : 8), dp(16), dp(8));
                if (item.kind == KIND_HEADER) {
                    text.setText(item.section.getTitle());
                    style(text, null, CellDescriptor.FORM_APPEARANCE_SECTION, CellDescriptor.FORM_SECTION_COLOR_LABEL);
                } else if (item.kind == KIND_FOOTER) {
                    text.setText(item.section.getFooterTitle());
                    style(text, null, CellDescriptor.FORM_APPEARANCE_FOOTER, CellDescriptor.FORM_FOOTER_COLOR_LABEL);
                } else {
                    text.setText("+ Add");
                    text.setMinHeight(dp(48));
                    text.setGravity(Gravity.CENTER_VERTICAL);
                    style(text, null, CellDescriptor.FORM_APPEARANCE_BUTTON, CellDescriptor.FORM_COLOR_VALUE);
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addMultiValueRow(item.section);
                        }
                    });
                }
                view = text;
            }
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return view;
        }
    }

    private View buildRowView(final RowDescriptor row) {
        final String type = String.valueOf(row.getRowType());
        final boolean disabled = row.getDisabled();
        String labelColor = disabled ? CellDescriptor.FORM_COLOR_LABEL_DISABLED : CellDescriptor.FORM_COLOR_LABEL;
        String valueColor = disabled ? CellDescriptor.FORM_COLOR_VALUE_DISABLED : CellDescriptor.FORM_COLOR_VALUE;
        boolean stacked = type.equals("textViewInline") || type.equals("image");
        Object value = row.getValue() == null ? null : row.getValue().getValue();

        LinearLayout cell = new LinearLayout(mActivity);
        cell.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setMinimumHeight(dp(48));
        cell.setPadding(dp(16), dp(8), dp(16), dp(8));
        Object background = config(row, CellDescriptor.BACKGROUND_COLOR);
        if (background instanceof Integer) {
            cell.setBackgroundColor((Integer) background);
        }

        TextView label = new TextView(mActivity);
        label.setText(row.getTitle());
        style(label, row, CellDescriptor.FORM_APPEARANCE_TEXT_LABEL, labelColor);
        cell.addView(label, stacked ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final View valueView;
        if (type.equals("textInline") || type.equals("textViewInline") || type.equals("numberInline")) {
            EditText edit = new EditText(mActivity);
            edit.setText(value == null ? "" : value.toString());
            if (type.equals("numberInline")) {
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else if (type.equals("textViewInline")) {
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                edit.setMinLines(2);
            } else {
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }
            edit.setEnabled(!disabled);
            style(edit, row, CellDescriptor.FORM_APPEARANCE_TEXT_VALUE, valueColor);
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString();
                    Value<?> newValue = new Value<String>(text);
                    if (type.equals("numberInline")) {
                        // A number row holds a Float, or no value while its text is not a number.
                        try {
                            newValue = new Value<Float>(Float.valueOf(text));
                        } catch (NumberFormatException e) {
                            newValue = null;
                        }
                    }
                    changeValue(row, newValue, true);
                }
            });
            valueView = edit;
        } else if (type.equals("booleanSwitch") || type.equals("booleanCheck")) {
            CompoundButton button = type.equals("booleanSwitch") ? new Switch(mActivity) : new CheckBox(mActivity);
            button.setChecked(Boolean.TRUE.equals(value));
            button.setEnabled(!disabled);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changeValue(row, new Value<Boolean>(isChecked), true);
                }
            });
            valueView = button;
        } else if (type.equals("image")) {
            ImageView image = new ImageView(mActivity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (value != null) {
                showImage(image, value.toString());
            }
            valueView = image;
        } else {
            // QMBForm gives further row types, such as its plain text type, cells of their own;
            // this stub shows every type not matched above as read-only text, so such a row cannot
            // be edited here.
            TextView text = new TextView(mActivity);
            text.setText(displayText(type, value));
            text.setGravity(Gravity.END);
            style(text, row, CellDescriptor.FORM_APPEARANCE_TEXT_VALUE, valueColor);
            valueView = text;
        }
        if (type.equals("image")) {
            cell.addView(valueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, value == null ? 0 : dp(160)));
        } else {
            cell.addView(valueView, stacked ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : valueView instanceof CompoundButton ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        SectionDescriptor section = row.getSectionDescriptor();
        if (section != null && section.isMultivalueSection() && !disabled) {
            TextView delete = new TextView(mActivity);
            delete.setText("Delete");
            delete.setPadding(dp(12), dp(8), 0, dp(8));
            style(delete, row, CellDescriptor.FORM_APPEARANCE_BUTTON, valueColor);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteMultiValueRow(row);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.END;
            cell.addView(delete, params);
        }

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked(row, valueView);
            }
        });
        return cell;
    }

    private void onRowClicked(RowDescriptor row, View valueView) {
        if (mOnFormRowClickListener != null) {
            mOnFormRowClickListener.onFormRowClick(row);
        }
        if (row.getDisabled()) {
            return;
        }
        String type = String.valueOf(row.getRowType());
        if (valueView instanceof CompoundButton) {
            ((CompoundButton) valueView).toggle();
        } else if (valueView instanceof EditText) {
            valueView.requestFocus();
        } else if (type.equals("selectorPickerDialog")) {
            loadSelectorItems(row);
        } else if (type.equals("date")) {
            showDatePicker(row);
        } else if (type.equals("time")) {
            showTimePicker(row);
        } else if (type.equals("image")) {
            pickImage(row);
        }
    }

    /** Sets a value the user entered and reports it; quiet when the cell already shows it. */
    private void changeValue(RowDescriptor row, Value<?> newValue, boolean quiet) {
        Value<?> oldValue = row.getValue();
        mQuietRow = quiet ? row : null;
        try {
            row.setValue(newValue);
        } finally {
            mQuietRow = null;
        }
        if (mOnFormRowValueChangedListener != null) {
            mOnFormRowValueChangedListener.onValueChanged(row, oldValue, newValue);
        }
    }

    private void loadSelectorItems(final RowDescriptor row) {
        DataSource<?> dataSource = row.getDataSource();
        if (dataSource == null) {
            return;
        }
        dataSource.loadData(new DataSourceListener() {
            @Override
            public void onDataSourceLoaded(final List<?> items) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSelector(row, items);
                    }
                });
            }
        });
    }

    private void showSelector(final RowDescriptor row, final List<?> items) {
        CharSequence[] names = new CharSequence[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(items.get(i));
        }
        Object current = row.getValue() == null ? null : row.getValue().getValue();
        new AlertDialog.Builder(mActivity)
                .setTitle(row.getTitle())
                .setSingleChoiceItems(names, current == null ? -1 : items.indexOf(current), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        changeValue(row, new Value<Object>(items.get(which)), false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showDatePicker(final RowDescriptor row) {
        final Calendar calendar = calendarOf(row);
        DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                changeValue(row, new Value<Date>(calendar.getTime()), false);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        Object maxDate = config(row, CellDescriptor.FORM_DATE_PICKER_MAX_DATE);
        if (maxDate instanceof Date) {
            dialog.getDatePicker().setMaxDate(((Date) maxDate).getTime());
        }
        Object minDate = config(row, CellDescriptor.FORM_DATE_PICKER_MIN_DATE);
        if (minDate instanceof Date) {
            dialog.getDatePicker().setMinDate(((Date) minDate).getTime());
        }
        dialog.show();
    }

    /** The picked time is moved down to the configured hour and minute steps. */
    private void showTimePicker(final RowDescriptor row) {
        final Calendar calendar = calendarOf(row);
        new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                int hourStep = step(row, CellDescriptor.FORM_TIME_PICKER_HOUR_INTERVAL);
                int minuteStep = step(row, CellDescriptor.FORM_TIME_PICKER_MINUTE_INTERVAL);
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay - hourOfDay % hourStep);
                calendar.set(Calendar.MINUTE, minute - minute % minuteStep);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                changeValue(row, new Value<Date>(calendar.getTime()), false);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(mActivity)).show();
    }

    private void pickImage(final RowDescriptor row) {
        ImageDelegate delegate = row.getImageDelegate();
        if (delegate == null) {
            return;
        }
        delegate.pickImage(new ImageDelegateListener() {
            @Override
            public void onPickImage(final String path) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeValue(row, new Value<String>(path), false);
                    }
                });
            }
        });
    }

    /**
     * Web images go through the app's image loader with its disk cache on, so the cached file can
     * be sent again later; local files are decoded here, scaled down to at most about 1024 px.
     */
    private void showImage(ImageView view, String path) {
        if (path.startsWith("http")) {
            if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().displayImage(path, view, new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build());
            }
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > 1024 || options.outHeight / sampleSize > 1024) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        view.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }

    /** Adds a row like the section's first one, with a tag not yet used in the section. */
    private void addMultiValueRow(SectionDescriptor section) {
        RowDescriptor template = mTemplates.get(section);
        int number = section.getRows().size() + 1;
        String tag = section.getTag() + "_" + number;
        while (hasRowTag(section, tag)) {
            tag = section.getTag() + "_" + (++number);
        }
        RowDescriptor row = RowDescriptor.newInstance(tag, template.getRowType(), template.getTitle());
        row.setCellConfig(template.getCellConfig());
        section.addRow(row);
    }

    private static boolean hasRowTag(SectionDescriptor section, String tag) {
        for (RowDescriptor row : section.getRows()) {
            if (tag.equals(row.getTag())) {
                return true;
            }
        }
        return false;
    }

    private void deleteMultiValueRow(final RowDescriptor row) {
        final SectionDescriptor section = row.getSectionDescriptor();
        Runnable completion = new Runnable() {
            @Override
            public void run() {
                section.removeRow(row);
            }
        };
        Object listener = config(row, CellDescriptor.FORM_MULTI_VALUE_LISTENER);
        if (listener instanceof MultiValueListener) {
            ((MultiValueListener) listener).onDeleteButtonClicked(row, completion);
        } else {
            completion.run();
        }
    }

    /** A row's own cell config wins over the form's. */
    private Object config(RowDescriptor row, String key) {
        if (row != null && row.getCellConfig() != null && row.getCellConfig().containsKey(key)) {
            return row.getCellConfig().get(key);
        }
        HashMap<String, Object> formConfig = mFormDescriptor.getCellConfig();
        return formConfig == null ? null : formConfig.get(key);
    }

    private void style(TextView view, RowDescriptor row, String appearanceKey, String colorKey) {
        Object appearance = config(row, appearanceKey);
        if (appearance instanceof Integer) {
            TextViewCompat.setTextAppearance(view, (Integer) appearance);
        }
        Object color = config(row, colorKey);
        if (color instanceof Integer) {
            view.setTextColor((Integer) color);
        }
    }

    private int step(RowDescriptor row, String key) {
        Object step = config(row, key);
        return step instanceof Integer && (Integer) step > 0 ? (Integer) step : 1;
    }

    private static Calendar calendarOf(RowDescriptor row) {
        Calendar calendar = Calendar.getInstance();
        Object value = row.getValue() == null ? null : row.getValue().getValue();
        if (value instanceof Date) {
            calendar.setTime((Date) value);
        }
        return calendar;
    }

    private String displayText(String type, Object value) {
        if (value instanceof Date) {
            return type.equals("time") ? DateFormat.getTimeFormat(mActivity).format((Date) value)
                    : DateFormat.getDateFormat(mActivity).format((Date) value);
        }
        return value == null ? "" : value.toString();
    }

    private int dp(int value) {
        return Math.round(value * mActivity.getResources().getDisplayMetrics().density);
    }
}
