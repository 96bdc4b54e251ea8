/*
 * Base fragment that forwards navigation, title, progress, drawer, tab and file requests to its
 * host activity. Most calls cast the host to BaseActionBarActivity; file calls and the tab-policy
 * query cast it to MainActivity. The application reference is taken in onAttach, and the analytics
 * tracker in onActivityCreated, which also sets the initialised flag, so goToLanding and tracker
 * use need those lifecycle steps first. UI-changing calls go through runOnUiThread, which silently
 * drops work once the fragment is detached. Watermark overlays from showWatermark are kept in a
 * list and hidden and released on every pause, so a subclass that wants them back must call
 * showWatermark again after resuming.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.SelnoNorApplication;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.interfaces.ControlFragmentInterface;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.ui.ScreenWatermark;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class BaseFragment extends Fragment implements ControlFragmentInterface {
	/**
	 * Set in onAttach; null until the fragment is attached.
	 */
	protected SelnoNorApplication application;
	/**
	 * Filled in onActivityCreated from the application; stays null if the fragment was no longer
	 * added by then.
	 */
	protected Tracker tracker;
	/**
	 * Becomes true only after onActivityCreated passes its isAdded check; nothing here resets it.
	 */
	protected boolean _isInitialised = false;
	/**
	 * Overlays currently shown by showWatermark; emptied in onPause after each one is hidden.
	 */
	private ArrayList<ScreenWatermark> watermarks = new ArrayList<ScreenWatermark>();


	/**
	 * Runs on the caller's thread, unlike the runOnUiThread-wrapped helpers, and is a no-op when
	 * the fragment is detached.
	 */
	public void addFragment(Fragment fragment) {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).addContent(fragment);
		}
	}

	public void checkBackButtonState() {
		// The host is checked again inside the runnable because, when called off the UI thread,
		// the runnable is posted and may run after the fragment detaches.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity())
							.checkBackButtonState();
				}
			}
		});
	}

	public void disableSlidingMenu() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).disableDrawer();
				}
			}
		});
	}

	public void downloadFile(String url, String fileName) {
		if (getActivity() != null) {
			((MainActivity) getActivity()).downloadFile(url, fileName);
		}
	}

	public void enableSlidingMenu() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).enableDrawer();
				}
			}
		});
	}

	/**
	 * Casts getActivity() without a check, so call it only while attached to a
	 * BaseActionBarActivity host.
	 */
	public ActionBar getActionBar() {
		return ((BaseActionBarActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Depends on application from onAttach; the customer setting picks the host's main fragment,
	 * otherwise a fresh AppMenuFragment replaces the content.
	 */
	public void goToLanding() {
		if (application.getCustomer().isDefaultLandingPage()) {
			switchFragment(((BaseActionBarActivity) getActivity())
					.getMainFragment());
		} else {
			switchFragment(new AppMenuFragment());
		}
	}

	public void hideBackButton() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).hideBackButton();
				}
			}
		});
	}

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

	public boolean isInitialised() {
		return _isInitialised;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fragment no longer added skips setup, leaving tracker null and isInitialised false.
		if (!isAdded()) {
			return;
		}
        tracker = application.getTracker();
		_isInitialised = true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// onAttach precedes onActivityCreated, so application is ready for the tracker lookup
		// there.
		application = (SelnoNorApplication) getActivity().getApplication();
	}

	@Override
	public void onPause() {
		super.onPause();
		for (ScreenWatermark watermark : watermarks) {
			watermark.hide();
		}
		// Clearing drops the references so the next showWatermark starts from an empty list
		// instead of adding to hidden views.
		watermarks.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void openFile(String url, String fileName) {
		if (getActivity() != null) {
			((MainActivity) getActivity()).openFile(url, fileName, false);
		}
	}

	/**
	 * Called from page JavaScript; params must be a JSONObject with string keys url and fileName.
	 * A wrong type or missing key throws, is printed and swallowed, and the method returns null in
	 * every case.
	 */
	@JavascriptInterface
	public Object openFileWeb(Object params) {
		try {
			JSONObject jsonParams = (JSONObject) params;
			this.openFile(jsonParams.getString("url"),
					jsonParams.getString("fileName"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public void popFragment() {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).popContent();
		}
	}

	@Override
	public void pushFragment(Fragment fragment) {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).pushContent(fragment);
		}
	}

	public void runOnUiThread(Runnable runnable) {
		// Does nothing when detached or not added, so the wrapped work is dropped rather than
		// queued.
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(runnable);
		}
	}

	public void setSubTitle(final String subTitle) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity())
							.setSubTitle(subTitle);
				}

			}
		});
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

	public void showBackButton() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity()).showBackButton();
				}
			}
		});
	}

	public void showProgress() {
		// Defaults to the non-overlay progress style.
		showProgress(false);
	}

	public void showTab(int index) {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).showTab(index);
		}
	}

	public void showWatermark(String location) {
		// Three early exits: the setting is off, there is no default user, or the location is not
		// in the configured list.
		if (!AppSetting.defaultSetting().showWatermarkInApp)
			return;
		AppUser user = AppUser.getDefaultUser();
		if (user == null)
			return;
		String watermark = user.username.toUpperCase();
		// The setting is split on commas and matched exactly, so a list of home,news matches news,
		// but a list written as home, news does not, because the leading space is kept.
		if (Arrays.asList(
				AppSetting.defaultSetting().watermarkLocation.split(","))
				.contains(location)) {

			// Five rows of the upper-cased username repeated five times, at vertical positions
			// 0.25, 0.40, 0.55, 0.70 and 0.85, in grey at alpha 40 of 255 and rotated 30 degrees;
			// a second call before a pause adds five more.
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

	public void switchFragment(Fragment fragment) {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).switchContent(fragment);
		}
	}

	/**
	 * Returns false when detached instead of asking MainActivity.
	 */
	public boolean tabsEnabledForCustomer() {
		if (getActivity() != null) {
			return ((MainActivity) getActivity()).tabsEnabledForCustomer();
		} else {
			return false;
		}
	}

	public void setSubTitle(final int subTitle) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					((BaseActionBarActivity) getActivity())
							.setSubTitle(getString(subTitle));
				}

			}
		});
	}

	/**
	 * The resource id is resolved with getString inside the runnable, on the UI thread.
	 */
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

	/**
	 * downloadOnly is forwarded to MainActivity; the two-argument overload and openFileWeb both
	 * pass false.
	 */
	public void openFile(String url, String fileName, boolean downloadOnly) {
		if (getActivity() != null) {
			((MainActivity) getActivity()).openFile(url, fileName, downloadOnly);
		}
	}

	/**
	 * Passes -1 to the host's showTab; what that index means is decided by the host.
	 */
	public void showTab() {
		if (getActivity() != null) {
			((BaseActionBarActivity) getActivity()).showTab(-1);
		}
	}
}
