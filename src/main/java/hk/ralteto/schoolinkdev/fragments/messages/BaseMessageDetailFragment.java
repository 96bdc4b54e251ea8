/*
 * Shows one stored message for a user, given message and user ids in the fragment arguments, and
 * is finished by subclasses through two abstract hooks. The lifecycle sets the order: onAttach
 * prepares the reference label, onViewCreated finds the views and wires the web view,
 * onActivityCreated reads the ids and the bookmark state, and onStart loads the message. Loading
 * fetches from the server when the network is up, then re-reads the local copy and binds it on the
 * UI thread. Binding fills the header, marks the message read and shows up to twenty attachment
 * slots. The HTML body reports its height back through a JavaScript bridge so the web view can be
 * resized.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.base.CommonWebViewClient;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageMarked;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebChromeClient;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebView;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Basic message detail Fragment, which contains all common activities can be done on a message detail.
 */
public abstract class BaseMessageDetailFragment
        extends BaseFragment
        implements View.OnClickListener {

    /**
     * Taken from the bound message in bindMessage; it stays null until a message has been bound,
     * which is why onResume checks it.
     */
    protected MessageTypes messageType;
    /**
     * The local copy being shown. The markAsRead callback replaces it with a fresh copy that has
     * isRead set.
     */
    protected Messages message;
    protected CustomerInfo customer;
    protected AppUser user;

    /**
     * Read from the argument keys "Message" and "USER" in onActivityCreated, and also by
     * getMessageType when it runs before a bind.
     */
    protected int messageId, userId;
    /**
     * Twenty attachment slots. Slot i matches originalFileName(i+1), filePath(i+1) and
     * R.id.messageAttachment(i+1); bindAttachments and onClick depend on that order.
     */
    protected RelativeLayout container, attachmentLayout1, attachmentLayout2, attachmentLayout3, attachmentLayout4, attachmentLayout5, attachmentLayout6, attachmentLayout7, attachmentLayout8, attachmentLayout9,
            attachmentLayout10, attachmentLayout11, attachmentLayout12, attachmentLayout13, attachmentLayout14, attachmentLayout15, attachmentLayout16, attachmentLayout17, attachmentLayout18,
            attachmentLayout19, attachmentLayout20;
    protected TextView titleView, sentToGroupsView, dateView, senderView, referenceView, attachmentLabelView;
    protected Button markButton;
    /**
     * Bookmark rows for this message and user; a non-empty list means the message is marked.
     */
    private List<MessageMarked> markedList;
    public VideoEnabledWebChromeClient chromeClient;
    public VideoEnabledWebView bodyWebView;
    /**
     * Set in onAttach and used as the prefix of the reference number text.
     */
    private String referenceLabel;

    /**
     * Bind the message to the UI on the UI thread.
     *
     */
    protected void bindMessageOnUiThread() {
        // Callers include network callbacks, so view work is posted to the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                bindMessage();
            }
        });
    }

    /**
     * Binding and assign data to UI.
     *
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void bindMessage() {
        // Re-read from the local store on every bind, so a bind after a fetch shows whatever the
        // store holds now.
        message = Messages.findMessage(messageId, userId);

        // The mark button is shown even when no message is found; in that case the container is
        // hidden instead.
        markButton.setVisibility(View.VISIBLE);

        if (message != null) {
            // The share menu is requested only when the customer allows social sharing;
            // onCreateOptionsMenu checks the same flag again.
            if (customer.socialSharing) {
                setHasOptionsMenu(true);
            }

            messageType = message.getMessageType();
            setTitle(messageType.getName());

            // Runs on every bind, before the views are filled, and uses the default user loaded in
            // onActivityCreated.
            markAsRead();

            // Set separator lines color
            UIHelpers.showViewsByTag(container, "separator_lines");
            UIHelpers.setViewsBackgroundByTag(container, "separator_lines", UIHelpers.getArrowColor(getContext()));

            titleView.setText(message.getTitle());

            AppUser sender = AppUser.findUser(message.userID);

            // With groups shown, the text is the sender name, a dash, then the groups, e.g.
            // "Office - P.1A"; empty groups hide the view even when the sender is known. Without
            // groups, only the sender name is shown, or the view is hidden when there is no
            // sender.
            if (messageType.showGroups) {
                String sentToGroups = message.sentToGroups;

                if (sentToGroups != null && !sentToGroups.isEmpty()) {
                    if (sender != null) {
                        sentToGroups = sender.getName() + " - " + message.sentToGroups;
                    }
                    sentToGroupsView.setText(sentToGroups);
                } else {
                    sentToGroupsView.setVisibility(View.GONE);
                }
            } else {
                if (sender != null) {
                    sentToGroupsView.setText(sender.getName());
                } else {
                    sentToGroupsView.setVisibility(View.GONE);
                }
            }

            dateView.setText(message.getSentTime());

            if (messageType.showSenderName) {
                senderView.setText(message.getSenderName());
            } else {
                senderView.setVisibility(View.GONE);
            }

            // A reference such as "A12" shows as the label, a space, then the number, e.g. "Ref
            // No: A12"; a null or empty reference hides the view.
            String referenceNumber = message.referenceNumber;
            if (referenceNumber != null && !referenceNumber.equals("")) {
                referenceView.setText(String.format("%s %s", referenceLabel, message.referenceNumber));
            } else {
                UIHelpers.hideView(referenceView);
            }

            bindAttachments();

            // Subclass hook, called after the header and attachments are filled.
            onMessageBound();

        } else {
            // INVISIBLE keeps the layout's space, unlike GONE.
            container.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Load message from local database, or re-fetch the message if user is connected to any available Internet connection.
     *
     */
    public void loadMessage() {
        // With no application or no network, the local copy is bound straight away and no progress
        // indicator is shown.
        if (application == null || !application.isNetworkAvailable()) {
            bindMessageOnUiThread();
            return;
        }

        showProgress(false);

        // On failure an error dialog pops this fragment when dismissed; on success the fresh local
        // copy is bound.
        AppManager.fetchMessageForUser(messageId, userId, new AppManager.CompletionCallback() {
            @Override
            public void onFailure() {
                hideProgress();

                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.message_detail_not_found, new Runnable() {
                    @Override
                    public void run() {
                        popFragment();
                    }
                });
            }

            @Override
            public void onSuccess() {
                hideProgress();

                // The fragment may have been removed while the request was in flight, so it binds
                // only while still added.
                if (isAdded()) {
                    bindMessageOnUiThread();
                }
            }
        });
    }

    /**
     * Get message type of the selected message.
     */
    public MessageTypes getMessageType() {
        // Can run before any bind. It then reads the ids from the arguments, which also sets the
        // id fields, and looks up the message in the local store. The local variable shadows the
        // field, so the field stays null. If no stored message is found, it falls back to the
        // "MessageType" argument.
        if (message != null) {
            return message.getMessageType();
        } else {
            messageId = getArguments().getInt("Message");
            userId = getArguments().getInt("USER");

            Messages message = Messages.findMessage(messageId, userId);
            if (message != null) {
                return message.getMessageType();
            }
        }
        return MessageTypes.findMessageType(getArguments().getInt("MessageType"));
    }

    public void loadBody() {
        // The base URL is the API root, so relative links and images in the HTML resolve against
        // it. This needs a bound message.
        bodyWebView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), message.getHTML(), "text/html", "UTF-8", null);
    }

    /**
     * The body is loaded only through this method; bindMessage does not call it itself.
     */
    public void finishMessageBinding() {
        loadBody();
    }

    /**
     * Mark the message as read on the server and in the local database.
     */
    public void markAsRead() {
        // The request carries the default user's id and the message's id and status id.
        Map<String, String> params = new WeakHashMap<>();
        params.put("userID", Integer.toString(user.userID));
        params.put("messageID", Integer.toString(message.messageID));
        params.put("statusID", Integer.toString(message.statusID));

        APIHttpClient.post("/api/markMessageAsRead", params, new APIHttpClient.FutureCallback<JsonObject>() {

            @Override
            public void onGetData(int resultCode, JsonObject data) {
                // On any reply, the callback looks the message up again, sets isRead, saves it and
                // swaps it into the field. It then asks the host activity, cast to MainActivity,
                // to fetch messages again. On an exception the trace is only printed and the local
                // copy is left unread.
                Messages updateMessage = Messages.findMessage(message.messageID, message.userID);
                if (updateMessage != null) {
                    updateMessage.isRead = true;
                    updateMessage.save();

                    message = updateMessage;
                }
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).fetchMessages(true);
                }
            }

            @Override
            public void onException(int resultCode, Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Actions for marked messages in application interface.
     */
    public void showMarkedState() {
        // The label joins the active bookmark glyph and the "marked" text with no separator.
        markButton.setText(getString(R.string.bookmark_active) + getString(R.string.message_item_marked));

        // From API 16 on, the button gets coloured text and an outlined border; below that it gets
        // a solid background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            markButton.setTextColor(getResources().getColor(R.color.message_mark_button_color));
            applyRoundedBorder(getResources().getColor(R.color.message_mark_button_color), markButton);
        } else {
            markButton.setBackgroundColor(getResources().getColor(R.color.message_mark_button_color));
        }
    }

    /**
     * Apply a rounded border of the given colour to the button.
     */
    public void applyRoundedBorder(int lineColour, Button view) {
        GradientDrawable border = new GradientDrawable();

        border.setShape(GradientDrawable.RECTANGLE);
        // GradientDrawable takes these values in pixels, so the radius of 10 and stroke of 4 do
        // not scale with density.
        border.setCornerRadius(10.0f);
        border.setStroke(4, lineColour);
        // setBackground exists only from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(border);
        } else {
            view.setBackgroundDrawable(border);
        }
    }

    /**
     * Display the selected messages in UI and handling the stored information for attachment.
     */
    public void bindAttachments() {
        // When the type has no attachment field, the label and every view tagged "ui_attachments"
        // are hidden.
        if (messageType.attachmentField) {
            String[] originalFileNames = new String[]{message.originalFileName1, message.originalFileName2, message.originalFileName3, message.originalFileName4, message.originalFileName5,
                    message.originalFileName6, message.originalFileName7, message.originalFileName8, message.originalFileName9, message.originalFileName10, message.originalFileName11,
                    message.originalFileName12, message.originalFileName13, message.originalFileName14, message.originalFileName15, message.originalFileName16, message.originalFileName17,
                    message.originalFileName18, message.originalFileName19, message.originalFileName20};
            RelativeLayout[] fileLayouts = new RelativeLayout[]{attachmentLayout1, attachmentLayout2, attachmentLayout3, attachmentLayout4, attachmentLayout5, attachmentLayout6, attachmentLayout7,
                    attachmentLayout8, attachmentLayout9, attachmentLayout10, attachmentLayout11, attachmentLayout12, attachmentLayout13, attachmentLayout14, attachmentLayout15, attachmentLayout16,
                    attachmentLayout17, attachmentLayout18, attachmentLayout19, attachmentLayout20};

            // The attachment separators start hidden and are shown again only once a slot has a
            // file.
            UIHelpers.hideViewsByTag(container, "attachmentLine");

            for (int i = 0; i < 20; i++) {
                // A slot counts as empty when getAttachment returns "None", and the title shown is
                // getAttachment's result. Example: if slots 1 and 3 hold files, layouts 1 and 3
                // are shown and slots 2 and 4–20 are hidden.
                if (!message.getAttachment(originalFileNames[i]).equals("None")) {
                    TextView title = (TextView) fileLayouts[i].findViewById(R.id.attachmentTitle);
                    title.setText(message.getAttachment(originalFileNames[i]));
                    // The fragment itself handles clicks; onClick maps the view id back to the
                    // slot index.
                    fileLayouts[i].setOnClickListener(this);

                    // Show attachment related views
                    UIHelpers.showViewsByTag(container, "attachmentLine");
                    UIHelpers.showView(attachmentLabelView);
                    UIHelpers.showView(fileLayouts[i]);
                } else {
                    UIHelpers.hideView(fileLayouts[i]);
                }
            }
        } else {
            UIHelpers.hideView(attachmentLabelView);
            UIHelpers.hideViewsByTag(container, "ui_attachments");
        }
    }

    /**
     * Actions for unmarked messages in application interface.
     */
    public void showUnmarkedState() {
        markButton.setText(getString(R.string.bookmark_inactive) + getString(R.string.message_item_marked));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Light grey, channels 191/191/191, marks the unmarked state on API 16 and up.
            markButton.setTextColor(Color.rgb(191, 191, 191));
            applyRoundedBorder(Color.rgb(191, 191, 191), markButton);
        } else {
            markButton.setBackgroundColor(Color.DKGRAY);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The same argument keys are read in getMessageType.
        messageId = getArguments().getInt("Message");
        userId = getArguments().getInt("USER");

        ImageLoader.getInstance();

        customer = application.getCustomer();
        user = AppUser.getDefaultUser();

        // The initial button state comes from the store, overriding the default unmarked state set
        // in onViewCreated.
        markedList = MessageMarked.getMessageMarked(messageId, userId);

        if (markedList.size() > 0) {
            showMarkedState();
        } else {
            showUnmarkedState();
        }

        // Each click queries the store again, so the toggle follows the saved state rather than
        // the cached list. A marked message loses its first bookmark row; an unmarked one is saved
        // with the current type id. It switches to the marked look only if the save returns a row.
        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markedList = MessageMarked.getMessageMarked(messageId, userId);
                if (markedList.size() > 0) {
                    markedList.get(0).delete();
                    showUnmarkedState();
                } else {
                    MessageMarked saved = MessageMarked.saveMarked(messageId, messageType.messageTypeID, userId);
                    if (saved != null) {
                        showMarkedState();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If a string lookup throws, for example while resources are unavailable, the label falls
        // back to a fixed literal.
        try {
            getString(R.string.date_format);
            referenceLabel = getString(R.string.message_detail_ref_no);
        } catch (Exception e) {
            referenceLabel = "Ref: No:";
        }
    }

    @Override
    public void onClick(final View v) {
        // Finds which of the twenty slot ids was clicked and reads the file path and original name
        // at the same index.
        int layoutId = v.getId();

        int[] layoutIds = new int[]{R.id.messageAttachment1, R.id.messageAttachment2, R.id.messageAttachment3, R.id.messageAttachment4, R.id.messageAttachment5, R.id.messageAttachment6,
                R.id.messageAttachment7, R.id.messageAttachment8, R.id.messageAttachment9, R.id.messageAttachment10, R.id.messageAttachment11, R.id.messageAttachment12, R.id.messageAttachment13,
                R.id.messageAttachment14, R.id.messageAttachment15, R.id.messageAttachment16, R.id.messageAttachment17, R.id.messageAttachment18, R.id.messageAttachment19, R.id.messageAttachment20};
        String[] filePaths = new String[]{message.filePath1, message.filePath2, message.filePath3, message.filePath4, message.filePath5, message.filePath6, message.filePath7, message.filePath8,
                message.filePath9, message.filePath10, message.filePath11, message.filePath12, message.filePath13, message.filePath14, message.filePath15, message.filePath16, message.filePath17,
                message.filePath18, message.filePath19, message.filePath20};
        final String[] originalFileNames = new String[]{message.originalFileName1, message.originalFileName2, message.originalFileName3, message.originalFileName4, message.originalFileName5,
                message.originalFileName6, message.originalFileName7, message.originalFileName8, message.originalFileName9, message.originalFileName10, message.originalFileName11,
                message.originalFileName12, message.originalFileName13, message.originalFileName14, message.originalFileName15, message.originalFileName16, message.originalFileName17,
                message.originalFileName18, message.originalFileName19, message.originalFileName20};

        for (int i = 0; i < 20; i++) {
            if (layoutIds[i] == layoutId) {
                // An empty path does nothing. Otherwise "/admin/" becomes "/", e.g.
                // "/admin/files/a.pdf" becomes "/files/a.pdf", and an access token is requested
                // before the file is opened.
                if (!filePaths[i].equals("")) {
                    final String filePath = filePaths[i].replace("/admin/", "/");
                    final String originalFileName = originalFileNames[i];

                    showProgress();

                    OAuthManager.requestAccessToken(getActivity(), new OAuthManager.OAuthListener() {
                        @Override
                        public void onTokenReceived(String token) {
                            hideProgress();

                            // The URL is the OAuth base, then the path, then "?access_token=" and
                            // the token. A null token hides the progress indicator and opens
                            // nothing.
                            if (token != null) {
                                String url = OAuthManager.getOAuthUrl(getContext()) + filePath + "?access_token=" + token;

                                openFile(url, originalFileName);
                            }
                        }
                    });
                }
                // Slot ids are distinct, so the search stops at the first match.
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // The menu is added only once a message is bound and sharing is allowed. The share text is
        // the title, a dash, the customer name, a newline, then the share link.
        if (message == null || !customer.socialSharing) {
            return;
        }

        menuInflater.inflate(R.menu.message_share, menu);

        MenuItem item = menu.findItem(R.id.menu_item_share);
        ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        shareActionProvider.setShareIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, message.getTitle() + " - " + customer.getName() + "\n" + message.shareLink)
                .setType("text/plain"));
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before super, and any progress indicator left by a pending
        // request is dismissed.
        if (bodyWebView != null) {
            bodyWebView.destroy();
        }

        hideProgress();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (bodyWebView != null) {
            // Pauses the web view while the fragment is not in the foreground; onResume resumes
            // it.
            bodyWebView.pauseWebView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (bodyWebView != null) {
            bodyWebView.resumeWebView();
        }
        // Restores the title on return once a message type is known.
        if (messageType != null) {
            setTitle(messageType.getName());
        }
        showWatermark("message_detail");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to the fragment loads the message again.
        loadMessage();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every view is found under the container; onActivityCreated later uses markButton, so
        // this lookup has to come first.
        container = (RelativeLayout) view.findViewById(R.id.messageContainer);

        titleView = (TextView) container.findViewById(R.id.messageTitle);
        sentToGroupsView = (TextView) container.findViewById(R.id.messageSentToGroups);
        dateView = (TextView) container.findViewById(R.id.messageDate);
        senderView = (TextView) container.findViewById(R.id.messageSender);

        markButton = (Button) container.findViewById(R.id.messageMark);

        referenceView = (TextView) container.findViewById(R.id.messageReferenceNumber);

        attachmentLabelView = (TextView) container.findViewById(R.id.messageAttachmentLabel);
        attachmentLayout1 = (RelativeLayout) container.findViewById(R.id.messageAttachment1);
        attachmentLayout2 = (RelativeLayout) container.findViewById(R.id.messageAttachment2);
        attachmentLayout3 = (RelativeLayout) container.findViewById(R.id.messageAttachment3);
        attachmentLayout4 = (RelativeLayout) container.findViewById(R.id.messageAttachment4);
        attachmentLayout5 = (RelativeLayout) container.findViewById(R.id.messageAttachment5);
        attachmentLayout6 = (RelativeLayout) container.findViewById(R.id.messageAttachment6);
        attachmentLayout7 = (RelativeLayout) container.findViewById(R.id.messageAttachment7);
        attachmentLayout8 = (RelativeLayout) container.findViewById(R.id.messageAttachment8);
        attachmentLayout9 = (RelativeLayout) container.findViewById(R.id.messageAttachment9);
        attachmentLayout10 = (RelativeLayout) container.findViewById(R.id.messageAttachment10);
        attachmentLayout11 = (RelativeLayout) container.findViewById(R.id.messageAttachment11);
        attachmentLayout12 = (RelativeLayout) container.findViewById(R.id.messageAttachment12);
        attachmentLayout13 = (RelativeLayout) container.findViewById(R.id.messageAttachment13);
        attachmentLayout14 = (RelativeLayout) container.findViewById(R.id.messageAttachment14);
        attachmentLayout15 = (RelativeLayout) container.findViewById(R.id.messageAttachment15);
        attachmentLayout16 = (RelativeLayout) container.findViewById(R.id.messageAttachment16);
        attachmentLayout17 = (RelativeLayout) container.findViewById(R.id.messageAttachment17);
        attachmentLayout18 = (RelativeLayout) container.findViewById(R.id.messageAttachment18);
        attachmentLayout19 = (RelativeLayout) container.findViewById(R.id.messageAttachment19);
        attachmentLayout20 = (RelativeLayout) container.findViewById(R.id.messageAttachment20);

        bodyWebView = (VideoEnabledWebView) container.findViewById(R.id.messageBody);

        // The default look until onActivityCreated checks the stored bookmark.
        showUnmarkedState();

        // Initialize the VideoEnabledWebChromeClient and set event handlers
        View nonVideoLayout = container.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) container.findViewById(R.id.videoLayout);
        // Inflated with no parent; it is handed to the chrome client to show while a video loads.
        View loadingView = getActivity().getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // onProgressChanged is overridden with an empty body, so progress updates are ignored
        // here.
        chromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, bodyWebView)
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        chromeClient.setToggledFullscreenCallback(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void onToggledFullscreen(boolean fullscreen) {
                // Fullscreen video gets a black backdrop and leaving it restores transparency; the
                // activity's fullscreen mode is switched to match.
                if (fullscreen) {
                    videoLayout.setBackgroundResource(android.R.color.black);
                } else {
                    videoLayout.setBackgroundResource(android.R.color.transparent);
                }
                UIHelpers.toggleFullscreen(fullscreen, (AppCompatActivity) getActivity());
            }
        });
        bodyWebView.setWebChromeClient(chromeClient);

        // JavaScript is needed for the resize script run in onPageFinished and for the MessageBody
        // bridge.
        bodyWebView.getSettings().setJavaScriptEnabled(true);

        bodyWebView.setWebViewClient(new CommonWebViewClient(this) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After 200 ms the page measures its body height in CSS pixels and passes it to
                // MessageBody.resize, which is this fragment through the bridge registered below.
                view.loadUrl("javascript:setTimeout(function() {MessageBody.resize(document.body.getBoundingClientRect().height);}, 200);");

                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When the common client claims the URL, this returns false so the web view loads
                // it itself. Otherwise tel: links open the dialer, mailto: links become an email
                // intent, and anything else opens in an external app. Each of these returns true,
                // so the web view does not navigate.
                if (super.shouldOverrideUrlLoading(view, url)) {
                    return false;
                }

                Intent intent;

                if (url.startsWith("tel:")) {
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

                    startActivity(intent);

                    return true;
                } else if (url.startsWith("mailto:")) {
                    MailTo mailTo = MailTo.parse(url);

                    intent = CommonWebViewClient
                            .createEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());

                    startActivity(intent);

                    return true;
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    startActivity(intent);

                    return true;
                }
            }
        });
        // Registers this fragment as "MessageBody"; on API 17 and up only methods marked
        // @JavascriptInterface, here resize, are callable from the page.
        bodyWebView.addJavascriptInterface(this, "MessageBody");
    }

    @JavascriptInterface
    public void resize(final float height) {
        Slog.log("Resize MessageBody: " + height + "px");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                int minHeight = UIHelpers.dpToPixels(context, 25.0f);
                int contentHeight = (int) ((height + 30) * getResources().getDisplayMetrics().density);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(minHeight, contentHeight), 1);

                bodyWebView.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Called after the message has been bound to the views.
     */
    public abstract void onMessageBound();

    /**
     * Declared for subclasses; this class does not call it.
     */
    public abstract void showPasswordInputDialog();
}
