/*
 * Shows a grid of photo albums that /api/getAlbums returns for the default user, narrowed to one
 * folder when the caller sets folder before pushing. onViewCreated finds the grid.
 * onActivityCreated then sets the title, creates the album list and adapter, and posts the
 * request. The success callback appends the parsed albums on the UI thread. Tapping an album
 * pushes PhotosGridFragment with that album's bundle, and the menu action pushes AddAlbumFragment.
 * The adapter holds the list and options only weakly, so the fragment's fields keep them alive.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.media.AlbumFolders;
import hk.ralteto.schoolinkdev.models.media.PhotoAlbums;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Fragment to show the grid of albums
 */
public class AlbumGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Assigned in onViewCreated, which runs before onActivityCreated uses it.
     */
    public GridView gridView;
    private AlbumGridAdapter adapter;
    /**
     * The same list object is handed to the adapter, so appending to it and notifying updates the
     * grid.
     */
    private List<PhotoAlbums> albums;
    private DisplayImageOptions displayOptions;

    // Current folder to show
    public AlbumFolders folder = null;

    public AlbumGridFragment() {
        ImageLoader.getInstance();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Titles with the folder's name when one is set, else with the generic album title.
        if (folder == null)
            setTitle(R.string.album_title);
        else
            setTitle(folder.getName());

        // A new list on each onActivityCreated, so a recreated view starts empty and fetches
        // again.
        albums = new ArrayList<>();

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(false);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        displayOptions = optionsBuilder.build();

        gridView.setOnItemClickListener(this);
        adapter = new AlbumGridAdapter(getActivity(), albums, displayOptions);
        gridView.setAdapter(adapter);

        // Start to fetch list of albums
        AppUser me = AppUser.getDefaultUser();

        FormBody.Builder builder = new FormBody.Builder();
        // userID is always sent; folderID is added only when a folder is set, e.g. folderID=7 for
        // folder 7.
        builder.add("userID", Integer.toString(me.userID));
        // Specified the folder which children need to fetch
        if (folder != null) {
            builder.add("folderID", Integer.toString(folder.folderID));
        }

        APIHttpClient.post("/api/getAlbums", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject object) {
                Slog.log(object.toString());

                // Only a true success flag adds items; otherwise the grid keeps its current
                // contents.
                if (object.get("success").getAsBoolean()) {
                    // Parse album object into list
                    final JsonArray array = object.getAsJsonArray("data");
                    // The list the adapter reads is changed on the UI thread, with the notice.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            albums.addAll(PhotoAlbums.handleJsonArray(array));
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            // Failures are ignored, leaving the grid as it was.
            @Override
            public void onException(int statusCode, Exception e) {

            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the host calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added earlier, so only the album_list menu shows.
        menu.clear();
        inflater.inflate(R.menu.album_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_grid, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Go to the particular album detail
        PhotoAlbums album = albums.get(position);

        PhotosGridFragment fragment = new PhotosGridFragment();
        fragment.setArguments(album.toBundle());

        pushFragment(fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_album) {
            Fragment fragment = new AddAlbumFragment();
            pushFragment(fragment);
        }

        // Falls through to super even after handling the new-album action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (folder == null)
            setTitle(R.string.album_title);
        else
            setTitle(folder.getName());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridView = view.findViewById(R.id.albumGrid);
    }

    /**
     * Reads the fragment's album list through weak references and renders one image-and-name cell
     * per album.
     */
    private static class AlbumGridAdapter extends BaseAdapter {

        private WeakReference<Activity> activityRef;
        private WeakReference<List<PhotoAlbums>> albumsRef;
        private WeakReference<DisplayImageOptions> optionsRef;
        private ImageLoadingListener listener = new AnimateFirstDisplayListener();
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public AlbumGridAdapter(Activity activity, List<PhotoAlbums> albumList, DisplayImageOptions options) {
            this.activityRef = new WeakReference<>(activity);
            this.albumsRef = new WeakReference<>(albumList);
            this.optionsRef = new WeakReference<>(options);
        }

        @Override
        public int getCount() {
            // Dereferences the weak list reference, relying on the fragment still holding the
            // list.
            return albumsRef.get().size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the album; onItemClick reads the album list itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a cell only when no recycled view exists, caching its child views in a tag
            // holder.
            if (convertView == null) {
                convertView = activityRef.get().getLayoutInflater().inflate(R.layout.ui_album_grid_item, null, false);
                holder = new ViewHolder();
                holder.image = convertView.findViewById(R.id.albumImage);
                holder.name = convertView.findViewById(R.id.albumName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PhotoAlbums album = albumsRef.get().get(position);
            holder.name.setText(album.getAlbumName());
            // The cover path is made absolute and loaded with the shared options and the
            // first-display animation listener.
            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(album.coverImage), holder.image, optionsRef.get(), listener);

            return convertView;
        }
    }

    /**
     * Caches a cell's image and name views so recycled cells skip findViewById.
     */
    static class ViewHolder {
        SquareImageView image;
        TextView name;
    }
}
