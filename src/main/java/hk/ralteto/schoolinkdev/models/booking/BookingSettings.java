/*
 * Keeps one row saying whether multiple booking is enabled. updateObject replaces any existing row
 * with one built from server JSON, and bookingSettings returns that row, or null if none has been
 * saved.
 */
package hk.ralteto.schoolinkdev.models.booking;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import java.io.Serializable;

@Table(name = "BookingSettings")
public class BookingSettings extends Model implements Serializable {
    @Column(name = "enableMultipleBooking")
    public boolean enableMultipleBooking;

    public static BookingSettings bookingSettings() {
        return new Select().from(BookingSettings.class).executeSingle();
    }

    public static void updateObject(JsonObject obj) {
        BookingSettings setting = new BookingSettings();
        // The server sends an integer flag and only 1 counts as enabled, so 0 or 2 both give
        // false. A missing key throws before the delete runs.
        setting.enableMultipleBooking = obj.get("enableMultipleBooking").getAsInt() == 1;
        new Delete().from(BookingSettings.class).execute();
        setting.save();
    }
}
