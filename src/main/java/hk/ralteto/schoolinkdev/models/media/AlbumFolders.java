package hk.ralteto.schoolinkdev.models.media;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo album folder from /api/getFolders, parsed with Gson; its children come from the
 * "subFolders" array through setSubFolders.
 */
public class AlbumFolders {
    public int folderID;
    public String folderName;
    public String folderNameChi;
    public String folderNameSChi;

    /**
     * Relative path of the folder's image.
     */
    public String folderImage;

    /**
     * Never null after setSubFolders; empty for a folder that holds albums.
     */
    public List<AlbumFolders> subFolders = new ArrayList<>();

    public String getName() {
        return LanguageHelper.pickLocalizedText(folderName, folderNameChi, folderNameSChi);
    }

    /**
     * Builds subFolders, and theirs in turn, from the folder's JSON "subFolders" array.
     */
    public void setSubFolders(JsonObject json) {
        // A fresh list, so calling this again replaces the children instead of adding to them.
        subFolders = new ArrayList<>();
        JsonElement children = json.get("subFolders");
        // A missing or non-array "subFolders" leaves the list empty.
        if (children != null && children.isJsonArray()) {
            for (JsonElement child : children.getAsJsonArray()) {
                // Each child is parsed and then walks its own "subFolders", so the tree is as deep
                // as the JSON nesting.
                AlbumFolders folder = new Gson().fromJson(child, AlbumFolders.class);
                folder.setSubFolders(child.getAsJsonObject());
                subFolders.add(folder);
            }
        }
    }
}
