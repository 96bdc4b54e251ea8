/*
 * Builds a grid menu in which each AppMenuItems entry becomes a cell with a remotely loaded icon,
 * a title and an unread-count badge, styled by the AppSetting read once in the constructor.
 * getView reuses cells through a ViewHolder kept in the view tag, so each bind must set or hide
 * whatever an earlier item may have changed. Badge counts come from the local message stores for
 * two menu types and from the item itself for every other type.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.List;

public class AppMenuGridAdapter extends BaseAdapter {
	/**
	 * Cached child views of one cell. The holder is stored as the cell's tag, so a recycled cell
	 * skips findViewById and keeps its BadgeView instead of building another.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView title;
		BadgeView badge;
	}

	private Activity activity;
	private LayoutInflater inflater;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private ImageLoadingListener displayListener = new AnimateFirstDisplayListener();

	private DisplayImageOptions displayOptions;

	private List<AppMenuItems> menuItems;
	private AppSetting appSetting;

	public AppMenuGridAdapter(Activity act, LayoutInflater inflater,
			List<AppMenuItems> menuItemList) {
		this.activity = act;
		this.inflater = inflater;

		this.menuItems = menuItemList;
		// Images are cached on disk but not in memory, and EXIF orientation is applied when
		// decoding.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(false);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		this.displayOptions = builder.build();

		// Settings are read once here, and getView uses this copy for text color, background,
		// padding and title visibility.
		appSetting = AppSetting.defaultSetting();
	}
	
	/**
	 * Null yields opaque white. Otherwise every '#' is stripped and the rest is parsed as base 16,
	 * so a string with non-hex characters throws NumberFormatException.
	 */
	public static int parseHexColor(String s) {
		if( null != s) {
			int v = Integer.parseInt(s.replace("#", ""), 16);
			return v + Integer.MIN_VALUE;
		}else {
			return 0xFFFFFFFF;
		}
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ui_menu_grid_item, parent,
					false);

			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.menuIcon);
			holder.title = (TextView) convertView.findViewById(R.id.menuTitle);
			// The badge is built against the icon view, and getView later places it at its top
			// right.
			holder.badge = new BadgeView(activity, holder.icon);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		AppMenuItems item = menuItems.get(position);
		
		holder.title.setText(item.getMenuTitle());
		
		// A configured color is applied only when it is non-empty; otherwise the layout's own text
		// color stays.
		if (null != appSetting.appMenuTextColor && appSetting.appMenuTextColor.length() > 0) {
			holder.title.setTextColor(UIHelpers.getColorFromString(appSetting.appMenuTextColor));
		}
		
		imageLoader.displayImage(CloudFrontHelper.getUrl(activity, item.menuIcon), holder.icon, displayOptions, displayListener);
		// The badge source depends on menuType. Type 0 counts unread messages for menuReferenceID,
		// type 6 counts all unread chat messages, and any other type shows the item's own
		// notificationCount. A count of zero or less hides the badge, which a recycled cell needs
		// because it may still show an earlier count.
		if (item.menuType == 0) {
			int count = Messages
					.countUnreadMessage(item.menuReferenceID);

			if (count > 0) {
				holder.badge
						.setGravity(Gravity.TOP | Gravity.RIGHT);
				holder.badge.setBadgeBackgroundColor(Color.RED);
				holder.badge.setTextColor(Color.WHITE);
				holder.badge.setText(Integer
						.toString(count));
				holder.badge.show();
			} else {
				holder.badge.hide();
			}
		} else if(item.menuType == 6){
			int unreadMessageCount = ChatMessages.countAllUnread();
			if(unreadMessageCount > 0){
				holder.badge
				.setGravity(Gravity.TOP | Gravity.RIGHT);
				holder.badge.setBadgeBackgroundColor(Color.RED);
				holder.badge.setTextColor(Color.WHITE);
				holder.badge.setText(Integer
						.toString(unreadMessageCount));
				holder.badge.show();
			}else {
				holder.badge.hide();
			}
		}
		else {
			if (item.notificationCount > 0) {
				holder.badge
						.setGravity(Gravity.TOP | Gravity.RIGHT);
				holder.badge.setBadgeBackgroundColor(Color.RED);
				holder.badge.setTextColor(Color.WHITE);
				holder.badge.setText(Integer
						.toString(item.notificationCount));
				holder.badge.show();
			} else {

				holder.badge.hide();

			}
		}
		
		// Background and icon padding apply only for menu type 1. The item's own color wins over
		// the settings' default; for example, an item color "#336699" is used even when a default
		// is set.
		if (appSetting.appMenuType == 1) {
			if (!item.menuBackgroundColor.isEmpty()) {
				convertView.setBackgroundColor(parseHexColor(item.menuBackgroundColor));
			} else {
				if (!appSetting.appMenuItemBackgroundColor.isEmpty()) {
					convertView.setBackgroundColor(parseHexColor(appSetting.appMenuItemBackgroundColor));
				}
			}
			
			// appMenuImagePadding is in dp and is converted to pixels before it is used as left
			// and right padding.
			int px = UIHelpers.dpToPixels(activity, appSetting.appMenuImagePadding);
			holder.icon.setPadding(px, 0, px, 0);
		}

		if (appSetting.appMenuShowText) {
			holder.title.setVisibility(View.VISIBLE);
		} else {
			holder.title.setVisibility(View.GONE);
		}

		return convertView;
	}

}
