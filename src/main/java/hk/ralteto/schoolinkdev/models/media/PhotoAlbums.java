package hk.ralteto.schoolinkdev.models.media;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo album from /api/getAlbums, parsed with Gson.
 */
public class PhotoAlbums {
    public int albumID;
    public String albumName;

    /**
     * Relative path of the cover image.
     */
    public String coverImage;

    /**
     * Keeps the array's order; an empty array gives an empty list.
     */
    public static List<PhotoAlbums> handleJsonArray(JsonArray jsonArray) {
        List<PhotoAlbums> albums = new ArrayList<>();
        Gson gson = new Gson();
        for (int i = 0; i < jsonArray.size(); i++) {
            albums.add(gson.fromJson(jsonArray.get(i), PhotoAlbums.class));
        }
        return albums;
    }

    public String getAlbumName() {
        return albumName;
    }

    /**
     * The arguments of the album's photo grid: "albumID" and "albumName".
     */
    public Bundle toBundle() {
        // These keys must match the ones the photo grid reads.
        Bundle bundle = new Bundle();
        bundle.putInt("albumID", albumID);
        bundle.putString("albumName", albumName);
        return bundle;
    }
}
