/*
 * Checks the purchase gate on the play actions. Common.getPurchaseDoMoreAds reports whether a
 * purchase is recorded. Until one is, the action_youtube item of MainActivity and PlayListActivity
 * opens StoreActivity; afterwards the same items open PlayAllChartActivity and FolderPlayActivity.
 * Billing.setPaid decides whether the store's buy button succeeds.
 */
package com.selderex.aos.wowmusic.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.TestSupport;
import com.selderex.aos.wowmusic.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import billing.Billing;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest
{
    @Before
    public void setUp() throws Exception
    {
        TestSupport.startStandIns();
    }

    private static String opened(android.app.Activity activity)
    {
        // Takes the next queued started intent off the shadow and returns its target class; if
        // nothing was started, the null intent fails the test.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void unpaidThePlayActionsOpenTheStoreWhichRefuses()
    {
        // A fresh application starts with no recorded purchase.
        assertFalse(Common.getPurchaseDoMoreAds(RuntimeEnvironment.getApplication()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_youtube);
        assertEquals(StoreActivity.class.getName(), opened(main));
        PlayListActivity playList = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        shadowOf(playList).clickMenuItem(R.id.action_youtube);
        assertEquals(StoreActivity.class.getName(), opened(playList));

        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // Unpaid, buy must show the refusal text, leave the store open and record no purchase.
        store.findViewById(R.id.buyBtn).performClick();
        assertEquals("The purchase was not made.", ((TextView) store.findViewById(R.id.storeMessage)).getText().toString());
        assertFalse(store.isFinishing());
        assertFalse(Common.getPurchaseDoMoreAds(store));
    }

    @Test
    public void aConfirmedPurchaseIsRecordedAndOpensThePlayScreens()
    {
        // Marks billing as paid before the store is built, so buy succeeds, the store finishes and
        // the purchase flag reads true.
        Billing.setPaid(true);
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        store.findViewById(R.id.buyBtn).performClick();
        assertTrue(store.isFinishing());
        assertTrue(Common.getPurchaseDoMoreAds(store));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_youtube);
        Intent playAll = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayAllChartActivity.class.getName(), playAll.getComponent().getClassName());
        // From MainActivity the chart passed is the KPOP chart's URL.
        assertEquals(Common.YOUTUBE.KPOP.getUrl(), playAll.getStringExtra(PlayAllChartActivity.CHART_URL_KEY));
        PlayListActivity playList = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        shadowOf(playList).clickMenuItem(R.id.action_youtube);
        assertEquals(FolderPlayActivity.class.getName(), opened(playList));
    }
}
