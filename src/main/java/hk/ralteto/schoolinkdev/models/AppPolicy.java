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

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A policy the signed-in user must accept, one row per policy and user. Acceptance is kept on the
 * device only.
 */
@Table(name = "AppPolicies")
public class AppPolicy extends Model {
    @Column(name = "policyID")
    public int policyID;

    @Column(name = "userID")
    public int userID;

    @Column(name = "content")
    public String content;

    @Column(name = "contentChi")
    public String contentChi;

    @Column(name = "contentSChi")
    public String contentSChi;

    @Column(name = "isAccepted")
    public boolean isAccepted;

    /**
     * The user's policies still to accept, in policyID order.
     */
    public static List<AppPolicy> findPolicies(int userID) {
        // isAccepted is stored as 0/1, so 0 selects the policies not yet accepted.
        return new Select().from(AppPolicy.class).where("userID = ? AND isAccepted = ?", userID, 0).orderBy("policyID ASC").execute();
    }

    /**
     * Upserts the user's policies by policyID, keeping an earlier acceptance, and deletes the
     * user's policies the server no longer sends. "policyID" is required.
     */
    public static void handleMultiplePolicies(JsonArray jsonArray, int userID) {
        ActiveAndroid.beginTransaction();
        try {
            List<Integer> policyIDs = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                // Required: a missing policyID throws, the transaction ends without success and
                // nothing changes.
                int policyID = jsonObject.get("policyID").getAsInt();
                policyIDs.add(policyID);

                // Looked up by policy and user, so the same policyID is kept once per user.
                AppPolicy policy = new Select().from(AppPolicy.class).where("policyID = ? AND userID = ?", policyID, userID).executeSingle();
                // isAccepted is never written here. An accepted policy stays accepted when its
                // content changes, and new rows start unaccepted.
                if (policy == null) {
                    policy = new AppPolicy();
                    policy.policyID = policyID;
                    policy.userID = userID;
                }
                policy.content = APIHelper.jsonString(jsonObject.get("content"));
                policy.contentChi = APIHelper.jsonString(jsonObject.get("contentChi"));
                policy.contentSChi = APIHelper.jsonString(jsonObject.get("contentSChi"));
                policy.save();
            }

            // One "?" per kept policyID, after the userID argument
            Object[] args = new Object[policyIDs.size() + 1];
            // For example, userID 5 and policies [3, 7] give "userID = ? AND policyID NOT IN
            // (?,?)" with args [5, 3, 7]. Other users' rows are never deleted.
            args[0] = userID;
            for (int i = 0; i < policyIDs.size(); i++) {
                args[i + 1] = policyIDs.get(i);
            }
            new Delete().from(AppPolicy.class)
                    .where("userID = ? AND policyID NOT IN (" + TextUtils.join(",", Collections.nCopies(policyIDs.size(), "?")) + ")", args)
                    .execute();
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * HTML shown in the policy dialog.
     */
    public String getContent() {
        return LanguageHelper.pickLocalizedText(content, contentChi, contentSChi);
    }
}
