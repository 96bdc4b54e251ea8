package hk.ralteto.schoolinkdev.sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * One sticker of a pack; the JSON keys are the field names.
 */
public class Sticker {
    public String imageFileName;
    public String imageFileUrl;
    /**
     * Empty, not null, when the JSON has no "emojis" key.
     */
    public List<String> emojis = new ArrayList<>();
}
