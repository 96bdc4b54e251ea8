package hk.ralteto.schoolinkdev.models;

import java.io.Serializable;

/**
 * One tab of the main tab bar: its label and icon resources and the badge count shown on it.
 */
public class TabData implements Serializable {
    /**
     * These are resource ids rather than resolved text or drawables, so the object serializes
     * without a Context.
     */
    private int text;
    private int image;
    private int badgeCount;

    public TabData(int text, int image, int badgeCount) {
        this.text = text;
        this.image = image;
        this.badgeCount = badgeCount;
    }

    /**
     * A string resource id.
     */
    public int getText() {
        return text;
    }

    /**
     * A drawable resource id.
     */
    public int getImage() {
        return image;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    /**
     * Only the badge changes after construction.
     */
    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }
}
