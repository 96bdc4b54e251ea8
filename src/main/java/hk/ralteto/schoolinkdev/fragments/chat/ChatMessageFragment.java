/*
 * Shows one chat group's messages and lets the user compose and send text with an optional file or
 * image attachment. A message is built from the composer, added to the adapter as a local pending
 * message, then posted through ChatManager.createMessage; when the server message comes back, it
 * replaces the local one. Between onResume and onPause, a broadcast receiver is registered and the
 * chat service runs for this group. The receiver adds incoming messages from other users, marks
 * them read, and resends pending messages when connectivity returns. Every resend path goes
 * through sendMessage, which shares the sendingMessages set so that a message already in flight is
 * not posted twice.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.emoji.widget.EmojiEditText;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ChatMessageAdapter;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseRecyclerViewFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.push.ChatService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatMessageFragment extends BaseRecyclerViewFragment implements View.OnClickListener {
    protected AppUser user;
    protected ChatGroups chatGroup;
    protected ChatMessageAdapter adapter;
    protected ImageView profileImage;
    protected EmojiEditText messageField;
    protected ImageView attachButton, sendButton, attachedImage;
    protected TextView attachedName;
    /**
     * Absolute path of the picked attachment, or null when nothing is attached; a send is allowed
     * if this is non-null even when the text is empty, and clearComposer resets it.
     */
    protected String filePath = null;
    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Dialog item index (0 file, 1 camera, 2 gallery) kept so that onRequestPermissionsResult can
     * resume the choice after the permission prompt; -1 until the dialog is used.
     */
    private int pickerType = -1;

    /**
     * Set in onPause so that only a resume after a pause refetches; the first resume relies on the
     * loading done in onCreate and onActivityCreated.
     */
    private boolean refreshOnResume = false;

    /** Pending messages whose send is running; sendMessage skips them. */
    private final Set<LocalChatMessages> sendingMessages = Collections.synchronizedSet(new HashSet<LocalChatMessages>());

    /**
     * Handles both actions registered in onResume: a new message pushed by the chat service, and
     * connectivity changes.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.selnonor.chat.service.action")) {
                ChatMessages msg = (ChatMessages) intent.getSerializableExtra("chatMessage");
                // The current user's own messages are not added here; they enter the list through
                // sendMessage's onMessageCreated.
                if (msg.userID != user.userID) {
                    adapter.addMessage(msg);

                    List<Integer> msgIDs = new ArrayList<>();
                    msgIDs.add(msg.messageID);

                    // The chat is on screen, so each incoming message is marked read on the server
                    // straight away.
                    markMessagesRead(msgIDs);
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean isConnected = application.isNetworkConnected();

                // On reconnect every pending local message is sent again in list order; a message
                // whose earlier send is still running is not sent a second time.
                if (isConnected) {
                    // Resend the messages that are still waiting locally
                    if (adapter.getLocalMessages().size() > 0) {
                        List<LocalChatMessages> localMessages = adapter.getLocalMessages();

                        // Walks the adapter's live pending list from index 0 upward; entries are
                        // removed only later, on the UI thread, when onMessageCreated runs, so
                        // indexes stay valid during the loop.
                        for (int i = 0; i < localMessages.size(); i++) {
                            sendMessage(localMessages.get(i));
                        }
                    }
                }
            }
        }
    };

    private BroadcastReceiver imageLoadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Request code 4099 is the one onRequestPermissionsResult matches to resume the stored picker
     * choice.
     */
    public void askReadExternalStoragePermission() {
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        requestPermissions(permissions, 4099);
    }

    public boolean checkReadExternalStoragePermission() {
        return (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Snapshots the composer (text, attachment path and name) together with the sending-status
     * text; it must run before clearComposer empties those fields.
     */
    public LocalChatMessages buildLocalMessage() {
        return LocalChatMessages.createMessage(
            user.userID,
            user.getName(),
            chatGroup.groupID,
            messageField.getText().toString(),
            filePath,
            attachedName.getText().toString(),
            getString(R.string.chat_sending));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        syncMessages();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        System.out.println("requestCode: " + requestCode);

        if (resultCode == Activity.RESULT_OK) {
            // Code 0 is the request pickFile uses; other request codes reach only the superclass.
            if (requestCode == 0) {
                onGetFile(data);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sendButton) {
            // Nothing happens when both the text is empty and no attachment is set.
            if (messageField.getText().toString().isEmpty() && filePath == null) {
                return;
            } else {
                sendButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= 11) {
                    sendButton.setAlpha(.5f);
                }

                // Order matters: build from the fields, show the message as pending, clear the
                // fields, then post. The pending entry stays in the adapter, so a failed send can
                // be retried on reconnect or refresh.
                final LocalChatMessages localChatMessages = buildLocalMessage();
                adapter.addLocalMessage(localChatMessages);
                clearComposer();

                sendMessage(localChatMessages);
            }
        } else if (view.getId() == R.id.attachButton) {
            showChoosePictureDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the view is built; the rest of the fragment treats position 0 as the end to
        // scroll to for new messages.
        reverseLayout = true;

        Bundle args = getArguments();

        chatGroup = (ChatGroups) args.getSerializable("chatGroup");

        user = AppUser.getDefaultUser();

        // Options for the profile picture: the default image shows while loading and on failure,
        // the image is cached on disk but not in memory, and EXIF orientation is applied.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnFail(R.drawable.default_profile);
        builder.showImageOnLoading(R.drawable.default_profile);
        builder.cacheOnDisk(true);
        builder.cacheInMemory(false);
        builder.considerExifParams(true);

        imageOptions = builder.build();

        // When opened from a notification, messages are refetched first and then marked read (see
        // updateMessages); otherwise the locally stored unread IDs for the group are marked read
        // at once.
        if (args.containsKey("openFromNotification") && args.getBoolean("openFromNotification")) {
            updateMessages();
        } else {
            List<Integer> unreadMsgIDs = ChatMessages.getUnreadMessageIDs(chatGroup.groupID);
            markMessagesRead(unreadMsgIDs);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The edit menu appears only for group admins, and its icon is tinted to the action bar
        // text colour.
        if (chatGroup.isAdmin(user.userID)) {
            inflater.inflate(R.menu.chat_message, menu);

            MenuItem editItem = menu.findItem(R.id.edit_chat_group);

            final Drawable icon = editItem.getIcon();

            final int actionbarColor = ContextCompat.getColor(getContext(), R.color.actionbar_textcolor);

            DrawableCompat.setTint(icon, actionbarColor);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_message, container, false);
    }

    /**
     * Resolves the picked URI to a path and display name, then chooses by MIME type. Images go to
     * onGetImage for a preview; other types show a file icon with the name. If the path cannot be
     * resolved or has no known MIME type, nothing is attached.
     */
    public void onGetFile(Intent data) {
        final Uri uri = data.getData();
        System.out.println("uri: " + uri);
        // values[0] is the file path, values[1] its display name
        String[] values = ChatManager.getFilePathAndName(getContext(), uri, true);

        String mimeType = null;

        if (values != null && values.length > 0) {
            mimeType = APIHelper.getMimeType(values[0]);
        }

        if (mimeType != null) {
            if (mimeType.startsWith("image")) {
                onGetImage(values[0]);
            } else {
                filePath = values[0];
                attachedImage.setVisibility(View.VISIBLE);
                attachedName.setVisibility(View.VISIBLE);
                attachedName.setText(values[1]);
                attachedImage.setImageResource(R.drawable.ic_file);
            }
        }
    }

    @Override
    public void onGetImage(String filePath) {
        this.filePath = filePath;

        attachedImage.setVisibility(View.VISIBLE);

        imageLoader.displayImage(
            "file://" + this.filePath,
            attachedImage,
            new ImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String s, View view) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    System.out.println("it completed loaded");
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    System.out.println("the image fails: ");
                    System.out.println(failReason.getType());
                    System.out.println(failReason.getCause());
                }

                @Override
                public void onLoadingStarted(String s, View view) {

                }
            });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit_chat_group) {
            pushFragment(ModifyChatGroupFragment.newInstance(chatGroup));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes everything onResume set up. Unregistering is wrapped because an unregistered receiver
     * throws IllegalArgumentException. The current chat group ID is reset to 0 while the chat is
     * off screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        setHasOptionsMenu(false);

        try {
            getActivity().unregisterReceiver(chatReceiver);
        } catch (IllegalArgumentException e) {

        }

        getActivity().stopService(createChatServiceIntent());
        SystemHelper.setCurrentChatGroupID(getContext(), 0);
        hideKeyboard();

        refreshOnResume = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 4099: {
                // On a grant, the choice saved in pickerType is carried out; on a denial, nothing
                // is opened.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handlePickerChoice(pickerType);
                }
            }
        }
    }

    /**
     * Runs on each return to the screen. The receiver is registered as not exported, so it takes
     * only broadcasts sent from within the app. The service gets this group in its intent, and the
     * group ID is stored as the one currently open.
     */
    @Override
    public void onResume() {
        super.onResume();

        setTitle(chatGroup.groupName);
        hideTab();
        setHasOptionsMenu(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hk.selnonor.chat.service.action");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        ContextCompat.registerReceiver(
                getActivity(),
                chatReceiver,
                intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        getActivity().startService(createChatServiceIntent());
        SystemHelper.setCurrentChatGroupID(getContext(), chatGroup.groupID);

        if (refreshOnResume) {
            updateMessages();
        }

        refreshOnResume = false;

        showWatermark("chat_message");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profileImage = (ImageView) view.findViewById(R.id.profileImage);
        messageField = (EmojiEditText) view.findViewById(R.id.messageField);
        attachButton = (ImageView) view.findViewById(R.id.attachButton);
        sendButton = (ImageView) view.findViewById(R.id.sendButton);
        attachedImage = (ImageView) view.findViewById(R.id.attachedImage);
        attachedName = (TextView) view.findViewById(R.id.attachedName);

        Drawable icon = DrawableCompat.wrap(attachButton.getDrawable());
        DrawableCompat.setTint(icon, UIHelpers.getArrowColor(getActivity()));

        attachButton.setImageDrawable(icon);
        attachButton.setOnClickListener(this);

        icon = DrawableCompat.wrap(sendButton.getDrawable());
        DrawableCompat.setTint(icon, UIHelpers.getArrowColor(getActivity()));

        sendButton.setImageDrawable(icon);
        sendButton.setOnClickListener(this);
        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        });

        // An empty or missing userPic falls back to the bundled default picture without a network
        // load.
        if (user.userPic != null && !user.userPic.isEmpty()) {
            imageLoader.displayImage(CloudFrontHelper.getUrl(getActivity(), user.userPic), profileImage, imageOptions);
        } else {
            profileImage.setImageResource(R.drawable.default_profile);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // When the last loaded item is visible, another page is loaded. For example, with
                // 20 items, first visible 12 and 8 visible, 12 + 8 >= 20 triggers it. The loading
                // flag stops repeated triggers while the posted task waits, and posting defers the
                // adapter change until after the scroll callback.
                int visibleCount = layoutManager.getChildCount();
                int totalCount = layoutManager.getItemCount();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();

                // Load older messages once the end of the list is reached
                if (firstVisible + visibleCount >= totalCount && !adapter.isLoading()) {
                    adapter.setLoading(true);
                    ChatMessageFragment.this.recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.loadMoreMessages();
                            adapter.setLoading(false);
                        }
                    });
                }
            }
        });

        // Creates the first adapter; the view must already be bound, since the adapter and later
        // code rely on recyclerView.
        rebuildAdapter();
    }

    /**
     * The set's add returns false for a message already being sent, so a duplicate call returns
     * without posting. On failure the entry leaves the set, so a later reconnect or refresh can
     * retry it. On creation, the local entry is swapped for the server message on the UI thread.
     * The set is synchronized because callbacks may remove entries from outside the UI thread.
     */
    public void sendMessage(final LocalChatMessages localMessage) {
        if (!sendingMessages.add(localMessage)) {
            return;
        }
        ChatManager.createMessage(localMessage, new ChatManager.CreateMessageCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {
                sendingMessages.remove(localMessage);
            }

            @Override
            public void onMessageCreated(final ChatMessages message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.removeLocalMessage(localMessage);
                        sendingMessages.remove(localMessage);
                        adapter.addMessage(message);

                        recyclerView.scrollToPosition(0);
                    }
                });
            }
        });
    }

    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        // Limits the picker to documents stored on the device, so getFilePathAndName can resolve a path.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        startActivityForResult(intent, 0);
    }

    /**
     * The same intent shape starts the service in onResume and stops it in onPause.
     */
    public Intent createChatServiceIntent() {
        Intent serviceIntent = new Intent(getContext(), ChatService.class);
        serviceIntent.putExtra("chatGroup", chatGroup);
        return serviceIntent;
    }

    public void hideKeyboard() {
        // The keyboard is hidden only when the message field holds focus.
        if (messageField.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
        }
    }

    /**
     * Both outcomes refresh the list, so locally stored messages still show when the fetch fails.
     */
    public void syncMessages() {
        ChatManager.fetchMessages(
                user.userID, chatGroup.groupID, new AppManager.CompletionCallback() {

            @Override
            public void onFailure() {
                refreshMessageList();
            }

            @Override
            public void onSuccess() {
                refreshMessageList();
            }

        });
    }

    @Override
    public void showChoosePictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.chat_attachment_type)
                .setItems(
                        new String[]{
                                getString(R.string.choose_file),
                                getString(R.string.choose_image_camera),
                                getString(R.string.choose_image_gallery)
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                pickerType = i;

                                if (Build.VERSION.SDK_INT >= 23) {
                                    if (checkReadExternalStoragePermission()) {
                                        handlePickerChoice(i);
                                    } else {
                                        askReadExternalStoragePermission();
                                    }
                                } else {
                                    handlePickerChoice(i);
                                }
                            }
                        });

        builder.show();
    }

    /**
     * An empty list returns without a network call; local rows are marked read only after the
     * server accepts the update.
     */
    public void markMessagesRead(List<Integer> unreadMsgIDs) {
        if (unreadMsgIDs.size() == 0) {
            return;
        }

        ChatManager.markMessagesRead(
            user.userID,
            chatGroup.groupID,
            unreadMsgIDs,
            new AppManager.CompletionCallback() {

                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess() {
                    ChatMessages.markAllRead(unreadMsgIDs);
                }
            });
    }

    /**
     * Runs on the UI thread because it is called from fetch callbacks. It loads a page, moves the
     * page forward, scrolls to the newest end and, if online, resends pending messages from the
     * last index down to 0.
     */
    public void refreshMessageList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.loadMoreMessages();
                // The page is advanced by one page size after loading.
                adapter.advancePage(adapter.getPageSize());

                recyclerView.scrollToPosition(0);

                if (adapter.getLocalMessages().size() > 0) {
                    boolean isConnected = application.isNetworkConnected();

                    if (isConnected) {
                        List<LocalChatMessages> localMessages = adapter.getLocalMessages();

                        for (int i = localMessages.size() - 1; i >= 0; i--) {
                            sendMessage(localMessages.get(i));
                        }
                    }
                }
            }
        });
    }

    /**
     * Whether or not the fetch succeeds, the group's locally stored unread IDs are marked read and
     * the list is rebuilt from local data.
     */
    public void updateMessages() {
        ChatManager.fetchMessages(
            user.userID,
            chatGroup.groupID, new AppManager.CompletionCallback() {

            @Override
            public void onFailure() {
                List<Integer> unreadMsgIDs = ChatMessages.getUnreadMessageIDs(chatGroup.groupID);
                markMessagesRead(unreadMsgIDs);

                rebuildAdapter();
            }

            @Override
            public void onSuccess() {
                List<Integer> unreadMsgIDs = ChatMessages.getUnreadMessageIDs(chatGroup.groupID);
                markMessagesRead(unreadMsgIDs);

                rebuildAdapter();
            }
        });
    }

    /**
     * Replaces the adapter with a new one that starts one page in; the chatReceiver and the
     * sendMessage callbacks read the field, so they use the new adapter afterwards.
     */
    public void rebuildAdapter() {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              adapter = new ChatMessageAdapter((BaseActionBarActivity) getActivity(), user, chatGroup);
                              adapter.advancePage(adapter.getPageSize());
                              setAdapter(adapter);
                          }
                      });
    }

    /**
     * Also re-enables and un-dims the send button that onClick disabled.
     */
    public void clearComposer() {
        messageField.setText("");
        attachedImage.setImageBitmap(null);
        attachedImage.setVisibility(View.GONE);
        attachedName.setText("");
        attachedName.setVisibility(View.GONE);
        filePath = null;
        sendButton.setEnabled(true);

        if (Build.VERSION.SDK_INT >= 11) {
            sendButton.setAlpha(1f);
        }
    }

    public void handlePickerChoice(int i) {
        // Indexes follow the dialog item order; any other value does nothing.
        switch (i) {
            case 0:
                pickFile();

                break;
            case 1:
                pickCameraImage();
                break;
            case 2:
                pickImage();
                break;
        }
    }
}
