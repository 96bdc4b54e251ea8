/*
 * Lists the users who hold a given message, drawn from the related users plus the default user,
 * and opens that user's copy of the message when a row is tapped. onCreateView sets listView,
 * which the fragment lifecycle runs before onActivityCreated. onActivityCreated then reads the
 * "Message", "MessageName" and "MessageType" arguments, filters users into messageUsers and
 * attaches UserAdapter. Each row shows a red dot while unread and, when replies are allowed, a
 * reply-status badge in place of the arrow. onResume sets the title and redraws the rows, and
 * onItemClick uses the message records that getView collects in itemMessages to choose the detail
 * screen.
 */
package hk.ralteto.schoolinkdev.fragments.messages.AppMessageListDisplay;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.nekocode.badge.BadgeDrawable;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.ArrayList;
import java.util.List;

public class ParentSelectMessageShowUserFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listView;

    private AppUser defaultUser;
    /**
     * messageUsers is the subset of relatedUsers that hold this message; it backs UserAdapter, so
     * a list position is an index here.
     */
    private List<AppUser> messageUsers, relatedUsers;
    /**
     * getView appends one entry every time it draws a row; onItemClick reads this list by position
     * to pick the detail screen.
     */
    private List<Messages> itemMessages;

    private UserAdapter userAdapter;

    private String messageName;
    private int messageId;
    private MessageTypes messageType;

    /**
     * Right padding, in pixels, for each row's title, set in onActivityCreated; the larger value
     * leaves room for a badge in the arrow slot.
     */
    public float badgePadding, plainPadding;

    public MessageTypes getMessageType() {
        return messageType;
    }

    /**
     * Keeps a row's views on its tag so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView titleView;
        ImageView arrowView;
        ImageView redDotView;
    }

    private class UserAdapter extends BaseAdapter {

        public UserAdapter() {}

        @Override
        public int getCount() {
            return messageUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return messageUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means no recycled row is available, so a new row is inflated and
            // its views cached; otherwise the cached holder is reused.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_reddot_arrow, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                holder.redDotView = (ImageView) convertView.findViewById(R.id.redDot);

                convertView.setBackgroundResource(R.drawable.listitem_background);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Styles the arrow before branching; the badge branch later clears the colour filter
            // so the badge keeps its own colours.
            UIHelpers.setArrowStyle(holder.arrowView, getContext());

            AppUser user = (AppUser)this.getItem(position);
            // Each user has a separate message record with its own read and reply state, so it is
            // looked up by message id and user id.
            Messages message = Messages.findMessage(messageId, messageUsers.get(position).userID);
            itemMessages.add(message);

            // The red dot is visible only while this user's copy is unread.
            if(user != null){
                holder.titleView.setText(user.getName());
                if(message.isRead)
                    holder.redDotView.setVisibility(View.GONE);
                else
                    holder.redDotView.setVisibility(View.VISIBLE);
            }

            // A badge appears only if the message takes replies (reply fields or a simple reply)
            // and the default user may reply to its type; otherwise the row shows the plain arrow.
            if((message.hasReplyFields() || message.isSimpleReply) && defaultUser.canReplyMessage(message.messageTypeID)) {
                int textSizePadding = UIHelpers.dpToPixels(ParentSelectMessageShowUserFragment.this.getContext(), 4);
                BadgeDrawable.Builder builder = new BadgeDrawable.Builder();
                builder.type(BadgeDrawable.TYPE_ONLY_ONE_TEXT)
                        .padding(textSizePadding, textSizePadding, textSizePadding, textSizePadding, textSizePadding)
                        .cornerRadius(UIHelpers.dpToPixels(ParentSelectMessageShowUserFragment.this.getContext(), 6));
                builder.textSize(UIHelpers.spToPixels(ParentSelectMessageShowUserFragment.this.getContext(), 16));

                // Replied messages get a dark "editable" badge while still editable, else an
                // arrow-coloured "replied" badge. The else-if below is the exact negation, so one
                // branch always runs.
                if(message.hasUserReplies() || message.hasSimpleReplied()) {
                    builder.textColor(Color.WHITE);
                    if(message.isEditable()) {
                        builder.badgeColor(ContextCompat.getColor(ParentSelectMessageShowUserFragment.this.getContext(), R.color.black50PercentColor));
                        builder.text1(ParentSelectMessageShowUserFragment.this.getString(R.string.message_item_editable));
                    } else {
                        builder.badgeColor(UIHelpers.getArrowColor(getContext()));
                        builder.text1(ParentSelectMessageShowUserFragment.this.getString(R.string.message_item_replied));
                    }
                } else if(!message.hasUserReplies() && !message.hasSimpleReplied()) {
                    // Unreplied messages get a red "not replied" badge until they expire, then an
                    // "expired" badge in a fixed colour.
                    if(!message.isActualExpired()) {
                        builder.badgeColor(Color.RED);
                        builder.textColor(Color.WHITE);
                        builder.text1(ParentSelectMessageShowUserFragment.this.getString(R.string.message_item_not_replied));
                    } else {
                        builder.badgeColor(0xFFE1E1E1);
                        builder.textColor(Color.WHITE);
                        builder.text1(ParentSelectMessageShowUserFragment.this.getString(R.string.message_expired));
                    }
                }

                // The badge needs a 30dp-high slot, against 20dp for the plain arrow; the new
                // height takes effect through setLayoutParams.
                ViewGroup.LayoutParams layoutParams = holder.arrowView.getLayoutParams();
                layoutParams.height = UIHelpers.dpToPixels(ParentSelectMessageShowUserFragment.this.getContext(), 30);
                holder.arrowView.clearColorFilter();
                holder.arrowView.setImageDrawable(builder.build());
                holder.arrowView.setLayoutParams(layoutParams);

                // The wider padding keeps the title from running under the badge.
                holder.titleView.setPadding(0, 0, (int)badgePadding, 0);
            } else {
                ViewGroup.LayoutParams layoutParams = holder.arrowView.getLayoutParams();
                layoutParams.height = UIHelpers.dpToPixels(ParentSelectMessageShowUserFragment.this.getContext(), 20);
                // A recycled row may still hold a badge, so the arrow image, height and style are
                // restored here.
                holder.arrowView.setImageResource(R.drawable.arrow_mask);
                holder.arrowView.setLayoutParams(layoutParams);
                UIHelpers.setArrowStyle(holder.arrowView, getContext());

                holder.titleView.setPadding(0, 0, (int)plainPadding, 0);
            }

            return convertView;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        messageId = bundle.getInt("Message");
        messageName = bundle.getString("MessageName");
        messageType = MessageTypes.findMessageType(bundle.getInt("MessageType"));

        messageUsers = new ArrayList<AppUser>();

        defaultUser = AppUser.getDefaultUser();

        relatedUsers = AppUser.getRelatedUsers();
        // Appends the default user so that user's own copy of the message is listed too.
        relatedUsers.add(defaultUser);

        itemMessages = new ArrayList<Messages>();

        Resources res = getResources();
        // applyDimension multiplies dp by the screen density: at density 2.0, 100dp gives 200px
        // and 10dp gives 20px.
        badgePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, res.getDisplayMetrics());
        plainPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, res.getDisplayMetrics());

        // Keeps users for whom checkMessageWithUser returns a positive value for this message, in
        // relatedUsers order.
        for(int i = 0; i < relatedUsers.size(); i++) {
            if(Messages.checkMessageWithUser(relatedUsers.get(i).userID, messageId) > 0)
                messageUsers.add(relatedUsers.get(i));
        }

        listView.setOnItemClickListener(this);

        userAdapter = new UserAdapter();
        listView.setAdapter(userAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_parentselectstudentlist, container, false);

        listView = (ListView) rootView.findViewById(android.R.id.list);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the detail only for a user found among the related users, or one whose userID
        // matches the default user.
        if(AppUser.getRelatedUsers().contains(messageUsers.get(position)) || defaultUser.userID == messageUsers.get(position).userID) { //If the current chosen user is related user or default user (parent himself)
            Bundle bundle = new Bundle();
            bundle.putInt("Message", messageId);
            // The detail screen receives the message id under "Message" and the chosen user's id
            // under "USER".
            bundle.putInt("USER", messageUsers.get(position).userID);

            Fragment fragment;
            // Messages marked isFlexibleReply open the flexible reply screen; all others open the
            // standard detail.
            if(itemMessages.get(position).isFlexibleReply) {
                fragment = new FlexibleMessageDetailFragment();
            } else {
                fragment = new MessageDetailFragment();
            }

            fragment.setArguments(bundle);

            pushFragment(fragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(messageName);

        // Redraws rows on return from a detail screen, so the red dot and badge reflect any read
        // or reply made there.
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Both run and onResult are empty, so only cancelling the dialog has an effect.
     */
    public void showPasswordInputDialog() {
        UIHelpers.MessageListTabInputPasswordInterface listener = new UIHelpers.MessageListTabInputPasswordInterface() {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                // When the dialog is cancelled, the whole screen is replaced with the main
                // fragment.
                switchFragment(new MainFragment());
            }

            @Override
            public void run() {
            }

            @Override
            public void onResult(JsonElement res) {
            }
        };
        UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), listener);
    }
}
