/*
 * Screen with sign-in, sign-up and sign-out buttons that each hand off to one UserAPI built from
 * this activity; the up arrow closes it, and start and stop are reported through GAUtils.
 */
package com.aldetra.menus;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.aldetra.api.UserAPI;
import com.aldetra.gazeta.ua.R;
import com.aldetra.utils.GAUtils;

public class LoginActivity extends SherlockActivity {

    /**
     * Created at the end of onCreate; the click listeners read it only when a button is tapped,
     * which is after onCreate has returned.
     */
    private UserAPI user;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_menu);
        // Shows the up arrow in the action bar; taps on it arrive as android.R.id.home in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setListeners();
        user = new UserAPI(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GAUtils.pushOpenActivityEvent(this);
        GAUtils.pushOpenScreenEvent(this, this.getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        GAUtils.pushCloseActivityEvent(this);
        GAUtils.pushCloseScreenEvent(this, this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes, returning to whatever activity started this one; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setListeners() {
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                user.signIn();
            }
        });

        findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                user.signUp();
            }
        });

        findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                user.signOut();
            }
        });
    }
}
