/*
 * Shows one album's photos in a grid. onViewCreated finds the grid; onActivityCreated builds the
 * image options, attaches the adapter to the photos list, then posts the default user's ID and the
 * album ID to /api/getAlbumPhotos. The photoImage paths in the response are gathered on the
 * callback's thread and swapped into photos on the UI thread before the adapter is notified.
 * getView and onItemClick both read that list by position and make each path absolute with
 * APIHttpClient.getAbsoluteUrl.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.messages.PhotoViewFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Grid of the photos of one album (arguments "albumID" and "albumName" from
 * PhotoAlbums.toBundle); a photo opens full screen.
 */
public class PhotosGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public GridView gridView;
    private PhotosGridAdapter adapter;
    /**
     * Photo paths relative to the API host.
     */
    private List<String> photos = new ArrayList<>();
    /**
     * Shared by every grid cell: images are cached in memory and on disk and turned by their EXIF
     * orientation.
     */
    private DisplayImageOptions displayOptions;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isAdded())
            return;

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        adapter = new PhotosGridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        FormBody.Builder builder = new FormBody.Builder();
        // Assumes a signed-in default user.
        builder.add("userID", Integer.toString(AppUser.getDefaultUser().userID));
        // A missing "albumID" argument is sent as 0, since getInt defaults to 0.
        builder.add("albumID", Integer.toString(getArguments().getInt("albumID")));

        // Hidden again in both callbacks, whether the server reports success or failure or the
        // request throws.
        showProgress();
        APIHttpClient.post("/api/getAlbumPhotos", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject object) {
                hideProgress();
                if (object.get("success").getAsBoolean()) {
                    JsonArray array = object.getAsJsonArray("data");
                    // Filled on the callback's thread and only handed to photos on the UI thread,
                    // so the adapter never reads a half-built list.
                    final List<String> loaded = new ArrayList<>();
                    for (int i = 0; i < array.size(); i++) {
                        loaded.add(APIHelper.jsonString(array.get(i).getAsJsonObject().get("photoImage")));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing first replaces the list rather than appending to it, so a
                            // repeated load does not repeat photos.
                            photos.clear();
                            photos.addAll(loaded);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // On failure the whole response is logged and the grid keeps what it had,
                    // which is nothing on a first load.
                    Slog.log(object.toString());
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // Only the spinner is cleared; the grid stays as it was and nothing is logged.
                hideProgress();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photos_grid, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = new Bundle();
        // The clicked position indexes photos just as getView does, so the opened photo is the
        // tapped one.
        args.putString("imageUrl", APIHttpClient.getAbsoluteUrl(photos.get(position)));
        PhotoViewFragment fragment = new PhotoViewFragment();
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so the album name comes back as the title after returning from a
        // photo.
        setTitle(getArguments().getString("albumName"));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (GridView) view.findViewById(R.id.photosGrid);
    }

    private class PhotosGridAdapter extends BaseAdapter {
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private ImageLoadingListener listener = new AnimateFirstDisplayListener();

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, since the photo paths carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused and only handed the new URL.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ui_photo_grid_item, parent, false);
            }
            SquareImageView image = (SquareImageView) convertView.findViewById(R.id.photoGridImage);
            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(photos.get(position)), image, displayOptions, listener);
            return convertView;
        }
    }
}
