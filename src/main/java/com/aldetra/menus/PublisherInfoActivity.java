/*
 * Fills the screen from publisher fields stored under DataController keys and hides each field
 * whose text is blank. initViews must run before setListeners, since it assigns the banner view
 * that setListeners attaches the click handler to.
 */
package com.aldetra.menus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.aldetra.database.DataController;
import com.aldetra.gazeta.ua.R;
import com.aldetra.utils.GAUtils;

/**
 * Shows publisher details stored in preferences, plus the app version. Tapping the banner opens
 * aldetra_url.
 */
public class PublisherInfoActivity extends SherlockActivity {

    /**
     * Assigned in initViews and kept as a field only so that setListeners can reach it.
     */
    private TextView banner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("TESTING", "start PublisherInfoActivity");
        // Start time for the log below, measuring layout inflation and view setup.
        long time = System.currentTimeMillis();
        setContentView(R.layout.publisher_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.information_about_publisher));
        initViews();
        setListeners();
        Log.v("TESTING", "  end load BlockCategoriesActivity; time = "
                + (System.currentTimeMillis() - time));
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

    private void initViews() {
        // This is the same preferences file StartActivity uses.
        SharedPreferences preferences = getSharedPreferences(getApplicationInfo().name, MODE_PRIVATE);

        TextView name = (TextView) findViewById(R.id.PublisherInfoName);
        TextView version = (TextView) findViewById(R.id.PublisherInfoVersion);
        TextView url = (TextView) findViewById(R.id.PublisherInfoUrl);
        TextView email = (TextView) findViewById(R.id.PublisherInfoEmail);
        TextView phone = (TextView) findViewById(R.id.PublisherInfoPhone);
        TextView description = (TextView) findViewById(R.id.PublisherInfoDescription);
        banner = (TextView) findViewById(R.id.PublisherInfoBanner);

        // The stored name is placed inside bold HTML markup, so any tags in it are interpreted
        // too; an empty name renders as empty text and is hidden below.
        name.setText(Html.fromHtml("<b>" + preferences.getString(DataController.PUBLISHER_NAME, "") + "</b>"));
        // The version name comes from this package's own info; if the lookup fails, it is only
        // logged and the view keeps its layout text.
        try {
            version.setText(getString(R.string.app_version) + " "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TESTING", "NameNotFoundException ", e);
        }
        url.setText(preferences.getString(DataController.PUBLISHER_URL, ""));
        email.setText(preferences.getString(DataController.PUBLISHER_EMAIL, ""));
        phone.setText(preferences.getString(DataController.PUBLISHER_PHONE, ""));
        description.setText(preferences.getString(DataController.PUBLISHER_DESCRIPTION, ""));

        // Only the five publisher fields are checked; the version line and the banner are never
        // hidden here.
        if (isTextEmpty(name)) {
            name.setVisibility(View.GONE);
        }
        if (isTextEmpty(url)) {
            url.setVisibility(View.GONE);
        }
        if (isTextEmpty(email)) {
            email.setVisibility(View.GONE);
        }
        if (isTextEmpty(phone)) {
            phone.setVisibility(View.GONE);
        }
        if (isTextEmpty(description)) {
            description.setVisibility(View.GONE);
        }
    }

    /**
     * Trimming means a whitespace-only value counts as empty, e.g. "  " hides its view.
     */
    private boolean isTextEmpty(TextView tv) {
        return tv.getText().toString().trim().equals("");
    }

    private void setListeners() {
        banner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the URL from resources in whatever app handles ACTION_VIEW for it, such as
                // a browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.aldetra_url)));
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
