package hk.ralteto.schoolinkdev.sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker pack as the sticker web page hands it to app.addWASticker; the JSON keys are the
 * field names, with the stickers under "stickers".
 */
public class StickerPack {
    public String identifier;
    public String name;
    public String publisher;
    public String trayImageFile;
    public String trayImageUrl;
    public String androidPlayStoreLink;
    public String iosAppStoreLink;
    public String publisherEmail;
    public String publisherWebsite;
    public String privacyPolicyWebsite;
    public String licenseAgreementWebsite;
    public String imageDataVersion;
    public boolean avoidCache;
    private List<Sticker> stickers;

    /**
     * Never null. A pack parsed without "stickers" gets an empty list, and later calls return the
     * same list, so additions to it are kept.
     */
    public List<Sticker> getStickers() {
        if (stickers == null) {
            stickers = new ArrayList<>();
        }
        return stickers;
    }
}
