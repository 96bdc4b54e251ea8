package hk.ralteto.schoolinkdev.models;

/**
 * One day of school check-in, parsed with Gson from /api/getCheckInRecords.
 */
public class CheckInRecords {
    /**
     * yyyy-MM-dd.
     */
    public String checkInDate;

    /**
     * HH:mm:ss, or null when the student has not checked in or out.
     */
    public String checkInTime;
    /**
     * Same format and null rule as checkInTime.
     */
    public String checkOutTime;
}
