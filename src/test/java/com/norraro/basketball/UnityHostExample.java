/*
 * Plays one scripted session in each build and then prints every message Unity got: permissions
 * granted, a sign-in, two cancelled purchases, a volume press during a call, a logout and the end
 * of the lifecycle. It asserts nothing, so it fails only when a step throws, such as reading a
 * screen that was never started.
 */
package com.norraro.basketball;

import static com.norraro.basketball.PluginMainActivityTest.call;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.norraro.basketball.traditional.PermissionTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The start: does Unity's part for each activity and prints what Unity received. mvn -q test -Dtest=UnityHostExample */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // a user who allowed the traditional build's permissions
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionTest.PERMISSIONS);
        for (Class<? extends Activity> build : java.util.Arrays.asList(
                com.norraro.basketball.traditional.PluginMainActivity.class,
                com.norraro.basketball.local.us.PluginMainActivity.class)) {
            // Clearing the log for each build keeps the first build's messages out of the second
            // build's printout.
            ShadowLog.clear();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(build).setup();
            Activity activity = controller.get();
            ShadowActivity shadow = shadowOf(activity);
            // Drops anything started at launch, so the next screen taken below is the sign-in
            // screen.
            shadow.clearNextStartedActivities();

            call(activity, "GoogleSignIn");
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                    .putExtra("displayName", "Player One").putExtra("photoUrl", "https://example.org/p1.png")
                    .putExtra("userId", "1001").putExtra("idToken", "id-token-1001"));
            // The second launch goes through only because the cancelled answer cleared the first
            // flow. A flow still pending would start no screen, and
            // getNextStartedActivityForResult() would return null and throw on .intent.
            for (String sku : new String[] {"com.norraro.basketball.freestyle.us.1", "com.norraro.basketball.freestyle.us.2"}) {
                call(activity, "AunchPurchaseFlow", sku);
                shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
                        new Intent().putExtra("RESPONSE_CODE", 1));
            }
            ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
            activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            call(activity, "GoogleLogout");
            controller.pause().stop().destroy();

            // With the grants above, the traditional build's list also holds
            // USSDKManager.PermissionPass(), while the two cancelled purchases add nothing.
            System.out.println(build.getName() + ": Unity received " + PluginMainActivityTest.unity());
        }
    }
}
