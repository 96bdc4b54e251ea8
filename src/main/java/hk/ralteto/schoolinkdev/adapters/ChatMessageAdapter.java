/*
 * Feeds a RecyclerView chat thread for one group by joining two lists. Messages held on the device
 * (LocalChatMessages) take positions 0 to localMessages.size()-1, and server messages follow, each
 * at its position minus that size. Binding, view types, clicks and long clicks all map positions
 * this way, and the click handlers read the position back from the view tag set during binding.
 * Server messages come from the local store in pages of getPageSize(): the constructor loads the
 * first page, and loadMoreMessages appends more once the offset has been advanced.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.emoji.widget.EmojiTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.fragments.messages.ChatPhotoViewFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;

import java.util.List;

import me.himanshusoni.chatmessageview.ChatMessageView;

public class ChatMessageAdapter extends
		RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> implements
		View.OnClickListener, View.OnLongClickListener {
	/**
	 * Holds the views of one message row. The same holder type serves both the own-message and
	 * other-message layouts, so both are looked up with the same ids.
	 */
	public static class MessageViewHolder extends RecyclerView.ViewHolder {
		public TextView senderView;
		public EmojiTextView messageView;
		public TextView fileNameView;
		public TextView timeView;
		public ImageView imageView;

		public MessageViewHolder(View itemView) {
			super(itemView);

			ChatMessageView chatMessageView = (ChatMessageView) itemView
					.findViewById(R.id.chatMessageView);
			senderView = (TextView) itemView.findViewById(R.id.tv_sender);

			messageView = (EmojiTextView) itemView
					.findViewById(R.id.tv_message);
			fileNameView = (TextView) itemView.findViewById(R.id.file_name);
			timeView = (TextView) itemView.findViewById(R.id.tv_time);
			imageView = (ImageView) itemView.findViewById(R.id.iv_image);
		}
	}

	/**
	 * The most recent long-click dialog, replaced at each long click.
	 */
	protected Dialog longClickDialog = null;
	
	/**
	 * Offset into the server message query. It starts at 0 and is raised by advancePage and by
	 * loadMoreMessages after a non-empty page.
	 */
	protected int pageOffset = 0;
	/**
	 * No method here reads this flag; it is only exposed through isLoading and setLoading.
	 */
	protected boolean loading = false;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	protected BaseActionBarActivity activity;
	protected ChatGroups group;

	protected List<ChatMessages> messages;
	protected List<LocalChatMessages> localMessages;
	protected List<ChatMessages> newMessages;

	protected AppUser user;

	private DisplayImageOptions displayOptions;

	/**
	 * Loads the first page of server messages at offset 0 and every device-held message for the
	 * group. user decides which messages use the own-message layout.
	 */
	public ChatMessageAdapter(BaseActionBarActivity activity, AppUser user,
			ChatGroups group) {
		super();

		this.activity = activity;
		this.group = group;
		this.messages = ChatMessages.getGroupMessagesPaging(group.groupID,
				this.pageOffset);
		this.localMessages = LocalChatMessages
				.getGroupMessages(this.group.groupID);
		this.user = user;

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		this.displayOptions = builder.build();
	}
	
	/**
	 * Inserts at index 0, which is the first adapter position, then refreshes every row.
	 */
	public void addLocalMessage(LocalChatMessages value) {
		localMessages.add(0, value);
		notifyDataSetChanged();
	}
	
	/**
	 * Server messages also enter at index 0, while pages loaded later are appended at the end of
	 * the same list.
	 */
	public void addMessage(ChatMessages value) {
		messages.add(0, value);
		notifyDataSetChanged();
	}

	public List<LocalChatMessages> getLocalMessages() {
		return localMessages;
	}

	public boolean isLoading() {
		return loading;
	}

	@Override
	public void onBindViewHolder(final MessageViewHolder viewHolder, int i) {
		// Every field starts empty so a row missing a value shows blank text. thumbPath stays
		// empty for device-held messages.
		String thumbPath = "", attachmentPath = "", attachmentName = "", attachmentType = "", senderName = "", lastUpdate = "", message = "";
		ChatMessages item = null;

		ChatUsers sender = null;

		// Positions below the local count read a device-held message and leave item and sender
		// null. Later positions read the server list at i minus that count; with 2 local messages,
		// for example, position 5 reads messages.get(3).
		if (i < this.localMessages.size()) {
			LocalChatMessages localItem = this.localMessages.get(i);
			attachmentPath = localItem.attachmentPath;
			attachmentName = !localItem.attachmentName.equals("") ? localItem.attachmentName : "";
			attachmentType = localItem.attachmentType;

			senderName = localItem.userName;
			message = localItem.content;

			lastUpdate = localItem.status;

		} else {
			item = this.messages
					.get(i - this.localMessages.size());
			attachmentPath = item.attachmentPath;
			attachmentName = item.attachmentName;
			attachmentType = item.attachmentType;
			thumbPath = item.attachmentThumbPath;

			// A sender not stored on this device shows no name.
			senderName = item.getUser() != null ? item.getUser().getName() : "";

			message = item.content;
			sender = item.getUser();
			lastUpdate = item.lastUpdateTimeDisplay();
		}

		if (attachmentPath != null && !attachmentPath.isEmpty()) {
			viewHolder.imageView.setVisibility(View.VISIBLE);

			// A missing type is guessed from the path through APIHelper.getMimeType.
			if (attachmentType == null) {
				attachmentType = APIHelper.getMimeType(attachmentPath);
			}

			if (attachmentType != null && !attachmentType.isEmpty()) {
				if (attachmentType.startsWith("image")) {
					viewHolder.fileNameView.setVisibility(View.GONE);

					if (item != null)
						imageLoader.displayImage(CloudFrontHelper.getUrl(this.activity,thumbPath), viewHolder.imageView, displayOptions);
					else{
						imageLoader.displayImage("file://" + attachmentPath, viewHolder.imageView, displayOptions);
					}
				} else {
					// Non-image attachments show a generic file icon and a clickable file name,
					// tagged with the position for onClick.
					viewHolder.imageView.setImageResource(R.drawable.ic_file);

					viewHolder.fileNameView.setTag(Integer.valueOf(i));
					viewHolder.fileNameView.setOnClickListener(this);

					viewHolder.fileNameView.setVisibility(View.VISIBLE);
					viewHolder.fileNameView.setText(attachmentName);
				}
			}
		} else {
			viewHolder.fileNameView.setVisibility(View.GONE);
			viewHolder.imageView.setVisibility(View.GONE);
		}

		// The image is tagged with the current position on every bind, so onClick always resolves
		// the row it now shows.
		viewHolder.imageView.setTag(Integer.valueOf(i));
		viewHolder.imageView.setOnClickListener(this);

		viewHolder.senderView.setText(senderName);

		// The color is derived from userID times the name length, so the same sender and name
		// always get the same color. For example, userID 5 and "Amy" give n = 15 and
		// Color.rgb(143, 161, 143). Device-held messages have no sender and leave the color
		// unchanged.
		if (sender != null) {
			int n = sender.userID * senderName.length();
			viewHolder.senderView
					.setTextColor(Color.rgb(128 + n % 32, 128 + (n * n) % 64,
							128 + ((n * n) * n) % 48));
		}

		// Only rows with text get the long-click listener and a position tag; empty text hides the
		// view.
		if (message != null && !message.isEmpty()) {
			viewHolder.messageView.setOnLongClickListener(this);
			viewHolder.messageView.setText(message);
			viewHolder.messageView.setTag(i);
			viewHolder.messageView.setVisibility(View.VISIBLE);
		} else
			viewHolder.messageView.setVisibility(View.GONE);

		viewHolder.timeView.setText(lastUpdate);
	}

	/**
	 * Option 0 of the on_message_long_click array copies the message content to the clipboard as
	 * plain text labelled "copyMessage". Other options do nothing here.
	 */
	public Dialog createLongClickDialog(final ChatMessages message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setItems(R.array.on_message_long_click,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						if (index == 0) {
							ClipboardManager clipboard = (ClipboardManager) activity
									.getSystemService(Activity.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText(
									"copyMessage", message.content);
							clipboard.setPrimaryClip(clip);
						}
					}
				});

		return builder.create();
	}

	@Override
	public int getItemCount() {
		// Both lists together give the row count, local messages first.
		return this.messages.size() + this.localMessages.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 selects the own-message layout, for every device-held message and for any server
		// message whose userID equals the current user's. Type 1 selects the layout for others.
		if (position < this.localMessages.size()) {
			return 0;
		} else if (messages
				.get(position - this.localMessages.size()).userID == this.user.userID) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup,
			int itemType) {
		if (itemType == 0) {
			return new MessageViewHolder(LayoutInflater
					.from(this.activity).inflate(
							R.layout.listitem_chat_message_mine, viewGroup,
							false));
		} else {
			return new MessageViewHolder(LayoutInflater
					.from(this.activity).inflate(
							R.layout.listitem_chat_message_other, viewGroup,
							false));
		}
	}

	/**
	 * Server attachments open by their CloudFrontHelper URL and device-held ones by their stored
	 * path. If the path or name is null, nothing opens. When both arguments are given, the server
	 * message is used.
	 */
	public void openAttachment(ChatMessages item, LocalChatMessages locals) {
		String fileName = null, originalName = null;
		if (item != null) {
			fileName = CloudFrontHelper.getUrl(this.activity, item.attachmentPath);
			originalName = item.attachmentName;
		} else if (locals != null) {
			fileName = locals.attachmentPath;
			originalName = locals.attachmentName;
		}
		if (fileName != null && originalName != null) {
			this.activity.openFile(fileName, originalName, false);
		}
	}

	/**
	 * Runs only once pageOffset has reached one page size, so callers advance it first. For
	 * example, after advancePage(30) the query runs at offset 30, appends its rows after the
	 * existing ones and moves the offset to 60. An empty page leaves the offset unchanged, so a
	 * later call queries the same offset again.
	 */
	public void loadMoreMessages() {
		if (this.pageOffset >= this.getPageSize()) {
			newMessages = ChatMessages
					.getGroupMessagesPaging(this.group.groupID,
							this.pageOffset);
			if (newMessages.size() > 0) {
				messages.addAll(newMessages);
				pageOffset += this.getPageSize();
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Removes by equality and refreshes, which shifts every server message's position down by one.
	 */
	public void removeLocalMessage(LocalChatMessages value) {
		localMessages.remove(value);
		notifyDataSetChanged();
	}
	
	public void advancePage(int amount) {
		this.pageOffset += amount;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}
	
	@Override
	public void onClick(View v) {
		ChatMessages message = null;
		LocalChatMessages localMessage = null;
		
		String fileName, mimeType, originalName;
		boolean isLocalFile = false;
		
		// The tag is the adapter position set during binding. Below the local count it names a
		// device-held message, whose type is always guessed from its path.
		if((int)v.getTag() < this.localMessages.size()){
			// is for locals
			localMessage = this.localMessages.get((int)v.getTag());
			fileName = localMessage.attachmentPath;
			mimeType = APIHelper.getMimeType(fileName);
			originalName = localMessage.attachmentName;
			isLocalFile = true;
		}else {
			System.out.println("the view Tag: " + (int)v.getTag());
			
			// is for normal Chat messages
			message = this.messages.get((int)v.getTag() - this.localMessages.size());

			
			fileName = message.attachmentPath;
			mimeType = message.attachmentType != null ? message.attachmentType : APIHelper.getMimeType(fileName);
			originalName = message.attachmentName;
		}
		
		if(v.getId() == R.id.iv_image){
			if (fileName != null && !fileName.isEmpty()) {
				// Server messages without a stored type guess it from the path, as binding does; an
				// unknown type opens as a file.
				if (mimeType != null && mimeType.startsWith("image")) {
					ChatPhotoViewFragment photoViewFragment = new ChatPhotoViewFragment();

					Bundle bundle = new Bundle();
					if(!isLocalFile)
						bundle.putString("imageUrl", CloudFrontHelper.getUrl(this.activity, fileName));
					else
						bundle.putString("imageUrl", "file://" + fileName);
					
					bundle.putString("imageName", originalName);
					photoViewFragment.setArguments(bundle);
					this.activity.pushContent(photoViewFragment);
				} else {
					// other media files. like pdf, docx, mp3, mp4 ...etc
					if ((int)v.getTag() < this.localMessages.size()) {
						this.openAttachment(null, localMessage);
					} else {
						this.openAttachment(message, null);
					}
				}
			}
		}
		// A tapped file name opens the attachment directly, whatever its type.
		if(v.getId() == R.id.file_name){
			if ((int)v.getTag() < this.localMessages.size()) {
				this.openAttachment(null, localMessage);
			} else {
				this.openAttachment(message, null);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		ChatMessages item;
		System.out.println("the tag: " + v.getTag());
		// Only server messages open the copy dialog; a device-held message gives a negative index
		// and is ignored. Returning true consumes the long click in every case.
		if (v.getId() == R.id.tv_message) {
			// the tag is the adapter position, local messages come first
			int index = (int)v.getTag() - this.localMessages.size();
			if (index >= 0) {
				item = this.messages.get(index);
				this.longClickDialog = this.createLongClickDialog(item);
				this.longClickDialog.show();
			}
		}
		return true;
	}

	/**
	 * A fixed page size of 30, used both as the threshold and as the step in loadMoreMessages.
	 */
	public int getPageSize(){
		return 30;
	}
}
