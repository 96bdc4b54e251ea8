package hk.ralteto.schoolinkdev.sticker;

import com.google.gson.Gson;

public class ContentFileParser {

    /**
     * Reads a pack stored by StickerCache; bad JSON throws JsonSyntaxException.
     */
    public static StickerPack parseStickerPack(String json) {
        // A null or empty string gives null, not an exception.
        return new Gson().fromJson(json, StickerPack.class);
    }
}
