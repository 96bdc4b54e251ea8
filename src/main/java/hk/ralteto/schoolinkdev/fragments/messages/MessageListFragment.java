/*
 * Shows one message type's list for a user, loaded from local storage on a background task and
 * drawn by a list adapter. Each load takes one of two paths: a merged list across the default user
 * and the related users, or a single-user list, and then filters it by the sort type from the
 * arguments and by the search key. The load also fills shared ID lists for marked, not-replied and
 * unread messages, which the adapter reads to draw stars, red dots and reply badges. Loads start
 * on resume and on broadcasts received while resumed. Tapping a row opens a detail or
 * user-selection fragment.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.nekocode.badge.BadgeDrawable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.SyncService;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.messages.AppMessageListDisplay.ParentSelectMessageShowUserFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageMarked;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MessageListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Marked records from the last load, for this user alone or for all joined users in merged
     * mode; the "marked" sort joins their message IDs into a filter string.
     */
    private List<MessageMarked> allMessageMarked;
    private CustomerInfo customerInfo;
    private AppUser defaultUser;

    private SwipeRefreshLayout swipeLayout;

    private List<Messages> messageList;
    private MessageTypes messageType;
    private ListView listView;
    private AppUser appUser;
    private List<AppUser> relatedUsers;
    /**
     * Comma-and-space joined marked IDs for the single-user "marked" sort. It is reset to empty at
     * the start of each single-user load so IDs do not pile up across loads.
     */
    private String joinedMarkedIDs = "";
    private String searchKey;
    private String sortType;
    private LinearLayout emptyLayout;
    /**
     * Raw list of marked message IDs that getView checks to draw the star; it is cleared and
     * refilled on every load.
     */
    private ArrayList markedMessageIDs;

    /**
     * Set when pull-to-refresh starts a sync, so repeat pulls do not start more syncs and
     * onPreExecute skips the progress overlay while the swipe spinner is already showing. It is
     * cleared when a load finishes or hideRefreshing runs.
     */
    private boolean isReloading = false;

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        ImageView redDot;
        ImageView arrow;
        TextView warningText;
        TextView titleText;
        TextView dateText;
        TextView senderNameText;
        TextView starText;
    }

    /**
     * Filled only in merged mode, with IDs of messages still not replied; getView uses it to keep
     * such messages from showing the replied badge.
     */
    private List noReplyMessageIDs;
    /**
     * Filled only in merged mode, with unread message IDs; getView uses it instead of each
     * message's own read flag to decide the red dot.
     */
    private List notReadMessageIDs;

    /**
     * Starts a load with no JSON, so the task skips storing server data and only re-queries local
     * storage.
     */
    public void callLoadMessagesTask() {
        new LoadMessagesTask().execute();
    }

    /**
     * True when the customer enables the merged display, the viewed user is the default user, and
     * at least one related user exists. It depends on fields set in onActivityCreated, so calling
     * it before then fails.
     */
    public boolean showsMergedList() {
        return customerInfo.appMessageListDisplay && defaultUser.userID == appUser.userID && relatedUsers.size() > 0;
    }

    /**
     * Gives -1 when no user was found for the "USER" argument.
     */
    public int getUserID() {
        if (appUser != null) {
            return appUser.userID;
        } else {
            return -1;
        }
    }

    /**
     * Stops the swipe spinner and clears the reload flag, so the next pull can start another sync.
     */
    public void hideRefreshing() {
        swipeLayout.setRefreshing(false);
        isReloading = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getResources();
        Bundle args = getArguments();
        int messageTypeID = args.getInt("MessageType");
        messageType = MessageTypes.findMessageType(messageTypeID);
        appUser = AppUser.findUser(args.getInt("USER"));
        // Bundle.getString with a default gives "all" when the key is missing or null, so sortType
        // is set and an unknown value falls through to the unfiltered query branch.
        sortType = args.getString("SortType", "all");
        defaultUser = AppUser.getDefaultUser();
        customerInfo = CustomerInfo.getDefaultCustomer(this.getContext());
        relatedUsers = AppUser.getRelatedUsers();

        noReplyMessageIDs = new ArrayList();
        notReadMessageIDs = new ArrayList();
        markedMessageIDs = new ArrayList();

        listView.setAdapter(new MessagesAdapter());
        listView.setEmptyView(emptyLayout);
        listView.setOnItemClickListener(this);
        swipeLayout.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull does not reload directly; it starts SyncService, and the list reloads
                // when the data broadcast arrives at the receiver.
                if (!isReloading) {
                    isReloading = true;
                    MessageListFragment.this.getContext().startService(new Intent(MessageListFragment.this.getContext(), SyncService.class));
                }
            }
        });

        // Clears the reload flag so the first load shows the progress overlay.
        isReloading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_messages, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against taps on positions past the end of the loaded list.
        if (position < messageList.size()) {
            Messages messages = messageList.get(position);
            Fragment messageDetailFragment;

            Bundle arguments = new Bundle();
            arguments.putInt("Message", messages.messageID);
            // In merged mode a message sent to more than one recipient opens a screen that picks
            // which user's copy to show, passing its title and type. Otherwise the detail screen
            // opens for the message's own user, in the flexible layout when isFlexibleReply is
            // set.
            if (showsMergedList() && messages.countRecipients() > 1) {
                arguments.putString("MessageName", messages.getTitle());
                arguments.putInt("MessageType", messages.messageTypeID);
                messageDetailFragment = new ParentSelectMessageShowUserFragment();
                messageDetailFragment.setArguments(arguments);

                pushFragment(messageDetailFragment);
            } else {
                arguments.putInt("USER", messages.userID);

                if (messages.isFlexibleReply) {
                    messageDetailFragment = new FlexibleMessageDetailFragment();
                } else {
                    messageDetailFragment = new MessageDetailFragment();
                }
                messageDetailFragment.setArguments(arguments);
                pushFragment(messageDetailFragment);
            }
            // Disabled so a second tap cannot push another detail fragment before this one shows;
            // onResume enables the list again.
            listView.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the receiver is only active while the fragment
        // is resumed.
        getActivity().unregisterReceiver(receiver);
        hideProgress();
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens for the push action and the network-data action; the receiver decides which of
        // them reload the list.
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("hk.selnonor.push.action");
        updateFilter.addAction("hk.selnonor.network.data.action");

        getActivity().registerReceiver(receiver, updateFilter);

        setTitle(messageType.getName());
        setSubTitle(null);

        listView.setEnabled(true);

        // Reloads on every resume, so changes made in a detail screen, such as replies or marks,
        // appear on return.
        new LoadMessagesTask().execute();

        setHasOptionsMenu(true);

        showWatermark("message_list");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keeps the current search key across state saves under "searchKey".
        savedInstanceState.putString("searchKey", searchKey);
    }


    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(android.R.id.list);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        emptyLayout = (LinearLayout) view.findViewById(android.R.id.empty);
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /**
     * Posts the user and message-type IDs to the message-list API and hands the JSON reply to a
     * load task, which stores the messages before re-querying.
     */
    @Deprecated
    public void updateMessages() {
        Map<String, String> params = new WeakHashMap<>();
        params.put("userID", Integer.toString(appUser.userID));
        params.put("messageTypeID", Integer.toString(messageType.messageTypeID));

        APIHttpClient.post("/api/getMessageList", params, new APIHttpClient.FutureCallback<JsonObject>() {

            @Override
            public void onGetData(int statusCode, JsonObject data) {
                new LoadMessagesTask().execute(data);
            }

            @Override
            public void onException(int statusCode, Exception error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Runs the message queries off the main thread and publishes the result to messageList in
     * onPostExecute. The ID lists it fills are the same fields the adapter reads.
     */
    public class LoadMessagesTask extends AsyncTask<JsonObject, Void, Void> {
        private List<Messages> loadedMessages;

        @Override
        protected Void doInBackground(JsonObject... params) {
            // Only present when started from updateMessages; a load with no arguments goes
            // straight to the local queries.
            if (params != null && params.length > 0) {
                JsonObject data = params[0];
                if (data.get("data").isJsonArray()) {
                    JsonArray messages = data.get("data").getAsJsonArray();
                    if (messages.size() > 0) {
                        // Stores the server messages for this user before the queries below, so
                        // they are included in this load.
                        Messages.handleMultipleMessages(appUser.userID, messages);
                    } else {
                        Slog.log("No Messages for userID=" + appUser.userID + " AND messageTypeID=" + messageType.messageTypeID);
                    }
                }
            }
            if (sortType != null) {
                String joinedUserIDs;
                // The same test as showsMergedList(), except that the related users are fetched
                // again here rather than taken from the relatedUsers field. When it holds, the
                // list merges messages for the default user and every related user.
                if (customerInfo.appMessageListDisplay && defaultUser.userID == appUser.userID && AppUser.getRelatedUsers().size() > 0) {
                    // Builds the comma list of user IDs for the merged queries. In this branch
                    // appUser is the default user, so with default user 5 and related users 7 and
                    // 9 the result is "5,7,9".
                    joinedUserIDs = "" + appUser.userID ;
                    markedMessageIDs.clear();
                    notReadMessageIDs.clear();
                    for (int i = 0; i < relatedUsers.size(); i++) {
                        joinedUserIDs = joinedUserIDs + "," + relatedUsers.get(i).userID;
                    }

                    allMessageMarked = MessageMarked.getAllListDisplayMessageMarked(messageType.messageTypeID,joinedUserIDs);

                    for (int i = 0; i < allMessageMarked.size(); i++) {
                        markedMessageIDs.add(allMessageMarked.get(i).messageID);
                    }
                    // Joined with plain commas, with no leading comma: not-replied IDs 12 and 15
                    // give "12,15".
                    String joinedNotRepliedIDs = "";
                    if (noReplyMessageIDs!= null && noReplyMessageIDs.size() > 0) {
                        noReplyMessageIDs.clear();
                    }
                    // Grouping by messageID gives one row per message even when several of the
                    // joined users received it.
                    List<Messages> notRepliedMessages = Messages.getMessagesFromNotRepliedMessage(Messages.getByUserIDs(messageType.messageTypeID,joinedUserIDs),searchKey)
                            .orderBy("replyTime ASC")
                            .groupBy("messageID")
                            .execute();
                    for (int i = 0; i < notRepliedMessages.size(); i++) {
                        noReplyMessageIDs.add(notRepliedMessages.get(i).messageID);

                        if (i == 0) {
                            joinedNotRepliedIDs = joinedNotRepliedIDs + notRepliedMessages.get(i).messageID;
                        } else {
                            joinedNotRepliedIDs = joinedNotRepliedIDs +"," + notRepliedMessages.get(i).messageID;
                        }
                    }
                    // Unread IDs across all joined users, which the red dot uses in merged mode.
                    List<Messages> notReadMessages = Messages.getUnreadMessage(messageType.messageTypeID,joinedUserIDs);
                    for (int i = 0; i < notReadMessages.size(); i++) {
                        notReadMessageIDs.add(notReadMessages.get(i).messageID);
                    }
                    if (sortType.equals("replied")) {
                        // Takes joinedNotRepliedIDs, built just above from the not-replied query,
                        // along with the search key.
                        loadedMessages = Messages.getMessagesFromRepliedMessageNotIn(Messages.getByUserIDs(messageType.messageTypeID,joinedUserIDs), searchKey, joinedNotRepliedIDs)
                                .orderBy("replyTime ASC")
                                .groupBy("messageID")
                                .orderBy("sentTime DESC")
                                .execute();
                    } else if (sortType.equals("notreplied")) {

                        loadedMessages = Messages.getMessagesFromNotRepliedMessage(Messages.getByUserIDs(messageType.messageTypeID,joinedUserIDs), searchKey)
                                .orderBy("replyTime ASC")
                                .groupBy("messageID")
                                .orderBy("sentTime DESC")
                                .execute();
                    } else if (sortType.equals("marked")) {
                        // Joins marked IDs with a comma and a space and no trailing separator:
                        // marked IDs 3 and 8 give "3, 8".
                        String relatedMessageIdMarked = "";
                        for (int i = 0; i < allMessageMarked.size(); i++) {
                            if (allMessageMarked.size() - 1 == i) {
                                relatedMessageIdMarked = relatedMessageIdMarked + allMessageMarked.get(i).messageID;
                            } else {
                                relatedMessageIdMarked = relatedMessageIdMarked + allMessageMarked.get(i).messageID + ", ";
                            }
                        }

                        // With nothing marked, the query is skipped and an empty list is used.
                        if (allMessageMarked.size() > 0) {

                            loadedMessages = Messages.getMessagesFromMarkedMessage(Messages.getByUserIDs(messageType.messageTypeID,joinedUserIDs), relatedMessageIdMarked,searchKey)
                                    .orderBy("replyTime ASC")
                                    .groupBy("messageID")
                                    .orderBy("sentTime DESC")
                                    .execute();

                        } else {
                            loadedMessages = new ArrayList<Messages>();
                        }
                    } else {
                        // Newest first; among rows with the same sentTime, "(replyTime IS NULL)
                        // DESC" puts rows with no reply time ahead of the rest.
                        loadedMessages = Messages.getMessagesFromMessageType(Messages.getByUserIDs(messageType.messageTypeID,joinedUserIDs),searchKey)
                                .groupBy("messageID")
                                .orderBy("sentTime DESC, (replyTime IS NULL) DESC")
                                .execute();
                    }
                } else {
                    // In the single-user view, markedMessageIDs holds this user's marked message IDs,
                    // which getView uses to draw the star.
                    joinedMarkedIDs = "";
                    markedMessageIDs.clear();
                    allMessageMarked = MessageMarked.getAllMessageMarked(messageType.messageTypeID, appUser.userID);
                    for (int i = 0; i < allMessageMarked.size(); i++) {
                        markedMessageIDs.add(allMessageMarked.get(i).messageID);
                    }
                    // Single-user queries take one user ID and the search key, and they sort only
                    // by sent time.
                    if (sortType.equals("replied")) {
                        //Get from messages table where has reply and sorted descending
                        loadedMessages = Messages.getMessagesFromRepliedMessage(Messages.getByUserID(messageType.messageTypeID, appUser.userID), searchKey).orderBy("sentTime DESC")
                                .execute();
                    } else if (sortType.equals("notreplied")) {
                        loadedMessages = Messages.getMessagesFromNotRepliedMessage(Messages.getByUserID(messageType.messageTypeID, appUser.userID), searchKey).orderBy("sentTime DESC")
                                .execute();
                    } else if (sortType.equals("marked")) {

                        // Same joining as in the merged branch, but into the joinedMarkedIDs
                        // field, which was reset to empty above.
                        for (int i = 0; i < allMessageMarked.size(); i++) {
                            if (allMessageMarked.size() - 1 == i) {
                                joinedMarkedIDs = joinedMarkedIDs + allMessageMarked.get(i).messageID;
                            } else {
                                joinedMarkedIDs = joinedMarkedIDs + allMessageMarked.get(i).messageID + ", ";
                            }
                        }

                        if (allMessageMarked.size() > 0) {
                            loadedMessages = Messages.getMessagesFromMarkedMessage(Messages.getByUserID(messageType.messageTypeID, appUser.userID), joinedMarkedIDs, searchKey).orderBy("sentTime DESC").execute();
                        } else {
                            loadedMessages = new ArrayList<Messages>();
                        }
                    } else {
                        loadedMessages = Messages.getMessagesFromMessageType(Messages.getByUserID(messageType.messageTypeID, appUser.userID), searchKey).orderBy("sentTime DESC").execute();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Replaces the list reference on the main thread, then refreshes the adapter.
            messageList = loadedMessages;

            isReloading = false;

            // Sets the empty-view text only when the result is empty; the list shows emptyLayout
            // itself.
            if (messageList.size() == 0) {
                TextView emptyText = (TextView) emptyLayout.findViewById(R.id.emptyText);
                emptyText.setText(R.string.no_data);
            }

            // Notifies the attached adapter, and attaches a new one only if none is set.
            if (listView.getAdapter() != null) {
                ((MessagesAdapter) listView.getAdapter()).notifyDataSetChanged();
            } else {
                listView.setAdapter(new MessagesAdapter());
            }

            // Stops the swipe spinner whether this load came from a pull, a broadcast or a resume.
            swipeLayout.setRefreshing(false);

            hideProgress();
        }

        @Override
        protected void onPreExecute() {
            // During a pull the swipe spinner already shows progress, so the overlay is only shown
            // for other loads.
            if (!isReloading) {
                showProgress();
            }
        }
    }

    /**
     * Draws rows from messageList and reads the ID lists filled by the last load.
     */
    public class MessagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Before the first load finishes, messageList is null and the list shows no rows.
            if (messageList != null) {
                return messageList.size();
            } else {
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Gives back the position itself; onItemClick reads the message from messageList by
            // position.
            return position;
        }

        @Override
        public View getView(int position, View listItemView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates and caches the child views only for new rows; recycled rows take their
            // holder from the tag.
            if (listItemView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                listItemView = inflater.inflate(R.layout.listitem_messages, parent, false);

                holder = new ViewHolder();
                holder.redDot = (ImageView) listItemView.findViewById(R.id.redDot);
                holder.arrow = (ImageView) listItemView.findViewById(R.id.arrow);
                holder.warningText = (TextView) listItemView.findViewById(R.id.warningText);
                holder.titleText = (TextView) listItemView.findViewById(android.R.id.text1);
                holder.dateText = (TextView) listItemView.findViewById(R.id.listItemDate);
                holder.senderNameText = (TextView) listItemView.findViewById(R.id.senderName);
                holder.starText = (TextView) listItemView.findViewById(R.id.star);

                listItemView.setTag(holder);
            } else {
                holder = (ViewHolder) listItemView.getTag();
            }

            // Styles the plain arrow first; rows with a reply badge replace this image further
            // down.
            UIHelpers.setArrowStyle(holder.arrow, getContext());

            // Every field below is set or reset for each row, because a recycled view still holds
            // the previous row's state.
            Messages messages = messageList.get(position);
            holder.titleText.setText(messages.getTitle());

            holder.dateText.setText(messages.getSentTime());

            // A star appears for IDs in markedMessageIDs, which holds the marked messages loaded for
            // the current view.
            if (markedMessageIDs.contains(messages.messageID)){
                holder.starText.setText(getString(R.string.bookmark_active));
                holder.starText.setTextColor(Color.parseColor("#ffb31a"));
            } else {
                holder.starText.setText("");
            }

            // The sender name is shown or hidden for the whole list, based on the message type.
            if (messageType.showSenderName) {
                holder.senderNameText.setVisibility(View.VISIBLE);
                holder.senderNameText.setText(messages.getSenderName());
            } else {
                holder.senderNameText.setVisibility(View.GONE);
            }

            // In merged mode the unread state comes from notReadMessageIDs across all joined
            // users; otherwise it comes from the message's own isRead flag.
            if (showsMergedList()) {
                if (notReadMessageIDs!= null && notReadMessageIDs.size() > 0 && notReadMessageIDs.contains(messages.messageID)) {
                    holder.redDot.setVisibility(View.VISIBLE);
                }else {
                    holder.redDot.setVisibility(View.GONE);
                }
            }else {
                if (messages.isRead) {
                    holder.redDot.setVisibility(View.GONE);
                }else {
                    holder.redDot.setVisibility(View.VISIBLE);
                }
            }

            // Cleared for every row, and shown again only for the not-replied, not actually
            // expired case below.
            holder.warningText.setText("");
            holder.warningText.setVisibility(View.GONE);

            // A badge appears when the message takes replies and the default user may reply to its
            // type; other rows keep the plain arrow. The padding is 4dp, the corner radius 6dp and
            // the text size 16sp, each converted to pixels.
            if ((messages.hasReplyFields() || messages.isSimpleReply) && defaultUser.canReplyMessage(messages.messageTypeID)) {
                int pixels = UIHelpers.dpToPixels(getContext(), 4);
                BadgeDrawable.Builder builder = new BadgeDrawable.Builder();
                builder.type(BadgeDrawable.TYPE_ONLY_ONE_TEXT);
                builder.padding(pixels, pixels, pixels, pixels, pixels);
                builder.cornerRadius(UIHelpers.dpToPixels(getContext(), 6));
                builder.textSize(UIHelpers.spToPixels(getContext(), 16));

                // Counts as replied only if replies exist and, in merged mode, the message is not
                // in the not-replied set. An editable reply gets the "editable" badge, and any
                // other reply gets the "replied" badge in the arrow color.
                if ((messages.hasUserReplies() || messages.hasSimpleReplied()) && !noReplyMessageIDs.contains(messages.messageID)) {
                    builder.textColor(Color.WHITE);
                    if (messages.isEditable()) {
                        builder.badgeColor(ContextCompat.getColor(getContext(), R.color.black50PercentColor));
                        builder.text1(getString(R.string.message_item_editable));
                    } else {
                        builder.badgeColor(UIHelpers.getArrowColor(getContext()));
                        builder.text1(getString(R.string.message_item_replied));
                    }
                } else {
                    // Unreplied messages show "expired" once isActualExpired holds; otherwise they
                    // show "not replied", plus a warning line when isExpired holds but
                    // isActualExpired does not.
                    if (messages.isActualExpired()) {
                        builder.badgeColor(0xffe1e1e1);
                        builder.textColor(Color.WHITE);
                        builder.text1(getString(R.string.message_expired));
                    } else {
                        builder.badgeColor(0xffff0000);
                        builder.textColor(Color.WHITE);
                        builder.text1(getString(R.string.message_item_not_replied));

                        if (messages.isExpired()) {
                            holder.warningText.setText(R.string.message_expired_not_actual_date);
                            holder.warningText.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // The badge row is 30dp tall. Any color filter is cleared so the badge keeps its
                // own colors.
                ViewGroup.LayoutParams params = holder.arrow.getLayoutParams();
                params.height = UIHelpers.dpToPixels(getContext(), 30);
                holder.arrow.clearColorFilter();
                holder.arrow.setImageDrawable(builder.build());
                holder.arrow.setLayoutParams(params);
            } else {
                // Rows without a badge go back to the 20dp plain arrow and are styled again, since
                // a recycled view may still hold a badge.
                ViewGroup.LayoutParams params = holder.arrow.getLayoutParams();
                params.height = UIHelpers.dpToPixels(getContext(), 20);
                holder.arrow.setImageResource(R.drawable.arrow_mask);
                holder.arrow.setLayoutParams(params);
                UIHelpers.setArrowStyle(holder.arrow, getContext());
            }

            return listItemView;
        }
    }

    /**
     * Registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A push broadcast always reloads.
            if (intent.getAction().equals("hk.selnonor.push.action")){
                new LoadMessagesTask().execute();
            }else if (intent.getAction().equals("hk.selnonor.network.data.action")){
                // A network-data broadcast reloads only when its "UPDATED_MESSAGES" extra equals
                // that same string; a missing or different extra is ignored.
                String content = intent.getStringExtra("UPDATED_MESSAGES");
                if (content!=null && content.equals("UPDATED_MESSAGES")){
                    new LoadMessagesTask().execute();
                }
            }
        }
    };
}
