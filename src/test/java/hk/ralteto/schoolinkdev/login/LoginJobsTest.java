/*
 * Drives the app through its login paths under Robolectric: the form, a sub-school login, guest
 * and Google logins, a forced password change, and the policy and device steps after login. The
 * tests then check what the screens show and what the StandIn server recorded. `user` and
 * `devices` parse a fresh `StandIn.snapshot()` on each call. `dialogSays`, `press` and
 * `policyShown` work on whichever dialog `AppDriver` reports as shown last. `atLoginForm` gives
 * each test a newly launched app on the eagles school's login form. Tests that change the server
 * through `StandIn.setCustomer` or `failPath` do it before the steps that depend on it.
 */
package hk.ralteto.schoolinkdev.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.ChangePasswordFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppPolicy;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** Logging in (jobs.md §2): the login form, sub-school, guest and Google logins, and the chain after. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /** The stand-in's record of a user. */
    static JSONObject user(int userID) throws Exception {
        // The snapshot is parsed again on every call, so the record reflects the server's state at
        // the moment of the check rather than at login.
        JSONArray users = new JSONObject(StandIn.snapshot()).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            // A linear scan that returns the first record whose userID matches exactly.
            if (users.getJSONObject(i).getInt("userID") == userID) return users.getJSONObject(i);
        }
        // Callers that chain `getString` on the result throw `NullPointerException` when no user
        // has the ID.
        return null;
    }

    static JSONArray devices() throws Exception {
        // `getJSONArray` throws `JSONException` if the snapshot has no "devices" key, rather than
        // returning an empty array.
        return new JSONObject(StandIn.snapshot()).getJSONArray("devices");
    }

    /** Waits for the dialog shown last to say the text. */
    static boolean dialogSays(AppDriver app, String text) {
        // The lambda calls `app.dialog()` again on each evaluation instead of capturing one
        // dialog. It therefore follows whichever dialog is last when the check runs.
        return app.waitFor("a dialog saying " + text, () -> {
            Dialog dialog = app.dialog();
            // `texts` gathers every text under the window's decor view into a list, so title,
            // message and button labels all count. `contains` needs one of them to equal the text
            // exactly, not just include it.
            return AppDriver.texts(dialog.getWindow().getDecorView()).contains(text);
        });
    }

    /** Presses a button of the dialog shown last (the app's dialogs are of both AlertDialog kinds). */
    static void press(AppDriver app, int which) {
        // Nothing is waited for here, so callers first wait for the dialog, for example with
        // `dialogSays` or `policyShown`.
        Dialog dialog = app.dialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        // Settling lets the click's effects, such as the next dialog or a screen change, run
        // before the caller asserts on them.
        app.settle();
    }

    /** Waits for the policy dialog showing the title. */
    static void policyShown(AppDriver app, String title) {
        app.waitFor("the policy " + title, () -> {
            WebView content = app.dialog().findViewById(R.id.htmlDialogContent);
            // The policy HTML goes into the dialog's WebView through `loadDataWithBaseURL`, and
            // the shadow keeps the last data passed. A substring match on the title tells which
            // policy is on screen.
            return shadowOf(content).getLastLoadDataWithBaseURL().data.contains(title);
        });
    }

    static AppDriver atLoginForm() throws Exception {
        // Each call launches a new app, chooses the eagles school and passes its gate with
        // "eagles" before waiting for the login form.
        AppDriver app = AppDriver.launch();
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.waitForScreen(LoginFragment.class);
        return app;
    }

    @Test
    public void loginRunsThePostLoginChainShowsEachPolicyThenTheLandingPage() throws Exception {
        // The policy dialogs come up in a fixed order after sign-in, privacy first, and each must
        // be accepted before the next shows.
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");

        policyShown(app, "Privacy policy");
        press(app, AlertDialog.BUTTON_POSITIVE);
        policyShown(app, "Terms of use");
        press(app, AlertDialog.BUTTON_POSITIVE);
        // Once both are accepted, no policy remains stored as pending for user 1001.
        assertTrue(AppPolicy.findPolicies(1001).isEmpty());

        app.waitForScreen(MainFragment.class);
        assertEquals(1001, AppUser.getDefaultUser().userID);
        // the device was registered, then updated with its settings for the signed-in user
        JSONObject device = devices().getJSONObject(0);
        // `_userIDs` holds exactly one ID, so the device record is tied only to the teacher who
        // signed in.
        assertEquals("[1001]", device.getJSONArray("_userIDs").toString());
        assertEquals("1", device.getString("enableSound"));
        // The server's device record carries the same UDID the app computes for this install.
        assertEquals(device.getString("udid"), SystemHelper.getUdid(app.activity));
        assertFalse(MessageTypes.getAllMessageTypes().isEmpty());
        // The server stamps a non-empty `_lastLoginTime` only after the whole chain has run.
        assertFalse(user(1001).getString("_lastLoginTime").isEmpty());
    }

    @Test
    public void rejectingAPolicyClosesTheApp() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");

        policyShown(app, "Privacy policy");
        // The negative button is the rejection; accepting is the positive one.
        press(app, AlertDialog.BUTTON_NEGATIVE);

        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void wrongOrEmptyCredentialsShowTheFailureAndKeepTheForm() throws Exception {
        AppDriver app = atLoginForm();

        app.login("teacher", "wrong");
        dialogSays(app, "Login failed");
        // The first failure dialog is dismissed before the next login so that `dialogSays` reads
        // the new dialog.
        press(app, AlertDialog.BUTTON_POSITIVE);

        // Empty fields end in the same "Login failed" dialog as a wrong password.
        app.login("", "");
        dialogSays(app, "Login failed");
        // After a failure the button is enabled again, the form stays, and no default user is
        // saved.
        assertTrue(app.activity.findViewById(R.id.loginButton).isEnabled());
        assertTrue(app.shown() instanceof LoginFragment);
        assertNull(AppUser.getDefaultUser());
    }

    @Test
    public void subSchoolLoginGoesToItsDomainAndAFailureKeepsTheSchoolChoice() throws Exception {
        AppDriver app = atLoginForm();

        // The extra first argument picks the sub-school entry, where the jteacher account lives.
        app.login(2, "jteacher", "wrong");
        dialogSays(app, "Login failed");
        press(app, AlertDialog.BUTTON_POSITIVE);
        // a rebuilt login form still offers the school and its sub-school
        app.tap("Technical support");
        app.waitForScreen(TechnicalSupportFragment.class);
        app.activity.onBackPressed();
        app.waitForScreen(LoginFragment.class);
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.selectCustomer).getVisibility());

        app.login(2, "jteacher", "junior123");
        app.waitForScreen(MainFragment.class);
        assertEquals(2001, AppUser.getDefaultUser().userID);
        // A successful sub-school login switches the API domain to the sub-school's host.
        assertEquals("junior.school.test", APIHelper.getApiDomain(app.activity));
        assertFalse(user(2001).getString("_lastLoginTime").isEmpty());
    }

    @Test
    public void guestLoginLandsAsTheSchoolsGuest() throws Exception {
        AppDriver app = atLoginForm();

        app.tap("Continue as guest");

        app.waitForScreen(MainFragment.class);
        assertTrue(AppUser.getDefaultUser().isGuest);
        // A guest login signs in as the school's guest user 1005 and marks it `isGuest`.
        assertEquals(1005, AppUser.getDefaultUser().userID);
    }

    @Test
    public void guestOfASchoolWithoutMessagesLandsWhileTheMenusCannotLoad() throws Exception {
        AppDriver app = AppDriver.launch();
        // The server change comes before the school is picked, so the app reads the changed module
        // list, which holds only "chat", from the start.
        StandIn.setCustomer("eagles.school.test", "modules", "\"chat\"");
        StandIn.failPath("/rest/appMenuItems");
        StandIn.failPath("/api/getMobileSideMenu");
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.waitForScreen(LoginFragment.class);

        app.tap("Continue as guest");
        // With both menu sources failing, the guest still lands, on `AboutSchoolFragment` rather
        // than `MainFragment`.
        app.waitForScreen(AboutSchoolFragment.class);
    }

    @Test
    public void googleSignInLogsInWithTheAccountsIdToken() throws Exception {
        AppDriver app = atLoginForm();
        // no Google Play services here: the sign-in client cannot connect, and the user is told
        dialogSays(app, "Network error");

        app.tap("Sign in with Google");
        // `peek` leaves the intent queued, and the same intent object is later passed to
        // `receiveResult` so that it matches the request.
        Intent signIn = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());

        // Google's answer: the account with its ID token (a JWT naming the e-mail address), made
        // from the library's own JSON form of an account
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"email\":\"teacher@eagles.school.test\"}".getBytes(StandardCharsets.UTF_8));
        JSONObject account = new JSONObject().put("id", "42").put("tokenId", "h." + claims + ".s")
                .put("email", "teacher@eagles.school.test").put("expirationTime", "4102444800")
                .put("obfuscatedIdentifier", "42").put("grantedScopes", new JSONArray().put("openid").put("email"));
        // `zab` builds an account from the library's JSON form. The two extras are the keys the
        // sign-in library reads back from the hub activity's result.
        Intent result = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(account.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // The result is delivered to the activity as the hub activity would deliver it, and
        // `settle` runs the login it starts.
        shadowOf(app.activity).receiveResult(signIn, Activity.RESULT_OK, result);
        app.settle();

        app.waitForScreen(MainFragment.class);
        // The token's e-mail address matches the teacher's account, user 1001.
        assertEquals(1001, AppUser.getDefaultUser().userID);
    }

    @Test
    public void firstLoginAsksForANewPasswordThenLands() throws Exception {
        AppDriver app = AppDriver.launch();
        // With `changePasswordOnLogin` set to "1", a successful login goes to
        // `ChangePasswordFragment` before the landing page.
        StandIn.setCustomer("eagles.school.test", "changePasswordOnLogin", "1");
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.login("student", "student123");

        app.waitForScreen(ChangePasswordFragment.class);
        // The skip button is shown, so the change can be put off.
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.skipButton).getVisibility());
        app.type(R.id.oldPassword, "student123");
        app.type(R.id.newPassword, "student999");
        app.type(R.id.confirmPassword, "student999");
        app.tap(R.id.changePasswordButton);
        dialogSays(app, "Your password has been changed.");
        press(app, AlertDialog.BUTTON_POSITIVE);

        app.waitForScreen(MainFragment.class);
        // The server stores the MD5 hex of the new password, so the change reached it.
        assertEquals(APIHelper.md5Hex("student999"), user(1003).getString("_passwordMd5"));
    }

    @Test
    public void serverFailuresAfterLoginLetTheUserTryAgain() throws Exception {
        AppDriver app = AppDriver.launch();
        // Turning policies off keeps policy dialogs out of the failure dialogs checked below.
        StandIn.setCustomer("eagles.school.test", "showAppPolicy", "0");
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.waitForScreen(LoginFragment.class);

        // guest login, then the school's settings cannot be had
        StandIn.failPath("/api/getCustomerInfo");
        app.tap("Continue as guest");
        dialogSays(app, "Login failed");
        press(app, AlertDialog.BUTTON_POSITIVE);
        // The form is usable again after the guest failure, so the user can try a normal login.
        assertTrue(app.activity.findViewById(R.id.loginButton).isEnabled());

        // login, then the message types cannot be had
        StandIn.failPath("/api/getMessageTypes");
        app.login("teacher", "teacher123");
        dialogSays(app, "Login failed");
        // A failure late in the chain also leaves the user on the login form with the button
        // enabled.
        assertTrue(app.activity.findViewById(R.id.loginButton).isEnabled());
        assertTrue(app.shown() instanceof LoginFragment);
    }

    @Test
    public void gatePasswordHashCoversEveryCharacter() throws Exception {
        // The expected digest is computed with the JDK's SHA-1 over the UTF-8 bytes, multi-byte
        // characters included. Equality shows `sha1Hex` hashes every character, not only the ASCII
        // ones.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest("鷹群eagles".getBytes(StandardCharsets.UTF_8));
        assertEquals(APIHelper.toHex(digest), APIHelper.sha1Hex("鷹群eagles"));
    }
}
