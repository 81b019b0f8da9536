/*
 * Runs the store screen with a buy button, a message line and an up arrow in the action bar. A tap
 * on the button calls Billing.purchase with the product id and uses its boolean at once.
 * Common.setPurchaseDoMoreAds is therefore reached only after that call returns true, and nothing
 * in this code clears the flag afterwards.
 */
package com.selderex.aos.wowmusic.activitys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.util.Common;

import billing.Billing;

/**
 * Offers the purchase that opens the play-all screens. Only a purchase that billing confirms is
 * recorded; a refused one is said and the screen stays.
 */
public class StoreActivity extends AppCompatActivity {

    public static final String PRODUCT_DO_MORE_ADS = "do_more_ads";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Store");

        findViewById(R.id.buyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is used straight away, so purchase has to decide before it returns.
                if (Billing.purchase(PRODUCT_DO_MORE_ADS)) {
                    Common.setPurchaseDoMoreAds(StoreActivity.this);
                    finish();
                } else {
                    ((TextView) findViewById(R.id.storeMessage)).setText("The purchase was not made.");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like back, so it closes the store without buying.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
