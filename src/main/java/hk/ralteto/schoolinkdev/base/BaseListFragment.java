/*
 * List-fragment counterpart of BaseFragment with a subset of the same host-forwarding helpers:
 * titles, progress, tabs, push and switch navigation, and the username watermark. Unlike
 * BaseFragment, it assigns application in onActivityCreated and only while the fragment is still
 * added, so the field stays null before that. UI changes pass through runOnUiThread, which drops
 * work once detached. Watermark overlays are hidden and forgotten on each pause.
 */
package hk.ralteto.schoolinkdev.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import hk.ralteto.schoolinkdev.SelnoNorApplication;
import hk.ralteto.schoolinkdev.interfaces.ControlFragmentInterface;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.ui.ScreenWatermark;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseListFragment extends ListFragment implements
ControlFragmentInterface {
	/**
	 * Null until onActivityCreated runs while the fragment is added.
	 */
	protected SelnoNorApplication application;
	private ArrayList<ScreenWatermark> watermarks = new ArrayList<ScreenWatermark>();


	public void hideProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).hideProgress();
				}
			}
		});
	}

	public void hideTab() {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).hideTab();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fragment no longer added returns early, leaving application null.
		if (!isAdded()) {
			return;
		}
		application = (SelnoNorApplication) getActivity().getApplication();
		application.getTracker();
	}

	@Override
	public void onPause() {
		super.onPause();
		for (ScreenWatermark watermark : watermarks) {
			watermark.hide();
		}
		// Emptied so the hidden views are not kept or hidden again after the pause.
		watermarks.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Unlike the guarded helpers, this casts getActivity() directly, so call it only while
	 * attached.
	 */
	@Override
	public void pushFragment(Fragment fragment) {
		((BaseActionBarActivity) getActivity()).pushContent(fragment);
	}

	public void runOnUiThread(Runnable runnable) {
		// Does nothing when detached or not added; wrapped work is dropped rather than queued.
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(runnable);
		}
	}

	public void setTitle(final String title) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().setTitle(title);
				}
			}
		});
	}

	public void showProgress() {
		showProgress(false);
	}

	/**
	 * Calls the host's no-argument showTab, whereas BaseFragment.showTab() passes -1.
	 */
	public void showTab() {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).showTab();
		}
	}

	public void showWatermark(String location) {
		if (!AppSetting.defaultSetting().showWatermarkInApp)
			return;
		AppUser user = AppUser.getDefaultUser();
		if (user == null)
			return;
		String watermark = user.username.toUpperCase();
		// Locations are matched exactly against the comma-split setting, with no spaces trimmed.
		if (Arrays.asList(
				AppSetting.defaultSetting().watermarkLocation.split(","))
				.contains(location)) {

			// Same layout as BaseFragment: five rows from 0.25 to 0.85 in steps of 0.15; each call
			// adds five more views until the next pause clears them.
			for (int i = 0; i < 5; i++) {
				ScreenWatermark watermarkView = new ScreenWatermark(getActivity());
				watermarkView.setVerticalPosition(0.25f + i * 0.15f);
				watermarkView.setTextColor(Color.argb(40, 128, 128, 128));
				watermarkView.setTextSize(22);
				watermarkView.setText(watermark + " " + watermark + " " + watermark + " "
						+ watermark + " " + watermark);
				watermarkView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				watermarkView.setRotation(30f);
				watermarks.add(watermarkView);
				watermarkView.show();
			}
		}
	}

	/**
	 * Casts getActivity() without a check, so it needs an attached BaseActionBarActivity host.
	 */
	public void switchFragment(Fragment fragment) {
		((BaseActionBarActivity) getActivity()).switchContent(fragment);
	}

	public void setTitle(final int title) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().setTitle(getString(title));
				}
			}
		});
	}

	/**
	 * overlayMode is forwarded unchanged; showProgress() passes false.
	 */
	public void showProgress(final boolean overlayMode) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity())
							.showProgress(overlayMode);
				}
			}
		});
	}

}
