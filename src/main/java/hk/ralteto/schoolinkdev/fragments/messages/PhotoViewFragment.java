/*
 * Opens one photo full screen. onCreate reads the "imageUrl" argument before any view exists, and
 * onCreateView inflates the layout, finds the image view and starts the load at once, caching in
 * memory and on disk and following EXIF orientation. Both fields are protected, so subclasses can
 * reach the URL and the image view.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;

/**
 * Full-screen view of one photo, loaded through UIL from the "imageUrl" argument (a remote URL or
 * a file:// URI).
 */
public class PhotoViewFragment extends BaseFragment {
    protected String imageUrl;
    protected ImageView photoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUrl = getArguments().getString("imageUrl");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_view, container, false);
        photoView = (ImageView) view.findViewById(R.id.photoView);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // The load starts on each view creation, so a rebuilt view asks for the image again and is
        // usually served from cache.
        ImageLoader.getInstance().displayImage(imageUrl, photoView, options);
        return view;
    }
}
