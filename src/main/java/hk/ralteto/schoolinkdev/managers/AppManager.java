/*
 * Static helpers that each send one request to the school server through APIHttpClient or
 * RestClient. Each turns the JSON reply into one of two outcomes: writes to local model stores, or
 * a raw payload handed back to the caller. Many calls read the signed-in user from
 * AppUser.getDefaultUser() and send its userID as a form field or query parameter. Replies are
 * usually judged by HTTP status plus a top-level "success" boolean, with the payload under "data".
 * Store-style methods report through CompletionCallback, query-style methods through
 * GetJsonCallback, and results arrive later in FutureCallback methods.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaredrummler.android.device.DeviceName;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SelnoNorApplication;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppPolicy;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.Courses;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;
import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialog;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogListener;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.FormBody;

import org.json.JSONException;

/**
 * Has no fields. Every method is static, and the only shared data are the model stores and
 * preferences that the callbacks write.
 */
public class AppManager {

	/**
	 * Fetches the menu item list from the REST endpoint and stores it via AppMenuItems. A reply
	 * with success false still ends in onSuccess, so the listener only learns that the call
	 * finished, not that items changed.
	 */
	public static void syncAppMenuItems(final CompletionCallback listener) {
		RestClient.get("/rest/appMenuItems", new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject data) {
				try {
					// A missing "success", or a "data" without an appMenuItems array, throws
					// inside this try and is reported as onFailure instead of escaping the
					// callback.
					final boolean success = data.get("success").getAsBoolean();
					if (success) {
						AppMenuItems.handleJsonArray(data.get("data").getAsJsonObject().get("appMenuItems").getAsJsonArray());
					}
					listener.onSuccess();
				} catch (Exception ex) {
					listener.onFailure();
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				e.printStackTrace();
				listener.onFailure();
			}
		});
	}

	/**
	 * Result signal for calls that store data locally rather than return it. onSuccess does not by
	 * itself mean new data arrived: loadPages, loadStartupPages and syncAppMenuItems call it after
	 * replies whose data they did not store.
	 */
	public interface CompletionCallback {
		void onFailure();
		void onSuccess();
	}

	/**
	 * Adds a not-found signal. refreshDefaultUser calls it right after onFailure when the status
	 * is 404, so implementations receive both calls in that order.
	 */
	public interface GetUserInfoCallback extends CompletionCallback {
		void onNotFound();
	}

	/**
	 * Reloads the stored default user's profile from the server and merges it through
	 * AppUser.updateDefaultUser. With no default user it returns before any request and calls no
	 * listener method.
	 */
	public static void refreshDefaultUser(final GetUserInfoCallback listener) {
		final AppUser defaultUser = AppUser.getDefaultUser();
		if (null == defaultUser) {
			return;
		}

		Map<String, String> urlParams = new WeakHashMap<>();
		urlParams.put("userID", Integer.toString(defaultUser.userID));
		APIHttpClient.post("/api/getUserInfo", urlParams, new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				// Only a 200 reply updates the user and signals onSuccess; any other status
				// reaching this method produces no listener call.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					final JsonObject data = response.getAsJsonObject("data");
					AppUser.updateDefaultUser(data);
					listener.onSuccess();
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				// onFailure runs first for every error. For example, status 404 yields onFailure
				// then onNotFound, while status 500 yields only onFailure.
				listener.onFailure();

				if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
					listener.onNotFound();
				}
			}
		});
	}

	/**
	 * Reports the device's current time as the default user's last login. The time uses the
	 * device's default time zone, and nothing is sent when no default user is stored.
	 */
	public static void updateLastLoginTime() {
		final AppUser defaultUser = AppUser.getDefaultUser();
		if (null != defaultUser) {
			// Locale.US keeps the pattern's digits and separators fixed whatever the device
			// locale, so the server always gets the year-month-day hour:minute:second shape in
			// 24-hour time.
			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

			Map<String, String> urlParams = new WeakHashMap<>();
			urlParams.put("userID", Integer.toString(defaultUser.userID));
			urlParams.put("lastLoginTime", sdFormat.format(new Date()));

			APIHttpClient.post("/api/updateLastLoginTime", urlParams, new APIHttpClient.FutureCallback<JsonObject>() {
				@Override
				public void onGetData(int statusCode, JsonObject result) {
					// The reply is only logged, and failures only print a trace; nothing is
					// retried or reported to a caller.
					Slog.log("UpdateLastLoginTime: " + result.toString());
				}

				@Override
				public void onException(int statusCode, Exception e) {
					if (null != e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Signals that a refreshed list changed size. refreshMessageTypes and refreshRelatedUsers call
	 * it before or without their completion signal.
	 */
	public interface UpdateCallback {
		void onUpdated();
	}

	public static void refreshMessageTypes(final UpdateCallback listener) {
		APIHttpClient.getJsonObject("/api/getMessageTypes", new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				final JsonArray json = response.get("data").getAsJsonArray();

				// Change is detected by count only, and it must be measured before handleJsonArray
				// replaces the stored list, or both sides would match. Going from 5 types to 6
				// fires onUpdated, but editing one type while keeping 5 does not.
				final boolean listUpdated = json.size() != MessageTypes.getAllMessageTypes().size();
				MessageTypes.handleJsonArray(json);

				// The listener may be null. Errors are only printed, so the absence of a callback
				// means either no size change or a failed request.
				if (listUpdated && null != listener) {
					listener.onUpdated();
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Posts the default user's ID as a form body and, when success is true, replaces the side menu
	 * through MobileSideMenu.handleJsonArray. Precondition: a default user must exist, since its
	 * userID is read without a check.
	 */
	public static void loadMobileSideMenu(final CompletionCallback listener) {
		final AppUser defaultUser = AppUser.getDefaultUser();
		FormBody.Builder formBuilder = new FormBody.Builder();
		formBuilder.add("userID", Integer.toString(defaultUser.userID));

		APIHttpClient.post("/api/getMobileSideMenu", formBuilder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				try {
					// A parse error here, including a "data" that is not an array, lands in the
					// catch as onFailure. A reply with success false still reports onSuccess.
					final boolean success = response.get("success").getAsBoolean();
					if (success) {
						MobileSideMenu.handleJsonArray(response.getAsJsonArray("data"));
					}
					if (null != listener) listener.onSuccess();
				} catch (Exception ex) {
					if (null != listener) listener.onFailure();
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				e.printStackTrace();
				if (null != listener) listener.onFailure();
			}
		});
	}

	/**
	 * Loads the page list, scoped to the default user when one exists and otherwise requested with
	 * no userID at all.
	 */
	public static void loadPages(final CompletionCallback listener) {
		String url = "/api/getPages";
		final AppUser defaultUser = AppUser.getDefaultUser();
		if (null != defaultUser) {
			// Appended as a raw query string; for example, userID 42 gives
			// /api/getPages?userID=42.
			url += "?userID=" + defaultUser.userID;
		}
		APIHttpClient.getJsonObject(url, new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				// Non-200 replies skip the store but still end in onSuccess, so callers see
				// success whenever a reply arrived.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					final JsonArray data = response.get("data").getAsJsonArray();
					Pages.handleMultiplePages(data);
				}

				if (null != listener) {
					listener.onSuccess();
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				e.printStackTrace();
				if (null != listener) {
					listener.onFailure();
				}
			}
		});
	}

	/**
	 * Refreshes the users related to the default user's account. updateListener hears of a count
	 * change and listener of completion or failure. Both are used without null checks, so both
	 * must be non-null. With no default user neither is called.
	 */
	public static void refreshRelatedUsers(final UpdateCallback updateListener, final CompletionCallback listener) {
		final AppUser defaultUser = AppUser.getDefaultUser();
		if (null == defaultUser) {
			return;
		}

		Map<String, String> urlParams = new WeakHashMap<>();
		urlParams.put("userID", Integer.toString(defaultUser.userID));
		APIHttpClient.post("/api/getRelatedUsers", urlParams, new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onException(int statusCode, Exception e) {
				e.printStackTrace();
				listener.onFailure();
			}

			@Override
			public void onGetData(int statusCode, JsonObject response) {
				final JsonArray data = response.getAsJsonArray("data");
				// Size is compared before handleJSONArray overwrites the stored list. With 2
				// stored and 3 returned, onUpdated fires and then onSuccess; with 2 and 2, only
				// onSuccess fires.
				final boolean listUpdated = data.size() != AppUser.getRelatedUsers().size();
				AppUser.handleJSONArray(data);

				if (listUpdated) {
					updateListener.onUpdated();
				}

				listener.onSuccess();
			}
		});
	}

	/**
	 * Same pattern as loadPages without any user scope: a 200 stores pages via
	 * StartupPage.handleMultiplePages, and any reply ends in onSuccess.
	 */
	public static void loadStartupPages(final CompletionCallback listener) {
		APIHttpClient.getJsonObject("/api/getStartupPages", new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK) {
					final JsonArray data = response.get("data").getAsJsonArray();
					StartupPage.handleMultiplePages(data);
				}

				if (null != listener) {
					listener.onSuccess();
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				e.printStackTrace();
				if (null != listener) {
					listener.onFailure();
				}
			}
		});
	}

	/**
	 * Sends push settings for every stored user at once, not only the default one. With no users
	 * stored, nothing is sent.
	 */
	public static void updateUserDevice(final Context context, final String udid, final String deviceToken) {
		SharedPreferences preferences = PreferenceHelper.getSharedPreferences(context);

		List<AppUser> users = AppUser.getAllUsers();
		if (users.size() > 0) {
			Map<String, String> urlParams = new WeakHashMap<>();

			ArrayList<String> userIDs = new ArrayList<>();
			for (AppUser user : users) {
				userIDs.add(Integer.toString(user.userID));
			}
			// IDs are joined with commas in the order getAllUsers returns them; users 7 and 12
			// give "7,12".
			urlParams.put("userID", TextUtils.join(",", userIDs));
			urlParams.put("udid", udid);
			urlParams.put("deviceType", SystemHelper.getPushChannel(context));
			urlParams.put("deviceModel", DeviceName.getDeviceName());
			// Sound and vibration preferences count as on when never set, and are sent as "1" or
			// "0".
			urlParams.put("enableSound", preferences.getBoolean("notificationSound", true) ? "1" : "0");
			urlParams.put("enableVibration", preferences.getBoolean("notificationVibration", true) ? "1" : "0");
			// Falls back to the udid when no push token is available, so the deviceToken field is
			// sent either way.
			if (null == deviceToken) {
				urlParams.put("deviceToken", udid);
			} else {
				urlParams.put("deviceToken", deviceToken);
			}

			APIHttpClient.post("/api/updateUserDevice", urlParams, new APIHttpClient.FutureCallback<JsonObject>() {
				@Override
				public void onGetData(int statusCode, JsonObject result) {
					Slog.log("Updating UserDevice: " + result.toString());
				}

				@Override
				public void onException(int statusCode, Exception e) {
					if (null != e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Asks the server to confirm this udid for the default user. success true maps to onSuccess
	 * and false to onFailure. Transport errors are only logged and call neither method, and with
	 * no default user nothing is sent.
	 */
	public static void verifyUserDevice(final String udid, final CompletionCallback listener) {
		final AppUser defaultUser = AppUser.getDefaultUser();
		if (null != defaultUser) {

			Map<String, String> urlParams = new WeakHashMap<>();
			urlParams.put("userID", Integer.toString(defaultUser.userID));
			urlParams.put("udid", udid);
			APIHttpClient.post("/api/verifyUserDevice", urlParams, new APIHttpClient.FutureCallback<JsonObject>() {
				@Override
				public void onGetData(int statusCode, JsonObject result) {
					Slog.log("Verify UserDevice: " + result.toString());
					final boolean success = result.get("success").getAsBoolean();
					if (success) {
						if (null != listener) {
							listener.onSuccess();
						}
					} else {
						if (null != listener) {
							listener.onFailure();
						}
					}
				}

				@Override
				public void onException(int statusCode, Exception e) {
					Log.e("SelnoNorLog", "Verify UserDevice: failed");
					if (null != e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Return path for query-style calls. onResult carries the raw payload, or null when a method
	 * treats the reply as refused. onError carries transport failures and, in the REST-based
	 * loaders, parse exceptions. Callers must treat a null result as a normal outcome.
	 */
	public interface GetJsonCallback {
		void onResult(JsonElement json);
		void onError(Exception e);
	}

	/** Hands the listener the response's "data" on success, else null; errors go to onError. */
	static APIHttpClient.FutureCallback<JsonObject> dataCallback(final GetJsonCallback listener) {
		// Short-circuit order matters here: a non-200 status or a null response is rejected before
		// "success" is read.
		return new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null && response.get("success").getAsBoolean()) {
					listener.onResult(response.get("data"));
				} else {
					listener.onResult(null);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				e.printStackTrace();
				listener.onError(e);
			}
		};
	}

	/**
	 * Returns the teacher's attendance report payload untouched; nothing is stored locally, so the
	 * caller does all parsing.
	 */
	public static void loadTeacherAttendanceReport(int teacherUserID, final GetJsonCallback listener) {
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("userID", Integer.toString(teacherUserID));

		APIHttpClient.post("/api/getAttendanceReportTeacher", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				// A non-200 status, a null body or success false all become onResult(null); only
				// transport failures reach onError.
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						listener.onResult(response.get("data"));
					} else {
						listener.onResult(null);
					}
				} else {
					listener.onResult(null);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	public static void validatePassword(int teacherUserID, String password, final GetJsonCallback listener) {
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("userID", Integer.toString(teacherUserID));
		// The password leaves the device only as the hex digest produced by APIHelper.md5Hex,
		// never as typed.
		builder.add("password", APIHelper.md5Hex(password));

		APIHttpClient.post("/api/validatePassword", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				// This passes the whole response object to onResult, not its "data" element as the
				// other queries do.
				if (response.get("success").getAsBoolean()) {
					listener.onResult(response);
				} else {
					listener.onResult(null);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	/**
	 * Shows app policies only when the customer has showAppPolicy set and a default user exists.
	 * Fetched policies are saved for that user, then the list AppPolicy.findPolicies returns for
	 * the user is shown in order, starting at the first. An empty list shows nothing.
	 */
	public static void checkAppPolicies(SelnoNorApplication application, final FragmentActivity activity) {
		final CustomerInfo customerInfo = application.getCustomer();
		final AppUser defaultUser = AppUser.getDefaultUser();

		if (null != customerInfo && customerInfo.showAppPolicy && null != defaultUser) {
			APIHttpClient.getJsonObject("/api/getAppPolicies", new APIHttpClient.FutureCallback<JsonObject>() {
				@Override
				public void onGetData(int statusCode, JsonObject response) {
					final boolean success = response.get("success").getAsBoolean();
					if (success) {
						final JsonArray data = response.get("data").getAsJsonArray();
						AppPolicy.handleMultiplePolicies(data, defaultUser.userID);

						final List<AppPolicy> policies = AppPolicy.findPolicies(defaultUser.userID);
						if (policies.size() > 0) {
							showPolicyDialog(activity, policies, 0);
						}
					}
				}

				@Override
				public void onException(int statusCode, Exception e) {

				}
			});
		}
	}

	// Shows the policies one after another; rejecting any of them closes the activity.
	private static void showPolicyDialog(final FragmentActivity activity, final List<AppPolicy> policies, final int index) {
		// A null activity ends the chain without showing anything, since the dialog needs its
		// fragment manager and strings.
		if (null == activity) {
			return;
		}

		final AppPolicy appPolicy = policies.get(index);

		HtmlDialog.Builder builder = new HtmlDialog.Builder(activity.getSupportFragmentManager());
		builder.setContent(appPolicy.getContent());
		HtmlDialog dialog = builder.build();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setShowCloseButton(true);
		dialog.setPositiveButton(activity.getString(R.string.button_accept));
		dialog.setNegativeButton(activity.getString(R.string.button_reject));
		dialog.setListener(new HtmlDialogListener() {
			@Override
			public void onReject() {
				activity.finish();
			}

			@Override
			public void onAccept() {
				// Acceptance is saved before the next dialog opens, so a policy accepted mid-chain
				// stays accepted even if a later one is rejected.
				appPolicy.isAccepted = true;
				appPolicy.save();

				// Recursion walks the list one dialog at a time. With 3 policies, accepting index
				// 0 shows 1, accepting 1 shows 2, and accepting 2 stops because 2 is not below 3 -
				// 1.
				if (index < policies.size() - 1) {
					showPolicyDialog(activity, policies, index + 1);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Stores the active semester object through CourseSemesters.handleJson. Any outcome other than
	 * a 200 with success true reports onFailure, and the listener must be non-null.
	 */
	public static void loadActiveSemester(final CompletionCallback listener) {
		APIHttpClient.getJsonObject("/api/courseGetActiveSemester", new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						final JsonObject data = response.get("data").getAsJsonObject();
						CourseSemesters.handleJson(data);
						listener.onSuccess();
					} else {
						listener.onFailure();
					}
				} else {
					listener.onFailure();
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onFailure();
			}
		});
	}

	/**
	 * Query-style call: the "data" element for the given user is passed back raw, with null for a
	 * refused or non-200 reply.
	 */
	public static void loadAwayOptions(int userID, final GetJsonCallback listener) {
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("userID", Integer.toString(userID));

		APIHttpClient.post("/api/getAwayOptions", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						listener.onResult(response.get("data"));
					} else {
						listener.onResult(null);
					}
				} else {
					listener.onResult(null);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	/**
	 * Returns the user's attendance settings payload with the same null-on-refusal handling as
	 * loadAwayOptions; nothing is cached.
	 */
	public static void loadAttendanceSetting(int userID, final GetJsonCallback listener) {
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("userID", Integer.toString(userID));

		APIHttpClient.post("/api/getAttendanceSetting", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						listener.onResult(response.get("data"));
					} else {
						listener.onResult(null);
					}
				} else {
					listener.onResult(null);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	/**
	 * Only the year and month of the calendar matter; the request covers that whole month from its
	 * first to its last day. For a calendar in February of a leap year Y, MONTH is 1 and prints as
	 * 02. The actual minimum day is 1 and the actual maximum is 29, so startDate is Y-02-01 and
	 * endDate is Y-02-29.
	 */
	public static void loadCheckInRecords(int userID, Calendar calendar, final GetJsonCallback listener) {
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("userID", Integer.toString(userID));
		final String startDate = calendar.get(Calendar.YEAR) + "-"
				+ String.format("%02d", calendar.get(Calendar.MONTH) + 1) + "-"
				+ String.format("%02d", calendar.getActualMinimum(Calendar.DATE));
		final String endDate = calendar.get(Calendar.YEAR) + "-"
				+ String.format("%02d", calendar.get(Calendar.MONTH) + 1) + "-"
				+ String.format("%02d", calendar.getActualMaximum(Calendar.DATE));

		builder.add("startDate", startDate);
		builder.add("endDate", endDate);

		APIHttpClient.post("/api/getCheckInRecords", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						listener.onResult(response.get("data"));
					} else {
						listener.onResult(null);
					}
				} else {
					listener.onResult(null);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	/**
	 * Keyed by classID rather than a user, so the caller must already know the class, for example
	 * from loadClasses.
	 */
	public static void loadClassStudents(int classID, final GetJsonCallback listener) {
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("classID", Integer.toString(classID));

		APIHttpClient.post("/api/getClassStudents", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						listener.onResult(response.get("data"));
					} else {
						listener.onResult(null);
					}
				} else {
					listener.onResult(null);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	/**
	 * Returns the user's classes as raw "data"; a refused or non-200 reply gives null, and
	 * transport failures go to onError.
	 */
	public static void loadClasses(int userID, final GetJsonCallback listener) {
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("userID", Integer.toString(userID));

		APIHttpClient.post("/api/getClasses", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						listener.onResult(response.get("data"));
					} else {
						listener.onResult(null);
					}
				} else {
					listener.onResult(null);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	/**
	 * Same shape as loadTeacherAttendanceReport but on the general report endpoint, for any user
	 * ID passed in.
	 */
	public static void loadAttendanceReport(int userID, final GetJsonCallback listener) {
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("userID", Integer.toString(userID));

		APIHttpClient.post("/api/getAttendanceReport", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						listener.onResult(response.get("data"));
					} else {
						listener.onResult(null);
					}
				} else {
					listener.onResult(null);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	/**
	 * Identifies one schedule slot by its map ID and one calendar entry. calendarID is already a
	 * String on SemesterCalendars and is sent as it is.
	 */
	public static void loadCourseAttendances(CourseScheduleMap map, SemesterCalendars calendars, final GetJsonCallback listener) {
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("courseScheduleMapID", Integer.toString(map.mapID));
		builder.add("calendarID", calendars.calendarID);

		APIHttpClient.post("/api/getCourseAttendances", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						listener.onResult(response.get("data"));
					} else {
						listener.onResult(null);
					}
				} else {
					listener.onResult(null);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	/**
	 * Sends the teacher, one calendar ID and a list of schedule IDs; the payload comes back raw.
	 */
	public static void loadCourseSchedules(int teacherUserID, List<Integer> scheduleIDs, int calendarID, final GetJsonCallback listener) {
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("userID", Integer.toString(teacherUserID));
		builder.add("calendarID", Integer.toString(calendarID));
		Log.d("calendarID",Integer.toString(calendarID));
		// Each schedule ID becomes a repeated field under the same "scheduleIDs[]" key, in list
		// order. IDs 4 and 9 send two fields with values 4 and 9, and an empty list sends none.
		for (int i = 0; i < scheduleIDs.size(); i++) {
			builder.add("scheduleIDs[]", Integer.toString(scheduleIDs.get(i)));
			Log.d("scheduleIDs[] ",Integer.toString(scheduleIDs.get(i)));
		}
		APIHttpClient.post("/api/getCourseSchedules", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						listener.onResult(response.get("data"));
					} else {
						listener.onResult(null);
					}
				} else {
					listener.onResult(null);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	/**
	 * Replaces the local course list through Courses.handleJson. Any outcome other than a 200 with
	 * success true reports onFailure, and the listener must be non-null.
	 */
	public static void loadAllCourses(final CompletionCallback listener) {
		APIHttpClient.getJsonObject("/api/getAllCourses", new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						final JsonArray data = response.get("data").getAsJsonArray();
						Courses.handleJson(data);

						listener.onSuccess();
					} else {
						listener.onFailure();
					}
				} else {
					listener.onFailure();
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onFailure();
			}
		});
	}

	/**
	 * Downloads the customer profile and rebuilds the local customer records in one ActiveAndroid
	 * transaction. The main customer is saved with 0 as the second argument, while each
	 * sub-customer passes the main customer's ID. The application's current customer and the popup
	 * preference are then updated from what was stored.
	 */
	public static void syncCustomerInfo(final SelnoNorApplication application, final CompletionCallback listener) {
		APIHttpClient.getJsonObject("/api/getCustomerInfo", new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onException(int statusCode, Exception e) {
				if (e != null) {
					listener.onFailure();
				}
			}

			@Override
			public void onGetData(int statusCode, JsonObject response) {
				// The transaction wraps every write below so the records change together. Only
				// reaching setTransactionSuccessful commits them, and endTransaction in finally
				// closes the transaction either way.
				ActiveAndroid.beginTransaction();
				try {
					final JsonObject data = response.get("data").getAsJsonObject();
					final CustomerInfo customerInfo = CustomerInfo.saveCustomerInfo(data, 0);

					JsonArray appUserTypes = data.get("appUserTypes").getAsJsonArray();
					AppUserTypes.handleJSONArray(application, appUserTypes);

					// Old sub-customers are cleared before the new list is saved, so ones the
					// server no longer returns disappear. An absent subCustomers leaves none.
					CustomerInfo.clearSubCustomers(customerInfo.customerID);
					// Only a real JSON array is accepted; a missing key or JSON null yields null
					// here and takes the else branch.
					final JsonArray subCustomers = data.has("subCustomers") && data.get("subCustomers").isJsonArray() ? data.getAsJsonArray("subCustomers") : null;
					if (null != subCustomers) {
						for (int i = 0; i < subCustomers.size(); ++i) {
							final JsonObject subCustomer = subCustomers.get(i).getAsJsonObject();
							CustomerInfo.saveCustomerInfo(subCustomer, customerInfo.customerID);

							AppUserTypes.handleJSONArray(application, subCustomer.get("appUserTypes").getAsJsonArray());
						}
					} else if (customerInfo.customerID != CustomerInfo.getDefaultCustomerID(application) || 0 == CustomerInfo.getDefaultCustomerID(application)) {
						CustomerInfo.setDefaultCustomerID(application, customerInfo.customerID);
					}
					// Reads back whichever default is now stored, which may be a sub-customer, so
					// the application's customer matches the saved records rather than the raw
					// reply.
					application.setCustomer(CustomerInfo.getDefaultCustomer(application));

					SharedPreferences preferences = PreferenceHelper.getSharedPreferences(application);
					// With the popup feature on, an existing user choice is kept and only a
					// missing key is set to true. With it off, the preference is forced to false
					// on each sync.
					if (application.getCustomer().androidPopupFeature) {
						if (!preferences.contains("notificationPopup")) {
							preferences.edit().putBoolean("notificationPopup", true).apply();
						}
					} else {
						preferences.edit().putBoolean("notificationPopup", false).apply();
					}

					ActiveAndroid.setTransactionSuccessful();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Notification channels are rebuilt after every sync reply, whether or not the
					// transaction committed.
					ActiveAndroid.endTransaction();
					NotificationHelper.createNotificationChannel(application);
				}

				if (null != listener) {
					listener.onSuccess();
				}
			}
		});
	}

	/**
	 * The mentoring year is sent under the courseSemesterID field, so the value passed must be a
	 * course semester ID.
	 */
	public static void loadMentorGroups(int teacherUserID, int mentoringYearID, final GetJsonCallback listener) {
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("userID", Integer.toString(teacherUserID));
		builder.add("courseSemesterID", Integer.toString(mentoringYearID));

		APIHttpClient.post("/api/getMentorGroups", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						listener.onResult(response.get("data"));
					} else {
						listener.onResult(null);
					}
				} else {
					listener.onResult(null);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	/**
	 * Wraps a single user ID in a one-item list and delegates to fetchMessageDetail.
	 */
	public static void fetchMessageForUser(int messageID, int userID, final CompletionCallback listener) {
		ArrayList<Integer> userIDs = new ArrayList<>();
		userIDs.add(userID);

		fetchMessageDetail(messageID, userIDs, listener);
	}

	/**
	 * Fetches one message with per-user status and stores it through Messages.handleSingleMessage.
	 * Requires a default user, whose ID is sent as defaultUserID beside the target userIDs added
	 * by APIHelper.addIntegerList.
	 */
	public static void fetchMessageDetail(int messageID, List<Integer> userIDs, final CompletionCallback listener) {
		Log.d("SelnoNorLog", "GetMessage: messageID = " + messageID + ", users = " + userIDs.toString());
		AppUser defaultUser = AppUser.getDefaultUser();

		FormBody.Builder builder = new FormBody.Builder();
		APIHelper.addIntegerList(builder,"userID", userIDs);
		builder.add("defaultUserID", Integer.toString(defaultUser.userID));
		builder.add("messageID", Integer.toString(messageID));

		APIHttpClient.post("/api/getMessageDetail", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						final JsonObject data = response.getAsJsonObject("data");
						JsonObject message = data.getAsJsonObject("message");
						JsonArray messageStatus = data.getAsJsonArray("messageStatus");
						// The sender block is optional; without it, null is passed to
						// handleSingleMessage.
						JsonObject senderInfo = data.has("sender") ? data.get("sender").getAsJsonObject() : null;
						// A JSONException while storing is printed and does not stop onSuccess
						// from being called.
						try {
							Messages.handleSingleMessage(message, messageStatus, senderInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listener.onSuccess();
					}
				} else {
					listener.onFailure();
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				e.printStackTrace();
				listener.onFailure();
			}
		});
	}

	/**
	 * Builds a REST query with a JSON filter on messageID, an ascending sort on questionNumber,
	 * and the userID. For messageID 12 the filter reads
	 * [{"property":"messageID","value":12,"operator": "="}].
	 */
	public static void loadMessageQuestions(int messageID, int userID, final GetJsonCallback listener) {
		String url = "/rest/messageQuestions";
		url += "?filter=[{\"property\":\"messageID\",\"value\":" + messageID + ",\"operator\": \"=\"}]";
		url += "&sort=[{\"property\":\"questionNumber\", \"direction\": \"ASC\"}]";
		url += "&userID=" + userID;

		RestClient.get(url, new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject result) {
				Slog.log(result.toString());
				try {
					final boolean success = result.get("success").getAsBoolean();
					if (success) {
						// Passes the "messageQuestions" element of "data" as it is; Gson's get
						// returns null for a missing key, so that case becomes onResult(null). A
						// malformed body goes to onError.
						JsonElement questions = result.get("data").getAsJsonObject().get("messageQuestions");
						listener.onResult(questions);
					}
				} catch (Exception ex) {
					listener.onError(ex);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	/**
	 * Same REST filter style, keyed on statusID and sorted by questionID ascending. A reply with
	 * success false is reported as onResult(null).
	 */
	public static void loadMessageReplies(int statusID, final GetJsonCallback listener) {
		String url = "/rest/messageReplies";
		url += "?filter=[{\"property\":\"statusID\",\"value\":" + statusID + ",\"operator\": \"=\"}]";
		url += "&sort=[{\"property\":\"questionID\", \"direction\": \"ASC\"}]";

		RestClient.get(url, new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject result) {
				Slog.log(result.toString());
				try {
					final boolean success = result.get("success").getAsBoolean();
					if (success) {
						JsonElement replies = result.get("data").getAsJsonObject().get("messageReplies");
						listener.onResult(replies);
					} else {
						listener.onResult(null);
					}
				} catch (Exception ex) {
					listener.onError(ex);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onError(e);
			}
		});
	}

	/**
	 * Asks for a notification count tied to a web view path for the user. Only a reply with
	 * success true calls the listener, with the raw "data".
	 */
	public static void loadWebViewNotificationCount(int userID, String path, final GetJsonCallback listener) {
		APIHttpClient.post("/api/getWebViewNotificationCount",
				new FormBody.Builder()
						.add("userID", userID + "")
						.add("path", path)
						.build()
				, new APIHttpClient.FutureCallback<JsonObject>() {

			@Override
			public void onGetData(int statusCode, JsonObject result) {
				if (result.get("success").getAsBoolean()) {
					JsonElement data = result.get("data");
					listener.onResult(data);
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				e.printStackTrace();
				listener.onError(e);
			}
		});
	}

	/**
	 * Obtains a udid from the server for the default user and push channel. The udid is saved
	 * through SystemHelper.setUdid before onSuccess runs, so a listener can already read it.
	 */
	public static void registerUserDevice(final Context context, final CompletionCallback listener) {
		final AppUser defaultUser = AppUser.getDefaultUser();
		if (null != defaultUser) {

			Map<String, String> urlParams = new WeakHashMap<>();
			urlParams.put("userID", Integer.toString(defaultUser.userID));
			urlParams.put("deviceType", SystemHelper.getPushChannel(context));
			APIHttpClient.post("/api/registerUserDevice", urlParams, new APIHttpClient.FutureCallback<JsonObject>() {
				@Override
				public void onGetData(int statusCode, JsonObject result) {
					Slog.log("Registered UserDevice: " + result.toString());
					final boolean success = result.get("success").getAsBoolean();
					if (success) {
						final JsonObject data = result.get("data").getAsJsonObject();
						final String udid = data.get("udid").getAsString();
						SystemHelper.setUdid(context, udid);

						if (null != listener) {
							listener.onSuccess();
						}
					}
				}

				@Override
				public void onException(int statusCode, Exception e) {
					Log.e("SelnoNorLog", "Registered UserDevice: failed");
					if (null != e) {
						e.printStackTrace();
						if (null != listener) {
							listener.onFailure();
						}
					}
				}
			});
		}
	}

	/**
	 * Submits one attendance flag per participant for a schedule slot and calendar entry. The
	 * default user is sent as teacherUserID, so a default user must exist.
	 */
	public static void saveCourseAttendances(CourseScheduleMap map, SemesterCalendars calendars, List<CourseAttendances> attendances, final CompletionCallback listener) {
		AppUser defaultUser = AppUser.getDefaultUser();

		FormBody.Builder builder = new FormBody.Builder();
		builder.add("teacherUserID", Integer.toString(defaultUser.userID));
		builder.add("calendarID", calendars.calendarID);
		builder.add("courseScheduleMapID", Integer.toString(map.mapID));

		for (int i = 0; i < attendances.size(); ++i) {
			final CourseAttendances attendance = attendances.get(i);
			// Each participant becomes a keyed field; user 31 with flag 2 sends
			// participants[31]=2. Two entries with the same userID are both added as separate
			// fields.
			builder.add("participants[" + attendance.userID + "]", Integer.toString(attendance.attendanceFlag));
		}

		APIHttpClient.post("/api/saveCourseAttendances", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						listener.onSuccess();
					} else {
						listener.onFailure();
					}
				} else {
					listener.onFailure();
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onFailure();
			}
		});
	}

	/**
	 * The caller builds the whole form, and this only posts it. A 200 with success true maps to
	 * onSuccess; everything else, including transport errors, maps to onFailure.
	 */
	public static void contactCustomer(FormBody.Builder builder, final CompletionCallback listener) {
		APIHttpClient.post("/api/contactCustomer", builder.build(), new APIHttpClient.FutureCallback<JsonObject>() {
			@Override
			public void onGetData(int statusCode, JsonObject response) {
				if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
					if (response.get("success").getAsBoolean()) {
						listener.onSuccess();
					} else {
						listener.onFailure();
					}
				} else {
					listener.onFailure();
				}
			}

			@Override
			public void onException(int statusCode, Exception e) {
				listener.onFailure();
			}
		});
	}

	/**
	 * Removes the given udid for the default user, mapping the reply's success to onSuccess or
	 * onFailure. The listener may be null, and with no default user nothing is sent.
	 */
	public static void unregisterUserDevice(final String udid, final CompletionCallback listener) {
		final AppUser defaultUser = AppUser.getDefaultUser();
		if (null != defaultUser) {

			Map<String, String> urlParams = new WeakHashMap<>();
			urlParams.put("userID", Integer.toString(defaultUser.userID));
			urlParams.put("udid", udid);

			APIHttpClient.post("/api/unRegisterUserDevice", urlParams, new APIHttpClient.FutureCallback<JsonObject>() {
				@Override
				public void onGetData(int statusCode, JsonObject result) {
					Slog.log("UnRegistered UserDevice: " + result.toString());
					final boolean success = result.get("success").getAsBoolean();
					if (success) {
						if (null != listener) {
							listener.onSuccess();
						}
					} else if (null != listener) {
						listener.onFailure();
					}
				}

				@Override
				public void onException(int statusCode, Exception e) {
					Log.e("SelnoNorLog", "UnRegistered UserDevice: failed");
					// onFailure is reached only when an exception object is present; a null
					// exception is logged and nothing else happens.
					if (null != e) {
						e.printStackTrace();
						if (null != listener) {
							listener.onFailure();
						}
					}
				}
			});
		}
	}
}
