/*
 * Lists one day's lessons for the current user and opens the marking page for a tapped lesson.
 * newInstance puts the date in the arguments. onActivityCreated reads it and the default user,
 * then calls loadLessons, which posts both to the lessons API and stores the returned array.
 * showLessons then sets a fresh adapter that reads lessons directly, and onListItemClick indexes
 * the same array, so rows and clicks stay in step.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Locale;

import okhttp3.FormBody;

import org.joda.time.format.DateTimeFormat;

public class AttendanceTimetableFragment extends BaseListFragment {
    
    /**
     * Day shown by this page, as passed to newInstance; the pager supplies it as yyyy-MM-dd text.
     */
    private String calendarDate;
    private AppUser currentUser;
    /**
     * Lessons from the last load, or null when the load failed, which the adapter shows as an
     * empty list.
     */
    private JsonArray lessons;
    
    public AttendanceTimetableFragment() {
        super();
    }
    
    public static AttendanceTimetableFragment newInstance(String calendarDate) {
        Bundle args = new Bundle();
        args.putString("calendarDate", calendarDate);
        AttendanceTimetableFragment fragment = new AttendanceTimetableFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Sends userID and date as form fields. An exception, a status other than 200, a null body or
     * success set to false each clear lessons to null. Every path ends in showLessons, so the list
     * reflects the latest outcome.
     */
    public void loadLessons() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(currentUser.userID));
        builder.add("date", calendarDate);
        APIHttpClient.post("/api/getLessonsList", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject json) {
                if (statusCode == 200 && json != null) {
                    if (json.get("success").getAsBoolean()) {
                        lessons = json.get("data").getAsJsonArray();
                    } else {
                        lessons = null;
                    }
                } else {
                    lessons = null;
                }
                showLessons();
            }
            
            @Override
            public void onException(int statusCode, Exception e) {
                lessons = null;
                showLessons();
            }
        });
    }
    
    public void showLessons() {
        // Setting the adapter is posted to the UI thread, since view changes must run there and
        // the network callback is not assumed to.
        runOnUiThread(new Runnable() {
            public void run() {
                setListAdapter(new TimetableAdapter());
            }
        });
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        calendarDate = getArguments().getString("calendarDate");
        DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.ENGLISH);
        DateTimeFormat.forPattern("HH:mm").withLocale(Locale.ENGLISH);
        
        currentUser = AppUser.getDefaultUser();
        loadLessons();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_timetable, null);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position indexes lessons directly, matching the adapter. Each lesson's get object is
        // what the marking page needs for groupID, date and periodTime.
        JsonElement lessonItem = lessons.get(position);
        AttendanceMarkingFragment fragment = AttendanceMarkingFragment.newInstance(lessonItem.getAsJsonObject().get("get").getAsJsonObject());
        pushFragment(fragment);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        setTitle(R.string.attendance_menu_teaching_classes);
    }
    
    /* Adapter */
    
    private class TimetableAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (lessons == null) {
                return 0;
            }
            return lessons.size();
        }
        
        @Override
        public Object getItem(int position) {
            return lessons.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their child views in a ViewHolder tag, so findViewById runs only
            // when a row is first inflated.
            ViewHolder holder;
            View view = convertView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_attendance_timetable, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView)view.findViewById(android.R.id.text1);
                holder.subtitleView = (TextView)view.findViewById(android.R.id.text2);
                holder.arrowView = (ImageView)view.findViewById(R.id.arrow);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            
            UIHelpers.setArrowStyle(holder.arrowView, getContext());
            
            // Each lesson needs a period object with name, startTime and endTime, plus a name of
            // its own. For period P1 from 08:30 to 09:10 the title reads P1, a line break, then
            // 08:30 - 09:10.
            JsonObject item = ((JsonElement)getItem(position)).getAsJsonObject();
            JsonObject period = item.get("period").getAsJsonObject();
            
            String periodName = period.get("name").getAsString();
            String startTime = period.get("startTime").getAsString();
            String endTime = period.get("endTime").getAsString();
            
            holder.titleView.setText(periodName + "\n" + startTime + " - " + endTime);
            holder.subtitleView.setText(item.get("name").getAsString());
            
            return view;
        }
    }
    
    /**
     * Child views of one timetable row, stored as that row's tag.
     */
    static class ViewHolder {
        ImageView arrowView;
        TextView titleView;
        TextView subtitleView;
    }
    
}
