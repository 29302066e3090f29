/*
 * Hosts the Unity player and connects it to Android services: in-app billing, Google sign-in,
 * voice-chat volume keys and runtime permissions. onCreate starts the voice service and the
 * analytics SDK, then builds the sign-in and billing helpers. Billing setup runs asynchronously;
 * its callback queries inventory and consumes leftover purchases, and a permission check follows.
 * Results go back to Unity through UnitySendMessage to the "USSDKManager" object: purchase data,
 * sign-in details and a PermissionPass signal. The billing listeners share mHelper, and each
 * returns early once onDestroy has disposed of it and set it to null.
 */
package com.norraro.basketball.traditional;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class PluginMainActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Passed to launchPurchaseFlow so that mHelper.handleActivityResult can recognise the purchase
     * result later in onActivityResult.
     */
    static final int RC_REQUEST = 10001; // request code for the purchase flow
    private static boolean IsDebug = false;
    private AudioManager audioMgr;
    /**
     * Matched in onRequestPermissionsResult; results carrying any other request code are handed to
     * the superclass instead.
     */
    private final int PERMISSION_REQUEST_CODE = 1;
    GoogleSigninC google_signin;
    IabHelper mHelper;
    String base64EncodedPublicKey;
    /**
     * Assigned only in the API 23+ branch of RequestPermission; CheckPermissionPass reads indexes
     * 0 to 3, so it needs that assignment to have run first.
     */
    String[] permissions;
    final String TAG = "android debug:";

    /**
     * Prefix of the product ids; the inventory listener appends 1 to 12, giving ids ending in
     * ".us.1" through ".us.12".
     */
    String SKU = "com.norraro.basketball.freestyle.us.";
    /**
     * Handed to google_signin.onActivityResult on every activity result; when it fires, the
     * account fields are joined and sent to Unity's GetGoogleInfo method.
     */
    GoogleSigninC.SignInSuccessListener mSignInSuccessListener = new GoogleSigninC.SignInSuccessListener() {

        public void onGoogleSigninFinish(String displayName,
                                         String iconurl, String userid, String idToken_Google) {
            Log.i(TAG, displayName);
            Log.i(TAG, iconurl);
            Log.i(TAG, userid);
            Log.i(TAG, idToken_Google);
            // Sent to Unity as name*photoUrl*userId*idToken
            String all = displayName + "*" + iconurl + "*" + userid + "*" + idToken_Google;
            Log.i(TAG, "sendmsg to unity GetGoogleInfo：" + all);
            UnityPlayer.UnitySendMessage("USSDKManager", "GetGoogleInfo", all);
        }

    };
    /**
     * Runs only after billing setup succeeds; for each of the 12 product ids it looks up an owned
     * purchase and consumes it, so purchases left unconsumed by an earlier session are released at
     * startup.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure())
            {
                Log.d(TAG, "Failed to query inventory: " + result);
            }
            else
            {
                Log.d(TAG, "Query inventory was successful.");

                // i runs from 0 to 11, so SKU+(i+1) covers suffixes 1 to 12; a product numbered 13
                // or higher is not checked here.
                for(int i=0;i<12;i++)
                {
                    Purchase purchase = inventory.getPurchase(SKU+(i+1));

                    if (purchase != null && verifyDeveloperPayload(purchase)) {
                        Log.d(TAG, "We have goods. Consuming it.");
                        try {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                        catch(IabHelper.IabAsyncInProgressException e)
                        {
                            Log.e("IabAsyncInProgressException", "Error consuming. Another async operation in progress.");
                        }
                    }
                }

            }
        }
    };
    /**
     * Shared by the inventory path and the purchase path; it only logs, so delivering goods to the
     * player rests on the PurchaseFinished message that Unity receives before consumption starts.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        public void onConsumeFinished(Purchase purchase, IabResult result) {

            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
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
    /**
     * Receives the outcome of AunchPurchaseFlow via handleActivityResult; on failure only a log
     * line is written and Unity is sent nothing.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: "
                    + purchase);
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {

                Log.d(TAG, "Error purchasing: " + result);
                return;
            }
            else
            {
                Log.i("UnitySendMessage", "PurchaseFinished");
                String json = purchase.getOriginalJson();
                String signature = purchase.getSignature();
                //main message
                String msg = json+";"+signature;
                UnityPlayer.UnitySendMessage("USSDKManager", "PurchaseFinished", msg);

                try {
                    // Consuming frees a consumable product so the same id can be bought again; if
                    // another async billing call is running, the exception is logged and the
                    // purchase stays owned until the next startup's inventory query consumes it.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                catch(IabHelper.IabAsyncInProgressException e) {
                    Log.e("IabAsyncInProgressException", "Error consuming. Another async operation in progress.");
                }
            }
        }
    };
    /**
     * Ratio of the music stream's maximum volume to the voice-call stream's maximum; it stays 1.0
     * until checkAndInitVolumeControl first runs.
     */
    float rate = 1.0F;

    /**
     * Writes to standard output only when IsDebug is true; the lifecycle callbacks and the
     * purchase-flow error path use it.
     */
    public static void DeBug(String title, String info) {
        if (IsDebug) {
            System.out.println("Android层打印-sample调试日志 [" + title + "] = [" + info
                    + "]");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "oncreate");

        YouMeManager.Init(this);

        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this,
                VoiceEngineService.class);
        startService(intent);
        UMU3DCommonSDK.init(this, "YOUR_UMENG_APP_KEY", "Google Store", 1, null);
        Log.d(TAG, "友盟SDK初始化成功！");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // keep screen from turning off
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d("mxdy", "     init code was deleted");
        UnityPlayer.currentActivity = this;


        google_signin = new GoogleSigninC(this);

        base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // Created once per onCreate and released in onDestroy; every billing listener and
        // onActivityResult read this same field.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // Only a successful setup with mHelper still alive leads to the inventory query; a failed
        // setup is logged and not retried, so billing stays unset for this activity's life.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("start setup result:", "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");

                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
                catch(IabHelper.IabAsyncInProgressException e)
                {
                    Log.w("IabAsyncInProgressException", "Error querying inventory. Another async operation in progress.");

                }
            }
        });



        RequestPermission();
    }

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        // The payload is not checked; every purchase is accepted.
        return true;
    }

    /**
     * Starts a purchase for the given product id with an empty developer payload; the outcome
     * arrives in mPurchaseFinishedListener through onActivityResult. If another billing operation
     * is running, only a DeBug line is written and Unity is told nothing.
     */
    public void AunchPurchaseFlow(String sku)
    {

        Log.d(TAG, "Launching purchase flow for goods.");
        Log.d(TAG, "sku -->" + sku);
        String payload = "";

        try {

            mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            DeBug("Error launching purchase flow, Another async operation in progress.","");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Every activity result goes first to the sign-in helper, whatever its request code, and
        // then to the billing helper.
        google_signin.onActivityResult(requestCode, resultCode, data, mSignInSuccessListener);
        if (mHelper != null)
        {
            // handleActivityResult returns false for results it does not own, such as a sign-in
            // result; those go on to the superclass.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
            else
            {

                // These extras are read only for logging; the purchase itself reaches Unity
                // through mPurchaseFinishedListener.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                Log.d(TAG, "responseCode - " + responseCode);
                Log.d(TAG, "purchaseData -" + purchaseData);
                Log.d(TAG, "dataSignature - "+ dataSignature);
                Log.d(TAG, "onActivityResult handled by IABUtil.");

                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "onActivityResult -- resultCode:"+resultCode);
                }
            }
        }
    }

    /**
     * Raises the voice-call stream one step, then sets the music stream to that level times rate.
     * Example: with maxima of 15 for music and 5 for voice call, rate is 3.0, and a voice-call
     * level of 4 puts music at 12.
     */
    public void addVolume(){
        checkAndInitVolumeControl();
        audioMgr.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        int voiceCallVolume = audioMgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        //使通话音量 等比增加至 媒体音量音量
        audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(voiceCallVolume*rate),AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Mirrors addVolume but lowers one step first; the int cast truncates, so with rate 2.5 a
     * voice-call level of 3 gives music 7, not 7.5.
     */
    public void cutVolume(){
        checkAndInitVolumeControl();
        audioMgr.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        //使通话音量 等比减小至 媒体音量 * 比率
        audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(audioMgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL)*rate),AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Lazily fetches the AudioManager and computes rate once; later calls leave both unchanged, so
     * rate reflects the stream maxima at first use.
     */
    private void checkAndInitVolumeControl(){
        if (audioMgr == null) {
            audioMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            // Adding 0.0f forces float division; plain int division would turn a ratio such as
            // 15/7 into 2.
            rate = (audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 0.0f)/ audioMgr.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            Log.d("volume","rate:"+rate);

        }
    }

    /**
     * Launches a fresh instance of this activity class in a new task, then kills the current
     * process; startActivity must come first, because nothing runs after killProcess.
     */
    public void restartApplication() {
        Intent mStartActivity = new Intent(this,
                getClass());
        mStartActivity
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mStartActivity);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeBug("info", "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DeBug("info", "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeBug("info", "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();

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
        DeBug("info", "onDestroy");

        google_signin.Destroyed();

        // very important:
        Log.d(TAG, "Destroying helper.");
        // disposeWhenFinished lets a running billing operation finish before release; nulling the
        // field is what makes every billing listener return early afterwards.
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    /**
     * Volume keys are taken over only while the audio mode is MODE_IN_COMMUNICATION; returning
     * true consumes the key so the system does not also change the volume. Other keys, and all
     * keys in other modes, go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        checkAndInitVolumeControl();
        if (audioMgr != null && audioMgr.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    addVolume();
                    return true; //禁止器继续执行其它代码
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    cutVolume();
                    return true; //禁止器继续执行其它代码
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only logs; no Facebook sign-in or logout is performed in this class.
     */
    public void FacebookSignIn() {
        Log.i("java", "call fb signin");
    }

    public void FacebookLogout() {
        Log.i("java", "call fb logout");
    }

    public void GoogleSignIn() {
        Log.i("java", "call google signin");
        google_signin.signin();
    }

    public void GoogleLogout() {
        Log.i("java", "call google logout");
        google_signin.logout();
    }

    /**
     * Below API 23, permissions are granted at install, so Unity gets PermissionPass at once.
     * Otherwise Unity gets PermissionPass only if all four permissions are already granted; if
     * not, a system request is made and its outcome is handled in onRequestPermissionsResult.
     */
    public void RequestPermission() {

        Log.i("sdk version:", "" + android.os.Build.VERSION.SDK_INT);
        //sdk版本号小于23时不做处理
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            UnityPlayer.UnitySendMessage("USSDKManager", "PermissionPass", "");
        } else {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE
            };

            Log.i("permission", "开始请求权限");
            int canReadPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int canWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int canReadStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int recordPermission=ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

            // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED, so this
            // condition holds only when all four permissions are granted.
            if (canReadPhoneState != PackageManager.PERMISSION_DENIED &&
                    canWrite != PackageManager.PERMISSION_DENIED&&canReadStorage!=PackageManager.PERMISSION_DENIED&&recordPermission!=PackageManager.PERMISSION_DENIED) {
                UnityPlayer.UnitySendMessage("USSDKManager", "PermissionPass", "");
            } else if (CheckPermissionPass()) {

                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);

            } else {
                Log.i("您关闭了请求权限提示，为了保证游戏正常运行，请务必打开此权限", "permission --");
                ShowPermissionTips();
            }
        }
    }

    /**
     * Logs the rationale flag of each of the four permissions and returns true whatever those
     * flags are.
     */
    private boolean CheckPermissionPass() {
        Log.i("should show", "");
        Log.i("1---", "" + ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]));
        Log.i("2---", "" + ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1]));
        Log.i("3---", "" + ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[2]));
        Log.i("4---", "" + ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[3]));
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])&&ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[2])
                &&ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[3])) {
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permission,
            @NonNull int[] grantResults) {
        Log.i("mxdy", "权限回调");
        Log.i("mxdy", " permission:");
        Log.i("----requestCode:", "" + requestCode);
        Log.i("---grantResults:", "" + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : ""));

        if (requestCode == PERMISSION_REQUEST_CODE)

        {

            // An empty grantResults, which the platform delivers when the request dialog is
            // interrupted, falls through with no action and no message to Unity.
            if (grantResults.length > 0) {
                boolean isPass = true;
                boolean canAsk = true;
                Log.i("---grantlength:", "" + grantResults.length);
                Log.i("---permission length:", "" + permission.length);
                Log.i("---permission:", "" + -1);
                for (int i = 0; i < grantResults.length; i++) {
                    Log.i("grant result:", "" + grantResults[i]);
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Log.i("mxdy pass false", "");
                        isPass = false;
                        // canAsk stays true only while every denied permission still shows a
                        // rationale. Example: two permissions denied, one with a rationale and one
                        // marked "don't ask again", gives false, so the tips dialog is shown
                        // instead of a new request.
                        canAsk &= ActivityCompat.shouldShowRequestPermissionRationale(this, permission[i]);
                    }
                }
                Log.i("mxdy", "" + isPass);


                // Any denial either asks again through RequestPermission or shows the settings
                // tips; a full grant restarts the process, so PermissionPass comes from the next
                // run's RequestPermission, not from here.
                if (!isPass) {
                    Log.i("pass false", "");
                    if (canAsk) {
                        RequestPermission();
                    } else {
                        ShowPermissionTips();
                    }
                } else {
                    Log.i("restart game", "");
                    restartApplication();
                }


            }
        } else

        {
            super.onRequestPermissionsResult(requestCode, permission, grantResults);
        }

    }

    /**
     * The Ok button tries two other apps by package name, in order, and falls back to the system
     * app-details settings screen for this package when neither is installed; Cancel only closes
     * the dialog.
     */
    private void ShowPermissionTips() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("please jump to permission setting view .you must need get some permission.then restart");
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("", "点击了ok");
                Intent appIntent = getPackageManager().getLaunchIntentForPackage("com.iqoo.secure");
                if (appIntent != null) {
                    startActivity(appIntent);
                } else {
                    appIntent = getPackageManager().getLaunchIntentForPackage("com.oppo.safe");
                    if (appIntent != null) {
                        startActivity(appIntent);
                    }
                    else
                    {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }
            }
        }).setNegativeButton("Cancel", null).create().show();
    }

}
