/*
 * Shows an information screen with an image and an enter button. Views are looked up in
 * onViewCreated, which runs before onActivityCreated. onActivityCreated then attaches the click
 * listeners. When a current customer exists, it also loads pages and fetches the image from the
 * URL that CloudFrontHelper builds from the app setting's image file. Tapping the button pushes
 * the login screen, and tapping the image pushes the public page list.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PublicPageListFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppSetting;

public class InformationFragment extends BaseFragment implements View.OnClickListener {

    public ImageView informationImage;
    public Button enterButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tracker.setScreenName("Information");
        informationImage.setOnClickListener(this);
        enterButton.setOnClickListener(this);
        // With no current customer, pages are not loaded and the image keeps whatever the layout
        // gives it.
        if (application.getCurrentCustomer() != null) {
            AppManager.loadPages(null);
            AppSetting setting = AppSetting.defaultSetting();
            // AppSetting.defaultSetting may return null, and then no image is requested; a loaded
            // image is cached both in memory and on disk.
            if (setting != null) {
                ImageLoader.getInstance().displayImage(CloudFrontHelper.getUrl(getContext(), setting.informationImageFile), informationImage, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.app_name);
        disableSlidingMenu();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        informationImage = view.findViewById(R.id.informationImage);
        enterButton = view.findViewById(R.id.enterButton);
        UIHelpers.setButtonStyle(enterButton, getContext());
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id, and any id other than the two wired views falls through and
        // does nothing.
        int id = v.getId();
        if (id == R.id.enterButton)
            pushFragment(new LoginFragment());
        else if (id == R.id.informationImage)
            pushFragment(new PublicPageListFragment());
    }
}
