/*
 * Stores the accounts known on the device in the AppUsers table through ActiveAndroid, one row per
 * server userID. The row flagged isDefault is the main account and every other row is a related
 * user. Server JSON arrives through createOrUpdateUser, which upserts a single user by userID, and
 * through handleJSONArray, which reconciles the stored related users with a complete server list
 * inside one transaction, deleting dropped users and their messages. Each permission check looks
 * up the AppUserTypes row whose typeID equals userTypeID on every call and answers false when no
 * such row exists, so the permission answers depend on the types having been saved first.
 */
package hk.ralteto.schoolinkdev.models;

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
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

@Table(name = "AppUsers")
public class AppUser extends Model implements Serializable {
    /**
     * Server-side identifier, unique in the table and the key for every lookup and upsert here; it
     * is separate from the row id that Model keeps and that the list queries order by.
     */
    @Column(name = "userID", unique = true)
    public int userID;

    /**
     * Matched against AppUserTypes.typeID by getUserType; a value with no matching type row makes
     * every permission check return false.
     */
    @Column(name = "userTypeID")
    public int userTypeID;

    @Column(name = "username")
    public String username;

    @Column(name = "nameEng")
    public String nameEng;

    @Column(name = "nameChi")
    public String nameChi;

    @Column(name = "nameSChi")
    public String nameSChi;

    @Column(name = "preferredLanguage")
    public String preferredLanguage;

    /**
     * Filled from a 0/1 integer in the JSON; only the value 1 becomes true.
     */
    @Column(name = "isGuest")
    public boolean isGuest;

    /**
     * Set by whoever calls createOrUpdateUser, never from the JSON; ActiveAndroid stores booleans
     * as integers, which is why the queries compare it with 1 and 0.
     */
    @Column(name = "isDefault")
    public boolean isDefault;

    @Column(name = "userPic")
    public String userPic;

    @Column(name = "apiToken")
    public String apiToken;

    /**
     * Returns null when no row has this userID.
     */
    public static AppUser findUser(int userID) {
        return new Select().from(AppUser.class).where("userID = ?", userID).executeSingle();
    }

    /**
     * Ordered by the ascending row id Model assigns, not by userID.
     */
    public static List<AppUser> getAllUsers() {
        return new Select().from(AppUser.class).orderBy("id ASC").execute();
    }

    /**
     * Every user not flagged default, by ascending row id; handleJSONArray treats this list as the
     * previous set of related users.
     */
    public static List<AppUser> getRelatedUsers() {
        return new Select().from(AppUser.class).where("isDefault = ?", 0).orderBy("id ASC").execute();
    }

    /**
     * executeSingle returns the first flagged row, or null when none is flagged.
     */
    public static AppUser getDefaultUser() {
        return new Select().from(AppUser.class).where("isDefault = ?", 1).executeSingle();
    }

    /**
     * userIDs is pasted into the IN clause as it stands, so it has to be a comma-separated list of
     * integers such as "3,9", the form handleJSONArray builds with TextUtils.join.
     */
    public static List<AppUser> findUsers(String userIDs) {
        return new Select().from(AppUser.class).where("userID IN (" + userIDs + ")").execute();
    }

    /**
     * Reuses the row with the same userID so its row id is kept, otherwise makes a new one, then
     * overwrites every column from userInfo and saves. userID, userTypeID, username, nameEng,
     * preferredLanguage and isGuest must be present and non-null, or the Gson getters throw before
     * anything is saved; the isDefault argument replaces whatever flag the row had.
     */
    public static AppUser createOrUpdateUser(JsonObject userInfo, boolean isDefault) {
        AppUser appUser = new Select().from(AppUser.class).where("userID = ?", userInfo.get("userID").getAsInt()).executeSingle();
        if (appUser == null) {
            appUser = new AppUser();
        }
        appUser.userID = userInfo.get("userID").getAsInt();
        appUser.userTypeID = userInfo.get("userTypeID").getAsInt();
        appUser.username = userInfo.get("username").getAsString();
        appUser.nameEng = userInfo.get("nameEng").getAsString();
        // For nameChi, nameSChi, userPic and apiToken a JSON null is stored as an empty string, so
        // readers never see null for them; the key itself must still be present.
        appUser.nameChi = userInfo.get("nameChi").isJsonNull() ? "" : userInfo.get("nameChi").getAsString();
        appUser.nameSChi = userInfo.get("nameSChi").isJsonNull() ? "" : userInfo.get("nameSChi").getAsString();
        appUser.preferredLanguage = userInfo.get("preferredLanguage").getAsString();
        // Only the integer 1 means guest; 0 or any other number is stored as false.
        appUser.isGuest = userInfo.get("isGuest").getAsInt() == 1;
        appUser.isDefault = isDefault;
        appUser.userPic = userInfo.get("userPic").isJsonNull() ? "" : userInfo.get("userPic").getAsString();
        appUser.apiToken = userInfo.get("apiToken").isJsonNull() ? "" : userInfo.get("apiToken").getAsString();
        appUser.save();
        return appUser;
    }

    /**
     * Saves the user as a related account; a row that was the default loses that flag.
     */
    public static AppUser createUser(JsonObject userInfo) throws JSONException {
        return createOrUpdateUser(userInfo, false);
    }

    /**
     * Upserts with the default flag set; the flag on any other row is left as it is.
     */
    public static void updateDefaultUser(JsonObject userInfo) {
        createOrUpdateUser(userInfo, true);
    }

    /**
     * Runs the full related-user query and checks the size of the result.
     */
    public static boolean hasRelatedUsers() {
        return getRelatedUsers().size() > 0;
    }

    /**
     * Treats users as the server's complete list of related users: stored related users missing
     * from it are deleted, and every entry in it is upserted, keeping the default flag for an
     * entry that is the default user.
     */
    public static void handleJSONArray(JsonArray users) {
        List<AppUser> oldUsers = getRelatedUsers();
        List<Integer> oldUserIDs = new ArrayList<>();
        List<Integer> newUserIDs = new ArrayList<>();
        List<Integer> removedUserIDs = new ArrayList<>();
        List<Integer> addedUserIDs = new ArrayList<>();

        for (AppUser user : oldUsers) {
            oldUserIDs.add(user.userID);
            removedUserIDs.add(user.userID);
        }

        for (int i = 0; i < users.size(); i++) {
            JsonObject userInfo = users.get(i).getAsJsonObject();
            int userID = userInfo.get("userID").getAsInt();

            newUserIDs.add(userID);
            addedUserIDs.add(userID);
        }

        // Example: stored related IDs [3, 5] and a response of [5, 7] give removed [3] and added
        // [7]. With an empty response, removed already holds every stored related ID, so all of
        // them are deleted, and only the added list needs clearing.
        if (users.size() > 0) {
            removedUserIDs.removeAll(newUserIDs);
            addedUserIDs.removeAll(oldUserIDs);
        } else {
            addedUserIDs.clear();
        }

        // Deletion and all upserts share one transaction: if any step throws,
        // setTransactionSuccessful is skipped, endTransaction rolls everything back, and the
        // exception is only printed, not passed to the caller.
        ActiveAndroid.beginTransaction();
        try {
            Slog.log("Removed UserIDs: " + removedUserIDs.size());
            // Related users missing from the response are deleted together with their messages
            if (removedUserIDs.size() > 0) {
                // Produces text such as "3,9", the form both the IN clause and
                // Messages.removeAllUserMessages take.
                String removedUserIDList = TextUtils.join(",", removedUserIDs);
                Slog.log("Removed UserIDs: " + removedUserIDList);
                new Delete().from(AppUser.class).where("userID IN (" + removedUserIDList + ")").execute();
                Messages.removeAllUserMessages(removedUserIDList);
            }

            // Read after the deletions; defaultUser.userID is used without a null check, so when
            // no default row exists the first response entry throws and the whole transaction
            // rolls back.
            AppUser defaultUser = getDefaultUser();
            Slog.log("Added UserIDs: " + addedUserIDs.size());
            // Every entry is upserted, new or existing, so changed names, tokens or user types are
            // refreshed; a matching default user is saved with true so the upsert does not clear
            // its flag.
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).getAsJsonObject().get("userID").getAsInt() == defaultUser.userID) {
                    AppUser.createOrUpdateUser(users.get(i).getAsJsonObject(), true);
                } else {
                    AppUser.createOrUpdateUser(users.get(i).getAsJsonObject(), false);
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }

        oldUserIDs.clear();
        newUserIDs.clear();
        removedUserIDs.clear();
        addedUserIDs.clear();
    }

    /**
     * Returns null when no AppUserTypes row has this typeID; each call queries the database, and
     * every permission method below makes its own call.
     */
    public AppUserTypes getUserType() {
        return new Select().from(AppUserTypes.class).where("typeID = ?", this.userTypeID).executeSingle();
    }

    /**
     * LanguageHelper chooses among the three stored names; toString returns the same text.
     */
    public String getName() {
        return LanguageHelper.pickLocalizedText(this.nameEng, this.nameChi, this.nameSChi);
    }

    /**
     * Pattern shared by the permission checks: a missing type row gives false, otherwise the
     * boolean column of the same meaning on the type is returned.
     */
    public boolean canTakeAttendance() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canTakeAttendance;
    }

    public boolean canBookResources() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canBookResources;
    }

    public boolean canSendEmergency() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canSendEmergency;
    }

    public boolean canTakeStamp() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canTakeStamp;
    }

    public boolean canMarkStamp() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canMarkStamp;
    }

    /**
     * When the type has a replyMessageTypes list, that list decides alone: it is split on commas
     * and compared as exact strings, so "1,3" allows type 3 but "1, 3" does not, since " 3" keeps
     * its space. canReplyMessage is consulted only when the list is null.
     */
    public boolean canReplyMessage(int messageType) {
        AppUserTypes userType = this.getUserType();
        if (userType != null && userType.replyMessageTypes != null) {
            List<String> replyMessageTypes = Arrays.asList(userType.replyMessageTypes.split(","));
            return replyMessageTypes.contains(Integer.toString(messageType));
        } else {
            return userType != null && userType.canReplyMessage;
        }
    }

    public boolean isReplyConfirm() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.isReplyConfirm;
    }

    /**
     * Same rule as canReplyMessage, applied to viewMessageTypes, with canViewStatus used only when
     * that list is null.
     */
    public boolean canViewStatus(int messageType) {
        AppUserTypes userType = this.getUserType();
        if (userType != null && userType.viewMessageTypes != null) {
            List<String> viewMessageTypes = Arrays.asList(userType.viewMessageTypes.split(","));
            return viewMessageTypes.contains(Integer.toString(messageType));
        } else {
            return userType != null && userType.canViewStatus;
        }
    }

    public boolean showTypeInUserTab() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.showTypeInUserTab;
    }

    public boolean canTakeCourse() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canTakeCourse;
    }

    public boolean canChatMessage() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canChatMessage;
    }

    public boolean canManageHomework() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canManageHomework;
    }

    public boolean canLogout() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canLogout;
    }

    public boolean hideUserTab() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.hideUserTab;
    }

    public boolean canTeachCourse() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canTeachCourse;
    }

    public boolean canApplyPortfolio() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canApplyPortfolio;
    }

    public boolean canViewPortfolio() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canViewPortfolio;
    }

    public boolean canManagePortfolio() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canManagePortfolio;
    }

    public boolean canEnrollActivity() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canEnrollActivity;
    }

    public boolean canMakePayment() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canMakePayment;
    }

    public boolean canViewClassPayment() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canViewClassPayment;
    }

    public boolean canJoinParenting() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canJoinParenting;
    }

    public boolean canApplyLeave() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canApplyLeave;
    }

    public boolean canViewLeaveRecords() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canViewLeaveRecord;
    }

    public boolean canSendMessage() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canSendMessage;
    }

    public boolean canMarkAttendance() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canMarkAttendance;
    }

    public boolean canChangePassword() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canChangePassword;
    }

    public boolean canCreateContactRecord() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canCreateContactRecord;
    }

    public boolean canViewContactRecord() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canViewContactRecord;
    }

    public boolean canMarkEvaluation() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canMarkEvaluation;
    }

    public boolean canManageECA() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canManageECA;
    }

    public boolean canApplyTeacherLeave() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canApplyTeacherLeave;
    }

    public boolean canSubmitHomework() {
        AppUserTypes userType = this.getUserType();
        return userType != null && userType.canSubmitHomework;
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
