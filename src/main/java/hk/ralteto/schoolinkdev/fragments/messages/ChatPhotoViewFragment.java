/*
 * Adds a share action to the photo viewer and keeps a share intent for the shown image ready on
 * it. When the options menu is built, the fragment finds the ShareActionProvider and asks the
 * shared ImageLoader for imageUrl, a field it inherits. On load completion, SaveImageTask writes
 * the bitmap as a JPEG into the external cache dir under imageName, off the UI thread. It turns
 * the file into a FileProvider content URI, and back on the UI thread puts an ACTION_SEND intent
 * for that URI on the provider. imageName comes from the "imageName" argument, so it must be set
 * before the load completes.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ChatPhotoViewFragment extends PhotoViewFragment {
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Static, with weak references only, so a pending save does not hold the fragment's activity
     * or menu alive. If the context or name has been collected, the null shows up as a
     * NullPointerException below, which is caught and yields null.
     */
    private static class SaveImageTask extends AsyncTask<Bitmap, Void, String> {

        private WeakReference<Context> contextRef;
        private WeakReference<ShareActionProvider> shareProviderRef;
        private WeakReference<String> imageNameRef;

        public SaveImageTask(Context context, ShareActionProvider provider, String imageName) {
            contextRef = new WeakReference<>(context);
            shareProviderRef = new WeakReference<>(provider);
            imageNameRef = new WeakReference<>(imageName);
        }

        @Override
        protected String doInBackground(Bitmap... images) {
            try {
                // The same name is reused on every share, so an earlier copy is removed first.
                File file = new File(contextRef.get().getExternalCacheDir(),
                        imageNameRef.get());
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream out = new FileOutputStream(file);
                Bitmap bitmap = images[0];
                // Quality 100 is the highest JPEG setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                // getUriForFile needs a FileProvider whose authority is the package name plus
                // ".provider" and whose paths cover the external cache dir.
                return FileProvider.getUriForFile(contextRef.get(), contextRef.get().getPackageName() + ".provider", file).toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                // The read-grant flag lets the receiving app open the content URI without its own
                // storage access.
                Intent intent = new Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_STREAM, Uri.parse(result))
                        .setType("image/jpeg")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The menu may have been torn down while the file was written.
                ShareActionProvider provider = shareProviderRef.get();
                if (provider != null) {
                    provider.setShareIntent(intent);
                }
            }
        }
    }
    // ShareActionProvider implementation for sharing the image
    protected ShareActionProvider shareActionProvider;

    // image file name
    protected String imageName;

    /**
     * Only a completed load acts. If the load is cancelled or fails, no intent is set, and the
     * share item has nothing to send.
     */
    public void shareImage() {
        imageLoader.loadImage(imageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                new SaveImageTask(getActivity(), shareActionProvider, imageName).execute(bitmap);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }
        });

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must be non-null here, or this throws.
        this.imageName = getArguments().getString("imageName");
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.message_share, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        // The menu item's action provider must be the androidx ShareActionProvider, or the cast
        // fails.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        // The image is loaded and saved as soon as the menu exists, so the intent can be ready
        // before the user taps share.
        shareImage();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        // Without this, the host never calls onCreateOptionsMenu, so no share item or intent is
        // made.
        setHasOptionsMenu(true);
        return super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }



}
