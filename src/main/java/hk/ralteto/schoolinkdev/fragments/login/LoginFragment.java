/*
 * Drives the login screen: it styles the form from the saved default customer's settings, then
 * runs one of three logins (username and password, a Google ID token, or a guest login).
 * onViewCreated binds the views before onActivityCreated configures them, and the Google client is
 * connected in onStart and disconnected in onStop. A successful server reply passes through
 * checkLoginStatus, then a device registration or update step, then getAppMenuItems, then
 * getMessageTypes, which finally switches to the landing, change-password or about-school screen.
 * The fields selectedCustomer, customerList, isGoogleLogin and isFacebookLogin are shared across
 * these asynchronous callbacks.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.ChangePasswordFragment;
import hk.ralteto.schoolinkdev.fragments.StartupFragment;
import hk.ralteto.schoolinkdev.fragments.general.ForgetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageListFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.PushBootReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Handles its own button clicks and Google connection failures; every view field below is null
 * until onViewCreated has run.
 */
public class LoginFragment extends BaseFragment implements
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    public View mainView;
    public ScrollView scrollView;
    public LinearLayout startupPageButtons;
    public ImageView schoolLogo;
    public ImageButton ralteToLogo;
    public TextView loginTitle;
    public EditText username;
    public EditText password;
    public Button loginButton;
    public Button googleLogInButton;
    public Button forgetPasswordButton;
    public Button technicalSupportButton;
    public Button guestLoginButton;
    public Button aboutButton;
    public TextView retypeDomain;


    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to pick out
     * the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Stays null unless more than one customer is listed; normalLogin treats null as meaning no
     * school choice is needed.
     */
    public Spinner selectCustomer = null;
    /**
     * Backs the spinner with an offset of one: spinner position p shows customerList index p - 1,
     * because position 0 is the placeholder.
     */
    public List<CustomerInfo> customerList = new ArrayList<>();
    /**
     * Loaded in onActivityCreated; its flags decide which buttons are shown, and the failure paths
     * put its customerID back as the default.
     */
    public CustomerInfo selectedCustomer;

    private GoogleApiClient mGoogleApiClient;

    /**
     * True while a Google token login is in progress; the login callbacks use it to sign out of
     * Google, and getMessageTypes uses it to skip the change-password prompt.
     */
    protected boolean isGoogleLogin = false;
    protected boolean isFacebookLogin = false;


    /**
     * Puts the customer into the fragment arguments under the key "selectedCustomer".
     */
    public static LoginFragment newInstance(CustomerInfo customerInfo) {

        Bundle args = new Bundle();
        args.putSerializable("selectedCustomer", customerInfo);
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tracker.setScreenName("Login");

        // requestIdToken makes a successful sign-in result carry an ID token, which
        // handleSignInResult then posts to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(this)
                .build();

        // ralteToLogo and aboutButton are not listed here; they get a listener further down, and
        // only when the customer shows them.
        loginButton.setOnClickListener(this);
        googleLogInButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);
        technicalSupportButton.setOnClickListener(this);
        guestLoginButton.setOnClickListener(this);

        // When no default customer exists, the whole block is skipped and every button keeps the
        // visibility set in the layout.
        selectedCustomer = CustomerInfo.getDefaultCustomer(getActivity());

        if (selectedCustomer != null) {
            setTitle(selectedCustomer.getName());

            customerList = CustomerInfo.getCustomerList(selectedCustomer.customerID);
            // With two or more customers, the school spinner appears and the title uses the app
            // name rather than the single school's name.
            if (customerList.size() > 1) {
                setupCustomerSelect();
            }
            // The logo is fetched through a CloudFront URL and cached in memory and on disk, so
            // returning to this screen does not download it again.
            if (selectedCustomer.customerLogo != null && !selectedCustomer.customerLogo.isEmpty()) {
                ImageLoader.getInstance().displayImage(CloudFrontHelper.getUrl(getActivity(), selectedCustomer.customerLogo), schoolLogo, new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .build());
            }
            if (!selectedCustomer.showRalteToLogo) {
                ralteToLogo.setVisibility(View.GONE);
            } else {
                ralteToLogo.setOnClickListener(this);
            }

            if (!selectedCustomer.showAboutButtonInApp) {
                aboutButton.setVisibility(View.GONE);
            } else {
                aboutButton.setOnClickListener(this);
            }

            if (customerList.size() > 1) {
                loginTitle.setText(selectedCustomer.getAppName());
            } else {
                loginTitle.setText(selectedCustomer.getName());
            }
            scrollView.setBackgroundColor(UIHelpers.getColorFromString(selectedCustomer.loginPageColor));

            // Either flag shows the same forget-password button; onClick then decides whether it
            // opens the forget or the reset screen.
            if (selectedCustomer.allowResetPassword) {
                forgetPasswordButton.setVisibility(View.VISIBLE);
            }

            if (selectedCustomer.allowForgetPassword) {
                forgetPasswordButton.setVisibility(View.VISIBLE);
                technicalSupportButton.setVisibility(View.VISIBLE);
            }

            if (selectedCustomer.allowGuestLogin) {
                guestLoginButton.setVisibility(View.VISIBLE);
                // With skipLoginPage the form is hidden and a guest login starts at once, so the
                // user never interacts with the form.
                if (selectedCustomer.skipLoginPage) {
                    mainView.setVisibility(View.INVISIBLE);
                    guestLogin();
                }
            }

            if (selectedCustomer.allowGoogleLogin) {
                googleLogInButton.setVisibility(View.VISIBLE);
            }
        }

        // The retype-domain link is shown only when the first customer's loginPageType is 3;
        // clicking it sends the user back to the startup screen.
        if (CustomerInfo.getFirstCustomer().loginPageType == 3) {
            retypeDomain.setVisibility(View.VISIBLE);
            retypeDomain.setOnClickListener(this);
        } else {
            retypeDomain.setVisibility(View.GONE);
        }

        // Buttons are rebuilt whether loading succeeds or fails, so pages already stored still
        // show when the refresh fails. The rebuild is posted to the UI thread because it changes
        // views.
        AppManager.loadStartupPages(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                refreshStartupPages();
            }

            @Override
            public void onFailure() {
                refreshStartupPages();
            }

            public void refreshStartupPages() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupStartupPageButtons();
                    }
                });

            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sliding menu stays disabled while the login screen is up; the guest path in
        // getMessageTypes enables it again.
        disableSlidingMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so that onActivityCreated can hide the whole form when the login page is skipped.
        mainView = view;

        scrollView = (ScrollView)view.findViewById(R.id.loginContainer);
        startupPageButtons = (LinearLayout)view.findViewById(R.id.startupPageButtons);
        schoolLogo = (ImageView)view.findViewById(R.id.schoolLogo);
        ralteToLogo = (ImageButton)view.findViewById(R.id.ralteToLogo);
        loginTitle = (TextView) view.findViewById(R.id.loginTitle);
        username = (EditText) view.findViewById(R.id.username);
        password = (EditText) view.findViewById(R.id.password);
        loginButton = (Button) view.findViewById(R.id.loginButton);
        googleLogInButton = (Button) view.findViewById(R.id.googleLogInButton);
        forgetPasswordButton = (Button)view.findViewById(R.id.forgetPasswordButton);
        technicalSupportButton = (Button)view.findViewById(R.id.technicalSupportButton);
        guestLoginButton = (Button)view.findViewById(R.id.guestLoginButton);
        aboutButton = (Button)view.findViewById(R.id.aboutButton);
        retypeDomain = (TextView) view.findViewById(R.id.retypeDomain);

        UIHelpers.setButtonStyle(loginButton, getContext());
    }

    /**
     * Uses getView(), so it must run after onViewCreated. For example, with three customers
     * getCount returns 4, and position 2 shows customerList.get(1).
     */
    public void setupCustomerSelect() {
        selectCustomer = (Spinner)getView().findViewById(R.id.selectCustomer);
        selectCustomer.setVisibility(View.VISIBLE);
        selectCustomer.setBackgroundColor(UIHelpers.getTopBarColor(getContext()));

        // No backing list is given to the adapter; the getItem and getCount overrides supply every
        // entry.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.ui_spinner_item) {
            @Override
            public String getItem(int position) {
                if (position == 0) {
                    return getString(R.string.login_fragment_select_school);
                } else {
                    return customerList.get(position - 1).getName();
                }
            }
            @Override
            public int getCount(){
                return customerList.size() + 1;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView text = (TextView) view.findViewById(android.R.id.text1);
                text.setHintTextColor(UIHelpers.getTopBarTextColor(getContext()));
                text.setTextColor(UIHelpers.getTopBarTextColor(getContext()));

                // The first entry is a centered placeholder hint; school names are left aligned
                if (position == 0) {
                    // Empty text plus a hint makes the placeholder draw in hint style rather than
                    // looking like a selectable school.
                    text.setText("");
                    text.setHint(getItem(position));
                    text.setGravity(Gravity.CENTER_HORIZONTAL);
                } else {
                    text.setGravity(Gravity.LEFT);
                }

                return view;
            }
        };
        adapter.setDropDownViewResource(R.layout.ui_spinner_dropdown_item);
        selectCustomer.setAdapter(adapter);
    }

    /**
     * Clears and rebuilds the buttons from the stored startup pages, so calling it again never
     * adds duplicates.
     */
    public void setupStartupPageButtons() {
        startupPageButtons.removeAllViews();

        // Each button is 180dp wide with a 15dp top margin, and only the last one also gets a 15dp
        // bottom margin. For example, three pages get bottom margins of 0, 0 and 15, giving 15dp
        // gaps between buttons and at both ends.
        int buttonWidth = UIHelpers.dpToPixels(getActivity(), 180);
        int buttonMargin = UIHelpers.dpToPixels(getActivity(), 15);

        List<StartupPage> pages = StartupPage.findAllPages();
        for (int i = 0; i < pages.size(); i++) {
            final StartupPage page = pages.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = buttonMargin;
            params.bottomMargin = (i == pages.size() - 1) ? buttonMargin : 0;
            params.gravity = Gravity.CENTER_HORIZONTAL;

            // Inflated with no parent; the layout parameters are supplied at addView instead.
            Button button = (Button)LayoutInflater.from(getActivity()).inflate(R.layout.button_login_page, null);
            button.setText(page.getPageTitle());
            button.setTextColor(UIHelpers.getColorFromString(page.textColor));
            button.setBackgroundColor(UIHelpers.getColorFromString(page.buttonColor));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A page with sub-pages opens a list of them. A page without sub-pages opens
                    // inside the app when openInApp is set, and otherwise opens its link in an
                    // external browser.
                    if (StartupPage.findSubPages(page.pageID).size() > 0) {
                        StartupPageListFragment fragment = new StartupPageListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("parentPageID", page.pageID);
                        fragment.setArguments(bundle);
                        pushFragment(fragment);
                    } else {
                        if (page.openInApp) {
                            StartupPageFragment fragment = new StartupPageFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("pageID", page.pageID);
                            fragment.setArguments(bundle);
                            pushFragment(fragment);
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getPageLink()));
                            startActivity(browserIntent);
                        }
                    }
                }
            });
            startupPageButtons.addView(button, params);
        }
    }

    @Override
    public void onClick(View view) {
        int clickID = view.getId();

        if (clickID == R.id.loginButton) {
            normalLogin();
        } else if (clickID == R.id.googleLogInButton) {
            // Signing out first means the sign-in intent does not silently reuse the previously
            // chosen Google account.
            if (mGoogleApiClient.isConnected()) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            }

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } else if (clickID == R.id.forgetPasswordButton) {
            // When both flags are set, the forget-password screen takes precedence over the reset
            // screen.
            if (selectedCustomer.allowForgetPassword) {
                pushFragment(new ForgetPasswordFragment());
            } else if (selectedCustomer.allowResetPassword) {
                pushFragment(new ResetPasswordFragment());
            }
        } else if (clickID == R.id.technicalSupportButton) {
            pushFragment(new TechnicalSupportFragment());
        } else if (clickID == R.id.guestLoginButton) {
            guestLogin();
        } else if (clickID == R.id.aboutButton) {
            pushFragment(new AboutSchoolFragment());
        } else if (clickID == R.id.ralteToLogo) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appvendor.example"));
            startActivity(i);
        } else if (clickID == R.id.retypeDomain) {
            // Drops the extra customers, sets the default customer ID to 0 and clears the current
            // customer before replacing this screen with the startup screen.
            CustomerInfo.clearExtraCustomers();
            CustomerInfo.setDefaultCustomerID(getActivity(), 0);
            application.setCurrentCustomer(null);
            switchFragment(new StartupFragment());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("SelnoNorLog", "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The result can be null, for example when the sign-in activity returns no data;
            // handleSignInResult handles that case.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * On a null result the Google button is re-enabled. On success it is disabled and the ID token
     * is sent to the server. On failure it only signs out the connected client, leaving the button
     * state as it was.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result == null) {
            googleLogInButton.setEnabled(true);
            isGoogleLogin = false;
            return;
        }

        Log.d("SelnoNorLog", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in with Google; log in to the server with the ID token.
            GoogleSignInAccount acct = result.getSignInAccount();

            googleLogInButton.setEnabled(false);
            isGoogleLogin = true;

            showProgress();

            // Sent as the idToken parameter; the Google login then follows the same login() path
            // as a password login.
            String idToken = acct.getIdToken();

            WeakHashMap<String, String> params = new WeakHashMap<String, String>();
            params.put("idToken", idToken);

            login("/api/googleLogin", params);
        } else {
            // Sign-in failed; sign out of the Google client if it is connected.
            Log.d("SelnoNorLog", "handleSignInResult:" + result.getStatus().getStatusCode());

            if (mGoogleApiClient.isConnected()) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("SelnoNorLog", "onConnectionFailed:" + connectionResult);

        UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The connect and disconnect calls are paired with the fragment's start and stop, and
        // disconnect runs before super.onStop.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        super.onStop();
    }

    /**
     * If the spinner still shows the placeholder at position 0, an error dialog is shown and
     * nothing is sent. Otherwise the chosen customer becomes the default ID before the request;
     * for example, position 2 stores customerList.get(1).customerID.
     */
    public void normalLogin() {
        if (selectCustomer != null) {
            if (selectCustomer.getSelectedItemPosition() == 0) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.login_fragment_select_school_message, new Runnable() {
                    @Override
                    public void run() {
                        selectCustomer.requestFocus();
                    }
                });
                return;
            } else {
                // This local variable shadows the field, so the field keeps the customer loaded at
                // startup, and failure paths restore that customer's ID.
                CustomerInfo selectedCustomer = customerList.get(selectCustomer.getSelectedItemPosition() - 1);
                CustomerInfo.setDefaultCustomerID(application, selectedCustomer.customerID);
            }
        }

        loginButton.setEnabled(false);
        showProgress();

        WeakHashMap<String, String> params = new WeakHashMap<String, String>();

        params.put("username", username.getText().toString());
        // Only the MD5 hex digest of the typed password is sent, never the typed text itself.
        params.put("password", APIHelper.md5Hex(password.getText().toString()));

        login("/api/userLogin", params);
    }

    /**
     * Shared by the password and Google logins. Every server reply, successful or not, goes to
     * checkLoginStatus, and a Google session is signed out afterwards. Transport errors take the
     * onException path.
     */
    public void login(String url, Map<String, String> params) {
        APIHttpClient.post(url, params, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, final JsonObject data) {
                checkLoginStatus(data);
                if (isGoogleLogin) {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // The analytics event value is 0 for a failed login and 1 for a successful one, as
                // in checkLoginStatus.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login")
                        .setAction("Result")
                        .setValue(0)
                        .build());

                if (isGoogleLogin) {
                    if (mGoogleApiClient.isConnected()) {
                        // After signing out, the client reconnects if it was disconnected, so a
                        // later Google attempt finds a connected client.
                        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status) {
                                if (!mGoogleApiClient.isConnected()) {
                                    mGoogleApiClient.connect();
                                }
                            }
                        });
                    }
                }

                // The form is reset on the UI thread: both login buttons are re-enabled, both
                // login flags are cleared, and the progress indicator is hidden.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                        loginButton.setEnabled(true);
                        googleLogInButton.setEnabled(true);
                        isGoogleLogin = false;
                        isFacebookLogin = false;
                        hideProgress();

                        // onLoginFailed does nothing in this class and can be overridden.
                        onLoginFailed();

                        // Undoes any school choice that normalLogin stored, putting back the
                        // default customer loaded at startup.
                        CustomerInfo.setDefaultCustomerID(application, selectedCustomer.customerID);
                    }
                });
            }
        });
    }

    /**
     * Sends only the device type. On a reply, customer info is synced first, and only a successful
     * sync passes the reply on to checkLoginStatus; a failed sync shows the generic failure
     * dialog.
     */
    public void guestLogin() {
        loginButton.setEnabled(false);
        showProgress();

        final WeakHashMap<String, String> params = new WeakHashMap<>();
        params.put("deviceType", SystemHelper.getDeviceType(getActivity()));

        APIHttpClient.post("/api/guestUserLogin", params, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, final JsonObject data) {
                AppManager.syncCustomerInfo(application, new AppManager.CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        checkLoginStatus(data);
                    }

                    @Override
                    public void onFailure() {
                        showLoginFailed();
                    }
                });
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                        loginButton.setEnabled(true);
                        hideProgress();

                        // Unlike the other failure paths, a failed guest request resets the
                        // default customer ID to 0 instead of restoring selectedCustomer's ID.
                        CustomerInfo.setDefaultCustomerID(getActivity(), 0);
                    }
                });
            }
        });
    }

    /**
     * Reads the boolean "success". On success, "data" must hold a "user" object and a
     * "relatedUsers" array; the user is stored before any other check is made.
     */
    public void checkLoginStatus(final JsonObject data) {
        if (data.get("success").getAsBoolean()) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Login")
                    .setAction("Result")
                    .setValue(1)
                    .build());

            JsonObject userData = data.getAsJsonObject("data");
            AppUser user = AppUser.createOrUpdateUser(userData.getAsJsonObject("user"), true);

            JsonArray relatedUsers = userData.getAsJsonArray("relatedUsers");

            // A user whose user tab is hidden and who has no related users cannot use the app.
            // That user is deleted, an error is shown, and the login stops before the device step.
            if (user.hideUserTab() && relatedUsers.size() == 0) {
                user.delete();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_error_title, R.string.login_fragment_error_message, null);
                        loginButton.setEnabled(true);
                        hideProgress();
                    }
                });

                return;
            } else {
                // The current customer is taken from the default customer ID, which normalLogin
                // may have just changed to the school picked in the spinner.
                application.setCurrentCustomer(CustomerInfo.getDefaultCustomer(getContext()));
                AppManager.checkAppPolicies(application, getActivity());
                AppUser.handleJSONArray(relatedUsers);
            }

            // Three cases: the server returned a device, so its udid is stored; no device is
            // registered yet, so one is registered; or a device already exists, so it is updated.
            // If registration fails, the device update is skipped and the flow goes straight to
            // the menu items.
            if (data.has("device")) {
                JsonObject deviceData = data.get("device").getAsJsonObject();
                String udid = deviceData.get("udid").getAsString();
                SystemHelper.setUdid(getActivity(), udid);
                afterRegisterDevice();
            } else if (!SystemHelper.isDeviceRegistered(getActivity())) {
                AppManager.registerUserDevice(getActivity(), new AppManager.CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        afterRegisterDevice();
                    }

                    @Override
                    public void onFailure() {
                        getAppMenuItems();
                    }
                });
            } else {
                afterRegisterDevice();
            }

        } else {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Login")
                    .setAction("Result")
                    .setValue(0)
                    .build());

            Log.e("SelnoNorLog", data.toString());

            // Same reset as the password failure path, but the Google button and login flags are
            // left unchanged here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                    loginButton.setEnabled(true);
                    hideProgress();
                    CustomerInfo.setDefaultCustomerID(application, selectedCustomer.customerID);
                }
            });
        }
    }

    public void onLoginFailed() {

    }

    /**
     * Sends the stored udid and push token, then moves on without waiting for the device update to
     * finish.
     */
    public void afterRegisterDevice() {
        String udid = SystemHelper.getUdid(getActivity());
        String gcmToken = SystemHelper.getPushToken(getActivity());
        AppManager.updateUserDevice(getActivity(), udid, gcmToken);
        getAppMenuItems();
    }


    public void updateUserDevices() {


    }

    /**
     * A failed menu sync still continues to getMessageTypes so the login is not blocked; the
     * mobile side menu is loaded only after a successful sync.
     */
    public void getAppMenuItems() {
        AppManager.syncAppMenuItems(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                getMessageTypes();
                AppManager.loadMobileSideMenu(null);
            }

            @Override
            public void onFailure() {

                getMessageTypes();
            }
        });
    }

    /**
     * The last step of every login. It stores the message types, starts a message fetch, hides the
     * keyboard, broadcasts to PushBootReceiver, and then chooses the next screen.
     */
    public void getMessageTypes() {
        APIHttpClient.getJsonObject("/api/getMessageTypes", new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject data) {
                JsonArray jsonArray = data.get("data").getAsJsonArray();
                MessageTypes.handleJsonArray(jsonArray);

                ((MainActivity)getActivity()).fetchMessages(false);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

                hideProgress();

                // An explicit broadcast that starts the push receiver now that a user is logged
                // in.
                Intent intent = new Intent(getActivity(), PushBootReceiver.class);
                getActivity().sendBroadcast(intent);

                // A guest goes to the landing screen when the customer has the send-message
                // module. Otherwise the guest goes to the about-school screen once the side menu
                // has loaded, whether or not that load succeeded.
                if (AppUser.getDefaultUser().isGuest) {
                    if (selectedCustomer.hasSendMessageModule()) {
                        goToLanding();
                    } else {
                        AppManager.loadMobileSideMenu(new AppManager.CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                enableSlidingMenu();
                                switchFragment(new AboutSchoolFragment());
                            }

                            @Override
                            public void onFailure() {
                                enableSlidingMenu();
                                switchFragment(new AboutSchoolFragment());

                            }
                        });
                    }
                } else {
                    // The change-password prompt appears only for password logins, and only when
                    // the customer requires and allows password changes and the user is able to
                    // change theirs; the skip button lets the user continue without changing it.
                    if (!isGoogleLogin && !isFacebookLogin && selectedCustomer.changePasswordOnLogin && selectedCustomer.allowChangePassword && AppUser.getDefaultUser().canChangePassword()) {
                        ChangePasswordFragment fragment = new ChangePasswordFragment();
                        fragment.showSkipButton = true;
                        switchFragment(fragment);
                    } else {
                        goToLanding();
                    }
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                showLoginFailed();
            }
        });
    }

    /**
     * Shared by the guest sync failure and the message-type failure. It does not restore the
     * default customer ID or re-enable the Google button.
     */
    private void showLoginFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                loginButton.setEnabled(true);
                hideProgress();
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);


    }
}
