/*
 * Checks the first screen. After half a second on the main looper it starts MainActivity and
 * finishes. When overlays are not allowed, a cancelled result for request 300 shows a toast and
 * finishes.
 */
package com.selderex.aos.wowmusic.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest
{
    @Test
    public void opensMainActivityAfter500msAndCloses()
    {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Advances the looper clock by 500 ms so the delayed start runs without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void refusedOverlayPermissionToastsAndCloses()
    {
        ShadowSettings.setCanDrawOverlays(false);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The result is delivered by calling onActivityResult directly, without starting another
        // screen.
        intro.onActivityResult(300, Activity.RESULT_CANCELED, null);

        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(intro.isFinishing());
    }
}
