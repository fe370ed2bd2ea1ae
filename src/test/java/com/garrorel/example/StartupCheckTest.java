package com.garrorel.example;

import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.garrorel.android.GarroRel;
import com.garrorel.android.GarroRelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 1's start-up check, which runs once per process: this class asks for a fresh SDK (its own configuration, so
 * its own sandbox) and takes the activity declaration out of the example's manifest as the package manager sees it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrorel.example")
public class StartupCheckTest {

    @Test
    public void missingActivityDeclarationThrowsOnce() throws Exception {
        TestHost.server();
        Application app = RuntimeEnvironment.getApplication();
        // Removing the GarroRelActivity declaration makes the start-up check find it missing.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, GarroRelActivity.class));

        assertThrows(IllegalStateException.class, () -> GarroRel.onStart(app, null));
        // The check has already run in this process, so a second onStart does not throw; onStop
        // then pairs with it.
        GarroRel.onStart(app, null);
        GarroRel.onStop(app);
    }
}
