/*
 * Shared UI utilities: colours from resources or the customer's AppSetting, dp and sp conversion,
 * toolbar and fullscreen styling, alert dialogs and toasts, tag-based view walks, an HTML wrapper
 * for web views and the tab badge refresh. All dialog and toast work passes through the private
 * runOnUiThread, which drops it when the activity is null or finishing, so a late network callback
 * shows nothing. The int-resource dialog overloads resolve their strings first and hand off to the
 * String versions. The message-password dialog is the one multi-step flow: it calls
 * AppManager.validatePassword, stores the accepted password through PreferenceHelper and reports
 * each step through MessageListTabInputPasswordInterface.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;

/**
 * Colours, sizes, view helpers and the app's dialogs. The dialog methods may be called from any
 * thread (network callbacks call them directly); they show the dialog on the UI thread and do
 * nothing once the activity is gone.
 */
public class UIHelpers {

    /**
     * The callback of a confirm step that may ask for a password: run() when no password is
     * asked for, onPasswordConfirmed(field) with the field the password was typed into.
     */
    public interface ConfirmPasswordInterface extends Runnable {
        void run();

        /**
         * Receives the field itself rather than its text, so the callee reads the typed password
         * from it.
         */
        void onPasswordConfirmed(EditText passwordField);
    }

    /**
     * The callback of the message-password prompt: onResult gets the server's answer to each try
     * (null for a wrong password), run() follows once the password is accepted, and onCancel(dialog)
     * when the user gives up.
     */
    public interface MessageListTabInputPasswordInterface extends Runnable {
        void run();

        void onCancel(Dialog dialog);

        /**
         * Called on the UI thread with each server answer, before the dialog decides whether to
         * close.
         */
        void onResult(JsonElement result);
    }

    // Colours

    public static int getTopBarColor(Context context) {
        return ContextCompat.getColor(context, R.color.app_primary);
    }

    /**
     * The title bar text colour set for the customer, otherwise the app's.
     */
    public static int getTopBarTextColor(Context context) {
        // Only a non-empty titleBarTextColor overrides the resource colour. A value that is set
        // but cannot be parsed, such as "blue", yields transparent from getColorFromString, not
        // the fallback colour.
        AppSetting setting = AppSetting.defaultSetting();
        if (setting != null && setting.titleBarTextColor != null && !setting.titleBarTextColor.isEmpty()) {
            return getColorFromString(setting.titleBarTextColor);
        }
        return ContextCompat.getColor(context, R.color.actionbar_textcolor);
    }

    public static int getButtonColor(Context context) {
        return ContextCompat.getColor(context, R.color.app_primary);
    }

    public static int getButtonTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.app_button_text_color);
    }

    public static int getArrowColor(Context context) {
        return ContextCompat.getColor(context, R.color.arrow_color);
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB" (the "#" may be left out); empty or bad text gives
     * transparent.
     */
    public static int getColorFromString(String color) {
        if (color == null || color.trim().isEmpty()) {
            return Color.TRANSPARENT;
        }
        String value = color.trim();
        try {
            // Color.parseColor takes exactly 6 or 8 hex digits after "#". "FF0000" becomes
            // "#FF0000", which is opaque red. "#F00", or "red" turned into "#red", throws and
            // gives transparent.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }

    /**
     * A lighter tint of the colour: each channel moves (factor - 1) / factor of the way to white.
     */
    public static int getTintColor(int color, int factor) {
        // A factor of 1 or less returns the colour unchanged, which also keeps 0 from ever being a
        // divisor.
        if (factor <= 1) {
            return color;
        }
        // Integer maths, multiplying before dividing: a red of 100 with factor 2 gives 100 + 155 *
        // 1 / 2 = 177, and 0 with factor 4 gives 191. Alpha is carried over unchanged.
        int red = Color.red(color) + (255 - Color.red(color)) * (factor - 1) / factor;
        int green = Color.green(color) + (255 - Color.green(color)) * (factor - 1) / factor;
        int blue = Color.blue(color) + (255 - Color.blue(color)) * (factor - 1) / factor;
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    // Sizes

    public static int dpToPixels(Context context, float dp) {
        // Scaled by screen density and rounded to the nearest pixel. At density 2.0, 10 dp gives
        // 20 px; at density 1.5, 0.5 dp gives 0.75, which rounds to 1.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int spToPixels(Context context, int sp) {
        // Works like dpToPixels but also scales by the user's font size setting.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    // Styling

    public static void setArrowStyle(ImageView arrow, Context context) {
        // SRC_IN paints the arrow colour over the image's opaque pixels, so the shape stays and
        // the original colours are replaced.
        arrow.setColorFilter(getArrowColor(context), PorterDuff.Mode.SRC_IN);
    }

    public static void setButtonStyle(Button button, Context context) {
        button.setBackgroundColor(getButtonColor(context));
        button.setTextColor(getButtonTextColor(context));
    }

    public static void setAppBackground(Activity activity, View view) {
        view.setBackgroundColor(ContextCompat.getColor(activity, R.color.app_background_color));
    }

    /**
     * Colours the toolbar, its title and the drawer icon; the logo shows only on the home screens.
     */
    public static void setToolBarStyle(BaseActionBarActivity activity, Toolbar toolbar, ActionBarDrawerToggle toggle, boolean homeScreen) {
        int textColor = getTopBarTextColor(activity);
        toolbar.setBackgroundColor(getTopBarColor(activity));
        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);
        // Screens without a drawer pass no toggle.
        if (toggle != null) {
            toggle.getDrawerArrowDrawable().setColor(textColor);
        }
        if (homeScreen) {
            toolbar.setLogo(R.drawable.toolbar_icon);
        } else {
            // The cast selects setLogo(Drawable) over setLogo(int), since a bare null would match
            // both. Passing null removes a logo left from a home screen.
            toolbar.setLogo((Drawable) null);
        }
    }

    /**
     * Full screen for a playing video: no status bar, no action bar, screen kept on.
     */
    public static void toggleFullscreen(boolean fullscreen, AppCompatActivity activity) {
        if (activity == null) {
            return;
        }
        // Both flags are set and cleared together, so leaving fullscreen also lets the screen turn
        // off again.
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // May be null when the theme has no action bar; then only the window flags change.
        ActionBar actionBar = activity.getSupportActionBar();
        if (fullscreen) {
            activity.getWindow().addFlags(flags);
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            activity.getWindow().clearFlags(flags);
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    // Dialogs

    public static void showMessageDialog(Activity activity, int title, int message, Runnable onDismiss) {
        // The null check must come here, because getString on a null activity would fail before
        // the String overload's own check runs.
        if (activity == null) {
            return;
        }
        showMessageDialog(activity, activity.getString(title), activity.getString(message), onDismiss);
    }

    /**
     * An OK dialog; onDismiss (may be null) runs however the dialog is closed.
     */
    public static void showMessageDialog(final Activity activity, final String title, final String message, final Runnable onDismiss) {
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                // A dismiss listener is used rather than an OK click listener, so back and outside
                // taps also run onDismiss, once per dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (onDismiss != null) {
                            onDismiss.run();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    public static void showNetworkErrorDialog(Activity activity, Runnable onDismiss) {
        showMessageDialog(activity, R.string.network_error_title, R.string.network_error_message, onDismiss);
    }

    public static void showConfirmDialog(Activity activity, int title, int message, Runnable onConfirm) {
        showConfirmDialog(activity, title, message, onConfirm, null);
    }

    public static void showConfirmDialog(Activity activity, int title, int message, Runnable onConfirm, Runnable onCancel) {
        if (activity == null) {
            return;
        }
        showConfirmDialog(activity, activity.getString(title), activity.getString(message), onConfirm, onCancel);
    }

    public static void showConfirmDialog(Activity activity, String title, String message, Runnable onConfirm) {
        showConfirmDialog(activity, title, message, onConfirm, null);
    }

    /**
     * OK runs onConfirm; Cancel or back runs onCancel (may be null).
     */
    public static void showConfirmDialog(final Activity activity, final String title, final String message, final Runnable onConfirm, final Runnable onCancel) {
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // onConfirm is run without a null check, so callers must always
                                // pass one.
                                onConfirm.run();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The Cancel button goes through dialog.cancel(), so the cancel
                                // listener below handles both Cancel and back, running onCancel in
                                // one place.
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (onCancel != null) {
                                    onCancel.run();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Asks for the password; OK hands the field to listener.onPasswordConfirmed.
     */
    public static void showPasswordConfirmDialog(final Activity activity, final int title, final int message, final ConfirmPasswordInterface listener) {
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                // The message resource also serves as the field's hint.
                final EditText passwordField = createPasswordField(activity, message);
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setView(passwordField)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK reports back; Cancel or back closes the dialog with no
                                // callback.
                                listener.onPasswordConfirmed(passwordField);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    /**
     * The password prompt of a message type with password validation. Each try is checked with
     * the server (/api/validatePassword); an accepted password is kept, md5-hashed as replies send
     * it, in the pref "messagePassword", then the dialog closes and listener.run() follows. A wrong
     * password keeps the dialog open; Cancel calls listener.onCancel(dialog).
     */
    public static void showMessageListTabPasswordInputDialog(final Activity activity, final MessageListTabInputPasswordInterface listener) {
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                final EditText passwordField = createPasswordField(activity, R.string.message_detail_password_confirm_message);
                // setCancelable(false) stops back and outside taps from closing the dialog, so
                // only the two buttons can end it. They get null listeners here and their real
                // ones after show().
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.message_password_title)
                        .setMessage(R.string.message_detail_password_confirm_message)
                        .setView(passwordField)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                dialog.show();
                // getButton returns the buttons only after show(). A View listener set on a button
                // replaces the builder's auto-dismiss, so the dialog stays open until
                // listener.onCancel or an accepted password closes it.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is handed over rather than dismissed here, so closing it is
                        // up to the listener.
                        listener.onCancel(dialog);
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AppUser user = AppUser.getDefaultUser();
                        final String password = passwordField.getText().toString();
                        // With no signed-in user the tap does nothing and the button stays
                        // enabled.
                        if (user == null) {
                            return;
                        }
                        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        // Disabled while the request is pending, so a second tap cannot start a
                        // second check. Both callbacks enable it again.
                        okButton.setEnabled(false);
                        AppManager.validatePassword(user.userID, password, new AppManager.GetJsonCallback() {
                            @Override
                            public void onResult(final JsonElement json) {
                                // The answer may arrive off the UI thread. If the activity is
                                // finishing by then, nothing below runs.
                                runOnUiThread(activity, new Runnable() {
                                    @Override
                                    public void run() {
                                        okButton.setEnabled(true);
                                        // The listener hears every answer, including null, before
                                        // the dialog acts on it.
                                        listener.onResult(json);
                                        if (json != null) {
                                            // The order matters. The hash is saved before run(),
                                            // the keyboard is hidden while the field still has its
                                            // window token, and the dialog is dismissed before the
                                            // listener continues.
                                            PreferenceHelper.getSharedPreferences(activity).edit()
                                                    .putString("messagePassword", APIHelper.md5Hex(password)).apply();
                                            hideKeyboard(activity, passwordField.getWindowToken());
                                            dialog.dismiss();
                                            listener.run();
                                        } else {
                                            // A wrong password leaves the dialog open, with the
                                            // error shown on the field, for another try.
                                            passwordField.setError(activity.getString(R.string.message_password_incorrect));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(Exception e) {
                                runOnUiThread(activity, new Runnable() {
                                    @Override
                                    public void run() {
                                        okButton.setEnabled(true);
                                    }
                                });
                                // Shown as a separate dialog on top. The password dialog stays
                                // open, with OK enabled again for a retry.
                                showNetworkErrorDialog(activity, null);
                            }
                        });
                    }
                });
            }
        });
    }

    public static void showToast(final Activity activity, final String text) {
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static EditText createPasswordField(Context context, int hint) {
        EditText field = new EditText(context);
        // The password variation masks the typed characters and takes effect only together with
        // the text class.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setHint(hint);
        return field;
    }

    private static void runOnUiThread(Activity activity, Runnable runnable) {
        // Every dialog and toast path ends here. Nothing is posted for a null or finishing
        // activity, so no window is attached to an activity on its way out. On the UI thread,
        // Activity.runOnUiThread runs the work at once.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(runnable);
    }

    // Views

    public static void showViewsByTag(ViewGroup root, String tag) {
        setVisibilityByTag(root, tag, View.VISIBLE);
    }

    public static void hideViewsByTag(ViewGroup root, String tag) {
        setVisibilityByTag(root, tag, View.GONE);
    }

    private static void setVisibilityByTag(ViewGroup root, String tag, int visibility) {
        // Walks the whole subtree depth first. The root itself is never matched, only its
        // descendants, and the children of a matching group are still visited.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // tag must not be null; a child with no tag simply does not match.
            if (tag.equals(child.getTag())) {
                child.setVisibility(visibility);
            }
            if (child instanceof ViewGroup) {
                setVisibilityByTag((ViewGroup) child, tag, visibility);
            }
        }
    }

    /**
     * Uses the same depth-first walk as setVisibilityByTag, so the root is skipped and every
     * matching descendant is coloured.
     */
    public static void setViewsBackgroundByTag(ViewGroup root, String tag, int color) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (tag.equals(child.getTag())) {
                child.setBackgroundColor(color);
            }
            if (child instanceof ViewGroup) {
                setViewsBackgroundByTag((ViewGroup) child, tag, color);
            }
        }
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case nothing happens.
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    // HTML

    /**
     * Wraps a body (HTML or text) in a page that fits the screen width.
     */
    public static String getHTML(String body) {
        return buildHTML(body, "margin:0;");
    }

    public static String getHTMLWithPadding(String body) {
        return buildHTML(body, "margin:0;padding:12px;");
    }

    private static String buildHTML(String body, String bodyStyle) {
        // The viewport meta sets the page to the device width at scale 1. The image rule shrinks
        // wide images, iframes and videos to fit while keeping their aspect ratio. The body is
        // inserted as given, so markup in it renders, and a null body gives an empty page.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{" + bodyStyle + "word-wrap:break-word;}img,iframe,video{max-width:100%;height:auto;}</style>"
                + "</head><body>" + (body == null ? "" : body) + "</body></html>";
    }

    // Tabs

    /**
     * Puts the unread counts on the bottom tabs: messages on tab 0, chat on tab 1. Call on the UI
     * thread.
     */
    public static void updateTabBadges(Activity activity) {
        // Any other activity is left untouched.
        if (!(activity instanceof BaseActionBarActivity)) {
            return;
        }
        BaseActionBarActivity mainActivity = (BaseActionBarActivity) activity;
        mainActivity.setTabBadge(0, Messages.countAllUnreadMessages());
        mainActivity.setTabBadge(1, ChatMessages.countAllUnread());
        // Called after both badge counts are set, so the tabs are refreshed with both values in
        // place.
        mainActivity.refreshTabs();
    }
}
