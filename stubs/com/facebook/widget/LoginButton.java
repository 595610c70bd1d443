// Stand-in for the Facebook Android SDK 3.x com.facebook.widget.LoginButton, which no registry
// serves as a jar: a button that, when clicked, makes a new active Session and opens it with the
// read permissions set (see Session for how the stand-in login ends).
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = new Session(getContext());
                Session.setActiveSession(session);
                session.openForRead(readPermissions);
            }
        });
    }

    /**
     * Ignored here, while the SDK's button starts its login from this fragment.
     */
    public void setFragment(Fragment fragment) {
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }
}
