package hk.ralteto.schoolinkdev.sticker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.models.sticker.StickerCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serves sticker pack metadata, sticker lists and asset files for packs held in StickerCache.
 * Insert, update and delete are rejected.
 */
public class StickerContentProvider extends ContentProvider {
  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  private static final int      METADATA_CODE = 1;
  private static final int      METADATA_CODE_FOR_SINGLE_PACK = 2;
  private static final int      STICKERS_CODE = 3;
  private static final int      STICKER_ASSET_TYPE_SINGLE_FILE_CODE = 4;

  @Override
  public boolean onCreate() {
    final Context context = getContext();

    final String authority = getAuthority(getContext());
    // Provider creation fails at startup when the authority does not begin with the package name.
    if (!authority.startsWith(context.getPackageName())) {
      throw new IllegalStateException("your authority (" + authority +
          ") for the content provider should start with your package name: " + getContext().getPackageName());
    }

    //the call to get the metadata for the sticker packs.
    URI_MATCHER.addURI(authority, "metadata", METADATA_CODE);

    //the call to get the metadata for single sticker pack. * represent the identifier
    URI_MATCHER.addURI(authority, "metadata/*", METADATA_CODE_FOR_SINGLE_PACK);

    //gets the list of stickers for a sticker pack, * represent the identifier.
    URI_MATCHER.addURI(authority, "stickers/*", STICKERS_CODE);

    URI_MATCHER.addURI(authority, "stickers_asset/*/*", STICKER_ASSET_TYPE_SINGLE_FILE_CODE);
    return true;
  }

  /**
   * Answers the metadata of a single sticker pack and the sticker list of a pack.
   * The metadata URI for all packs yields null.
   */
  @Override
  public Cursor query(@NonNull Uri uri, @Nullable String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    final int code = URI_MATCHER.match(uri);
    if (code == METADATA_CODE) {
      return null;
    } else if (code == METADATA_CODE_FOR_SINGLE_PACK) {
      return queryPackMetadata(uri);
    } else if(code == STICKERS_CODE){
      return buildStickersCursor(uri);
    } else {
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }
  }

  /**
   * Builds the metadata cursor of the pack whose identifier is the last path segment.
   * @param uri the content uri for a {@link StickerPack}
   */
  private Cursor queryPackMetadata(@NonNull Uri uri) {
    final String identifier = uri.getLastPathSegment();
    // A missing cache is passed on as null. buildMetadataCursor catches the resulting exception
    // and returns an empty cursor.
    final StickerCache cache = StickerCache.getCache(identifier);
    return buildMetadataCursor(cache, uri);
  }

  /**
   * Builds a cursor of the stickers belonging to the pack whose identifier is the last path segment.
   * @param uri the content uri for a {@link StickerPack}
   */
  @NonNull
  private Cursor buildStickersCursor(@NonNull Uri uri) {
    final String identifier = uri.getLastPathSegment();
    // The consuming app reads these column names. Each row must supply its values in this order.
    final MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_file_url", "sticker_emoji"});
    StickerCache cache = StickerCache.getCache(identifier);
    if (cache != null) {
      try {
        StickerPack stickerPack = ContentFileParser.parseStickerPack(cache.contentJson);
        if (stickerPack != null) {
          for(Sticker s : stickerPack.getStickers()) {
            cursor.addRow(new Object[]{s.imageFileName, s.imageFileUrl, TextUtils.join(",", s.emojis)});
          }
        }
      } catch (Exception e) {
        // Parse failures are logged and give a cursor with no rows instead of an error.
        e.printStackTrace();
      }
    }
    // Lets observers registered on this uri be told of changes.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @NonNull
  private Cursor buildMetadataCursor(@NonNull StickerCache cache, @NonNull Uri uri) {
    // The values added below must follow this column order exactly, one per column.
    final MatrixCursor cursor = new MatrixCursor(
        new String[]{"sticker_pack_identifier",
            "sticker_pack_name",
            "sticker_pack_publisher",
            "sticker_pack_icon",
            "sticker_pack_icon_url",
            "android_play_store_link",
            "ios_app_download_link",
            "sticker_pack_publisher_email",
            "sticker_pack_publisher_website",
            "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website",
            "image_data_version",
            "whatsapp_will_not_cache_stickers",
        });
    try {
      StickerPack stickerPack = ContentFileParser.parseStickerPack(cache.contentJson);
      if (stickerPack != null) {
        MatrixCursor.RowBuilder builder = cursor.newRow();
        builder.add(stickerPack.identifier);
        builder.add(stickerPack.name);
        builder.add(stickerPack.publisher);
        builder.add(stickerPack.trayImageFile);
        builder.add(stickerPack.trayImageUrl);
        builder.add(stickerPack.androidPlayStoreLink);
        builder.add(stickerPack.iosAppStoreLink);
        builder.add(stickerPack.publisherEmail);
        builder.add(stickerPack.publisherWebsite);
        builder.add(stickerPack.privacyPolicyWebsite);
        builder.add(stickerPack.licenseAgreementWebsite);
        builder.add(stickerPack.imageDataVersion);
        // The flag is stored as 1 or 0 because cursor columns have no boolean type.
        builder.add(stickerPack.avoidCache ? 1 : 0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  /**
   * Returns the MIME type for the matched URI: a directory or item type built from the
   * authority for metadata and stickers, and image/webp or image/png for sticker assets.
   * @param uri the requested content uri
   * @return the desired type.
   */
  @Nullable
  @Override
  public String getType(@NonNull Uri uri) {
    final int matchCode = URI_MATCHER.match(uri);
    switch (matchCode) {
      case METADATA_CODE:
        return "vnd.android.cursor.dir/vnd." + getAuthority(getContext()) + ".metadata";
      case METADATA_CODE_FOR_SINGLE_PACK:
        return "vnd.android.cursor.item/vnd." + getAuthority(getContext()) + ".metadata";
      case STICKERS_CODE:
        return "vnd.android.cursor.dir/vnd." + getAuthority(getContext()) + ".stickers";
      case STICKER_ASSET_TYPE_SINGLE_FILE_CODE: {
        // Matches ".webp" anywhere in the uri, not only at the end. Every other asset is reported
        // as PNG.
        return uri.toString().contains(".webp") ? "image/webp" : "image/png";
      }
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
  }

  @Nullable
  @Override
  public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
    final int matchCode = URI_MATCHER.match(uri);
    // The mode argument is ignored. Asset files are always opened read-only, and any other uri
    // gets null.
    if (matchCode == STICKER_ASSET_TYPE_SINGLE_FILE_CODE) {
      return openStickerFile(uri);
    }
    return null;
  }

  /**
   * Returns the file descriptor for the tray icon or a sticker of a pack, downloading the file first.
   * @param uri stickers_asset uri with the pack identifier and the file name
   * @return the desired file in a {@link ParcelFileDescriptor} instance, or null if it is not found.
   * @throws IllegalArgumentException if the {@code uri} does not have exactly 3 segments or the identifier or file name is empty
   */
  private ParcelFileDescriptor openStickerFile(Uri uri) throws IllegalArgumentException {
    final List<String> segments = uri.getPathSegments();

    if (segments.size() != 3) {
      throw new IllegalArgumentException("path segments should be 3, uri is: " + uri);
    }
    // With three segments, index 0 is "stickers_asset", index 1 is the pack identifier and index 2
    // is the file name.
    String fileName = segments.get(segments.size() - 1);
    final String identifier = segments.get(segments.size() - 2);
    if (TextUtils.isEmpty(identifier)) {
      throw new IllegalArgumentException("identifier is empty, uri: " + uri);
    }

    if (TextUtils.isEmpty(fileName)) {
      throw new IllegalArgumentException("file name is empty, uri: " + uri);
    }

    StickerCache cache = StickerCache.getCache(identifier);
    try {
      // A null cache throws here and is caught below, so an unknown identifier returns null.
      StickerPack stickerPack = ContentFileParser.parseStickerPack(cache.contentJson);
      if (stickerPack != null) {
        // Only the pack's tray icon and the files in its sticker list are served. Any other name
        // returns null.
        if (fileName.equals(stickerPack.trayImageFile)) {
          return downloadStickerFile(stickerPack.trayImageFile, stickerPack.trayImageUrl);
        }
        for (Sticker sticker : stickerPack.getStickers()) {
          if (fileName.equals(sticker.imageFileName)) {
            return downloadStickerFile(sticker.imageFileName, sticker.imageFileUrl);
          }
        }
      }
    } catch (Exception e) {
      // Download and parse failures are logged and become a null descriptor.
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Downloads a sticker pack file and stores it in the local cache directory.
   *
   * @param fileName the desired asset
   * @param source the url to download the asset from
   * @return a read-only descriptor of the stored file
   * @throws IOException
   */
  private ParcelFileDescriptor downloadStickerFile(@NonNull String fileName, @NonNull String source) throws IOException, URISyntaxException {
    Slog.log(source);
    final OkHttpClient client = new OkHttpClient();
    final Request req = new Request.Builder().url(source).build();
    // The download runs synchronously on the calling thread and happens on every open. No earlier
    // copy is reused.
    final Response res = client.newCall(req).execute();
    if (!res.isSuccessful()) {
      throw new IOException("Failed to download file: " + res);
    }
    // A file with the same name overwrites the earlier copy in the cache directory.
    String cacheFilePath = getContext().getCacheDir() + File.separator + fileName;
    FileOutputStream fos = new FileOutputStream(cacheFilePath);
    // The whole response body is held in memory before it is written.
    fos.write(res.body().bytes());
    fos.close();
    File cache = new File(cacheFilePath);
    return ParcelFileDescriptor.open(cache, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(@NonNull Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public int delete(@NonNull Uri uri, @Nullable String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public boolean refresh(Uri uri, @Nullable Bundle extras, @Nullable CancellationSignal cancellationSignal) {
    return true;
  }

  public static String getAuthority(Context context) {
    return StickerHelper.getProviderAuthority(context);
  }
}
