/*
 * Lists chat groups from the local store, one row per group, with an avatar, the name, a preview
 * of the newest message, its time and an unread badge. The group list is loaded in the constructor
 * and replaced by filterGroups, which then refreshes the view. Each getView call queries the last
 * message and unread count for its group, so both are current at bind time. Rows are recycled
 * through a ViewHolder kept in the view tag.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.emoji.widget.EmojiTextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.List;

public class ChatGroupListAdapter extends BaseAdapter {

	/**
	 * Cached row views. The badge is created once per row, against badgeContainer.
	 */
	static class ViewHolder {
		View separator;
		CircleImageView avatar;
		EmojiTextView titleView;
		EmojiTextView lastMessageView;
		TextView timeView;
		View badgeContainer;
		BadgeView badge;
	}

	private Activity activity;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;

	/**
	 * The list currently shown; filterGroups replaces it wholesale rather than editing it.
	 */
	protected List<ChatGroups> groups;

	// Constructor
	public ChatGroupListAdapter(Activity act) {
		this.activity = act;

		// Caching is in memory and on disk, and the default profile drawable is shown when loading
		// fails.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnFail(R.drawable.default_profile);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		this.displayOptions = builder.build();

		this.groups = ChatGroups.getAllGroups();
	}

	/**
	 * A null or empty keyword restores the full list, and any other keyword queries the store with
	 * it. notifyDataSetChanged is needed so the list redraws with the new contents.
	 */
	public void filterGroups(String keyword) {
		if (keyword != null && !keyword.isEmpty()) {
			this.groups = ChatGroups.getAllGroups(keyword);
		} else {
			this.groups = ChatGroups.getAllGroups();
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// groupID is returned as the row id, so an id follows its group rather than its position.
		return groups.get(position).groupID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatGroups group = (ChatGroups) this.getItem(position);
		final ChatMessages lastMessage = ChatMessages.getGroupLastMessage(group.groupID);

		ViewHolder holder;

		if (convertView == null) {
			convertView = this.activity.getLayoutInflater().inflate(
					R.layout.listitem_chat_list, parent, false);
			holder = new ViewHolder();

			holder.avatar = (CircleImageView) convertView
					.findViewById(R.id.profileImage);
			holder.titleView = (EmojiTextView) convertView
					.findViewById(R.id.groupTitle);
			holder.lastMessageView = (EmojiTextView) convertView
					.findViewById(R.id.messageTitle);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.messageTime);
			holder.separator = convertView
					.findViewById(R.id.separator);

			holder.badgeContainer = convertView
					.findViewById(R.id.badgeViewContainer);
			holder.badge = new BadgeView(activity, holder.badgeContainer);
			// Badge colors are the same for every row, so they are set only when the row is built.
			holder.badge.setBadgeBackgroundColor(Color.RED);
			holder.badge.setTextColor(Color.WHITE);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// set the image of imageView
		if (group.groupImage != null && !group.groupImage.isEmpty()) {
			imageLoader.displayImage(
					CloudFrontHelper.getUrl(activity, group.groupImage),
					holder.avatar, displayOptions);
		} else {
			holder.avatar
					.setImageResource(R.drawable.default_profile);
		}

		holder.titleView.setText(group.groupName);

		// The last row hides its separator and every other row shows it, which a recycled former
		// last row needs.
		if (position == this.getCount() - 1) {
			holder.separator.setVisibility(View.GONE);
		} else {
			holder.separator.setVisibility(View.VISIBLE);
		}
		
		// With a known sender, the preview is prefixed with the sender's name and ": ". With no
		// message, the text is cleared so a recycled row shows no stale preview.
		if(lastMessage != null){
			ChatUsers user = lastMessage.getUser();
			if(user != null)
				holder.lastMessageView.setText(user.getName() + ": " + lastMessage.getPreviewMessage(activity));
			else
				holder.lastMessageView.setText(lastMessage.getPreviewMessage(activity));
		}else {
			holder.lastMessageView.setText(null);
		}
		
		holder.timeView.setText(group.lastMessageTimeDisplay());

		// A zero count hides the badge; with 3 unread, for example, the badge shows "3" centred in
		// its container.
		int count = ChatMessages.countUnread(group.groupID);
		if (count > 0) {
			holder.badge.setText("" + count);
			holder.badge.setGravity(Gravity.CENTER);
			holder.badge.show();
		} else {
			holder.badge.hide();
		}
		return convertView;
	}
}
