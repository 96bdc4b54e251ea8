/*
 * Fills a grid of attendance records for a course, where each cell shows the person's name, the
 * record time, a profile picture and a state icon. getView reuses cells through a ViewHolder held
 * in the view tag. A cell whose record matches none of the four known states is disabled.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.util.List;

public class AttendanceGridAdapter extends BaseAdapter {
	/**
	 * Child views of one cell, kept in its tag so recycled cells avoid repeated lookups.
	 */
	static class ViewHolder {
		SquareImageView profileImage;
		SquareImageView stateImage;
		TextView nameView;
		TextView timeView;
	}

	private Activity activity;
	private LayoutInflater inflater;

	private AnimateFirstDisplayListener displayListener = new AnimateFirstDisplayListener();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;

	private List<CourseAttendances> attendances;

	// Constructor
	public AttendanceGridAdapter(Activity act, LayoutInflater inflater,
			List<CourseAttendances> attendanceList) {
		this.activity = act;
		this.inflater = inflater;

		this.attendances = attendanceList;
		// The default profile drawable shows while a picture loads and again if loading fails.
		// Images are cached on disk only, with EXIF orientation applied.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnFail(R.drawable.default_profile);
		builder.showImageOnLoading(
				R.drawable.default_profile);
		builder.cacheInMemory(false);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		this.displayOptions = builder.build();
	}

	@Override
	public int getCount() {
		return attendances.size();
	}

	@Override
	public Object getItem(int position) {
		return attendances.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ui_attendance_grid_item,
					parent, false);

			holder = new ViewHolder();
			holder.profileImage = (SquareImageView) convertView
					.findViewById(R.id.profileImageView);
			holder.stateImage = (SquareImageView) convertView
					.findViewById(R.id.stateImageView);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.nameTitle);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.recordTimeTitle);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CourseAttendances attendance = attendances.get(position);
		holder.nameView.setText(attendance.getName());

		// A missing time, or the value "00-00-00 00:00:00", shows "---". Otherwise the localized
		// label is joined to the formatted time with a space.
		if (attendance.recordTime == null
				|| attendance.recordTime.equals("00-00-00 00:00:00")) {
			holder.timeView.setText("---");
		} else {
			String prefix = activity.getString(R.string.course_time_label);
			holder.timeView.setText(prefix + " " + attendance.getRecordTime());
		}
		

		// An empty or missing picture path sets the default drawable directly rather than going
		// through the image loader.
		if (attendance.userPic == null || attendance.userPic.isEmpty()) {
			holder.profileImage.setImageResource(R.drawable.default_profile);
		} else {
			imageLoader.displayImage(
					CloudFrontHelper.getUrl(activity, attendance.userPic),
					holder.profileImage, displayOptions);
		}

		// The cell is re-enabled first because a recycled cell may have been disabled by an
		// earlier record that had no state.
		convertView.setEnabled(true);
		// States are tested in the order normal, late, absent, early leave, so a record matching
		// several gets the first matching icon. A record matching none shows the no-record icon,
		// and its cell is disabled.
		if (attendance.isNormal()) {
			holder.stateImage.setImageResource(R.drawable.tick_green);
		} else if (attendance.isLate()) {
			holder.stateImage.setImageResource(R.drawable.tick_blue);
		} else if (attendance.isAbsent()) {
			holder.stateImage.setImageResource(R.drawable.tick_yellow);
		} else if (attendance.isEarlyLeave()) {
			holder.stateImage.setImageResource(R.drawable.tick_red);
		} else {
			holder.stateImage.setImageResource(R.drawable.no_record);
			convertView.setEnabled(false);
		}

		return convertView;
	}
}
