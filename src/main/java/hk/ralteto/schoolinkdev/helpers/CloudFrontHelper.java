package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;

/**
 * Turns a file path the server sends (logos, icons, photos, attachments) into a URL on the
 * current API host. A full http(s) URL is returned unchanged, so calling it twice is harmless.
 */
public class CloudFrontHelper {

    public static String getUrl(Context context, String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // "photos/a.jpg" and "/photos/a.jpg" both become the base URL followed by "/photos/a.jpg".
        // Null or empty paths are returned as they are.
        return APIHelper.getApiBaseUrl(context) + (path.startsWith("/") ? "" : "/") + path;
    }
}
