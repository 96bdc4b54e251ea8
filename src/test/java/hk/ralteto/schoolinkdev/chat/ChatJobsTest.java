package hk.ralteto.schoolinkdev.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ModifyChatGroupFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ChatPhotoViewFragment;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.ChatService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandIn;

/** Chat (jobs.md §5): the teacher (1001) chats in "Class 5A parents" (301) with the parent (1002). */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Test
    public void chatTabListsTheGroupsWithUnreadCountsAndSearchFiltersThem() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        ChatListFragment list = openChatTab(app);

        // the pinned group first; each with its last message and its unread count
        List<List<String>> rows = rows(list.getListView());
        // rows() reads only the attached child views, so these positions hold only while every
        // group fits on screen.
        assertEquals(2, rows.size());
        assertEquals("Staff room", rows.get(0).get(0));
        assertTrue(rows.get(0).toString(), rows.get(0).contains("Lee Ka Yan: The staff meeting is moved to 4 pm."));
        // The last text of a row is its unread count.
        assertEquals("1", last(rows.get(0)));
        assertEquals("Class 5A parents", rows.get(1).get(0));
        assertTrue(rows.get(1).toString(), rows.get(1).contains("Wong Mei Ling: Thank you, Mr Chan!"));
        assertEquals("1", last(rows.get(1)));

        SearchView search = (SearchView) menuItem(app, R.id.message_search).getActionView();
        // submit=false filters as the query is typed. settle() lets the filter run before the rows
        // are read.
        search.setQuery("staff", false);
        app.settle();
        assertEquals(1, rows(list.getListView()).size());
        assertEquals("Staff room", rows(list.getListView()).get(0).get(0));
    }

    @Test
    public void conversationShowsEarlierMessagesMarksThemReadAndSendsText() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        ChatMessageFragment chat = openGroup(app, "Class 5A parents");

        List<String> shown = AppDriver.texts(chat.getView());
        assertTrue(shown.toString(), shown.contains("Welcome to the class 5A parents group."));
        assertTrue(shown.toString(), shown.contains("Thank you, Mr Chan!"));
        // Opening the conversation marks earlier messages read; 402 is one of them.
        assertTrue(readBy(message(402)).contains(1001));

        app.type(R.id.messageField, "See you at the parents' evening.");
        app.tap(R.id.sendButton);

        JsonObject sent = messageWith("See you at the parents' evening.");
        assertEquals(1001, sent.get("userID").getAsInt());
        assertEquals(301, sent.get("groupID").getAsInt());
        // shown once (the group's topic echoes it and ChatService drops the user's own), no longer pending
        app.waitFor("the sent message", () -> !AppDriver.texts(chat.getView()).contains("Sending…"));
        shown = AppDriver.texts(chat.getView());
        // Exactly one row with the text: the echo from the group's topic must not add a second.
        assertEquals(shown.toString(), 1, shown.stream().filter("See you at the parents' evening."::equals).count());
        assertEquals("", ((EditText) app.activity.findViewById(R.id.messageField)).getText().toString());
    }

    @Test
    public void aMessageSentOfflineStaysPendingAndGoesOnceTheNetworkIsBack() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        ChatMessageFragment chat = openGroup(app, "Class 5A parents");

        // Stopping the server alone is not enough. evictAll() drops OkHttp's pooled keep-alive
        // connections, so the send cannot succeed over a socket opened earlier.
        StandIn.stop();
        APIHttpClient.getHttpClient().connectionPool().evictAll();
        try {
            app.type(R.id.messageField, "Is the meeting still on?");
            app.tap(R.id.sendButton);
            assertTrue(AppDriver.texts(chat.getView()).contains("Sending…"));
        } finally {
            // Restarted in finally so the server is running again even if the pending check fails.
            StandIn.start();
        }
        // a second notice while the resend still runs does not send it again
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two connectivity notices come back to back. messageWith() below fails if the text was
        // stored twice, which is what shows the second notice did not resend.
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.settle();

        assertEquals(1001, messageWith("Is the meeting still on?").get("userID").getAsInt());
        app.waitFor("the resent message", () -> !AppDriver.texts(chat.getView()).contains("Sending…"));
    }

    @Test
    public void aFilePickedFromTheDocumentPickerIsSentAsAnAttachment() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        ChatMessageFragment chat = openGroup(app, "Class 5A parents");

        // The file is handed over as a file Uri; see pickable().
        pickAttachment(app, "File", Uri.fromFile(pickable(app, "notes.pdf", "%PDF-1.4 notes".getBytes("UTF-8"))));
        assertTrue(AppDriver.texts(chat.getView()).contains("notes.pdf"));
        app.type(R.id.messageField, "The notes");
        app.tap(R.id.sendButton);

        JsonObject sent = messageWith("The notes");
        assertEquals("notes.pdf", sent.get("attachmentName").getAsString());
        assertEquals("application/pdf", sent.get("attachmentType").getAsString());
        // The stored file is fetched back and compared with the bytes written by pickable().
        assertEquals("%PDF-1.4 notes", AppDriver.fetch("https://eagles.school.test" + sent.get("attachmentPath").getAsString()));
        app.waitFor("the file row", () -> !AppDriver.texts(chat.getView()).contains("Sending…")
                && AppDriver.texts(chat.getView()).contains("notes.pdf"));
    }

    @Test
    public void aPhotoFromTheGalleryIsSentThenOpensFullScreenAndSharesAsAJpeg() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        ChatMessageFragment chat = openGroup(app, "Class 5A parents");

        // A 40×30 bitmap encoded as PNG, so the stored attachment type is expected to be
        // image/png.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffcc0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        pickAttachment(app, "Gallery", Uri.fromFile(pickable(app, "class.png", png.toByteArray())));
        app.waitFor("the photo preview", () -> app.activity.findViewById(R.id.attachedImage).getVisibility() == View.VISIBLE);
        app.tap(R.id.sendButton);

        // lastAttachment() returns null until the upload is stored, which keeps the wait polling.
        JsonObject sent = app.waitFor("the photo on the stand-in", () -> lastAttachment(301, 1001));
        assertEquals("image/png", sent.get("attachmentType").getAsString());

        // the photo's row (the newest, at position 0) opens the full-screen view
        RecyclerView messages = chat.getView().findViewById(R.id.recyclerView);
        View image = app.waitFor("the photo row", () -> {
            // Position 0 is the newest row. Returning null while it still shows "Sending…" keeps
            // waiting for the uploaded image view.
            View row = messages.findViewHolderForAdapterPosition(0).itemView;
            return AppDriver.texts(row).contains("Sending…") ? null : row.findViewById(R.id.iv_image);
        });
        image.performClick();
        ChatPhotoViewFragment photo = app.waitForScreen(ChatPhotoViewFragment.class);
        assertEquals("https://eagles.school.test" + sent.get("attachmentPath").getAsString(), photo.getArguments().getString("imageUrl"));

        // the share menu offers the photo as a JPEG that the receiving app may read
        menuItem(app, R.id.menu_item_share);
        // menuItem() above only waits for the share item to be visible. Its result is not needed.
        Intent share = app.waitFor("the share intent", () -> {
            // Reflection reaches appcompat's hidden ActivityChooserModel. The test fails with a
            // reflection error if that class or its methods change name.
            Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
            Method get = model.getDeclaredMethod("get", Context.class, String.class);
            Method intent = model.getDeclaredMethod("getIntent");
            get.setAccessible(true);
            intent.setAccessible(true);
            // the chooser's model is shared: an earlier screen's share intent may stand there until the photo's replaces it
            Intent shared = (Intent) intent.invoke(get.invoke(null, app.activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
            // Only an intent carrying EXTRA_STREAM counts, so an earlier text share in the shared
            // model keeps the wait going.
            return shared != null && shared.hasExtra(Intent.EXTRA_STREAM) ? shared : null;
        });
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // Without the read grant, the receiving app could not open the content Uri.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (Cursor file = app.activity.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // The display name stays the picked file's name even though the shared type is
            // image/jpeg.
            assertEquals("class.png", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertTrue(file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }

    @Test
    public void aMessageTheSchoolPublishesShowsInTheOpenConversationThroughChatService() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        ChatMessageFragment chat = openGroup(app, "Class 5A parents");
        String topic = "/chatMessages/" + APIHttpClient.getInstance().getSchoolLinkKey() + "/301";
        // Waits up to 10000 ms for the subscription. A message published before ChatService
        // subscribes would never reach the open conversation.
        assertTrue("ChatService did not subscribe to " + topic, StandIn.awaitSubscription(topic, 10000));

        int id = StandIn.sendChatMessage(1002, 301, "Running late, sorry.");

        app.waitFor("the live message", () -> AppDriver.texts(chat.getView()).contains("Running late, sorry."));
        app.settle();
        // settle() first, so the mark-read call made on arrival has reached the server before
        // _readBy is read.
        assertTrue(readBy(message(id)).contains(1001));

        // leaving the conversation stops the service; the list shows the message (read or not: the
        // device push may store it as unread after the open conversation marked it read)
        app.activity.onBackPressed();
        ChatListFragment list = app.waitForScreen(ChatListFragment.class);
        // The next stopped service is ChatService, stopped when the conversation is left.
        assertEquals(ChatService.class.getName(), shadowOf(app.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        app.settle();
        // Index 1 is "Class 5A parents": "Staff room" is listed first.
        List<String> row = rows(list.getListView()).get(1);
        assertTrue(row.toString(), row.contains("Wong Mei Ling: Running late, sorry."));
    }

    /** Messages of a sender this device does not know, stored without a type: a file of unknown type, then a photo. */
    @Test
    public void attachmentsOfAnUnknownSenderWithoutATypeOpen() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        ChatMessageFragment chat = openGroup(app, "Class 5A parents");
        // Both messages share messageID 9900 and come from user 1099. The first path has an
        // unrecognised extension and the second is a PNG.
        for (String path : new String[]{"/files/chat/9900/notes.zz9", "/files/images/user-1002.png"}) {
            ChatMessages sent = new ChatMessages();
            sent.messageID = 9900;
            sent.groupID = 301;
            sent.userID = 1099;
            sent.content = "From a former member";
            sent.attachmentPath = sent.attachmentThumbPath = path;
            sent.attachmentName = "notes.zz9";
            sent.lastUpdateTime = "2030-01-15 10:00:00";
            // Delivered as a broadcast carrying a ChatMessages extra, with no network round trip.
            app.activity.sendBroadcast(new Intent("hk.selnonor.chat.service.action").putExtra("chatMessage", sent));
            app.settle();
        }
        RecyclerView messages = chat.getView().findViewById(R.id.recyclerView);
        assertTrue(AppDriver.texts(messages).contains("From a former member"));
        // Position 1 is the older file message. The click only has to complete without throwing.
        // Position 0, the photo, must open the photo view.
        messages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_image).performClick();
        app.settle();
        messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_image).performClick();
        app.waitForScreen(ChatPhotoViewFragment.class);
    }

    @Test
    public void tappingAChatNotificationOpensItsConversation() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openChatTab(app);
        int id = StandIn.sendChatMessage(1002, 301, "Please call me back.");

        // the tray hands the FCM data (every value a string) to the launcher activity
        Intent tap = new Intent(app.activity, app.activity.getClass());
        // Keys starting with "_" are skipped. They hold arrays such as _readBy, and Gson's
        // getAsString() throws on an array of more than one element.
        tap.putExtra("google.message_id", "0:1");
        tap.putExtra("chat", "1");
        tap.putExtra("status", "unread");
        // Every stored field becomes a string extra, matching the FCM data map the tray hands
        // over.
        for (Map.Entry<String, JsonElement> kv : message(id).entrySet()) {
            if (!kv.getKey().startsWith("_")) tap.putExtra(kv.getKey(), kv.getValue().getAsString());
        }
        // The tap is delivered to the running activity through onNewIntent, not by starting a new
        // one.
        app.controller.newIntent(tap);
        app.settle();

        ChatMessageFragment chat = app.waitForScreen(ChatMessageFragment.class);
        assertEquals("Class 5A parents", app.activity.getSupportActionBar().getTitle());
        app.waitFor("the new message", () -> AppDriver.texts(chat.getView()).contains("Please call me back."));
    }

    @Test
    public void anAdminCreatesAGroupThenRenamesItThroughTheWebForm() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openChatTab(app);

        clickMenu(app, R.id.add_chat_group);
        String page = app.loadedUrl(webView(app));
        assertTrue(page, page.matches("https://web\\.school\\.test/en/chat/addChatGroup\\?access_token=\\w+&userID=1001"));
        // the token stays out of the log
        String token = page.replaceFirst(".*access_token=(\\w+).*", "$1");
        // No line logged under Slog.TAG may contain the token.
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag(Slog.TAG)) assertFalse(line.msg, line.msg.contains(token));
        int groupID = submitGroupForm(app, page, "Sports day helpers");
        ChatListFragment list = app.waitForScreen(ChatListFragment.class);
        app.settle();
        // The new group is expected as the third row, after the two existing ones.
        assertEquals("Sports day helpers", rows(list.getListView()).get(2).get(0));

        openGroup(app, "Sports day helpers");
        clickMenu(app, R.id.edit_chat_group);
        page = app.loadedUrl(webView(app));
        // The edit address carries the group ID taken from the link returned by the create form.
        assertTrue(page, page.matches("https://web\\.school\\.test/en/chat/editChatGroup/" + groupID + "/\\?access_token=\\w+&userID=1001"));
        submitGroupForm(app, page, "Sports day volunteers");
        app.waitForScreen(ChatMessageFragment.class);
        app.activity.onBackPressed();
        list = app.waitForScreen(ChatListFragment.class);
        app.settle();
        assertEquals("Sports day volunteers", rows(list.getListView()).get(2).get(0));
    }

    // ---- acting on the screens ----

    private static ChatListFragment openChatTab(AppDriver app) {
        TabLayout tabs = app.activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Clicks every tab whose texts include "Chat", with no break after the first.
            if (AppDriver.texts(tabs.getTabAt(i).view).contains("Chat")) tabs.getTabAt(i).view.performClick();
        }
        app.settle();
        return app.waitForScreen(ChatListFragment.class);
    }

    private static ChatMessageFragment openGroup(AppDriver app, String name) {
        // Reuses the list when it is already shown, so the tab is not clicked again.
        ChatListFragment list = app.shown() instanceof ChatListFragment ? (ChatListFragment) app.shown() : openChatTab(app);
        ListView view = list.getListView();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (AppDriver.texts(view.getChildAt(i)).contains(name)) {
                // Children are only the visible rows, so the adapter position is the first visible
                // position plus the child index.
                view.performItemClick(view.getChildAt(i), view.getFirstVisiblePosition() + i, 0);
            }
        }
        app.settle();
        return app.waitForScreen(ChatMessageFragment.class);
    }

    private static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(AppDriver.texts(list.getChildAt(i)));
        return rows;
    }

    private static String last(List<String> texts) {
        // Throws on an empty list.
        return texts.get(texts.size() - 1);
    }

    /** A visible item of the toolbar's menu. */
    private static MenuItem menuItem(AppDriver app, int id) {
        Toolbar toolbar = app.activity.findViewById(R.id.toolbar);
        // The wait ends once the item exists and is visible. The resource entry name only labels
        // the wait.
        return app.waitFor("menu item " + app.activity.getResources().getResourceEntryName(id), () -> {
            MenuItem item = toolbar.getMenu().findItem(id);
            return item != null && item.isVisible() ? item : null;
        });
    }

    private static void clickMenu(AppDriver app, int id) {
        menuItem(app, id);
        // menuItem() first waits until the item is visible, then the click goes through the
        // activity's menu handling.
        shadowOf(app.activity).clickMenuItem(id);
        app.settle();
    }

    private static WebView webView(AppDriver app) {
        ModifyChatGroupFragment page = app.waitForScreen(ModifyChatGroupFragment.class);
        return page.getView().findViewById(R.id.webView);
    }

    /** Plays the web form: posts it to the stand-in, then follows the link of the page it answers. */
    private static int submitGroupForm(AppDriver app, String page, String name) throws Exception {
        FormBody form = new FormBody.Builder().add("groupName", name).add("userIDs[]", "1002").build();
        String answer;
        // A fresh OkHttpClient posts the form the way the web page would. try-with-resources
        // closes the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(page).post(form).build()).execute()) {
            answer = response.body().string();
        }
        // The answer links to chat:onGroupUpdated:<id>. Group 1 is the whole link and group 2 is
        // the new group's ID.
        Matcher link = Pattern.compile("href=\"(chat:onGroupUpdated:(\\d+))\"").matcher(answer);
        assertTrue(answer, link.find());
        WebView webView = webView(app);
        // Hands the link to the page's WebViewClient as if the page followed it. It must return
        // true, meaning the app handled it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
        app.settle();
        return Integer.parseInt(link.group(2));
    }

    /** A file for a picker to hand over (as a file Uri: a content Uri's stream can't be closed on this JVM without --add-opens java.base/java.io). */
    private static File pickable(AppDriver app, String name, byte[] data) throws Exception {
        File dir = new File(app.activity.getCacheDir(), "picked");
        // The result is ignored: the directory already exists after the first call.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** The attach button, the choice in its dialog, and the picker's answer. */
    private static void pickAttachment(AppDriver app, String choice, Uri picked) {
        // Granted before the tap, so the attach button goes straight to its choice dialog.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.tap(R.id.attachButton);
        ShadowAlertDialog dialog = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        List<String> items = new ArrayList<>();
        for (CharSequence item : dialog.getItems()) items.add(item.toString());
        // choice must match a dialog item's text exactly.
        dialog.clickOnItem(items.indexOf(choice));
        app.settle();
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // Answers the picker the app started with RESULT_OK and the picked Uri as data.
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        app.settle();
    }

    // ---- what the stand-in stored ----

    private static List<JsonObject> messages() {
        List<JsonObject> out = new ArrayList<>();
        // The snapshot is parsed on every call, so each lookup sees the server's current state.
        for (JsonElement m : JsonParser.parseString(StandIn.snapshot()).getAsJsonObject().getAsJsonArray("chatMessages")) out.add(m.getAsJsonObject());
        return out;
    }

    private static JsonObject message(int id) {
        for (JsonObject m : messages()) if (m.get("chatMessageID").getAsInt() == id) return m;
        // Throws rather than returning null, so callers can read fields directly.
        throw new AssertionError("no chat message " + id);
    }

    /** The one message with the text. */
    private static JsonObject messageWith(String content) {
        JsonObject found = null;
        for (JsonObject m : messages()) {
            if (m.get("content").getAsString().equals(content)) {
                // A second match fails the test, so callers also check that nothing was stored
                // twice.
                assertTrue("stored twice: " + content, found == null);
                found = m;
            }
        }
        assertTrue("not stored: " + content, found != null);
        return found;
    }

    private static JsonObject lastAttachment(int groupID, int userID) {
        JsonObject found = null;
        for (JsonObject m : messages()) {
            if (m.get("groupID").getAsInt() == groupID && m.get("userID").getAsInt() == userID
                    && !m.get("attachmentPath").getAsString().isEmpty()) found = m;
        }
        return found;
    }

    private static List<Integer> readBy(JsonObject message) {
        List<Integer> out = new ArrayList<>();
        // _readBy holds the IDs of the users who read the message.
        for (JsonElement e : message.getAsJsonArray("_readBy")) out.add(e.getAsInt());
        return out;
    }
}
