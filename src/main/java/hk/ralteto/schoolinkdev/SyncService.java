package hk.ralteto.schoolinkdev;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;

/**
 * Brings the signed-in user's data up to date: the information pages, message types, then (unless the extra
 * "fetchMessages" is false, as right after a login that just stored the users) the user and the
 * related users, then every user's messages of each message type their user type receives. Each
 * change is announced on "hk.selnonor.network.data.action" with one extra whose value is its
 * own name: UPDATED_MESSAGE_TYPES, UPDATED_RELATED_USERS, UPDATED_MESSAGES (sent once the message
 * requests are done, even when some failed, so lists stop refreshing) and FORCE_LOGOUT (the server
 * no longer knows the user).
 */
public class SyncService extends Service {

    public static final String ACTION = "hk.selnonor.network.data.action";
    public static final String UPDATED_MESSAGE_TYPES = "UPDATED_MESSAGE_TYPES";
    public static final String UPDATED_MESSAGES = "UPDATED_MESSAGES";
    public static final String UPDATED_RELATED_USERS = "UPDATED_RELATED_USERS";
    public static final String FORCE_LOGOUT = "FORCE_LOGOUT";

    /**
     * A null intent counts as having no extras.
     */
    public static boolean hasIntentExtra(Intent intent, String name) {
        return intent != null && intent.hasExtra(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // With no stored user there is nothing to sync, so this start ends at once.
        if (AppUser.getDefaultUser() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        APIHttpClient.getInstance().loadConfig(this);

        // The information pages the side menu's page items open.
        AppManager.loadPages(null);
        AppManager.refreshMessageTypes(new AppManager.UpdateCallback() {
            @Override
            public void onUpdated() {
                broadcast(UPDATED_MESSAGE_TYPES);
            }
        });

        // A null intent or a missing extra means a full sync.
        boolean fetchUsers = intent == null || intent.getBooleanExtra("fetchMessages", true);
        if (!fetchUsers) {
            // Skips the user refresh and fetches messages for the users already stored.
            fetchMessages(startId);
            return START_NOT_STICKY;
        }

        // Only not-found is acted on; after a failure the stored user is kept.
        AppManager.refreshDefaultUser(new AppManager.GetUserInfoCallback() {
            @Override
            public void onNotFound() {
                broadcast(FORCE_LOGOUT);
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess() {
            }
        });
        // Messages wait for the related users either way, so any newly stored user is included.
        AppManager.refreshRelatedUsers(new AppManager.UpdateCallback() {
            @Override
            public void onUpdated() {
                broadcast(UPDATED_RELATED_USERS);
            }
        }, new AppManager.CompletionCallback() {
            @Override
            public void onFailure() {
                fetchMessages(startId);
            }

            @Override
            public void onSuccess() {
                fetchMessages(startId);
            }
        });
        // Not restarted if killed; the next start runs a fresh sync.
        return START_NOT_STICKY;
    }

    /**
     * POST /api/getMessageList (userID, messageTypeID) for each user and message type; the
     * messages go through Messages.handleMultipleMessages.
     */
    private void fetchMessages(final int startId) {
        final List<String[]> requests = new ArrayList<>();
        for (AppUser user : AppUser.getAllUsers()) {
            AppUserTypes userType = user.getUserType();
            if (userType == null || userType.messageTypes == null) {
                continue;
            }
            // messageTypes holds comma-separated IDs with blanks and spaces dropped, so "3, 5,,"
            // yields 3 and 5.
            for (String messageTypeID : userType.messageTypes.split(",")) {
                if (!messageTypeID.trim().isEmpty()) {
                    requests.add(new String[]{Integer.toString(user.userID), messageTypeID.trim()});
                }
            }
        }
        // With no requests, no callback would ever bring the count to zero, so the sync finishes
        // here.
        if (requests.isEmpty()) {
            finishMessages(startId);
            return;
        }

        // Each reply or failure counts down once, and whichever ends last broadcasts and stops; it
        // is atomic because callbacks may run on different threads.
        final AtomicInteger remaining = new AtomicInteger(requests.size());
        for (final String[] request : requests) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("userID", request[0]);
            builder.add("messageTypeID", request[1]);
            APIHttpClient.post("/api/getMessageList", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
                @Override
                public void onGetData(int statusCode, JsonObject response) {
                    try {
                        JsonElement data = response.get("data");
                        if (data != null && data.isJsonArray() && data.getAsJsonArray().size() > 0) {
                            // A missing, non-array or empty data field stores nothing.
                            Messages.handleMultipleMessages(Integer.parseInt(request[0]), data.getAsJsonArray());
                        }
                    } finally {
                        // Counting down in finally means a reply that throws still counts down, so
                        // the finish still comes.
                        if (remaining.decrementAndGet() == 0) {
                            finishMessages(startId);
                        }
                    }
                }

                @Override
                public void onException(int statusCode, Exception e) {
                    e.printStackTrace();
                    if (remaining.decrementAndGet() == 0) {
                        finishMessages(startId);
                    }
                }
            });
        }
    }

    private void finishMessages(int startId) {
        broadcast(UPDATED_MESSAGES);
        // stopSelf(startId) leaves the service running if a newer start has arrived in the
        // meantime.
        stopSelf(startId);
    }

    private void broadcast(String extra) {
        Intent intent = new Intent(ACTION);
        // Restricted to this app's package, so only its own receivers get the broadcast.
        intent.setPackage(getPackageName());
        // Receivers test which extra is present; its value just repeats the name.
        intent.putExtra(extra, extra);
        sendBroadcast(intent);
    }
}
