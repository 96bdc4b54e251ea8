/*
 * Lets the user name a new album, pick a cover image from the camera or gallery, and upload both
 * as a multipart form. onCreateView binds the views and routes both buttons to onClick.
 * onActivityCreated then builds the preview image options and the name validator. A tap on send
 * validates the name, requires a picked file, and calls uploadAlbum, which posts to
 * /rest/photoAlbums. The base picker reports each picked file through onGetImage, which only
 * previews it, while the upload reads the path back through getFilePath.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evtenex.android.common.libs.validator.Form;
import com.evtenex.android.common.libs.validator.Validate;
import com.evtenex.android.common.libs.validator.validator.NotEmptyValidator;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseImagePickerFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Fragment to add album
 */
public class AddAlbumFragment extends BaseImagePickerFragment implements View.OnClickListener {

    /**
     * Built in onActivityCreated: disk cache only, with EXIF orientation applied to the preview.
     */
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    // Album name edit text
    private EditText albumNameEditText;
    // Album cover image picker
    private Button chooseAlbumButton;

    private ImageView attachedImage;
    // Send button
    private Button sendButton;

    /**
     * Built by initForm around albumNameEditText, so the view must already be inflated.
     */
    private Form form;

    /**
     * Initialize validation
     */
    public void initForm() {
        // Works only after onCreateView has assigned albumNameEditText; onActivityCreated calls it
        // after view creation.
        form = new Form();
        Validate albumNameV = new Validate(albumNameEditText);
        albumNameV.addValidator(new NotEmptyValidator(getActivity()));
        form.addValidate(albumNameV);
    }

    /**
     * Upload album with its cover image
     */
    public void uploadAlbum() {
        // The spinner shown here is hidden in both callbacks, each time posted to the UI thread.
        showProgress();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // Form fields use the bracketed PhotoAlbums[...] names, and published is always sent as
        // "1".
        builder.addFormDataPart("PhotoAlbums[albumName]", albumNameEditText.getText().toString());
        builder.addFormDataPart("PhotoAlbums[published]", "1");

        // Add cover image to the multipart if a cover image path was chosen
        if (getFilePath() != null) {
            Slog.log(getFilePath());
            File imageFile = new File(getFilePath());
            // The part takes the file's own name and is declared as image/png whatever format was
            // picked.
            builder.addFormDataPart("PhotoAlbums[albumImage]", imageFile.getName(),
                    RequestBody.create(MediaType.parse("image/png"), imageFile));
        }

        MultipartBody requestData = builder.build();

        RestClient.post("/rest/photoAlbums", requestData, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject object) {
                // The callback may run off the UI thread, so the view change is posted with
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });

                // A 200 response is only logged; the screen stays open and shows no confirmation.
                if (statusCode == 200) {
                    Slog.log(object.toString());
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
                // The error dialog appears only when an exception object is present; a null
                // exception just hides the spinner.
                if (e != null) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(false);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        displayOptions = optionsBuilder.build();

        initForm();
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener and are told apart by view id.
        if (v.getId() == R.id.chooseAlbumImage) {
            showChoosePictureDialog();
        } else if (v.getId() == R.id.sendButton) {
            // The name must be non-empty. After that, a missing cover shows a toast and nothing is
            // sent.
            if (form.validate()) {
                // Check if need to select cover image for the album
                if (getFilePath() != null) {
                    uploadAlbum();
                } else {
                    Toast.makeText(getActivity(), R.string.choose_album_thumbnail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root.
        View rootView = inflater.inflate(R.layout.fragment_add_album, null);

        albumNameEditText = rootView.findViewById(R.id.albumNameET);

        chooseAlbumButton = rootView.findViewById(R.id.chooseAlbumImage);
        chooseAlbumButton.setOnClickListener(this);

        attachedImage = rootView.findViewById(R.id.attachedImage);

        sendButton = rootView.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(this);
        UIHelpers.setButtonStyle(sendButton, getContext());

        return rootView;
    }

    @Override
    public void onGetImage(String resultFilePath) {
        imageLoader.displayImage(Uri.fromFile(new File(resultFilePath)).toString(), attachedImage, displayOptions);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title comes back when this screen returns from the back
        // stack.
        setTitle(R.string.new_album_title);
    }

    @Override
    public void showChoosePictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.album_thumbnail_button).setItems(new String[]{
                this.getString(R.string.choose_image_camera),
                this.getString(R.string.choose_image_gallery)
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the first item (camera); any other index opens the gallery.
                if (which == 0) {
                    pickCameraImage();
                } else {
                    pickImage();
                }
            }
        });
        builder.show();
    }
}
