/*
 * Checks the traditional build's runtime permission handling for the four permissions in
 * PERMISSIONS. When all are granted it sends PermissionPass to Unity. Missing ones are requested
 * with code 1 and asked again after a plain denial until all are granted, and then the game
 * restarts. A denial whose rationale can no longer be shown brings up a dialog instead of a new
 * request.
 */
package com.norraro.basketball.traditional;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.norraro.basketball.PluginMainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** The traditional build's permission flow. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * Order matters: the requested array must match it element by element, and the results below
     * are read by position, so index 1 is WRITE_EXTERNAL_STORAGE.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE};

    @Test
    public void grantedPermissionsPass() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(PluginMainActivity.class).setup();
        assertEquals(Collections.singletonList("USSDKManager.PermissionPass()"), PluginMainActivityTest.unity());
    }

    @Test
    public void missingPermissionsAreAskedUntilAllAreGrantedThenTheGameRestarts() {
        PluginMainActivity activity = Robolectric.buildActivity(PluginMainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // A shown rationale marks the denial at index 1 as an ordinary one; in the results, 0 is
        // PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[1], true);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {0, -1, 0, 0});
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // Once all four are granted, the activity is expected to start a new copy of itself.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {0, 0, 0, 0});
        assertEquals(PluginMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDenialWithDontAskAgainShowsTheSettingsTipsAndAsksNoMore() {
        PluginMainActivity activity = Robolectric.buildActivity(PluginMainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no rationale set, the shadow package manager answers false, which this test expects
        // to be handled as a denial with don't-ask-again; the same request object afterwards means
        // no new request went out.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {0, -1, 0, 0});
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
