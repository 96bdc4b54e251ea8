/*
 * Turns a JSON array of calendar entries into plain in-memory objects grouped by the first seven
 * characters of each calendarDate; nothing is stored in the database.
 */
package hk.ralteto.schoolinkdev.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalendarItem {
    public String calendarDate;
    public String calendarEvent;

    /**
     * Items keep their array order inside each group, while HashMap gives no order across keys. A
     * calendarDate shorter than seven characters makes substring throw, and a missing calendarDate
     * or calendarEvent key makes get return null so the getter call throws.
     */
    public static HashMap<String, List<CalendarItem>> handleJsonArray(JsonArray jsonArray) {
        HashMap<String, List<CalendarItem>> map = new HashMap<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

            CalendarItem calendarItem = new CalendarItem();
            calendarItem.calendarDate = jsonObject.get("calendarDate").getAsString();
            calendarItem.calendarEvent = jsonObject.get("calendarEvent").getAsString();
            String dateKey = calendarItem.calendarDate.substring(0, 7);
            if (map.containsKey(dateKey)) {
                List<CalendarItem> calendarItems = map.get(dateKey);
                calendarItems.add(calendarItem);
            } else {
                List<CalendarItem> calendarItems = new ArrayList<>();
                calendarItems.add(calendarItem);
                map.put(dateKey, calendarItems);
            }
        }
        return map;
    }
}
