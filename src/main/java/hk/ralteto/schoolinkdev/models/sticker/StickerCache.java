/*
 * Stores JSON text per identifier in the StickerCache table as a key-value cache. setCache updates
 * the row found by getCache or creates one, so each identifier keeps at most one row and the
 * latest json replaces the earlier text.
 */
package hk.ralteto.schoolinkdev.models.sticker;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "StickerCache")
public class StickerCache extends Model {
    @Column(unique = true)
    public String identifier;

    @Column
    public String contentJson;

    /**
     * Returns null when nothing is cached for this identifier.
     */
    public static StickerCache getCache(String identifier) {
        return new Select()
                .from(StickerCache.class)
                .where("identifier = ?", identifier)
                .executeSingle();
    }

    public static void setCache(String identifier, String json) {
        StickerCache cache = StickerCache.getCache(identifier);
        if (cache == null) {
            cache = new StickerCache();
            cache.identifier = identifier;
        }
        cache.contentJson = json;
        cache.save();
    }
}
