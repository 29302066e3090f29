/*
 * Hosts the Unity player and bridges it to native services: Google sign-in, in-app billing through
 * IabHelper, a voice engine service and the volume keys. Unity calls the public methods such as
 * GoogleSignIn and AunchPurchaseFlow, and results go back to the Unity object USSDKManager through
 * UnitySendMessage. Billing runs as a chain of callbacks: setup finishes, inventory is queried,
 * owned items are consumed, and a finished purchase is reported to Unity and then consumed.
 * onDestroy disposes the helper and nulls mHelper, which each billing callback checks before
 * acting.
 */
package com.norraro.basketball.local.us;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.pgoogle.billingin.util.IabHelper;
import com.pgoogle.billingin.util.IabResult;
import com.pgoogle.billingin.util.Inventory;
import com.pgoogle.billingin.util.Purchase;
import com.pgoogle.signin.GoogleSigninC;
import com.umeng.commonsdk.UMU3DCommonSDK;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.youme.voiceengine.VoiceEngineService;
import com.youme.voiceengine.mgr.YouMeManager;

public class PluginMainActivity extends UnityPlayerActivity {

    /**
     * Created in onCreate; onStart, onStop, onDestroy and onActivityResult use it without a null
     * check, so they rely on onCreate having run first.
     */
    GoogleSigninC google_signin;

    final   String TAG = "android debug:";
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    /**
     * Stays false unless changed here, so DeBug prints nothing by default.
     */
    private static boolean IsDebug = false;

    /**
     * Writes to standard output only when IsDebug is set; used for lifecycle tracing and for the
     * purchase-in-progress error.
     */
    public static void DeBug(String title,String info){
        if(IsDebug)System.out.println("Android层打印-acmegames调试日志 ["+title+"] = ["+info+"]");
    }

    // The helper object
    IabHelper mHelper;
    String base64EncodedPublicKey;
    /**
     * Product id prefix; the inventory check appends the numbers 1 to 12 to it.
     */
    String SKU = "com.norraro.basketball.freestyle.us.";

    GoogleSigninC.SignInSuccessListener mSignInSuccessListener = new GoogleSigninC.SignInSuccessListener() {
        @Override
        public void onGoogleSigninFinish(String name, String uPic, String uID, String uToken) {
            Log.i(TAG, name);
            Log.i(TAG, uPic);
            Log.i(TAG, uID);
            String splitStr= "*";
            // Fields are joined with an asterisk, e.g. name a, picture p, id 7 and token t give
            // a*p*7*t; Unity must split on the same character, so an asterisk inside a field would
            // shift the fields after it.
            String info = name + splitStr + uPic + splitStr + uID + splitStr + uToken;
            Log.i(TAG, "sendmsg to unity GetGoogleInfo");
            UnityPlayer.UnitySendMessage("USSDKManager", "GetGoogleInfo", info);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "oncreate");

        // Runs before super.onCreate, so the voice manager is initialised ahead of the base
        // activity's setup.
        YouMeManager.Init(this);
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, VoiceEngineService.class);
        this.startService(intent);

        //------友盟数据接口
        UMU3DCommonSDK.init(this, "YOUR_UMENG_APPKEY", "Google Store", 1, null);

        //--------- 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //--------- 屏幕长亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d("mxdy","     init code was deleted");
        // Published so code that reaches Unity's current activity gets this instance.
        UnityPlayer.currentActivity = this;
        google_signin = new GoogleSigninC(this);
        // Passed to IabHelper, which uses it to verify purchase signatures.
        base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqB8Hm55ZjNwVnUW2YV9+iOVSeXdAHe2KsIXQouXRXZsLOz0zK0krF+GmxpwueXYBt07kkW1nzXZAnuPxmyI3GWFDfUDqB2xoMlnncXUO3A9WEwsdOOzwCmUuV2IFGSpE/xtKNd4ICxZv7zIi+EVOGCDetpThBSjqF44RTfCuiChNDJLZl9DpwExZvkBzUkxKI8iKmdetR/WcEfv82xxAcemG4wqyRTLSIaBYMXQ++Rb0WDwonkCtjOgpvv+R+4WI/IaNUGt8pI0kctIOuIAzbNG7Os5Ua6jr0uD/UQiEM5U4c47ihSXQxQVDq3E7soGtQxF0W3y3mb+2KpkNC7rPqwIDAQAB";
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        Log.d(TAG, "Starting setup.");
        // Setup is asynchronous; the inventory query starts only from this listener after a
        // successful setup.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    Log.d("start setup result:", "Problem setting up in-app billing: " + result);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    // If the helper reports another async operation in progress, the inventory
                    // query is skipped and not retried.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.w("IabAsyncInProgressException", "Error querying inventory. Another async operation in progress.");
                }
            }
        });

    }
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");

            // Checks the prefix with 1 through 12 appended, e.g. i = 0 looks up the prefix plus 1
            // and i = 11 the prefix plus 12; owned products outside that range are not consumed
            // here.
            for (int i = 0; i < 12; i++) {
                // check for items we own. Notice that for each purchase, we check
                // the developer payload to see if it's correct! See
                // verifyDeveloperPayload().
                Purchase purchase = inventory.getPurchase(SKU + (i + 1));

                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    Log.d(TAG, "We have goods. Consuming it.");
                    try {
                        // Consumes leftover purchases so the product can be bought again; when the
                        // helper reports another operation in progress, that item is logged and
                        // left unconsumed in this pass.
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e("IabAsyncInProgressException", "Error consuming. Another async operation in progress.");
                    }
                }
            }
        }

    };
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }

            Log.i("UnitySendMessage", "PurchaseFinished");
            // Unity receives the original purchase JSON and its signature joined by a semicolon,
            // e.g. {json};sig.
            String PurchaseFinishedInfo = purchase.getOriginalJson();
            String Signature = purchase.getSignature();
            String Msg =  PurchaseFinishedInfo + ";" + Signature;
            UnityPlayer.UnitySendMessage("USSDKManager", "PurchaseFinished", Msg);

            try {
                // Consumed right after reporting, so the product can be bought again; the report
                // to Unity happens first, whatever the outcome of consumption.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e("IabAsyncInProgressException", "Error consuming. Another async operation in progress.");
            }
        }
    };

    /**
     * Only logs the outcome; granting the item is left to Unity, which gets the PurchaseFinished
     * message.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                Log.d(TAG, "End consumption flow.");
            }
            else {
                Log.d("result", "Error while consuming: " + result);
            }
        }
    };

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;

    }



    /**
     * Called from Unity with a full product id; an empty developer payload is sent, and the result
     * reaches mPurchaseFinishedListener after onActivityResult hands the flow's result to the
     * helper.
     */
    public void AunchPurchaseFlow(String sku)
    {
        Log.d(TAG, "Launching purchase flow for goods.");
        Log.d(TAG, "sku -->" + sku);
        String payload = "";
        try {
            mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // If another billing operation is running, the purchase request is dropped and only
            // DeBug notes it, which prints nothing while IsDebug is false.
            DeBug("Error launching purchase flow, Another async operation in progress.","");
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
        // Each activity result reaches the sign-in helper first, together with the listener that
        // forwards a successful sign-in to Unity.
        google_signin.onActivityResult(requestCode, resultCode, data, mSignInSuccessListener);

        if (mHelper == null) return;
        // A true result means IabHelper recognised the result as its purchase flow started with
        // RC_REQUEST; the extras below are then only logged.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.d(TAG, "responseCode - " + responseCode);
            Log.d(TAG, "purchaseData -" + purchaseData);
            Log.d(TAG, "dataSignature - " + dataSignature);


            Log.d(TAG, "onActivityResult handled by IABUtil.");
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "onActivityResult -- resultCode:" + resultCode);
            }
        }
    }

    /**
     * Fetched lazily by checkAndInitVolumeControl, which each volume method calls first.
     */
    private AudioManager audioMgr;
    /**
     * Ratio of the music stream's maximum to the voice-call stream's maximum, mapping a call
     * volume onto the music scale.
     */
    float rate = 1.0f;

    public void addVolume() {
        checkAndInitVolumeControl();
        audioMgr.adjustStreamVolume(
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI);

        int curVoiceCallVolume = audioMgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        // E.g. with call maximum 5 and music maximum 15, rate is 3.0, so call volume 4 sets music
        // to 12; the int cast truncates fractional results.
        int newMediaStreamVolume = (int)(curVoiceCallVolume * rate);

        // Music volume follows the call volume so both streams move together in a call.
        audioMgr.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                newMediaStreamVolume,
                AudioManager.FLAG_PLAY_SOUND);
    }

    public void cutVolume() {
        checkAndInitVolumeControl();
        audioMgr.adjustStreamVolume(
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);

        int curVoiceCallVolume = audioMgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        // Same mapping as in addVolume, e.g. call volume 3 with rate 3.0 sets music to 9.
        int newMediaStreamVolume = (int)(curVoiceCallVolume * rate);

        audioMgr.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                newMediaStreamVolume,
                AudioManager.FLAG_PLAY_SOUND);
    }

    private void checkAndInitVolumeControl() {
        if (audioMgr == null) {
            audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Adding 0.0f makes the division float; integer division would truncate, e.g. 15/7
            // would give 2 instead of about 2.14.
            rate = (audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 0.0f)
                    / audioMgr.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            Log.d("volume", "rate:" + rate);
        }
    }

    public void restartApplication()
    {
        // The new instance starts in a new task before this process is killed, so in-memory state,
        // including the billing helper, is lost without onDestroy running.
        Intent mStartActivity = new Intent(this, getClass());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mStartActivity);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeBug("info","onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DeBug("info","onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeBug("info","onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sign-in helper start and stop follow the activity's visible lifetime.
        google_signin.onStart();
        DeBug("info","onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        google_signin.onStop();
        DeBug("info","onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeBug("info","onDestroy");
        google_signin.Destroyed();
        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            // Nulling mHelper after disposal makes any late billing callback return early.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }


    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        checkAndInitVolumeControl();
        // Volume keys are taken over only in communication mode; in any other mode, or for other
        // keys, they fall through to the default handling.
        if (audioMgr != null && audioMgr.getMode() == AudioManager.MODE_IN_COMMUNICATION)
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    addVolume();
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    cutVolume();
                    return true;
                default:
                    break;
            }

        return super.onKeyDown(keyCode, event);
    }

    public void FacebookSignIn(){
        Log.i("java", "call fb signin");
    }

    public void FacebookLogout(){
        Log.i("java", "call fb logout");
    }
    public void GoogleSignIn(){
        Log.i("java", "call google signin");

        google_signin.signin();
    }

    public void GoogleLogout(){
        Log.i("java", "call google logout");

        google_signin.logout();
    }
}
