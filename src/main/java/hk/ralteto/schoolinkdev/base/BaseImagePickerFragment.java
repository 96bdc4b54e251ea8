/*
 * Abstract fragment that gets one image from the camera or the gallery through the multipicker
 * library and hands its path to the subclass's onGetImage. Each pick first checks its runtime
 * permission. When the permission is missing, it is requested, and the pick restarts from
 * onRequestPermissionsResult if granted. The camera's output path is kept in filePath and saved
 * and restored across recreation, so a rebuilt camera picker can be reinitialised before the
 * result is submitted. Results arrive in onImagesChosen, which overwrites filePath with the chosen
 * image's path.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import hk.ralteto.schoolinkdev.R;

import java.util.List;

public abstract class BaseImagePickerFragment extends BaseFragment implements
		ImagePickerCallback {

	private CameraImagePicker cameraImagePicker;
	private ImagePicker imagePicker;

	/**
	 * Camera output path between pickCameraImage and the result, then the chosen image's path;
	 * persisted under pickerPath.
	 */
	private String filePath;

	/**
	 * Returns true only if CAMERA is already granted; otherwise it requests it under code 4098 and
	 * the caller stops, since onRequestPermissionsResult restarts the camera pick.
	 */
	private boolean checkCameraPermission() {
		int permission = ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.CAMERA);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA },
					4098);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Same pattern for storage: request code 4097 leads back to pickImage once granted.
	 */
	private boolean checkStoragePermission() {
		int permission = ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					4097);
			return false;
		} else {
			return true;
		}
	}

	public String getFilePath() {
		return filePath;
	}

	public abstract void onGetImage(String filePath);

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restores the path saved by onSaveInstanceState so a camera result arriving after
		// recreation can still be read.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("pickerPath")) {
				filePath = savedInstanceState.getString("pickerPath");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// PICK_IMAGE_DEVICE marks a gallery result and PICK_IMAGE_CAMERA a camera result; if the picker was lost with a
			// recreated fragment it is rebuilt here.
			if (requestCode == Picker.PICK_IMAGE_DEVICE) {
				if (imagePicker == null) {
					imagePicker = new ImagePicker(this);
					imagePicker.setImagePickerCallback(this);
				}
				imagePicker.submit(data);
			} else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
				if (cameraImagePicker == null) {
					cameraImagePicker = new CameraImagePicker(this);
					cameraImagePicker.setImagePickerCallback(this);
					// Only a rebuilt picker needs the saved path; an existing one already holds it
					// from pickImage.
					cameraImagePicker.reinitialize(filePath);
				}
				System.out.println("it will submit");
				cameraImagePicker.submit(data);
			}
		}
	}

	@Override
	public void onError(String message) {
	}

	/* Picker callback below */
	@Override
	public void onImagesChosen(List<ChosenImage> images) {
		// An empty list changes nothing and does not call onGetImage; with several images only the
		// first is used.
		if (images.size() > 0) {
			filePath = images.get(0).getOriginalPath();
			onGetImage(filePath);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 4097:
			// Only the first grant result is checked because each request asks for a single
			// permission; a denial ends the flow silently.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickImage();
			}
			break;
		case 4098:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickCameraImage();
			}
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null path is stored as null and read back as null on restore.
		outState.putString("pickerPath", filePath);
		super.onSaveInstanceState(outState);
	}

	public void pickCameraImage() {
		if (checkCameraPermission()) {
			cameraImagePicker = new CameraImagePicker(this);
			cameraImagePicker.setCacheLocation(CacheLocation.EXTERNAL_CACHE_DIR);
			cameraImagePicker.setImagePickerCallback(this);
			cameraImagePicker.shouldGenerateMetadata(false);
			cameraImagePicker.shouldGenerateThumbnails(false);
			// pickImage returns the path the camera will write to, kept for reinitialisation after
			// recreation.
			filePath = cameraImagePicker.pickImage();
		}
	}

	public void pickImage() {
		if (checkStoragePermission()) {
			imagePicker = new ImagePicker(this);
			imagePicker.setCacheLocation(CacheLocation.EXTERNAL_CACHE_DIR);
			imagePicker.setImagePickerCallback(this);
			imagePicker.shouldGenerateMetadata(false);
			imagePicker.shouldGenerateThumbnails(false);
			imagePicker.pickImage();
		}
	}

	public void showChoosePictureDialog() {
		AlertDialog.Builder photoAlertBuilder = new AlertDialog.Builder(
				getActivity());
		photoAlertBuilder
				.setTitle(R.string.album_thumbnail_button)
				.setItems(
						new String[] {
								getString(R.string.choose_image_camera),
								getString(R.string.choose_image_gallery) },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int index) {
								// Item order follows the array: index 0 is the camera entry, any
								// other index the gallery.
								if (index == 0) {
									pickCameraImage();
								} else {
									pickImage();
								}
							}
						});
		photoAlertBuilder.show();
	}
}
