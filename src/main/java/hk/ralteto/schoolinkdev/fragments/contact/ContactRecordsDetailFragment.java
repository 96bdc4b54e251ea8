/*
 * Shows one contact record, looked up in local storage by the "recordID" argument, and lets a
 * permitted user mark it read. onCreateView binds the text, image and button views, and
 * onActivityCreated then fills them from the record. Attachments load through the shared image
 * loader with a disk-only cache. Tapping the mark-read button asks for confirmation, then posts
 * the user and record IDs. On success it copies the returned read time and reader into the record,
 * saves it and hides the button on the UI thread.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Map;
import java.util.WeakHashMap;

public class ContactRecordsDetailFragment extends BaseFragment implements View.OnClickListener {
	public ContactRecords record;
	public TextView relatedUserView;
	public TextView contentView;
	public TextView lastUpdateView;
	public ImageView attachmentView;
	public Button markReadButton;
	public AppUser user;
	/**
	 * Kept from the arguments so the mark-read request sends the same ID the record was loaded
	 * with.
	 */
	private int recordId;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;

	public ContactRecordsDetailFragment() {
		this.imageLoader = ImageLoader.getInstance();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.contact_records_history_title);
		DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
		// Images are cached on disk only, and their EXIF orientation is honoured when decoding.
		imageBuilder.cacheInMemory(false);
		imageBuilder.cacheOnDisk(true);
		imageBuilder.considerExifParams(true);
		this.imageOptions = imageBuilder.build();
		this.user = AppUser.getDefaultUser();
		Bundle arguments = getArguments();
		// Set by ContactRecordsListFragment when it pushes this screen; Bundle.getInt gives 0 if
		// the key is absent.
		this.recordId = arguments.getInt("recordID");
		this.record = ContactRecords.findRecord(this.recordId);
		this.relatedUserView.setText(this.record.relatedUser);
		this.lastUpdateView.setText(this.record.lastUpdateTime);
		this.contentView.setText(this.record.content);
		// The button stays hidden when the record is already read or the user lacks view
		// permission; only in the remaining case does it get a click listener.
		if (this.record.isRead() || !this.user.canViewContactRecord()) {
			this.markReadButton.setVisibility(View.GONE);
		} else {
			this.markReadButton.setOnClickListener(this);
		}
		String filepath = this.record.attachmentFile;
		// A null or empty attachment path leaves the image view as laid out. Otherwise the path
		// goes through APIHttpClient.getAbsoluteUrl and is loaded.
		if (filepath != null && !filepath.equals("")) {
			this.imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(this.record.attachmentFile), this.attachmentView, this.imageOptions);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.markReadButton) {
			// The request is sent only when the dialog's confirm action invokes this Runnable.
			UIHelpers.showConfirmDialog(getActivity(), R.string.contact_records_detail_button, R.string.contact_records_confirm_mark, new Runnable() {
				@Override
				public void run() {
					Map<String, String> params = new WeakHashMap();
					params.put("userID", Integer.toString(ContactRecordsDetailFragment.this.user.userID));
					params.put("recordID", Integer.toString(ContactRecordsDetailFragment.this.recordId));
					APIHttpClient.post("/api/contactMarkRecord", params, new APIHttpClient.FutureCallback<JsonObject>() {
						@Override
						public void onException(int code, Exception exception) {
						}

						@Override
						public void onGetData(int code, JsonObject json) {
							// The local record changes only when the reply has HTTP 200 and a true
							// success flag.
							if (code == 200 && json.get("success").getAsBoolean()) {
								JsonObject fields = json.get("data").getAsJsonObject();
								// Stores the server's read time and reader locally, so screens
								// that reload records see the change.
								ContactRecordsDetailFragment.this.record.readTime = APIHelper.jsonString(fields.get("readTime"));
								ContactRecordsDetailFragment.this.record.readUserID = APIHelper.jsonInt(fields.get("readUserID"));
								ContactRecordsDetailFragment.this.record.save();
								// View changes belong on the UI thread, so hiding the button is
								// posted there.
								ContactRecordsDetailFragment.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ContactRecordsDetailFragment.this.markReadButton.setVisibility(View.GONE);
									}
								});
							}
						}
					});
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are found here because onActivityCreated, which runs later, writes into them.
		View v = inflater.inflate(R.layout.fragment_contact_record_detail, null);
		RelativeLayout boxContainer = (RelativeLayout) v.findViewById(R.id.contactContainer);
		this.relatedUserView = (TextView) v.findViewById(R.id.relatedUserName);
		this.contentView = (TextView) v.findViewById(R.id.content);
		this.attachmentView = (ImageView) v.findViewById(R.id.attachment);
		this.lastUpdateView = (TextView) v.findViewById(R.id.lastUpdateTime);
		this.markReadButton = (Button) v.findViewById(R.id.markReadButton);
		UIHelpers.setButtonStyle(this.markReadButton, getContext());
		return v;
	}
}
