/*
 * Holds the shared helpers start and waitFor, which other test classes import, together with tests
 * for the action bar and drawer, the Help screen's links and back navigation, and the activity's
 * permission helper.
 */
package com.pellania.imagestovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /** Runs the main looper (and lets background threads work) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Gives a 10-second limit. The condition is checked first, so one that already holds
        // returns at once without idling. On timeout the error names what.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post results between idles.
            Thread.sleep(10);
        }
    }

    public static MainActivity start()
    {
        // setup runs the activity through create, start and resume and makes it visible. The extra
        // idle then drains posted work, so the first screen is in place when start returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsWithActionBarAndDrawer()
    {
        MainActivity activity = start();
        assertTrue(activity.getSupportActionBar().isShowing());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer's items can be read at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertEquals("Help", ((TextView) activity.findViewById(R.id.nav_help)).getText().toString());
    }

    @Test
    public void helpShowsLinksAndBackReturns()
    {
        MainActivity activity = start();
        activity.findViewById(R.id.nav_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView tutorial = activity.findViewById(R.id.example_of_use);
        URLSpan link = ((Spanned) tutorial.getText()).getSpans(0, tutorial.length(), URLSpan.class)[0];
        assertEquals("https://www.youtube.com/watch?v=rKSXrge9tlI", link.getURL());
        TextView policy = activity.findViewById(R.id.privacy_policy);
        policy.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertTrue(opened.getDataString().contains("photos_to_video.php?hl=en"));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // After back, the container holds the fragment tagged HOME.
        assertEquals("HOME", activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag());
    }

    @Test
    public void permissionIsAskedOnceAndThenGranted()
    {
        MainActivity activity = start();
        // Without the permission the helper returns false and requests it under the given code,
        // 30. Once the permission is granted, the same call returns true.
        assertFalse(activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 30));
        assertEquals(30, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 30));
    }
}
