/*
 * Settings screen over the default shared preferences. It first writes default values for any
 * missing setting, then inflates the preference XML, shows the chosen update interval and maximum
 * news count as summaries, and refreshes those summaries when the user picks a new value. A
 * summary label is found by matching the numeric value to fixed cases and taking the label at the
 * same index of a string array. The value field is shared by the initial pass and both listeners,
 * so a number with no matching case keeps whichever label was set last.
 */
package com.aldetra.menus;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.aldetra.gazeta.ua.R;
import com.aldetra.utils.GAUtils;

public class PreferencesActivity extends SherlockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled from string resources in initPreferences; initPreferencesDescriprion and
     * initListeners look preferences up by these keys, so that call must come first.
     */
    private String updateIntervalKey, maxNewsKey;
    private SharedPreferences pref;
    /**
     * Last summary label picked; it starts empty, so an interval matching no case on first display
     * gets an empty summary.
     */
    private String value = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults go in before anything reads the stored values.
        initPreferences();
        pref.registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.preferences);
        // The preference hierarchy must already be inflated for findPreference to return the
        // entries that get summaries and listeners below.
        initPreferencesDescriprion();
        initListeners();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.preferences);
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

    private void initPreferences() {
        // Each setting gets a default only when its key is absent, so a user's earlier choice
        // survives; booleans default to true, and the two list settings default to the first entry
        // of their values arrays.
        String key = getString(R.string.settings_autoupdate_key);
        if (!pref.contains(key)) {
            Log.v("TESTING", "settings_autoupdate_key NOT PRESENT");
            pref.edit().putBoolean(key, true).apply();
        }
        updateIntervalKey = getString(R.string.settings_update_interval_key);
        if (!pref.contains(updateIntervalKey)) {
            Log.v("TESTING", "settings_update_interval_key NOT PRESENT");
            pref.edit()
                    .putString(updateIntervalKey,
                            getResources().getStringArray(R.array.updateIntervalValues)[0])
                    .apply();
        }
        maxNewsKey = getString(R.string.settings_max_news_key);
        if (!pref.contains(maxNewsKey)) {
            Log.v("TESTING", "settings_max_news_key NOT PRESENT");
            pref.edit().putString(maxNewsKey, getResources().getStringArray(R.array.maxNewsValues)[0])
                    .apply();
        }
        key = getString(R.string.settings_notification_key);
        if (!pref.contains(key)) {
            Log.v("TESTING", "settings_notification_key NOT PRESENT");
            pref.edit().putBoolean(key, true).apply();
        }
        key = getString(R.string.settings_notification_sound_key);
        if (!pref.contains(key)) {
            Log.v("TESTING", "settings_notification_sound_key NOT PRESENT");
            pref.edit().putBoolean(key, true).apply();
        }
        key = getString(R.string.settings_notification_vibro_key);
        if (!pref.contains(key)) {
            Log.v("TESTING", "settings_notification_vibro_key NOT PRESENT");
            pref.edit().putBoolean(key, true).apply();
        }
    }

    private void initPreferencesDescriprion() {
        // Both settings are stored as strings and parsed with Integer.valueOf, which throws
        // NumberFormatException on a non-numeric value.
        int interval = Integer.valueOf(pref.getString(updateIntervalKey,
                getResources().getStringArray(R.array.updateIntervalValues)[0]));
        int max = Integer.valueOf(pref.getString(maxNewsKey,
                getResources().getStringArray(R.array.maxNewsValues)[0]));
        // Intervals are in milliseconds, e.g. 600000 = 10 min, 1800000 = 30 min, 3600000 = 60 min.
        // Each maps to the label at the same index in the updateInterval array.
        switch (interval) {
            case 600000:
                value = getResources().getStringArray(R.array.updateInterval)[0];
                break;
            case 1800000:
                value = getResources().getStringArray(R.array.updateInterval)[1];
                break;
            case 3600000:
                value = getResources().getStringArray(R.array.updateInterval)[2];
                break;
        }
        findPreference(updateIntervalKey).setSummary(value);

        // Count to label by index: a stored "200" gives maxNews[1]; any other number leaves value
        // as the interval label just set.
        switch (max) {
            case 100:
                value = getResources().getStringArray(R.array.maxNews)[0];
                break;
            case 200:
                value = getResources().getStringArray(R.array.maxNews)[1];
                break;
            case 300:
                value = getResources().getStringArray(R.array.maxNews)[2];
                break;
        }
        findPreference(maxNewsKey).setSummary(value);
    }

    private void initListeners() {
        findPreference(updateIntervalKey).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Reads newValue rather than the preferences because this runs before the
                        // new value is saved; returning true lets it be saved.
                        int interval = Integer.valueOf((String) newValue);
                        switch (interval) {
                            case 600000:
                                value = getResources().getStringArray(R.array.updateInterval)[0];
                                break;
                            case 1800000:
                                value = getResources().getStringArray(R.array.updateInterval)[1];
                                break;
                            case 3600000:
                                value = getResources().getStringArray(R.array.updateInterval)[2];
                                break;
                        }
                        preference.setSummary(value);
                        return true;
                    }
                });

        findPreference(maxNewsKey).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same count-to-label mapping as the initial pass, e.g. "300" shows maxNews[2].
                int max = Integer.valueOf((String) newValue);
                switch (max) {
                    case 100:
                        value = getResources().getStringArray(R.array.maxNews)[0];
                        break;
                    case 200:
                        value = getResources().getStringArray(R.array.maxNews)[1];
                        break;
                    case 300:
                        value = getResources().getStringArray(R.array.maxNews)[2];
                        break;
                }
                preference.setSummary(value);
                return true;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        Log.v("TESTING", "onSharedPreferenceChanged pref=" + pref + " key=" + key);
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
