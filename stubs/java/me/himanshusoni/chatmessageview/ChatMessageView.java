// A small working stand-in for chatmessageview (me.himanshusoni.chatmessageview), written from
// the app's calls: a plain container for a chat bubble's content, inflatable from XML.
package me.himanshusoni.chatmessageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Unlike the library's view, this stub draws no bubble background or arrow.
 */
public class ChatMessageView extends RelativeLayout {
    public ChatMessageView(Context context) {
        super(context);
    }

    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
