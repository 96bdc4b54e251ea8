/*
 * Drives the app through the photo album screens, with AppDriver and the Screens helpers, against
 * data kept by StandIn. A parent steps from a folder into a sub-folder and then into an album's
 * photos. A teacher creates an album: the empty-name error and the missing-cover toast come first,
 * then the album is saved with a cover. The saved album is checked by reading StandIn's snapshot
 * JSON.
 */
package hk.ralteto.schoolinkdev.portfolio;

import static hk.ralteto.schoolinkdev.portfolio.Screens.action;
import static hk.ralteto.schoolinkdev.portfolio.Screens.list;
import static hk.ralteto.schoolinkdev.portfolio.Screens.openMenu;
import static hk.ralteto.schoolinkdev.portfolio.Screens.rows;
import static hk.ralteto.schoolinkdev.portfolio.Screens.tapRow;
import static org.junit.Assert.assertEquals;

import android.widget.AdapterView;
import android.widget.EditText;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.albums.AddAlbumFragment;
import hk.ralteto.schoolinkdev.fragments.albums.AlbumGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.FolderGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.PhotosGridFragment;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

    @Test
    public void parentOpensAFolderInAFolderThenAnAlbumsPhotos() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        openMenu(app, "Photo albums");
        app.waitForScreen(FolderGridFragment.class);
        AdapterView<?> folders = list(app, R.id.albumFolderGrid);
        // Each row is given as the list of its texts. The top level shows two folders.
        assertEquals(Arrays.asList(Arrays.asList("School events"), Arrays.asList("Classes")), rows(folders));
        tapRow(app, folders, "School events");
        // The sub-folders appear in the same folder grid.
        assertEquals(Arrays.asList(Arrays.asList("Sports day"), Arrays.asList("Christmas party")), rows(list(app, R.id.albumFolderGrid)));
        tapRow(app, list(app, R.id.albumFolderGrid), "Christmas party");

        app.waitForScreen(AlbumGridFragment.class);
        AdapterView<?> albums = list(app, R.id.albumGrid);
        assertEquals(Arrays.asList(Arrays.asList("Christmas party")), rows(albums));
        tapRow(app, albums, "Christmas party");
        app.waitForScreen(PhotosGridFragment.class);
        AdapterView<?> photos = list(app, R.id.photosGrid);
        // The photo adapter's items are the image paths.
        assertEquals(Arrays.asList("/files/images/photo-christmas-1.png", "/files/images/photo-christmas-2.png"),
                Arrays.asList(photos.getAdapter().getItem(0), photos.getAdapter().getItem(1)));
        // The action bar takes the album's name as its title.
        assertEquals("Christmas party", app.activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void teacherCreatesAnAlbumWithACoverAfterLeavingTheNameEmpty() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openMenu(app, "Photo albums");
        tapRow(app, list(app, R.id.albumFolderGrid), "Classes");
        // The album grid is read before the action, so the new-album action runs from the Classes
        // album screen.
        list(app, R.id.albumGrid);
        action(app, R.id.action_new_album);
        AddAlbumFragment form = app.waitForScreen(AddAlbumFragment.class);
        EditText name = form.getView().findViewById(R.id.albumNameET);

        app.tap(R.id.sendButton);
        // With the name left empty, the form stops at the field error.
        assertEquals("This field is required", String.valueOf(name.getError()));
        name.setText("Swimming gala");
        app.tap(R.id.sendButton);
        // With a name but no cover, a toast asks for the cover picture.
        assertEquals("Please choose a cover picture.", ShadowToast.getTextOfLatestToast());
        Screens.pickPicture(app, form.getView().findViewById(R.id.chooseAlbumImage), "gala.png");
        app.tap(R.id.sendButton);

        // waitFor keeps checking until the helper stops returning null.
        JSONObject album = app.waitFor("the album stored", () -> album("Swimming gala"));
        assertEquals(1, album.getInt("published"));
        // The cover is stored under the new album's own id.
        assertEquals(album.getString("coverImage"), "/files/albums/" + album.getInt("albumID") + "/gala.png");
    }

    /** The album with the name, as the stand-in stores it, or null. */
    private static JSONObject album(String name) throws Exception {
        // Reads the albums array from StandIn's snapshot and matches on the exact name.
        JSONArray all = new JSONObject(StandIn.snapshot()).getJSONArray("albums");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("albumName").equals(name)) return all.getJSONObject(i);
        }
        // Null rather than an exception, so waitFor can keep polling.
        return null;
    }
}
