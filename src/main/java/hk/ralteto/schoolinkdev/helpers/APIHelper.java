package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import okhttp3.FormBody;

public class APIHelper {
    /**
     * Returns the lowercase hex SHA-1 of the UTF-8 bytes, 40 characters long, or null if the
     * algorithm or encoding lookup fails.
     */
    public static String sha1Hex(String text) {
        try {
            MessageDigest md;

            md = MessageDigest.getInstance("SHA-1");

            md.update(text.getBytes("UTF-8"));
            byte[] sha1hash = md.digest();

            return toHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds one field per element, named name[index]: ids with [4, 7] gives ids[0]=4 and ids[1]=7,
     * and an empty list adds nothing.
     */
    public static void addIntegerList(FormBody.Builder builder, String name, List<Integer> values) {
        for (int i = 0; i < values.size(); i++)
            builder.add(name + "[" + i + "]", Integer.toString(values.get(i)));
    }

    protected static final char[] hexDigits = "0123456789abcdef".toCharArray();
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns the signed byte into 0..255 so the shift yields the high nibble; byte
            // -1 gives v 255 and the chars f, f.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String getApiBaseUrl(Context context) {
        String domain = getApiDomain(context);
        if (domain != null) {
            return "https://" + domain;
        }
        else {
            return null;
        }
    }

    public static String getApiDomain(Context context) {
        SharedPreferences prefs = PreferenceHelper.getSharedPreferences(context);
        int customerID = prefs.getInt("customerID", 0);

        // 0 is the getInt default, so it means no customer ID has been saved.
        if (customerID == 0) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    return bundle.getString("API_DOMAIN");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }
        else { //if have customer
            CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(context);
            return customerInfo.domainName;

        }
    }

    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // If the extracted extension maps to no type, this retries with all text after the
            // last dot in the URL, so a/b.png yields png.
            if (type == null && url.lastIndexOf(".") != -1) {
                extension = url.substring(url.lastIndexOf(".") + 1);
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        return type;
    }


    /**
     * Unlike sha1Hex, this rethrows failures as unchecked exceptions instead of returning null;
     * the result is 32 lowercase hex characters.
     */
    public static String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hex (md.digest(message.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }
    private static String hex (byte[] array) {
        StringBuilder sb = new StringBuilder (array.length * 2);
        for (byte b : array)
        {
            int intVal = b & 0xff;
            // Integer.toHexString drops the leading zero, so 0x0a alone would give a rather than
            // 0a.
            if (intVal < 0x10)
                sb.append ("0");  // append leading zeros.
            sb.append (Integer.toHexString (intVal));
        }
        return sb.toString ();
    }

    /**
     * Each json reader maps a missing element or JSON null to a default (false, 0.0f, 0 or the
     * empty string). Otherwise it uses Gson's getAs conversion, which can throw on incompatible
     * values.
     */
    public static boolean jsonBoolean(JsonElement element) {
        if(element != null && !element.isJsonNull()) {
            return element.getAsBoolean();
        }
        return false;
    }

    public static float jsonFloat(JsonElement element) {
        if(element != null && !element.isJsonNull()) {
            return element.getAsFloat();
        }
        return 0.0f;
    }

    public static int jsonInt(JsonElement element) {
        if(element != null && !element.isJsonNull()) {
            return element.getAsInt();
        }
        return 0;
    }

    /**
     * This returns an empty string rather than null, so callers need no null check.
     */
    public static String jsonString(JsonElement element) {
        if(element != null  && !element.isJsonNull()) {
            return element.getAsString();
        }
        return "";
    }
}
