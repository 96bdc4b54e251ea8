/*
 * Holds the fields of one booking request as plain public values. toJson turns it into a JSON
 * object keyed by the field names, and Gson by default leaves out fields that are null.
 */
package hk.ralteto.schoolinkdev.models.booking;

import com.google.gson.Gson;

import java.io.Serializable;

public class BookingRequestForm implements Serializable {
    public int resourceTypeID;
    public int resourceID;
    public String bookingPurpose;
    public String remarks;
    public boolean isConsecutive;
    public boolean isRecurring;
    public int consecutiveDays;
    public String calendarDate;
    public int startPeriodID;
    public int endPeriodID;
    public String startTime;
    public String endTime;
    public int timeType;
    public String destination;
    public String repeatUntil;

    public String cycleDays;
    public String weekDayTypes;
    public String repeatEndDate;

    public String toJson() {
        Gson g = new Gson();
        return g.toJson(this);
    }
}
