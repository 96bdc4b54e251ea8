/*
 * Checks that push traffic ends as notifications with the right tap intents. Pushes from StandIn's
 * broker reach the signed-in teacher's device once it has subscribed. Data messages are broadcast
 * to the app's receiver, and the Jobs shadow captures the work that receiver queues so the test
 * can run it through PushHandleService. Each test changes server data through StandIn, polls the
 * NotificationManager shadow with notification() until the expected title and text appear, and
 * reads the intent saved in that notification's PendingIntent. The last test turns pop-ups on in
 * Settings first, so pushes also start PopupActivity and SchedulePopupActivity, which it builds by
 * hand.
 */
package hk.ralteto.schoolinkdev.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.PopupActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchedulePopupActivity;
import hk.ralteto.schoolinkdev.fragments.SettingsFragment;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import standin.StandIn;

/**
 * Push notifications as the signed-in teacher (Chan Tai Man, 1001) gets them: over the stand-in's
 * MQTT broker (NotificationService, started through PushBootReceiver) and as Firebase data
 * messages (GcmMessageReceiver → PushHandleService).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushJobsTest.Jobs.class)
public class PushJobsTest {

    /** The system's job scheduler, keeping the work each job is given (Robolectric's drops it). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so enqueue can fill it from inside the shadow while the test drains it.
         * ConcurrentLinkedQueue.poll returns null while the queue is empty, and waitFor reads that
         * null as "not yet".
         */
        static final ConcurrentLinkedQueue<Intent> work = new ConcurrentLinkedQueue<>();

        /**
         * Stands in for JobScheduler.enqueue in the app's process, so the work's intent is
         * recorded before the shadow's own handling runs.
         */
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            // Still delegates, so the shadow's usual record of the job and the result code the app
            // sees stay as they were.
            return super.enqueue(job, item);
        }
    }

    /**
     * Signs in as the teacher and blocks until NotificationService subscribes to this device's
     * topic, "/messages/" plus its UDID, with 10000 passed as the wait limit. The MQTT tests push
     * only after this call, so a subscriber is there when the server publishes.
     */
    private static AppDriver teacherListening() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        String topic = "/messages/" + SystemHelper.getUdid(app.activity);
        assertTrue("NotificationService did not subscribe to " + topic, StandIn.awaitSubscription(topic, 10000));
        return app;
    }

    /** The notification of a kind (its id) once it shows the title and text. */
    private static Notification notification(AppDriver app, int id, String title, String text) {
        // Looks up the notification by the tag the app posts under and by the kind's id. The
        // lookup returns null until both title and text match, so waitFor retries, and an older
        // notification with the same id but other text is not accepted.
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return app.waitFor("notification " + id + ": " + title + " / " + text, () -> {
            Notification n = shadowOf(manager).getNotification("SelnoNorLog", id);
            return n != null && title.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    && text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT)) ? n : null;
        });
    }

    /** The dialog shown last once it shows all the texts. */
    private static Dialog popup(AppDriver app, String... texts) {
        // Takes the latest dialog Robolectric recorded. It must be showing and hold every given
        // text; otherwise the lookup returns null and is polled again, which also covers a popup
        // that fetches its content after opening.
        return app.waitFor("a popup with " + List.of(texts), () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown.isShowing() && AppDriver.texts(shown.getWindow().getDecorView()).containsAll(List.of(texts)) ? shown : null;
        });
    }

    /**
     * The intent saved in the notification's PendingIntent, which is what tapping it would start.
     * The tests read its extras rather than firing it.
     */
    private static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void eachKindTheSchoolPushesOverMqttBecomesItsNotification() throws Exception {
        // Staff leave goes first. Its notification (id 8) is also opened by handing its tap intent
        // to the running activity through newIntent, to check the URL that the leave screen loads.
        AppDriver app = teacherListening();
        int leaveID = StandIn.applyTeacherLeave(1006, 1001, "Medical appointment");
        Notification n = notification(app, 8, "Staff leave: Lee Ka Yan", "Medical appointment");
        // opening it shows the leave to approve
        app.controller.newIntent(tap(n));
        app.settle();
        TeacherLeaveMainFragment leave = app.waitForScreen(TeacherLeaveMainFragment.class);
        String url = app.loadedUrl(leave.getView().findViewById(R.id.webView));
        // access_token may be any run of word characters, since the token differs per sign-in.
        // leaveID must equal the value applyTeacherLeave returned.
        assertTrue(url, url.matches("https://web\\.school\\.test/en/teacherLeaveReact/index\\?userID=1001&access_token=\\w+&leaveID=" + leaveID));
        assertTrue(AppDriver.fetch(url).contains("Teacher leave"));

        // Each row holds the id, the server action, the expected title and text, and the boolean
        // extra that the tap intent must carry as true.
        Object[][] kinds = {
                // notification id, what the school does, title, text, the tap's extra
                {1, (Runnable) () -> StandIn.applyLeave(1002, 1003, "Fever"), "Leave application: Wong Siu Ming", "Fever", "OPEN_FROM_LEAVE_NOTIFICATION"},
                {3, (Runnable) () -> StandIn.replyBooking(5102, true), "Booking", "Your booking has been approved.", "OPEN_FROM_BOOKING"},
                {4, (Runnable) () -> StandIn.changeSchedule(1001, "Substitution: 3B", "Period 2, Room 301"), "Substitution: 3B", "Period 2, Room 301", "OPEN_FROM_SCHEDULE"},
                {6, (Runnable) () -> StandIn.sendChatMessage(1002, 301, "See you at four."), "Chat", "See you at four.", "OPEN_FROM_CHAT"},
                {7, (Runnable) () -> StandIn.addContactRecord(1002, 1003, "Allergic to nuts."), "Contact record: Wong Siu Ming", "Allergic to nuts.", "OPEN_FROM_CONTACT"},
        };
        Notification leaveNotification = n;
        // Captured now, so that the final assert can tell whether posting the five later kinds
        // altered the extras of the first notification's tap intent.
        String leaveExtras = tap(n).getExtras().toString();
        for (Object[] kind : kinds) {
            ((Runnable) kind[1]).run();
            n = notification(app, (Integer) kind[0], (String) kind[2], (String) kind[3]);
            assertTrue(kind[4] + " in " + tap(n).getExtras(), tap(n).getBooleanExtra((String) kind[4], false));
            // Lets the app finish handling one push before the next server action runs.
            app.settle();
        }
        // the first notification keeps its own extras
        assertEquals(leaveExtras, tap(leaveNotification).getExtras().toString());
    }

    @Test
    public void eachKindOfDataPushGoesThroughPushHandleServiceToItsNotification() throws Exception {
        // Plain sign-in without waiting for the MQTT subscription, since data messages arrive by
        // broadcast here.
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        // Columns 0 to 3 are checked against the notification. From column 4 on, each "key=value"
        // becomes a string extra of the message.
        String[][] kinds = {
                // notification id, title, text, the tap's extra, then the message data (every value a string)
                {"1", "Leave application", "Your leave application has been updated.", "OPEN_FROM_LEAVE_NOTIFICATION", "leaveApplicationID=7", "title=-", "content=-", "leaveAction=approved"},
                {"2", "Circulars", "Chan Tai Man: Sports day", "OPEN_FROM_NOTIFICATION", "messageID=5001", "messageTypeID=1", "messageTitle=Sports day", "users=1001", "re-alert=1"},
                {"3", "Booking", "You have a new booking request.", "OPEN_FROM_BOOKING", "booking=1", "bookingAction=newBooking"},
                {"5", "Fire", "Hall - Lee Ka Yan", "OPEN_FROM_EMERGENCY", "emergency=1", "recordID=9", "title=Fire", "content=Hall - Lee Ka Yan"},
                {"6", "Chat", "Running late.", "OPEN_FROM_CHAT", "chat=1", "chatMessageID=9001", "groupID=301", "userID=1002", "content=Running late.",
                        "attachmentName=", "attachmentType=", "attachmentPath=", "attachmentThumbPath=", "lastUpdateTime=2026-12-13 09:00:00", "status=unread"},
                {"7", "Contact records", "A contact record has been updated.", "OPEN_FROM_CONTACT", "contactRecordID=3", "title=-", "content=-", "contactAction=markRead"},
                {"8", "Staff leave: Lee Ka Yan", "Approved", "OPEN_FROM_TEACHER_LEAVE", "leaveReactUrl=&leaveID=4", "title=Staff leave: Lee Ka Yan", "content=Approved"},
                {"9", "Portfolio approved", "", "OPEN_FROM_PORTFOLIO", "portfolio=1", "title=Portfolio approved"},
                {"10", "Sports day photos", "", "OPEN_FROM_WEB_VIEW_NOTIFICATION", "isWebView=1", "title=Sports day photos", "path=/info/photos"},
        };
        for (String[] kind : kinds) {
            // Google Play services hands the message to the app's receiver
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.activity.getPackageName())
                    .putExtra("google.message_id", "0:" + kind[0]).putExtra("from", "1234");
            // Splits at the first "=" only. For example, "leaveReactUrl=&leaveID=4" gives key
            // leaveReactUrl and value "&leaveID=4", and "attachmentName=" gives an empty value.
            for (String kv : Arrays.copyOfRange(kind, 4, kind.length)) message.putExtra(kv.split("=", 2)[0], kv.split("=", 2)[1]);
            app.activity.sendBroadcast(message);
            // The receiver's enqueue puts the work intent into Jobs.work. Each broadcast is
            // followed by exactly one poll, so one queued intent is taken per kind.
            Intent work = app.waitFor("the work for PushHandleService", Jobs.work::poll);
            // Runs the captured work directly on a newly created PushHandleService, which builds
            // the notification.
            Robolectric.buildService(PushHandleService.class).create().get().onHandleWork(work);
            // Ids 9 and 10 expect empty text; contentEquals with "" matches only an empty
            // EXTRA_TEXT.
            Notification n = notification(app, Integer.parseInt(kind[0]), kind[1], kind[2]);
            assertTrue(kind[3] + " in " + tap(n).getExtras(), tap(n).getBooleanExtra(kind[3], false));
            app.settle();
        }
    }

    @Test
    public void newMessagesShowInTheUnreadInbox() throws Exception {
        AppDriver app = teacherListening();
        Notification n = null;
        // Sends six circulars to user 1001 one at a time. Each is waited for as notification 0
        // with its own text, so after the loop n is the notification posted for the sixth.
        for (int i = 1; i <= 6; i++) {
            StandIn.addMessage(1, "Notice " + i, "<p>Notice</p>", new int[]{1001});
            n = notification(app, 0, "Circulars", "Chan Tai Man: Notice " + i);
            app.settle();
        }
        // the pushed message, then up to five unread ones; the summary counts the others
        List<CharSequence> lines = Arrays.asList(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // number also counts the pushed message, so subtracting one leaves the other unread ones.
        // For example, number 8 gives unread 7, which means 1 + min(5, 7) = 6 lines and the
        // summary "+2 More".
        int unread = n.number - 1;
        assertEquals("Chan Tai Man: Notice 6", lines.get(0).toString());
        assertEquals(lines.toString(), 1 + Math.min(5, unread), lines.size());
        // Requiring more than five others makes the summary line certain, so its text is checked
        // next.
        assertTrue(unread > 5);
        assertEquals("+" + (unread - 5) + " More", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertTrue(tap(n).getBooleanExtra("OPEN_FROM_NOTIFICATION", false));
    }

    @Test
    public void withPopupsOnAMessageAndAScheduleChangeOpenTheirPopups() throws Exception {
        AppDriver app = teacherListening();
        // Settings is reached through the drawer by hand: open it, find the row by text with
        // waitFor (the list may still be filling), tap it, then close it.
        DrawerLayout drawer = app.activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
        app.settle();
        ListView menu = app.activity.getSupportFragmentManager().findFragmentById(R.id.menuFragment).getView().findViewById(android.R.id.list);
        int settings = app.waitFor("the Settings row", () -> {
            for (int i = 0; i < menu.getAdapter().getCount(); i++)
                if (AppDriver.texts(menu.getAdapter().getView(i, null, menu)).contains("Settings")) return i;
            return null;
        });
        menu.performItemClick(menu.getAdapter().getView(settings, null, menu), settings, settings);
        drawer.closeDrawer(Gravity.LEFT, false);
        app.waitForScreen(SettingsFragment.class);
        // Turns on pop-ups, the setting that makes the following pushes start popup activities as
        // well as notifications.
        app.tap(R.id.notificationPopupSwitch);

        StandIn.addMessage(1, "Fire drill", "<p>At ten.</p>", new int[]{1001});
        notification(app, 0, "Circulars", "Chan Tai Man: Fire drill");
        // The push starts PopupActivity through the application, so the intent is read from the
        // application's shadow. Robolectric does not create the activity from it, hence the
        // buildActivity call below.
        Intent popup = app.waitFor("the message popup", () -> shadowOf(app.activity.getApplication()).getNextStartedActivity());
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        Robolectric.buildActivity(PopupActivity.class, popup).setup();
        // the popup may fetch the message before its dialog shows
        Dialog dialog = popup(app, "Fire drill", "Chan Tai Man");
        dialog.findViewById(R.id.openButton).performClick();
        // Open starts the app on the message; that intent is handed to the running main activity
        // as a new intent.
        app.controller.newIntent(shadowOf(app.activity.getApplication()).getNextStartedActivity());
        app.settle();
        BaseMessageDetailFragment detail = app.waitForScreen(BaseMessageDetailFragment.class);
        app.waitFor("the message", () -> AppDriver.texts(detail.getView()).contains("Fire drill"));

        // changeSchedule returns the substitution id, which the schedule popup's web view URL must
        // end with.
        int substitution = StandIn.changeSchedule(1001, "Substitution: 5A", "Period 3");
        popup = app.waitFor("the schedule popup", () -> shadowOf(app.activity.getApplication()).getNextStartedActivity());
        assertEquals(SchedulePopupActivity.class.getName(), popup.getComponent().getClassName());
        Robolectric.buildActivity(SchedulePopupActivity.class, popup).setup();
        Dialog schedule = popup(app, "Schedule");
        String url = app.loadedUrl((WebView) schedule.findViewById(R.id.webView));
        assertTrue(url, url.endsWith("&userID=1001&substituteScheduleID=" + substitution));
    }
}
