/*
 * Debug screen where a tester can override the dispatcher's user id and install time, and can feed
 * fake eCPM values into the ad value store. The user id and install time buttons write through
 * UserTagDispatcher, which persists the value and notifies the tag listeners, and then call show()
 * to reread the effective values into the two labels. The eCPM buttons write through
 * AdValueTagProcessor and then trigger the notification themselves.
 */
package com.drarania.usertag;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.drarania.usertag.processor.inner.AdValueTagProcessor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug screen (LearningsUserTag.openDebugView): test user id and install time, and fake ad
 * eCPMs for the ad value tags. Each change goes to the tag listeners.
 */
public class UserTagDebugActivity extends Activity {

    /**
     * Milliseconds in one day, subtracted once for each press of the install time button.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private TextView mUserIdView;
    private TextView mInstallTimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_tag_debug);
        UserTagDispatcher dispatcher = UserTagDispatcher.get();
        mUserIdView = findViewById(R.id.tv_userId);
        mInstallTimeView = findViewById(R.id.tv_installTime);
        EditText userIdEdit = findViewById(R.id.edit_userId);
        EditText fillEdit = findViewById(R.id.edit_fill_advalue);
        EditText impressionEdit = findViewById(R.id.edit_impression_advalue);

        findViewById(R.id.back_tv).setOnClickListener(v -> finish());
        // Blank or whitespace-only input is ignored, so an empty field cannot set an empty
        // override.
        findViewById(R.id.btn_change_userId).setOnClickListener(v -> {
            String userId = userIdEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(userId)) {
                dispatcher.setDebugUserId(userId);
                show();
            }
        });
        findViewById(R.id.btn_recover_userId).setOnClickListener(v -> {
            // Null clears the override, so getUserId falls back to the id the game set, or else to
            // the luid.
            dispatcher.setDebugUserId(null);
            show();
        });
        // One day earlier per press.
        findViewById(R.id.btn_change_installtime).setOnClickListener(v -> {
            // This subtracts from the effective time, which already includes any debug override,
            // so presses add up. Three presses put the time three days earlier and raise
            // livingDays by 3.
            dispatcher.setDebugInstallTime(dispatcher.getFirstInstallTime() - DAY_MS);
            show();
        });
        findViewById(R.id.btn_recover_installtime).setOnClickListener(v -> {
            // Zero clears the override because getFirstInstallTime only honours a debug time above
            // 0.
            dispatcher.setDebugInstallTime(0);
            show();
        });
        // The processor only writes preferences, so the listeners are told here; the labels don't
        // show eCPM and aren't refreshed.
        findViewById(R.id.btn_fill_ecpm).setOnClickListener(v -> {
            Double ecpm = readEcpm(fillEdit);
            if (ecpm != null) {
                AdValueTagProcessor.onInterstitialFill(this, ecpm);
                dispatcher.notifyUserTagUpdate();
            }
        });
        findViewById(R.id.btn_impression_ecpm).setOnClickListener(v -> onImpression("debug", impressionEdit));
        findViewById(R.id.btn_facebook_impression_ecpm).setOnClickListener(v -> onImpression("facebook", impressionEdit));
        show();
    }

    /**
     * Folds one fake impression for the given network into the running average, then notifies the
     * listeners so the ad value tag is recomputed.
     */
    private void onImpression(String network, EditText edit) {
        Double ecpm = readEcpm(edit);
        if (ecpm != null) {
            AdValueTagProcessor.onImpression(this, network, ecpm);
            UserTagDispatcher.get().notifyUserTagUpdate();
        }
    }

    /**
     * Returns null for empty or non-numeric text and for NaN or infinite results. For example,
     * "1e999" parses to Infinity and is rejected.
     */
    private static Double readEcpm(EditText edit) {
        try {
            double ecpm = Double.parseDouble(edit.getText().toString().trim());
            return Double.isInfinite(ecpm) || Double.isNaN(ecpm) ? null : ecpm;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Shows the effective values: the override if one is set, else the real one. The date uses the
     * default time zone, and Locale.US keeps the digits ASCII.
     */
    private void show() {
        UserTagDispatcher dispatcher = UserTagDispatcher.get();
        mUserIdView.setText("userId: " + dispatcher.getUserId());
        UserTagData.InnerTagData inner = dispatcher.getUserTagData().getInnerTagData();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(inner.getFirstInstallTime()));
        mInstallTimeView.setText("installTime: " + time + " (livingDays " + inner.getLivingDays() + ")");
    }
}
