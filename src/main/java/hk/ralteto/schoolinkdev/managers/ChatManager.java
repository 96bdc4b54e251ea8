/*
 * Sends chat requests to the server as form posts and stores the replies through the chat models'
 * parsers. Most calls go through completionCallback. It requires HTTP 200 and success true, runs a
 * per-endpoint JsonHandler that stores the data, and only then calls onSuccess; anything else ends
 * in onFailure. messagesCallback is the handler shared by both message fetches. createMessage
 * builds a multipart request from a LocalChatMessages and hands the parsed ChatMessages to its own
 * callback before onSuccess. getFilePathAndName does no network work: it turns a picked Uri into a
 * readable path and a display name.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Chat server calls. Fetched groups, users and messages are stored through the chat models'
 * own parsers; the callbacks then run on OkHttp threads.
 */
public class ChatManager {

    /**
     * On success, onMessageCreated comes first with the stored message and then onSuccess;
     * otherwise onFailure is called alone.
     */
    public interface CreateMessageCallback {
        void onSuccess();

        void onFailure();

        void onMessageCreated(ChatMessages message);
    }

    /**
     * A picked file's local path and display name. A content Uri has no path of its own, so with
     * copyToCache its bytes are copied into the cache directory first (without it, [0] is the Uri
     * text). Null when the file cannot be read.
     */
    public static String[] getFilePathAndName(Context context, Uri uri, boolean copyToCache) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            String path = uri.getPath();
            return new String[]{path, new File(path).getName()};
        }

        String name = null;
        // Only the display-name column is asked for; a null or empty cursor leaves name null,
        // which the fallback below handles.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        // When the provider gives no usable display name, the Uri's last path segment is used
        // instead.
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        // Keeps only the final path component, so a name such as "dir/x.jpg" becomes "x.jpg" and
        // the cache copy below lands directly in the cache directory.
        name = new File(name).getName();
        if (!copyToCache) {
            return new String[]{uri.toString(), name};
        }

        // The copy is named after the display name, so a later file picked with the same name
        // replaces the earlier copy.
        File file = new File(context.getCacheDir(), name);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // A provider can return a null stream; that is treated as an unreadable file.
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KB chunks until read returns -1; the finally block closes both
                // streams even when a write throws.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return new String[]{file.getAbsolutePath(), name};
    }

    /**
     * Sends a message written on this device, with its attachment if it has one. The server
     * returns the stored message, which carries localID so the pending copy is dropped.
     */
    public static void createMessage(final LocalChatMessages localMessage, final CreateMessageCallback listener) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("userID", Integer.toString(localMessage.userID));
        builder.addFormDataPart("groupID", Integer.toString(localMessage.groupID));
        // Null content is sent as an empty string, so the content part is always present.
        builder.addFormDataPart("content", localMessage.content != null ? localMessage.content : "");
        builder.addFormDataPart("localID", String.valueOf(localMessage.getId()));
        // The attachment part is added only for a non-empty path; its type defaults to
        // application/octet-stream and its name to the path's last component.
        if (localMessage.attachmentPath != null && !localMessage.attachmentPath.isEmpty()) {
            File file = new File(localMessage.attachmentPath);
            String type = localMessage.attachmentType != null ? localMessage.attachmentType : "application/octet-stream";
            String name = localMessage.attachmentName != null && !localMessage.attachmentName.isEmpty() ? localMessage.attachmentName : file.getName();
            // OkHttp reads the file when the request body is written, so the file at
            // attachmentPath must still exist while the request is sent.
            builder.addFormDataPart("attachment", name, RequestBody.create(MediaType.parse(type), file));
        }

        APIHttpClient.post("/api/createChatMessage", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject response) {
                ChatMessages message = null;
                try {
                    // Both HTTP 200 and success true are needed. A missing or mistyped field
                    // throws, is logged, and leaves message null, which leads to onFailure.
                    if (statusCode == HttpURLConnection.HTTP_OK && response.get("success").getAsBoolean()) {
                        AppUser user = AppUser.findUser(localMessage.userID);
                        message = ChatMessages.createOrUpdateMessage(user, response.get("data").getAsJsonObject());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Listeners are called outside the try, so an exception thrown by a listener is
                // not caught and turned into an extra onFailure.
                if (message != null) {
                    listener.onMessageCreated(message);
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                listener.onFailure();
            }
        });
    }

    /**
     * The group's messages.
     */
    public static void fetchMessages(final int userID, int groupID, final AppManager.CompletionCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(userID));
        builder.add("groupID", Integer.toString(groupID));
        APIHttpClient.post("/api/getChatMessages", builder.build(), messagesCallback(userID, listener));
    }

    /**
     * The user's new messages in all groups since the last one stored; the server clears what it
     * holds as pending for the user.
     */
    public static void fetchChatMessagesAndResetPending(final int userID, final AppManager.CompletionCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(userID));
        // The time of the newest stored message is sent so that only later messages come back.
        builder.add("lastUpdateTime", ChatMessages.getLastUpdateTime());
        APIHttpClient.post("/api/getPendingChatMessages", builder.build(), messagesCallback(userID, listener));
    }

    public static void markMessagesRead(int userID, int groupID, List<Integer> messageIDs, final AppManager.CompletionCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(userID));
        builder.add("groupID", Integer.toString(groupID));
        // Each id is sent as a repeated messageIDs[] field; an empty list sends no ids at all.
        for (Integer messageID : messageIDs) {
            builder.add("messageIDs[]", Integer.toString(messageID));
        }
        // The handler is empty because the response carries nothing to store; a success:true reply
        // simply leads to onSuccess.
        APIHttpClient.post("/api/markChatMessagesRead", builder.build(), completionCallback(listener, new JsonHandler() {
            @Override
            public void handle(JsonObject response) {
            }
        }));
    }

    /**
     * The user's groups; groups no longer listed are removed with their messages.
     */
    public static void fetchChatGroups(int userID, final AppManager.CompletionCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(userID));
        APIHttpClient.post("/api/getChatGroups", builder.build(), completionCallback(listener, new JsonHandler() {
            @Override
            public void handle(JsonObject response) {
                ChatGroups.handleJSONArray(response.get("data").getAsJsonArray());
            }
        }));
    }

    /**
     * The people the user can chat with.
     */
    public static void fetchChatContacts(int userID, final AppManager.CompletionCallback listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(userID));
        APIHttpClient.post("/api/getChatUsers", builder.build(), completionCallback(listener, new JsonHandler() {
            @Override
            public void handle(JsonObject response) {
                ChatUsers.handleJSONArray(response.get("data").getAsJsonArray());
            }
        }));
    }

    /**
     * Stores one endpoint's successful response. It runs inside completionCallback's try block, so
     * any exception it throws becomes onFailure.
     */
    private interface JsonHandler {
        void handle(JsonObject response);
    }

    /**
     * Used by both message fetches: each reply's data array is stored against the AppUser found
     * for userID.
     */
    private static APIHttpClient.FutureCallback<JsonObject> messagesCallback(final int userID, final AppManager.CompletionCallback listener) {
        return completionCallback(listener, new JsonHandler() {
            @Override
            public void handle(JsonObject response) {
                JsonArray data = response.get("data").getAsJsonArray();
                ChatMessages.handleJSONArray(AppUser.findUser(userID), data);
            }
        });
    }

    // onSuccess after the handler stored a success:true response; onFailure otherwise.
    private static APIHttpClient.FutureCallback<JsonObject> completionCallback(final AppManager.CompletionCallback listener, final JsonHandler handler) {
        return new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject response) {
                // Set only after the handler returns normally, so a throwing handler still ends in
                // onFailure.
                boolean stored = false;
                try {
                    if (statusCode == HttpURLConnection.HTTP_OK && response.get("success").getAsBoolean()) {
                        handler.handle(response);
                        stored = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (stored) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }

            // Network failures, and any other failures APIHttpClient reports here, also end in
            // onFailure.
            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                listener.onFailure();
            }
        };
    }
}
