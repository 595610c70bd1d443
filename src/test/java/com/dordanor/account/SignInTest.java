/*
 * Tests signing in: the walkthrough path into sign-up, the sign-up and log-in forms and their
 * errors, forgotten password, Facebook and Google sign-in, log-out, the handlers when no server
 * answers, and a rotation during log-in. Pages of SignupLoginActivity are reached through page, 0
 * for sign up and 1 for log in. Success is mostly checked by a cart request to the server
 * succeeding afterwards.
 */
package com.dordanor.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.core.util.API;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.data.api.CartApiHandler;
import com.dordanor.data.api.LoginApiHandler;
import com.dordanor.data.api.UserApiHandler;
import com.dordanor.ui.activities.SignupLoginActivity;
import com.dordanor.ui.activities.WalkthroughActivity;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: walkthrough, sign-up, log-in, forgot password, Facebook, Google, log-out. */
public class SignInTest extends AccountTestBase {

    private SignupLoginActivity signupLogin(boolean login) {
        // The show_login extra chooses which page the screen opens on.
        return open(SignupLoginActivity.class, new Intent().putExtra("show_login", login));
    }

    private void signUpOn(View p, String email, String pw, String confirm) {
        type(p, R.id.email_address, email);
        type(p, R.id.password, pw);
        type(p, R.id.confirm_password, confirm);
        p.findViewById(R.id.signup_button).performClick();
    }

    private void logInOn(View p, String email, String pw) {
        type(p, R.id.email_address, email);
        type(p, R.id.password, pw);
        p.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void walkthroughLeadsToSignUpThenTheStartRestartsSignedIn() throws Exception {
        MainActivity main = openMain();
        // Main starts the walkthrough for a result; the test reads that intent and opens the
        // walkthrough itself.
        Intent wi = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WalkthroughActivity.class.getName(), wi.getComponent().getClassName());
        WalkthroughActivity w = open(WalkthroughActivity.class, wi);
        // Showing the walkthrough is enough to record the first use as seen.
        assertTrue(PreferencesManager.getPreferenceBoolean("has_seen_first_use", false, context()));

        w.findViewById(R.id.show_regular_signup_button).performClick();
        Intent si = shadowOf(w).getNextStartedActivityForResult().intent;
        SignupLoginActivity s = open(SignupLoginActivity.class, si);
        signUpOn(page(s, 0), "new@example.com", "secret1", "secret1");
        // Sign-up finishes the screen with RESULT_OK once the server has accepted the user.
        waitFor(s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertTrue(CartApiHandler.getCart(context()).isSuccess());

        // Results are handed back with receiveResult because each activity here was built on its
        // own. Each OK result makes its receiver finish, the walkthrough first and then main.
        shadowOf(w).receiveResult(si, Activity.RESULT_OK, null);
        assertTrue(w.isFinishing());
        shadowOf(main).receiveResult(wi, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void signUpRefusesEmptyFieldsAndATakenEmail() throws Exception {
        SignupLoginActivity s = signupLogin(false);
        View p = page(s, 0);
        p.findViewById(R.id.signup_button).performClick();
        // With every field empty, the email field shows the first error.
        assertEquals(s.getString(R.string.please_enter_email_address), error(p, R.id.email_address));

        // The handler signs this email up directly; clearing preferences then logs that user out,
        // so the form tries the same email while logged out.
        signUp("taken@example.com", "secret1");
        PreferencesManager.clearPreferences(context());
        signUpOn(p, "taken@example.com", "secret2", "secret2");
        waitFor(() -> "An account with that email already exists.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused sign-up leaves the app logged out.
        assertFalse(PreferencesManager.isLoggedIn(context()));
    }

    @Test
    public void logOutThenLogInAgainWithTheRightPassword() throws Exception {
        signUp("me@example.com", "secret1");
        MainActivity main = openMain();
        main.findViewById(R.id.action_bar_overflow_logout).performClick();
        // Log-out clears the login at once and closes the main screen.
        assertFalse(PreferencesManager.isLoggedIn(context()));
        assertTrue(main.isFinishing());

        SignupLoginActivity s = signupLogin(true);
        logInOn(page(s, 1), "me@example.com", "secret1");
        waitFor(s::isFinishing);
        assertTrue(CartApiHandler.getCart(context()).isSuccess());
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        signUp("me@example.com", "secret1");
        PreferencesManager.clearPreferences(context());
        SignupLoginActivity s = signupLogin(true);
        View p = page(s, 1);
        logInOn(p, "me@example.com", "wrong!");
        // A wrong password puts its error on the email field, not on the password field.
        waitFor(() -> error(p, R.id.email_address) != null);
        assertEquals(s.getString(R.string.please_make_sure_login_info_correct), error(p, R.id.email_address));
        assertFalse(PreferencesManager.isLoggedIn(context()));
    }

    @Test
    public void aServerOutOfReachGivesNoResponseToShow() throws Exception {
        // An address where no server answers; each handler returns null rather than throwing.
        API.TEST_ADDRESS = "127.0.0.1:1";
        assertNull(LoginApiHandler.login("me@example.com", "secret1", context()));
        assertNull(LoginApiHandler.signup("me@example.com", "secret1", context()));
        assertNull(LoginApiHandler.loginSignupWithGooglePlus("token", context()));
    }

    @Test
    public void turningTheScreenWhileLoggingInDoesNotCrash() throws Exception {
        signUp("me@example.com", "secret1");
        PreferencesManager.clearPreferences(context());
        SignupLoginActivity s = signupLogin(true);
        List<Runnable> held = new ArrayList<>();
        // Holding the runnables keeps the log-in request from running until after the activity is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        logInOn(page(s, 1), "me@example.com", "secret1");
        // Restoring the executor lets later tasks and teardown run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller(s).recreate();
        // Running the held work now delivers the log-in result after recreation; the test passes
        // as long as nothing throws.
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void forgotPasswordReachesTheServer() throws Exception {
        signUp("me@example.com", "secret1");
        View p = page(signupLogin(true), 1);
        // An address with mixed case and a trailing space still leads to the sent toast.
        type(p, R.id.email_address, "Me@Example.com ");
        p.findViewById(R.id.forgot_password_button).performClick();
        String sent = context().getString(R.string.sent_forgot_pw_email);
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void facebookSignInSignsInThroughTheServer() throws Exception {
        Map<String, Object> me = new HashMap<>();
        me.put("id", "1001");
        me.put("name", "Fay Book");
        me.put("email", "fay@example.com");
        // Session is given this map as the Facebook account's details, and the button then signs
        // in through the server.
        Session.setStandInAccount(me);
        SignupLoginActivity s = signupLogin(false);
        page(s, 0).findViewById(R.id.fb_auth_button).performClick();
        waitFor(s::isFinishing);
        assertTrue(CartApiHandler.getCart(context()).isSuccess());
    }

    @Test
    public void facebookSignInWithoutAnEmailSignsIn() throws Exception {
        Map<String, Object> me = new HashMap<>();
        me.put("id", "1002");
        me.put("name", "Ned Mail");
        // Without an email key, sign-in still succeeds and the server keeps the Facebook name.
        Session.setStandInAccount(me);
        SignupLoginActivity s = signupLogin(false);
        page(s, 0).findViewById(R.id.fb_auth_button).performClick();
        waitFor(s::isFinishing);
        assertEquals("Ned Mail", UserApiHandler.getUser(context()).getResult().getName());
    }

    @Test
    public void googleSignInSignsInThroughTheServer() throws Exception {
        // The device holds one account of type com.google.
        shadowOf(AccountManager.get(context())).addAccount(new Account("gee@example.com", "com.google"));
        SignupLoginActivity s = signupLogin(false);
        page(s, 0).findViewById(R.id.google_plus_sign_in_button).performClick();
        // The button starts an account picker for a result; choosing the account is played back
        // with RESULT_OK and the account name extra.
        Intent picker = shadowOf(s).getNextStartedActivityForResult().intent;
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gee@example.com"));
        waitFor(s::isFinishing);
        // The chosen address is kept in preferences.
        assertEquals("gee@example.com", PreferencesManager.getPreferenceString("google_auth_email_address", context()));
        assertTrue(CartApiHandler.getCart(context()).isSuccess());
    }
}
