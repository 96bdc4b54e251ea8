package hk.ralteto.schoolinkdev;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * The app: it sets up the database, the image loader, time zones and the API client, and holds
 * what the screens share. The current customer is one value under several names
 * (getCustomer, getCustomerInfo, getCurrentCustomer, and getConfig / getAppPolicy for its
 * settings); until a screen sets it, it is the default customer stored on the device. The
 * current user is likewise the stored default user unless set.
 */
public class SelnoNorApplication extends Application {

    private static final String TRACKER_ID = "SelnoNor";

    private ScheduledExecutorService executor;
    private Tracker tracker;
    private boolean databaseReady;
    private AppUser currentUser;
    private CustomerInfo currentCustomer;

    @Override
    public void onCreate() {
        super.onCreate();
        // The database opens first so that anything run during startup can read stored models.
        ensureInitialized();
        JodaTimeAndroid.init(this);
        // Every image is cached in memory and on disk unless a caller passes its own display
        // options.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(imageOptions)
                .build());
        APIHttpClient.getInstance().loadConfig(this);
    }

    /**
     * Opens the database once; screens that read it early call this first.
     */
    public synchronized void ensureInitialized() {
        // The flag and the synchronized method make ActiveAndroid initialize once, however many
        // screens call this and from whatever threads.
        if (!databaseReady) {
            ActiveAndroid.initialize(DatabaseManager.getConfiguration(this));
            databaseReady = true;
        }
    }

    /**
     * Created on first use; one pool of two threads is shared by every caller.
     */
    public synchronized ScheduledExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(2);
        }
        return executor;
    }

    /**
     * Created on first use and then reused, so every screen reports to the same tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKER_ID);
        }
        return tracker;
    }

    // User

    public void setCurrentUser(AppUser user) {
        currentUser = user;
    }

    private AppUser getCurrentUser() {
        // Setting null falls back to the stored default user, so it does not by itself sign anyone
        // out.
        return currentUser != null ? currentUser : AppUser.getDefaultUser();
    }

    // Customer

    /**
     * The current customer, or null when none is chosen.
     */
    public CustomerInfo getCustomer() {
        // Setting null falls back to the stored default customer, so this is null only when
        // neither exists.
        return currentCustomer != null ? currentCustomer : CustomerInfo.getDefaultCustomer(this);
    }

    public void setCustomer(CustomerInfo customer) {
        currentCustomer = customer;
    }

    public CustomerInfo getCustomerInfo() {
        return getCustomer();
    }

    public CustomerInfo getCurrentCustomer() {
        return getCustomer();
    }

    public void setCurrentCustomer(CustomerInfo customer) {
        setCustomer(customer);
    }

    /**
     * The customer's configuration (calendarContent and the other customer fields).
     */
    public CustomerInfo getConfig() {
        return getCustomer();
    }

    /**
     * The customer's app policy (allowCreateGroup, isDefaultLandingPage()).
     */
    public CustomerInfo getAppPolicy() {
        return getCustomer();
    }

    /**
     * The customer's app settings, or null before they are loaded.
     */
    public AppSetting getSettings() {
        // Reads AppSetting.defaultSetting() on each call; nothing is cached here.
        return AppSetting.defaultSetting();
    }

    // State checks

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as having no network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * A network is connected or connecting.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        // A connection still being set up counts here; isNetworkConnected is the stricter test.
        return info != null && info.isConnectedOrConnecting();
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public boolean isLoggedIn() {
        // True whenever either a current user or a stored default user exists.
        return getCurrentUser() != null;
    }

    /**
     * Signed in with a customer chosen.
     */
    public boolean isReady() {
        return isLoggedIn() && getCustomer() != null;
    }

    /**
     * Signed in with a real account: guests only look.
     */
    public boolean isActionAllowed() {
        AppUser user = getCurrentUser();
        // A guest counts as logged in but is refused actions.
        return user != null && !user.isGuest;
    }

    /**
     * The user's type may teach courses.
     */
    public boolean isTeacher() {
        AppUser user = getCurrentUser();
        return user != null && user.canTeachCourse();
    }
}
