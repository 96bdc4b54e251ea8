/*
 * Caches user types and their permission flags from the server in the AppUserTypes table, and
 * AppUser reads one row by typeID for each of its permission checks. handleJSONArray upserts one
 * row per typeID from a JSON array, turning 0/1 integers into booleans and copying the
 * comma-separated message-type lists and the allPermissions text as they arrive. Nothing here
 * deletes rows, so a type the server stops sending stays in the table. findByAllPermissions and
 * findByCondition look a type up by other columns and return the first matching row or null.
 */
package hk.ralteto.schoolinkdev.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import org.json.JSONException;

@Table(name = "AppUserTypes")
public class AppUserTypes extends Model {
    /**
     * Not declared unique; handleJSONArray keeps one row per value by looking it up before saving.
     * AppUser.userTypeID refers to this value.
     */
    @Column(name = "typeID")
    public int typeID;

    @Column(name = "name")
    public String name;

    @Column(name = "nameChi")
    public String nameChi;

    @Column(name = "nameSChi")
    public String nameSChi;

    /**
     * Read by AppUser.canReplyMessage only when replyMessageTypes is null.
     */
    @Column(name = "canReplyMessage")
    public boolean canReplyMessage;

    /**
     * Read by AppUser.canViewStatus only when viewMessageTypes is null.
     */
    @Column(name = "canViewStatus")
    public boolean canViewStatus;

    @Column(name = "hideUserTab")
    public boolean hideUserTab;

    @Column(name = "showTypeInUserTab")
    public boolean showTypeInUserTab;

    @Column(name = "canLogout")
    public boolean canLogout;

    @Column(name = "canApplyLeave")
    public boolean canApplyLeave;

    @Column(name = "canViewLeaveRecord")
    public boolean canViewLeaveRecord;

    @Column(name = "canSendMessage")
    public boolean canSendMessage;

    @Column(name = "canTeachCourse")
    public boolean canTeachCourse;

    @Column(name = "canApplyPortfolio")
    public boolean canApplyPortfolio;

    @Column(name = "canViewPortfolio")
    public boolean canViewPortfolio;

    @Column(name = "canManagePortfolio")
    public boolean canManagePortfolio;

    @Column(name = "canTakeCourse")
    public boolean canTakeCourse;

    @Column(name = "canTakeAttendance")
    public boolean canTakeAttendance;

    @Column(name = "canMarkAttendance")
    public boolean canMarkAttendance;

    @Column(name = "canBookResources")
    public boolean canBookResources;

    @Column(name = "canSendEmergency")
    public boolean canSendEmergency;

    @Column(name = "canChatMessage")
    public boolean canChatMessage;

    @Column(name = "canEnrollActivity")
    public boolean canEnrollActivity;

    @Column(name = "canMakePayment")
    public boolean canMakePayment;

    @Column(name = "canViewClassPayment")
    public boolean canViewClassPayment;

    @Column(name = "canTakeStamp")
    public boolean canTakeStamp;

    @Column(name = "canMarkStamp")
    public boolean canMarkStamp;

    @Column(name = "canJoinParenting")
    public boolean canJoinParenting;

    @Column(name = "canChangePassword")
    public boolean canChangePassword;

    @Column(name = "canResetPassword")
    public boolean canResetPassword;

    @Column(name = "canCreateContactRecord")
    public boolean canCreateContactRecord;

    @Column(name = "canViewContactRecord")
    public boolean canViewContactRecord;

    @Column(name = "canMarkEvaluation")
    public boolean canMarkEvaluation;

    @Column(name = "canTakeECA")
    public boolean canTakeECA;

    @Column(name = "canManageECA")
    public boolean canManageECA;

    @Column(name = "canApplyTeacherLeave")
    public boolean canApplyTeacherLeave;

    @Column(name = "canManageHomework")
    public boolean canManageHomework;

    @Column(name = "canSubmitHomework")
    public boolean canSubmitHomework;

    @Column(name = "canManageENR")
    public boolean canManageENR;

    @Column(name = "canUseENRTicket")
    public boolean canUseENRTicket;

    @Column(name = "isReplyConfirm")
    public boolean isReplyConfirm;

    @Column(name = "isGuestType")
    public boolean isGuestType;

    /**
     * Searched by findByAllPermissions with one substring LIKE match per requested code.
     */
    @Column(name = "allPermissions")
    public String allPermissions;

    @Column(name = "messageTypes")
    public String messageTypes;

    /**
     * Comma-separated message type numbers; when not null it decides AppUser.canViewStatus in
     * place of canViewStatus.
     */
    @Column(name = "viewMessageTypes")
    public String viewMessageTypes;

    /**
     * Comma-separated message type numbers; when not null it decides AppUser.canReplyMessage in
     * place of canReplyMessage.
     */
    @Column(name = "replyMessageTypes")
    public String replyMessageTypes;

    /**
     * Builds one LIKE condition per comma-separated code, the first through where and the rest
     * through and, so every code has to occur somewhere in allPermissions. Example: "A,B" gives
     * allPermissions LIKE '%A%' AND allPermissions LIKE '%B%'. Matches are substrings, so a code
     * contained in a longer code also matches, and when several rows qualify executeSingle returns
     * the first; a % or _ inside a code still acts as a LIKE wildcard.
     */
    public static AppUserTypes findByAllPermissions(String permissions) {
        String[] permissionCodeArray = permissions.split(",");

        From selectStatement = new Select().from(AppUserTypes.class);
        int index = 0;
        for (String permissionCode : permissionCodeArray) {
            if (index == 0) {
                selectStatement = selectStatement.where("allPermissions LIKE ?", "%" + permissionCode + "%");
            } else {
                selectStatement = selectStatement.and("allPermissions LIKE ?", "%" + permissionCode + "%");
            }
            index++;
        }
        return selectStatement.executeSingle();
    }

    /**
     * condition is used verbatim as the WHERE clause with no bound arguments; the result is the
     * first matching row or null.
     */
    public static AppUserTypes findByCondition(String condition) {
        return new Select().from(AppUserTypes.class).where(condition).executeSingle();
    }

    /**
     * Upserts each type by typeID and opens no transaction of its own, so unless the caller holds
     * one, each save commits as the loop goes and a failure partway leaves the earlier types
     * saved. name through canSendEmergency, isReplyConfirm, isGuestType and the three message-type
     * lists are read with Gson getters directly and must be present and non-null or the loop
     * throws; the remaining flags and allPermissions go through APIHelper.
     */
    public static void handleJSONArray(Context context, JsonArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

            AppUserTypes userType = new Select().from(AppUserTypes.class).where("typeID = ?", jsonObject.get("typeID").getAsInt()).executeSingle();
            if (userType == null) {
                userType = new AppUserTypes();
                // typeID is written only for a new row; a found row already holds the value it was
                // looked up by.
                userType.typeID = jsonObject.get("typeID").getAsInt();
            }

            userType.name = jsonObject.get("name").getAsString();
            userType.nameChi = jsonObject.get("nameChi").getAsString();
            userType.nameSChi = jsonObject.get("nameSChi").getAsString();
            // Flags arrive as integers; only 1 becomes true.
            userType.canReplyMessage = jsonObject.get("canReplyMessage").getAsInt() == 1;
            userType.canViewStatus = jsonObject.get("canViewStatus").getAsInt() == 1;
            userType.hideUserTab = jsonObject.get("hideUserTab").getAsInt() == 1;
            userType.showTypeInUserTab = jsonObject.get("showTypeInUserTab").getAsInt() == 1;
            userType.canLogout = jsonObject.get("canLogout").getAsInt() == 1;
            userType.canApplyLeave = jsonObject.get("canApplyLeave").getAsInt() == 1;
            userType.canViewLeaveRecord = jsonObject.get("canViewLeaveRecord").getAsInt() == 1;
            userType.canSendMessage = jsonObject.get("canSendMessage").getAsInt() == 1;
            userType.canTeachCourse = jsonObject.get("canTeachCourse").getAsInt() == 1;
            userType.canApplyPortfolio = jsonObject.get("canApplyPortfolio").getAsInt() == 1;
            userType.canViewPortfolio = jsonObject.get("canViewPortfolio").getAsInt() == 1;
            userType.canManagePortfolio = jsonObject.get("canManagePortfolio").getAsInt() == 1;
            userType.canTakeCourse = jsonObject.get("canTakeCourse").getAsInt() == 1;
            userType.canTakeAttendance = jsonObject.get("canTakeAttendance").getAsInt() == 1;
            userType.canMarkAttendance = jsonObject.get("canMarkAttendance").getAsInt() == 1;
            userType.canBookResources = jsonObject.get("canBookResources").getAsInt() == 1;
            userType.canSendEmergency = jsonObject.get("canSendEmergency").getAsInt() == 1;
            userType.canChatMessage = APIHelper.jsonInt(jsonObject.get("canChatMessage")) == 1;
            userType.canEnrollActivity = APIHelper.jsonInt(jsonObject.get("canEnrollActivity")) == 1;
            userType.canMakePayment = APIHelper.jsonInt(jsonObject.get("canMakePayment")) == 1;
            userType.canViewClassPayment = APIHelper.jsonInt(jsonObject.get("canViewClassPayment")) == 1;
            userType.canTakeStamp = APIHelper.jsonInt(jsonObject.get("canTakeStamp")) == 1;
            userType.canMarkStamp = APIHelper.jsonInt(jsonObject.get("canMarkStamp")) == 1;
            userType.canJoinParenting = APIHelper.jsonInt(jsonObject.get("canJoinParenting")) == 1;
            userType.canChangePassword = APIHelper.jsonInt(jsonObject.get("canChangePassword")) == 1;
            userType.canResetPassword = APIHelper.jsonInt(jsonObject.get("canResetPassword")) == 1;
            userType.canCreateContactRecord = APIHelper.jsonInt(jsonObject.get("canCreateContactRecord")) == 1;
            userType.canViewContactRecord = APIHelper.jsonInt(jsonObject.get("canViewContactRecord")) == 1;
            userType.canMarkEvaluation = APIHelper.jsonInt(jsonObject.get("canMarkEvaluation")) == 1;
            userType.canTakeECA = APIHelper.jsonInt(jsonObject.get("canTakeECA")) == 1;
            userType.canManageECA = APIHelper.jsonInt(jsonObject.get("canManageECA")) == 1;
            userType.canApplyTeacherLeave = APIHelper.jsonInt(jsonObject.get("canApplyTeacherLeave")) == 1;
            userType.canManageHomework = APIHelper.jsonInt(jsonObject.get("canManageHomework")) == 1;
            userType.canSubmitHomework = APIHelper.jsonInt(jsonObject.get("canSubmitHomework")) == 1;
            userType.canManageENR = APIHelper.jsonInt(jsonObject.get("canManageENR")) == 1;
            userType.canUseENRTicket = APIHelper.jsonInt(jsonObject.get("canUseENRTicket")) == 1;
            userType.isReplyConfirm = jsonObject.get("isReplyConfirm").getAsInt() == 1;
            userType.isGuestType = jsonObject.get("isGuestType").getAsInt() == 1;
            // Stored as received; AppUser splits these lists on commas without trimming, so
            // spacing in the server text changes the answers.
            userType.messageTypes = jsonObject.get("messageTypes").getAsString();
            userType.viewMessageTypes = jsonObject.get("viewMessageTypes").getAsString();
            userType.replyMessageTypes = jsonObject.get("replyMessageTypes").getAsString();
            userType.allPermissions = APIHelper.jsonString(jsonObject.get("allPermissions"));

            userType.save();
        }
    }

    /**
     * The English name gets a leading space before LanguageHelper chooses among the three; the
     * Chinese names are passed unchanged.
     */
    public String getName() {
        return LanguageHelper.pickLocalizedText(" " + this.name, this.nameChi, this.nameSChi);
    }
}
