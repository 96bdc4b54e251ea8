/*
 * Keeps the settings screen in step with shared preferences. onViewCreated finds the views; then
 * onActivityCreated fills them from the stored values, hides or shows the pop-up switch and the
 * password button, and only then registers this fragment as listener. Each change is written with
 * apply(). A language change recreates the activity, and a sound or vibration change also calls
 * updateDevice. The view fields must be set in onViewCreated before onActivityCreated runs, since
 * it uses them at once.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

/**
 * The preferences the app reads: language ("en", "zh_TW", "zh_CN"), notification sound,
 * vibration and message pop-ups. Sound and vibration also go to the server with the device
 * update, as after login. A new language applies when the activity is recreated, through
 * MyContextWrapper.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Parallel to LANGUAGE_BUTTONS: index i of one belongs with index i of the other, so "zh_TW"
     * at index 1 pairs with languageTraditionalChinese, and a new language must go at the same
     * index in both arrays.
     */
    private static final String[] LANGUAGES = {"en", "zh_TW", "zh_CN"};
    private static final int[] LANGUAGE_BUTTONS = {R.id.languageEnglish, R.id.languageTraditionalChinese, R.id.languageSimplifiedChinese};

    private SharedPreferences preferences;
    private RadioGroup languageGroup;
    private CompoundButton soundSwitch;
    private CompoundButton vibrationSwitch;
    private CompoundButton popupSwitch;
    private Button changePasswordButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isAdded())
            return;

        preferences = PreferenceHelper.getSharedPreferences(getActivity());

        // With nothing stored, the English button is checked; a stored value that is not in
        // LANGUAGES leaves no button checked.
        String language = preferences.getString("language", "en");
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(language)) {
                languageGroup.check(LANGUAGE_BUTTONS[i]);
            }
        }
        // When unset, sound and vibration default to on and pop-ups to off.
        soundSwitch.setChecked(preferences.getBoolean("notificationSound", true));
        vibrationSwitch.setChecked(preferences.getBoolean("notificationVibration", true));
        popupSwitch.setChecked(preferences.getBoolean("notificationPopup", false));

        // Pop-ups exist only for customers with the feature (AppManager.syncCustomerInfo turns the
        // preference off otherwise).
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(getActivity());
        // The hidden switch keeps its listener, but a gone view cannot be toggled, so the pop-up
        // preference is not changed from here.
        if (customer == null || !customer.androidPopupFeature) {
            popupSwitch.setVisibility(View.GONE);
        }
        AppUser user = AppUser.getDefaultUser();
        // Otherwise the button keeps the visibility from the layout and gets no click listener.
        if (customer != null && customer.allowChangePassword && user != null && user.canChangePassword()) {
            changePasswordButton.setVisibility(View.VISIBLE);
            changePasswordButton.setOnClickListener(this);
        }

        // Listeners are set after the stored values, so restoring them sends nothing.
        languageGroup.setOnCheckedChangeListener(this);
        soundSwitch.setOnCheckedChangeListener(this);
        vibrationSwitch.setOnCheckedChangeListener(this);
        popupSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < LANGUAGE_BUTTONS.length; i++) {
            // The saved value is read with an empty default, so with no language saved yet even
            // choosing English is stored and recreates the activity. Picking the saved value does
            // nothing, which stops the recreated screen from looping when it checks its button
            // again.
            if (LANGUAGE_BUTTONS[i] == checkedId && !LANGUAGES[i].equals(preferences.getString("language", ""))) {
                preferences.edit().putString("language", LANGUAGES[i]).apply();
                // Recreating rebuilds the activity so the new language takes effect; at most one
                // button id matches, so this runs once per change.
                getActivity().recreate();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        int id = button.getId();
        if (id == R.id.notificationSoundSwitch) {
            preferences.edit().putBoolean("notificationSound", isChecked).apply();
            updateDevice();
        } else if (id == R.id.notificationVibrationSwitch) {
            preferences.edit().putBoolean("notificationVibration", isChecked).apply();
            updateDevice();
        } else if (id == R.id.notificationPopupSwitch) {
            // Pop-ups are only stored locally; unlike sound and vibration, they do not call
            // updateDevice.
            preferences.edit().putBoolean("notificationPopup", isChecked).apply();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.changePasswordButton) {
            pushFragment(new ChangePasswordFragment());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        languageGroup = (RadioGroup) view.findViewById(R.id.languageGroup);
        soundSwitch = (CompoundButton) view.findViewById(R.id.notificationSoundSwitch);
        vibrationSwitch = (CompoundButton) view.findViewById(R.id.notificationVibrationSwitch);
        popupSwitch = (CompoundButton) view.findViewById(R.id.notificationPopupSwitch);
        changePasswordButton = (Button) view.findViewById(R.id.changePasswordButton);
        UIHelpers.setButtonStyle(changePasswordButton, getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.settings_title);
    }

    /**
     * Sends the new sound and vibration choices with the device, once the device is registered.
     */
    private void updateDevice() {
        // Without a UDID the server call is skipped, and the choice stays only in preferences.
        if (SystemHelper.hasUdid(getActivity())) {
            AppManager.updateUserDevice(getActivity(), SystemHelper.getUdid(getActivity()), SystemHelper.getPushToken(getActivity()));
        }
    }
}
