/*
 * Tests the profile and settings screens, push handling, the about screen and the alarm-driven
 * sync against the local server. Profile tests sign up through the handler and then edit through
 * the form. Push tests send the GCM receive broadcast, then start by hand the service the receiver
 * asked for, because Robolectric only records started services. The checks then look at the
 * notifications the service leaves.
 */
package com.dordanor.account;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.core.util.GcmUtil;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.core.util.exceptions.InvalidLoginException;
import com.dordanor.data.api.LoginApiHandler;
import com.dordanor.data.api.UserApiHandler;
import com.dordanor.services.DordaNorService;
import com.dordanor.ui.activities.AboutActivity;
import com.dordanor.ui.activities.ManageSettingsActivity;
import com.dordanor.ui.activities.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: profile, push settings, receiving a push, about, the alarm's sync. */
public class ProfilePushTest extends AccountTestBase {

    private boolean toast(int id) {
        // True when the latest toast's text equals the given string resource.
        return context().getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    private void save(View p, String name, String old, String pw) {
        type(p, R.id.name, name);
        type(p, R.id.old_password, old);
        type(p, R.id.new_password, pw);
        type(p, R.id.new_password_conf, pw);
        // Clearing earlier toasts keeps an old message from satisfying the next wait.
        ShadowToast.reset();
        p.findViewById(R.id.complete_save_profile).performClick();
    }

    @Test
    public void profileShowsTheUserAndSavesNameAndPassword() throws Exception {
        signUp("pat@example.com", "secret1");
        View p = open(ProfileActivity.class, new Intent()).findViewById(R.id.fr_profile);
        // The email appearing shows the profile load has arrived before the form is filled in.
        waitFor(() -> "pat@example.com".equals(((TextView) p.findViewById(R.id.email)).getText().toString()));
        save(p, "Pat Lee", "secret1", "secret2");
        waitFor(() -> toast(R.string.save_successful));
        // Both checks go to the server: first the saved name, then a login with the new password.
        assertEquals("Pat Lee", UserApiHandler.getUser(context()).getResult().getName());
        assertTrue(LoginApiHandler.login("pat@example.com", "secret2", context()).isSuccess());
    }

    @Test
    public void aCyrillicNameIsSavedAsTyped() throws Exception {
        signUp("zoya@example.com", "secret1");
        View p = open(ProfileActivity.class, new Intent()).findViewById(R.id.fr_profile);
        waitFor(() -> ((TextView) p.findViewById(R.id.email)).length() > 0);
        // Empty old and new passwords save only the name, and the save still succeeds.
        save(p, "Зоя Ёлкина", "", "");
        waitFor(() -> toast(R.string.save_successful));
        assertEquals("Зоя Ёлкина", UserApiHandler.getUser(context()).getResult().getName());
    }

    @Test(expected = InvalidLoginException.class)
    public void aWrongOldPasswordIsRefused() throws Exception {
        signUp("pat@example.com", "secret1");
        View p = open(ProfileActivity.class, new Intent()).findViewById(R.id.fr_profile);
        waitFor(() -> ((TextView) p.findViewById(R.id.email)).length() > 0);
        save(p, "Pat", "nope", "secret2");
        waitFor(() -> "Your old password is not right.".equals(ShadowToast.getTextOfLatestToast()));
        // This login must throw InvalidLoginException for the test to pass, which shows the new
        // password was never stored.
        LoginApiHandler.login("pat@example.com", "secret2", context());
    }

    private void savePush(View s, boolean on) throws Exception {
        ((CheckBox) s.findViewById(R.id.push_notifications)).setChecked(on);
        s.findViewById(R.id.complete_save_settings).performClick();
        // Done when the server holds one registration id for on and none for off, the local flag
        // matches, and a registration id is still kept locally in both cases.
        waitFor(() -> server.gcmRegistrationIds().size() == (on ? 1 : 0) && GcmUtil.isPushEnabled(context()) == on
                && GcmUtil.getRegistrationId(context()).length() > 0);
    }

    @Test
    public void settingsTurnPushOnOffAndOnAgainWithTheServer() throws Exception {
        View s = open(ManageSettingsActivity.class, new Intent()).findViewById(R.id.fr_manage_settings);
        // Push starts checked before anything is saved.
        assertTrue(((CheckBox) s.findViewById(R.id.push_notifications)).isChecked());
        savePush(s, true);
        // The id registered with the server is the one kept on the device.
        assertEquals(GcmUtil.getRegistrationId(context()), server.gcmRegistrationIds().get(0));
        savePush(s, false);
        savePush(s, true);
    }

    /** Delivers a GCM push as GCM would and runs the service the receiver starts. */
    private List<Notification> push(String collapseKey) throws Exception {
        // The collapse_key extra selects the behaviour: notify_new_sale leaves a notification and
        // silent_pull_recent leaves none. The message extra carries a JSON payload.
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.dordanor")
                .putExtra("collapse_key", collapseKey).putExtra("message", "{\"data\":\"Lamps by Ann\"}"));
        // Idling runs the receiver, which starts the service; Robolectric only records that start.
        ShadowLooper.idleMainLooper();
        runService(shadowOf(context()).getNextStartedService());
        return shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void runService(Intent i) throws Exception {
        // The receiver's intent must target the app's service class.
        assertEquals(DordaNorService.class.getName(), i.getComponent().getClassName());
        // create() and then startCommand run the service's start, with flags 0 and start id 1.
        DordaNorService service = Robolectric.buildService(DordaNorService.class, i).create().startCommand(0, 1).get();
        // The service stopping itself marks its work as finished.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // This preference being set shows that a sync ran.
        assertTrue(PreferencesManager.getPreferenceBoolean("initial_first_five_sync", false, context()));
    }

    @Test
    public void aNewSalePushSyncsAndNotifies() throws Exception {
        List<Notification> shown = push("notify_new_sale");
        // A new-sale push leaves exactly one notification, with the new-sale title and the
        // notification icon.
        assertEquals(1, shown.size());
        assertEquals(context().getString(R.string.notification_new_sale_starting),
                shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.notification_icon, shown.get(0).icon);
    }

    @Test
    public void aSilentPushOnlySyncs() throws Exception {
        // A silent push passes the same sync check in runService but posts no notification.
        assertTrue(push("silent_pull_recent").isEmpty());
    }

    @Test
    public void aboutOpensFromTheOverflow() {
        MainActivity main = openMain();
        main.findViewById(R.id.action_bar_overflow_about).performClick();
        // The click only records the intent; opening it through open brings the about screen up.
        AboutActivity about = open(AboutActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(context().getString(R.string.about_dordanor),
                ((TextView) about.findViewById(R.id.about_dordanor_text)).getText().toString());
    }

    @Test
    public void theAlarmsServiceRunSyncsSales() throws Exception {
        openMain();
        AlarmManager alarms = context().getSystemService(AlarmManager.class);
        // Opening the main screen schedules an alarm, and that alarm's PendingIntent holds the
        // intent run here through the same service checks.
        runService(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
    }
}
