/*
 * onActivityCreated fills messageTypes and the adapter's names in the same order, and onItemClick
 * looks up messageTypes by the tapped position, so the two lists must stay aligned.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.PushWebViewFragment;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the message type of a new message; the chosen type opens the send-message web page
 * (/message/send/&lt;messageTypeID&gt;) for the default user.
 */
public class SendMessageSelectFragment extends BaseCommonListFragment {
    /**
     * Kept so that a tapped row can be mapped back to its type.
     */
    private List<MessageTypes> messageTypes;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isAdded())
            return;

        // Every known type is listed; nothing here filters by user.
        messageTypes = MessageTypes.getAllMessageTypes();
        ArrayList<String> names = new ArrayList<>();
        for (MessageTypes type : messageTypes) {
            names.add(type.getName());
        }
        listView.setAdapter(new CommonListArrowAdapter(getActivity(), names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = new Bundle();
        // For type ID 4 the path is "/message/send/4"; it is passed to PushWebViewFragment as a
        // Serializable string.
        args.putSerializable("path", "/message/send/" + messageTypes.get(position).messageTypeID);
        PushWebViewFragment fragment = new PushWebViewFragment();
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.send_message_select_title);
    }
}
