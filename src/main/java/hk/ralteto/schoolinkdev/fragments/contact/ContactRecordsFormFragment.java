/*
 * Collects and submits a new contact record: a chosen related user, free text and an optional
 * picture. onActivityCreated loads the related users into two parallel lists, relatedUsers and
 * studentNames, whose indexes match the spinner positions. The attach button offers camera or
 * gallery through the image-picker base class, and onGetImage previews the result. Once the form
 * validates, the send button opens a password dialog whose result goes to submitRecord.
 * submitRecord builds a multipart request and posts it; on success it stores the returned record
 * and closes the screen after a message, and either callback hides the progress indicator on the
 * UI thread.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evtenex.android.common.libs.validator.Form;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseImagePickerFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ContactRecordsFormFragment extends BaseImagePickerFragment implements View.OnClickListener {
	/**
	 * Display names for the spinner, kept in step with relatedUsers index by index. The list is
	 * created in the constructor so onActivityCreated can clear and refill it.
	 */
	public List<String> studentNames;
	public List<AppUser> relatedUsers;
	public AppUser user;
	public Spinner studentSpinner;
	public EditText contentInput;
	public Button attachButton;
	public ImageView attachedImageView;
	public Button sendButton;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	/**
	 * Built by initForm; isFormValid reads it, so initForm must have run first.
	 */
	private Form validationForm;

	public ContactRecordsFormFragment() {
		this.studentNames = new ArrayList();
		this.imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Takes the typed password and sends only its MD5 hex digest as "password"; when no field was
	 * provided, the empty string is digested instead. The related user is the relatedUsers entry
	 * at the spinner's selected position, so the list must not be empty; the send button's enabled
	 * state guards this.
	 */
	public void submitRecord(String signature) {
		showProgress();
		int userId = AppUser.getDefaultUser().userID;
		int relatedUserId = this.relatedUsers.get(this.studentSpinner.getSelectedItemPosition()).userID;
		MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		builder.addFormDataPart("ContactRecords[submitUserID]", Integer.toString(userId));
		builder.addFormDataPart("ContactRecords[relatedUserID]", Integer.toString(relatedUserId));
		builder.addFormDataPart("ContactRecords[content]", this.contentInput.getText().toString());
		builder.addFormDataPart("password", APIHelper.md5Hex(signature));
		// An attachment part is added only when the picker base class reports a file path. The
		// part reuses the file's own name and is declared as image/png.
		if (getFilePath() != null) {
			Slog.log(getFilePath());
			File resizedImage = new File(getFilePath());
			builder.addFormDataPart("ContactRecords[attachmentFile]", resizedImage.getName(), RequestBody.create(MediaType.parse("image/png"), resizedImage));
		}
		APIHttpClient.post("/api/contactSubmitRecord", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onException(int code, Exception exception) {
				// Progress is hidden on this path as well as on the data path, so the screen does
				// not stay busy after a failure.
				ContactRecordsFormFragment.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ContactRecordsFormFragment.this.hideProgress();
					}
				});
				// Dialogs appear only when an exception object is present: 403 gives the record
				// error, 500 the no-class error, and any other code the network error. For
				// example, a 404 with an exception shows the network error.
				if (exception != null) {
					if (code == 403) {
						UIHelpers.showMessageDialog(ContactRecordsFormFragment.this.getActivity(), R.string.contact_records_error_title, R.string.contact_records_error_message, null);
					} else if (code == 500) {
						UIHelpers.showMessageDialog(ContactRecordsFormFragment.this.getActivity(), R.string.error_title, R.string.contact_records_error_no_class, null);
					} else {
						UIHelpers.showMessageDialog(ContactRecordsFormFragment.this.getActivity(), R.string.network_error_title, R.string.network_error_message, null);
					}
					exception.printStackTrace();
				}
			}

			@Override
			public void onGetData(int code, JsonObject json) {
				ContactRecordsFormFragment.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ContactRecordsFormFragment.this.hideProgress();
					}
				});
				// Replies with any code other than 200 only hide the progress indicator.
				if (code == 200) {
					// A 200 reply with success false shows the not-saved message and leaves the
					// screen and its input as they are.
					if (!json.get("success").getAsBoolean()) {
						UIHelpers.showMessageDialog(ContactRecordsFormFragment.this.getActivity(), R.string.contact_records_error_title, R.string.contact_records_error_not_saved, null);
						return;
					}
					// The saved record from the reply is stored locally before the success message
					// appears; the screen pops only when that message's action runs.
					ContactRecords.handleJsonObject(json.get("data").getAsJsonObject());
					UIHelpers.showMessageDialog(ContactRecordsFormFragment.this.getActivity(), R.string.contact_records_success_title, R.string.contact_records_success_message, new Runnable() {
						@Override
						public void run() {
							ContactRecordsFormFragment.this.popFragment();
						}
					});
				}
			}
		});
	}

	public void initForm() {
		this.validationForm = new Form();
	}

	public boolean isFormValid() {
		return this.validationForm.validate();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.contact_records_create_title);
		DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
		imageBuilder.cacheInMemory(false);
		imageBuilder.cacheOnDisk(true);
		imageBuilder.considerExifParams(true);
		this.imageOptions = imageBuilder.build();
		// Initialization is requested before the default and related users are read below.
		this.application.ensureInitialized();
		this.user = AppUser.getDefaultUser();
		this.relatedUsers = AppUser.getRelatedUsers();
		// Cleared first so that running this again on the same instance does not duplicate names.
		this.studentNames.clear();
		for (AppUser relatedUser : this.relatedUsers) {
			this.studentNames.add(relatedUser.getName());
		}
		// With no related users, non-hidden users pick themselves. Both lists get the same entry
		// at index 0, so spinner positions still match relatedUsers. If the tab is hidden and the
		// list is empty, the spinner is empty and the send button is disabled.
		if (!this.user.hideUserTab() && this.relatedUsers.size() <= 0) {
			this.relatedUsers.add(0, this.user);
			this.studentNames.add(0, this.user.getName());
		}
		// The adapter wraps studentNames itself, so the spinner stays matched to relatedUsers only
		// while both lists are changed together.
		ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, this.studentNames);
		this.studentSpinner.setAdapter(adapter);
		this.attachButton.setOnClickListener(this);
		this.sendButton.setOnClickListener(this);
		// Disabled when no user can be chosen, which keeps submitRecord from indexing an empty
		// list.
		this.sendButton.setEnabled(!this.relatedUsers.isEmpty());
		// Runs last; isFormValid depends on the form it creates.
		initForm();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chooseAttachment) {
			showChoosePictureDialog();
		} else if (v.getId() == R.id.sendButton && isFormValid()) {
			UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.contact_records_confirm_title, R.string.contact_records_confirm_message, new UIHelpers.ConfirmPasswordInterface() {
				@Override
				public void run() {
					// The dialog's plain run path has no field, so it submits with an empty
					// password.
					onPasswordConfirmed(null);
				}

				@Override
				public void onPasswordConfirmed(EditText passwordField) {
					// Hides the keyboard tied to the field, then submits the field's text.
					if (passwordField != null) {
						UIHelpers.hideKeyboard(ContactRecordsFormFragment.this.getContext(), passwordField.getWindowToken());
						ContactRecordsFormFragment.this.submitRecord(passwordField.getText().toString());
						return;
					}
					ContactRecordsFormFragment.this.submitRecord("");
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contact_record_form, null);
		RelativeLayout boxContainer = (RelativeLayout) v.findViewById(R.id.contactContainer);
		this.studentSpinner = (Spinner) v.findViewById(R.id.selectStudent);
		this.contentInput = (EditText) v.findViewById(R.id.content);
		this.attachButton = (Button) v.findViewById(R.id.chooseAttachment);
		this.attachedImageView = (ImageView) v.findViewById(R.id.attachedImage);
		this.sendButton = (Button) v.findViewById(R.id.sendButton);
		UIHelpers.setButtonStyle(this.sendButton, getContext());
		return v;
	}

	@Override
	public void onGetImage(String resultFilePath) {
		// Previews the picked file through a file URI, using the disk-only image options.
		this.imageLoader.displayImage(Uri.fromFile(new File(resultFilePath)).toString(), this.attachedImageView, this.imageOptions);
	}

	@Override
	public void showChoosePictureDialog() {
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
		adBuilder.setTitle(R.string.contact_records_choose_attachment).setItems(new String[]{getString(R.string.choose_image_camera), getString(R.string.choose_image_gallery)}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is the camera entry and any other index the gallery, matching the order
				// of the array above.
				if (which == 0) {
					ContactRecordsFormFragment.this.pickCameraImage();
				} else {
					ContactRecordsFormFragment.this.pickImage();
				}
			}
		});
		adBuilder.show();
	}
}
