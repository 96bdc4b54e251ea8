/*
 * Checks that chat messages still waiting to be sent are listed per group, newest first, until the
 * server's copy of one arrives. Saving that server copy through
 * ChatMessages.createOrUpdateMessage, with a localID equal to a pending row's id, removes that
 * pending row from the group's list.
 */
package hk.ralteto.schoolinkdev.models;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatModelsTest {

    @Test
    public void pendingMessagesListNewestFirstUntilTheServerCopyArrives() {
        LocalChatMessages text = LocalChatMessages.createMessage(5, "Ann", 30, "Hello", null, null, "Sending");
        LocalChatMessages photo = LocalChatMessages.createMessage(5, "Ann", 30, "", "/sdcard/a.jpg", "a.jpg", "Sending");
        // Group 31's message must stay out of group 30's list. The photo is created after the
        // text, so newest first puts the photo ahead of the text.
        LocalChatMessages.createMessage(5, "Ann", 31, "Other group", null, "", "Sending");

        assertEquals(Arrays.asList(photo, text), LocalChatMessages.getGroupMessages(30));
        // A null attachment name passed to createMessage reads back as an empty string.
        assertEquals("", text.attachmentName);

        // The server's copy carries the local id and replaces the pending one
        AppUser user = new AppUser();
        user.userID = 5;
        // The user row is saved before the server copy is handled, because createOrUpdateMessage
        // receives that user.
        user.save();
        ChatMessages.createOrUpdateMessage(user, JsonParser.parseString("{messageID: 900, groupID: 30, userID: 5, content: 'Hello',"
                + " lastUpdateTime: '2024-09-02 10:00:00', status: 'sent', localID: " + text.getId() + "}").getAsJsonObject());
        List<LocalChatMessages> pending = LocalChatMessages.getGroupMessages(30);
        // The localID matched only the text message, so the photo stays pending with its "Sending"
        // status unchanged.
        assertEquals(Arrays.asList(photo), pending);
        assertEquals("Sending", pending.get(0).status);
    }
}
