// A small working stand-in for the QMBForm library (com.quemb.qmbform), written from the app's calls.
package com.quemb.qmbform.descriptor;

/** Keys of the cell config maps (form-wide through FormDescriptor, per row through RowDescriptor). */
public class CellDescriptor {
    /** Text appearance style ids. */
    public static final String FORM_APPEARANCE_SECTION = "FORM_APPEARANCE_SECTION";
    public static final String FORM_APPEARANCE_FOOTER = "FORM_APPEARANCE_FOOTER";
    public static final String FORM_APPEARANCE_TEXT_LABEL = "FORM_APPEARANCE_TEXT_LABEL";
    public static final String FORM_APPEARANCE_TEXT_VALUE = "FORM_APPEARANCE_TEXT_VALUE";
    public static final String FORM_APPEARANCE_BUTTON = "FORM_APPEARANCE_BUTTON";
    /** Colours (ARGB ints). */
    public static final String FORM_COLOR_LABEL = "FORM_COLOR_LABEL";
    public static final String FORM_COLOR_VALUE = "FORM_COLOR_VALUE";
    public static final String FORM_COLOR_LABEL_DISABLED = "FORM_COLOR_LABEL_DISABLED";
    public static final String FORM_COLOR_VALUE_DISABLED = "FORM_COLOR_VALUE_DISABLED";
    public static final String FORM_SECTION_COLOR_LABEL = "FORM_SECTION_COLOR_LABEL";
    public static final String FORM_FOOTER_COLOR_LABEL = "FORM_FOOTER_COLOR_LABEL";
    public static final String BACKGROUND_COLOR = "BACKGROUND_COLOR";
    /** Picker limits: java.util.Date bounds, and hour / minute steps (Integer). */
    public static final String FORM_DATE_PICKER_MIN_DATE = "FORM_DATE_PICKER_MIN_DATE";
    public static final String FORM_DATE_PICKER_MAX_DATE = "FORM_DATE_PICKER_MAX_DATE";
    public static final String FORM_TIME_PICKER_HOUR_INTERVAL = "FORM_TIME_PICKER_HOUR_INTERVAL";
    public static final String FORM_TIME_PICKER_MINUTE_INTERVAL = "FORM_TIME_PICKER_MINUTE_INTERVAL";
    /** A com.quemb.qmbform.interfaces.MultiValueListener asked before a row is deleted. */
    public static final String FORM_MULTI_VALUE_LISTENER = "FORM_MULTI_VALUE_LISTENER";
}
