/*
 * Shows a launch screen, records one Firebase select-content event for the app launch, then hands
 * over to MainActivity after half a second. onCreate sets up analytics and calls openService,
 * which posts the delayed start on the shared handler. onDestroy clears that same handler, so a
 * closed intro never opens MainActivity late. onActivityResult lets a screen that returns with
 * request code 300 retry the same hand-over once the overlay permission is granted.
 */
package com.selderex.aos.wowmusic.activitys;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.androidquery.AQuery;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.util.Common;

public class IntroActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;
    AQuery aq;
    private final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        aq = new AQuery(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Launch WoW App");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        openService();

    }

    public void openService() {

        // The 500 ms delay keeps the intro layout on screen. finish then removes this activity, so
        // Back from MainActivity leaves the app instead of returning here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 500);

    }

    @Override
    protected void onDestroy() {
        // Leaving before the delay ends cancels the pending start of MainActivity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 300: {
                // canDrawOverlays exists only from API 23 (M), hence the version guard. A denied
                // overlay permission closes the intro rather than continuing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(aq.getContext())) {
                        openService();
                    }
                    else {
                        Common.t(aq.getContext(), "");
                        finish();
                    }
                }
            }
            break;
        }
    }
}
