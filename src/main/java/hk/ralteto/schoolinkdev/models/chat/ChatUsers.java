/*
 * Mirrors the chat user directory from the server. handleJSONArray deletes stored users missing
 * from the server array and then upserts every received user through createOrUpdateUser, all in
 * one transaction. It logs the removed and added counts through Slog. getAllUsers sorts by the
 * Chinese or English name depending on the app language, and getName returns the localized name.
 */
package hk.ralteto.schoolinkdev.models.chat;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "ChatUsers")
public class ChatUsers extends Model implements Serializable {
    @Column(name = "userID", unique = true)
    public int userID;

    @Column(name = "nameEng")
    public String nameEng;

    @Column(name = "nameChi")
    public String nameChi;

    @Column(name = "nameSChi")
    public String nameSChi;

    @Column(name = "isAdmin")
    public boolean isAdmin;

    @Column(name = "userPic")
    public String userPic;

    /**
     * Upserts keyed on userID. nameEng must be a non-null string, while nameChi, nameSChi and
     * userPic fall back to empty strings when they are JSON null. isAdmin is true only for the
     * integer 1.
     */
    public static ChatUsers createOrUpdateUser(JsonObject jsonObject) {
        ChatUsers obj = new Select().from(ChatUsers.class).where("userID = ?", jsonObject.get("userID").getAsInt()).executeSingle();

        if (obj == null) {
            obj = new ChatUsers();
        }

        obj.userID = jsonObject.get("userID").getAsInt();
        obj.nameEng = jsonObject.get("nameEng").getAsString();
        obj.nameChi = jsonObject.get("nameChi").isJsonNull()? "" : jsonObject.get("nameChi").getAsString();
        obj.nameSChi = jsonObject.get("nameSChi").isJsonNull()? "" : jsonObject.get("nameSChi").getAsString();
        obj.userPic = jsonObject.get("userPic").isJsonNull()? "" : jsonObject.get("userPic").getAsString();
        obj.isAdmin = (jsonObject.get("isAdmin").getAsInt() == 1);

        obj.save();

        return obj;
    }

    public static ChatUsers findUser(int userID) {
        return new Select().from(ChatUsers.class).where("userID = ?", userID).executeSingle();
    }

    /**
     * Sorts by nameChi whenever isChineseLanguage is true; nameSChi is never used for ordering.
     */
    public static List<ChatUsers> getAllUsers() {
        if (LanguageHelper.isChineseLanguage()) {
            return new Select().from(ChatUsers.class).orderBy("nameChi ASC").execute();
        }
        else {
            return new Select().from(ChatUsers.class).orderBy("nameEng ASC").execute();
        }
    }

    public static void handleJSONArray(JsonArray jsonArray) {
        List<ChatUsers> users = getAllUsers();

        ArrayList<Integer> localUserIDs = new ArrayList<Integer>();
        ArrayList<Integer> onlineUserIDs = new ArrayList<Integer>();
        ArrayList<Integer> disableUserIDs = new ArrayList<Integer>();
        ArrayList<Integer> newUserIDs = new ArrayList<Integer>();

        for (ChatUsers item:users) {
            localUserIDs.add(item.userID);
            disableUserIDs.add(item.userID);
        }

        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
            int userID = jsonObject.get("userID").getAsInt();
            onlineUserIDs.add(userID);
            newUserIDs.add(userID);
        }

        // As in ChatGroups, an empty server array leaves disableUserIDs holding every stored user,
        // so all local users are deleted.
        if (jsonArray.size() > 0) {
            disableUserIDs.removeAll(onlineUserIDs);
            newUserIDs.removeAll(localUserIDs);
        }
        else {
            newUserIDs.clear();
        }

        ActiveAndroid.beginTransaction();
        try {
            Slog.log("Removed ChatUserIDs: " + disableUserIDs.size());
            if (disableUserIDs.size() > 0) {
                String strUserIDs = TextUtils.join(",", disableUserIDs);
                Slog.log("Removed ChatUserIDs: " + strUserIDs);

                new Delete().from(ChatUsers.class).where("userID IN (" + strUserIDs + ")").execute();
            }

            // The logged count covers only IDs absent before this sync, yet the loop below upserts
            // every received user, including existing ones.
            Slog.log("Added ChatUserIDs: " + newUserIDs.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                createOrUpdateUser(jsonObject);
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            ActiveAndroid.endTransaction();
        }

        localUserIDs.clear();
        onlineUserIDs.clear();
        disableUserIDs.clear();
        newUserIDs.clear();
    }

    /**
     * Passes English, Traditional and Simplified Chinese names to LanguageHelper, which picks one
     * for the current language.
     */
    public String getName() {
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }
}
