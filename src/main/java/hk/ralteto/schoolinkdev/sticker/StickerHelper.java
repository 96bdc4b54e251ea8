package hk.ralteto.schoolinkdev.sticker;

import android.content.Context;

public class StickerHelper {

    /**
     * The authority of StickerContentProvider: the package name plus ".stickercontentprovider".
     * The manifest declares the provider under the same authority.
     */
    public static String getProviderAuthority(Context context) {
        // Changing the suffix without changing the manifest means the provider cannot be resolved.
        return context.getPackageName() + ".stickercontentprovider";
    }
}
