package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

/**
 * How the messages section is presented for the current customer. When the customer has the chat
 * module and the user may chat, messages and chat are one "circulars and messages" section with
 * two bottom tabs; the three questions below all come down to that.
 */
public class CustomerHelper {

    /**
     * The bottom tabs use the short tab labels.
     */
    public static boolean useTabTitles(Context context) {
        return hasMessageAndChatTabs(context);
    }

    /**
     * The message screen is titled "circulars and messages".
     */
    public static boolean showsCircularAndMessages(Context context) {
        return hasMessageAndChatTabs(context);
    }

    /**
     * The chat list belongs to the customer's "circulars and messages" section.
     */
    public static boolean isCustomer(Context context) {
        return hasMessageAndChatTabs(context);
    }

    /**
     * All three public questions come from this one rule, so changing it changes them together.
     */
    private static boolean hasMessageAndChatTabs(Context context) {
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(context);
        AppUser user = AppUser.getDefaultUser();
        // Needs both the customer's chat module and the user's chat permission. With no customer
        // or no signed-in user the answer is false.
        return customer != null && customer.hasChatModule() && user != null && user.canChatMessage();
    }
}
