/* Stand-in for the Facebook SDK's login button: a press opens an active session (see Session). */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {
    private String[] read_permissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Session.openActiveSession();
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        read_permissions = permissions;
    }
}
