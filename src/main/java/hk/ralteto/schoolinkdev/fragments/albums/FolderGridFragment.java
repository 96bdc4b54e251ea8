/*
 * Browses album folders as a tree. The root instance has a null parentFolder; it posts
 * /api/getFolders, parses each item into AlbumFolders and fills that folder's subfolders from the
 * same JSON. Tapping a folder that has subfolders pushes another FolderGridFragment with
 * parentFolder set. Tapping a folder with none pushes AlbumGridFragment for that folder. A child
 * instance shows a copy of parentFolder.subFolders without a network call. Views are bound in
 * onViewCreated before onActivityCreated uses them, and the adapter holds the list only weakly.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.models.media.AlbumFolders;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Fragment to show the grid of folders or albums
 */
public class FolderGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public GridView gridView;
    private FolderGridAdapter adapter;
    /**
     * onActivityCreated replaces this with a fresh list that the adapter reads, so appending to it
     * changes the grid.
     */
    private List<AlbumFolders> folders = new ArrayList<>();
    /**
     * Null marks the root level; a parent instance sets it before pushing this one.
     */
    private AlbumFolders parentFolder = null;
    private DisplayImageOptions displayOptions;

    public FolderGridFragment() {
        ImageLoader.getInstance();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Root shows the generic album title; a child shows its parent folder's name.
        if (parentFolder == null)
            setTitle(R.string.album_title);
        else
            setTitle(parentFolder.getName());

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(false);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        displayOptions = optionsBuilder.build();

        gridView.setOnItemClickListener(this);
        // A new list bound to a new adapter, so a recreated view starts empty.
        folders = new ArrayList<>();
        adapter = new FolderGridAdapter(getActivity(), folders, displayOptions);
        gridView.setAdapter(adapter);

        // Fetch children of current folder
        if (parentFolder == null) {
            // The root request sends an empty form body with no parameters.
            FormBody.Builder builder = new FormBody.Builder();

            APIHttpClient.post("/api/getFolders", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
                @Override
                public void onGetData(int statusCode, JsonObject object) {
                    Slog.log(object.toString());

                    if (object.get("success").getAsBoolean()) {
                        // Parse JSON object items into list
                        JsonArray array = object.getAsJsonArray("data");
                        final List<AlbumFolders> results = new ArrayList<>();
                        // Each data item is parsed and then given its own raw JSON to build its
                        // children, so 3 items yield 3 top-level folders.
                        for (int i = 0; i < array.size(); i++) {
                            // Builds the full result list off the UI thread, before the adapter's
                            // list is touched.
                            AlbumFolders albumFolder = APIHttpClient.parseObject(array.get(i).getAsJsonObject(),
                                    AlbumFolders.class);
                            results.add(albumFolder);
                            albumFolder.setSubFolders(array.get(i).getAsJsonObject());
                        }

                        // Show folders; the list the adapter reads is changed on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                folders.addAll(results);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                // Failures are ignored; the grid stays empty.
                @Override
                public void onException(int statusCode, Exception e) {

                }
            });
        } else {
            // A child copies its parent's subfolders at once and posts only the refresh to the UI
            // thread.
            folders.addAll(parentFolder.subFolders);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_folder_grid, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        AlbumFolders albumFolder = folders.get(position);

        // Open the sub folders if any, otherwise show the albums of the folder
        if (albumFolder.subFolders.size() != 0) {
            FolderGridFragment fragment = new FolderGridFragment();
            // The new fragment reads parentFolder in onActivityCreated, so it must be set before
            // pushing.
            fragment.parentFolder = albumFolder;
            fragment.folders = albumFolder.subFolders;
            pushFragment(fragment);
        } else {
            AlbumGridFragment fragment = new AlbumGridFragment();
            // AlbumGridFragment sends this folder's ID when fetching, so only its albums appear.
            fragment.folder = albumFolder;
            pushFragment(fragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the same title as onActivityCreated when the screen resumes.
        if (parentFolder == null)
            setTitle(R.string.album_title);
        else
            setTitle(parentFolder.getName());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridView = view.findViewById(R.id.albumFolderGrid);
    }

    /**
     * Renders one image-and-name cell per folder from weakly held references to the activity, list
     * and options.
     */
    private static class FolderGridAdapter extends BaseAdapter {

        private WeakReference<Activity> activityRef;
        private WeakReference<List<AlbumFolders>> foldersRef;
        private WeakReference<DisplayImageOptions> optionsRef;
        private ImageLoadingListener listener = new AnimateFirstDisplayListener();
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public FolderGridAdapter(Activity activity, List<AlbumFolders> folderList, DisplayImageOptions options) {
            this.activityRef = new WeakReference<>(activity);
            this.foldersRef = new WeakReference<>(folderList);
            this.optionsRef = new WeakReference<>(options);
        }

        @Override
        public int getCount() {
            // Depends on the fragment still holding the list behind the weak reference.
            return foldersRef.get().size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the folder; onItemClick indexes the folders list
            // itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates only when no recycled view is supplied, storing the child views in a tag
            // holder.
            if (convertView == null) {
                convertView = activityRef.get().getLayoutInflater().inflate(R.layout.ui_album_folder_grid_item, null, false);
                holder = new ViewHolder();
                holder.image = convertView.findViewById(R.id.folderImage);
                holder.name = convertView.findViewById(R.id.folderName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AlbumFolders folder = foldersRef.get().get(position);
            holder.name.setText(folder.getName());
            // The folder image path is made absolute before loading, with the first-display
            // animation listener.
            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(folder.folderImage), holder.image, optionsRef.get(), listener);

            return convertView;
        }
    }

    /**
     * Caches a cell's image and name views for reuse across recycled cells.
     */
    static class ViewHolder {
        SquareImageView image;
        TextView name;
    }
}
