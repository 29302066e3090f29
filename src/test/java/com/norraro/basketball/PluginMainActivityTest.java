/*
 * Runs every test once per build, the traditional and the local.us PluginMainActivity. Each
 * build's public methods are called by name, the way the game does, and what reached Unity is read
 * back from the log that the UnityPlayer stub writes under the tag "Unity". Billing state lives in
 * the IabHelper stub's process-wide owned list, so own() seeds a purchase before an activity
 * launches and owned() checks afterwards whether the activity consumed it. Purchase and sign-in
 * screens are never shown: a test takes the started intent from the activity's shadow and hands an
 * answer back with receiveResult.
 */
package com.norraro.basketball;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.pgoogle.billingin.util.IabHelper;
import com.pgoogle.billingin.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.youme.voiceengine.VoiceEngineService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The jobs that both builds share, each run through both activities as Unity drives them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PluginMainActivityTest {
    /**
     * Product id prefix that each test extends with its own number, so SKU + 12 ends in ".us.12"
     * and no two tests' purchases match in the shared owned list.
     */
    static final String SKU = "com.norraro.basketball.freestyle.us.";

    /**
     * Each row is one constructor argument, and the name pattern labels every run with the build's
     * class, so a failure shows which build broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> builds() {
        return Arrays.asList(new Object[][] {
                {com.norraro.basketball.traditional.PluginMainActivity.class},
                {com.norraro.basketball.local.us.PluginMainActivity.class}});
    }

    final Class<? extends Activity> build;

    public PluginMainActivityTest(Class<? extends Activity> build) {
        this.build = build;
    }

    /** Calls a public method by name, as the game's C# code does. */
    static void call(Activity activity, String method, String... args) throws Exception {
        // Every parameter type is String, so getMethod finds only a public method with exactly
        // args.length String parameters: one argument reaches AunchPurchaseFlow(String), and none
        // reaches GoogleSignIn(). A wrong name or count throws NoSuchMethodException and fails the
        // test.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        // The cast hands args over as the whole argument array rather than as a single element; an
        // exception thrown inside the method arrives wrapped in InvocationTargetException.
        activity.getClass().getMethod(method, types).invoke(activity, (Object[]) args);
    }

    /**
     * Messages the activity sent to the game, in order, each as object.method(message), e.g.
     * "USSDKManager.PermissionPass()".
     */
    public static List<String> unity() {
        return logs("Unity");
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /** The store's paid answer: made here, by test code alone. */
    static Intent paid(String sku) {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig");
    }

    /**
     * Seeds the shared owned list. Launching on a bare activity records request code 1 and a no-op
     * listener, and the paid answer under that same code adds the purchase; any other code would
     * be ignored and nothing would be owned.
     */
    static void own(String sku) throws Exception {
        IabHelper store = new IabHelper(context(), "");
        store.launchPurchaseFlow(Robolectric.buildActivity(Activity.class).setup().get(), sku, 1, (r, p) -> { }, "");
        store.handleActivityResult(1, Activity.RESULT_OK, paid(sku));
    }

    /**
     * The stub answers queryInventoryAsync before returning, so found[0] is already set when it is
     * read, and the one-slot array is what lets the lambda write it. A fresh IabHelper has no
     * pending flow, so the query is never refused.
     */
    static boolean owned(String sku) throws Exception {
        Purchase[] found = new Purchase[1];
        new IabHelper(context(), "").queryInventoryAsync((r, inventory) -> found[0] = inventory.getPurchase(sku));
        return found[0] != null;
    }

    static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void launchStartsVoiceAnalyticsWindowAndConsumesOwnedGoods() throws Exception {
        // The item is owned before launch, so the last assertion passes only if starting the
        // activity consumed it.
        own(SKU + 12);
        Activity activity = Robolectric.buildActivity(build).setup().get();

        assertEquals(VoiceEngineService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        int flags = activity.getWindow().getAttributes().flags;
        // Masking keeps only these two flags, so other window flags don't matter, but both of
        // these must be set.
        assertEquals(FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON, flags & (FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON));
        assertSame(activity, UnityPlayer.currentActivity);
        assertFalse(owned(SKU + 12));
    }

    @Test
    public void paidPurchaseReachesUnityAndIsConsumedWhileASecondFlowIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(build).setup().get();
        shadowOf(activity).clearNextStartedActivities(); // the traditional build's permission request
        // The second call comes while the first flow is still waiting for its answer, and the
        // checks below expect it to start nothing.
        call(activity, "AunchPurchaseFlow", SKU + 1);
        call(activity, "AunchPurchaseFlow", SKU + 2);

        ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
        // 10001 is the request code of the activity's purchase flow; receiveResult below passes it
        // back, so the helper accepts the answer.
        assertEquals(10001, flow.requestCode);
        assertEquals(SKU + 1, flow.intent.getStringExtra("ITEM_ID"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Unity must get the purchase JSON and its signature joined by ';', exactly once, and the
        // purchase must then be consumed, so nothing stays owned.
        shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_OK, paid(SKU + 1));
        assertEquals(Collections.singletonList(
                "USSDKManager.PurchaseFinished({\"productId\":\"" + SKU + "1\"};sig)"), unity());
        assertFalse(owned(SKU + 1));
    }

    @Test
    public void cancelledPurchaseSendsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(build).setup().get();
        call(activity, "AunchPurchaseFlow", SKU + 3);
        ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();

        // A cancelled screen reaches the purchase listener as a failure with no purchase, so the
        // activity must send nothing, and nothing is added to the owned list.
        shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(Collections.emptyList(), unity());
        assertFalse(owned(SKU + 3));
    }

    @Test
    public void googleSignInSendsTheAccountAndLogoutSignsItOut() throws Exception {
        Activity activity = Robolectric.buildActivity(build).setup().get();
        call(activity, "GoogleSignIn");
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // GoogleSigninC passes on only RESULT_OK answers that carry data, so this cancelled
        // sign-in must reach nobody.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), unity());

        call(activity, "GoogleSignIn");
        screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra("displayName", "Ann").putExtra("photoUrl", "http://photo/ann")
                .putExtra("userId", "u1").putExtra("idToken", "token1"));
        // The four account fields arrive joined by '*', in the order displayName, photoUrl,
        // userId, idToken.
        assertEquals(Collections.singletonList("USSDKManager.GetGoogleInfo(Ann*http://photo/ann*u1*token1)"), unity());

        call(activity, "GoogleLogout");
        // The stub logs the user id kept from the last successful sign-in, here u1.
        assertTrue(logs("GoogleSigninC").contains("logout: u1"));
    }

    @Test
    public void lifecycleReachesSignInAndDisposesBilling() {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(build).setup();
        controller.stop().destroy();

        // Exactly these three lines, and signin() would log "signin" too, so this also shows that
        // launching and ending the activity never started a sign-in.
        assertEquals(Arrays.asList("onStart", "onStop", "Destroyed"), logs("GoogleSigninC"));
        // The stub logs "Disposing." only with debug logging on, so this also needs the activity
        // to have enabled it.
        assertTrue(logs("IabHelper").contains("Disposing."));
    }

    @Test
    public void volumeKeysSetVoiceAndMusicOnlyInAVoiceCall() {
        Activity activity = Robolectric.buildActivity(build).setup().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);

        // Outside a call the key is not handled, and the music volume stays at 1.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // voice call max 7, music max 15
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The expected music volumes match the voice volume scaled to music's range and rounded
        // down: 4 * 15 / 7 is 8.57, giving 8, and 3 * 15 / 7 is 6.43, giving 6.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void restartApplicationStartsItselfInANewTaskAndEndsTheProcess() throws Exception {
        Activity activity = Robolectric.buildActivity(build).setup().get();
        call(activity, "restartApplication");

        Intent started = shadowOf(activity).getNextStartedActivity();
        // Each build must restart its own class, which this compares against the running
        // parameter.
        assertEquals(build.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // ShadowProcess only records the kill, so the test keeps running after it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
