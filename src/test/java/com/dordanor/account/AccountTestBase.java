/*
 * Helpers shared by the account tests: opening the main screen, finding a sign-up or log-in page,
 * typing into fields and reading their errors. The Facebook session's account is cleared after
 * every test.
 */
package com.dordanor.account;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dordanor.AppTestBase;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.core.util.PreferencesManager;

import com.facebook.Session;

import org.junit.After;

abstract class AccountTestBase extends AppTestBase {

    @After
    public void forgetFacebook() {
        // Without this, the account set by one Facebook test would still be present in the next.
        Session.setStandInAccount(null);
    }

    /** MainActivity as a later launch (the intro already seen). */
    MainActivity openMain() {
        PreferencesManager.setPreferenceLong("last_app_load", 1L, context());
        return open(MainActivity.class, new Intent());
    }

    /** The root view of a SignupLoginActivity page: 0 sign up, 1 log in. */
    View page(FragmentActivity a, int position) {
        // The tag is the one FragmentPagerAdapter gives its fragments, built from the ViewPager id
        // and the page position.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
    }

    void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    CharSequence error(View root, int id) {
        return ((TextView) root.findViewById(id)).getError();
    }
}
