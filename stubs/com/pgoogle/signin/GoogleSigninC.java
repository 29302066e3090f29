// Sign-in stand-in for Google sign-in: signin() starts a sign-in screen for result, and the account that comes
// back in its answer's extras is handed to the listener. There is no Google account service behind it.
package com.pgoogle.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GoogleSigninC {
    static final int RC_SIGN_IN = 9001;
    static final String TAG = "GoogleSigninC";

    Activity mActivity;
    String mUserId;

    public interface SignInSuccessListener {
        void onGoogleSigninFinish(String displayName, String photoUrl, String userId, String idToken);
    }

    public GoogleSigninC(Activity activity) {
        mActivity = activity;
    }

    public void signin() {
        Log.i(TAG, "signin");
        mActivity.startActivityForResult(new Intent("com.pgoogle.signin.SIGN_IN"), RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, SignInSuccessListener listener) {
        if (requestCode != RC_SIGN_IN || resultCode != Activity.RESULT_OK || data == null) return;
        mUserId = data.getStringExtra("userId");
        Log.i(TAG, "signed in: " + mUserId);
        listener.onGoogleSigninFinish(data.getStringExtra("displayName"), data.getStringExtra("photoUrl"),
                mUserId, data.getStringExtra("idToken"));
    }

    public void logout() {
        Log.i(TAG, "logout: " + mUserId);
        mUserId = null;
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void Destroyed() {
        Log.i(TAG, "Destroyed");
        mActivity = null;
    }
}
