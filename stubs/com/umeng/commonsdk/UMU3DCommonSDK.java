// Stand-in for Umeng's analytics (its Unity wrapper): logs the app key and channel, and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMU3DCommonSDK {
    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        Log.i("UMU3DCommonSDK", "init appkey " + appkey + ", channel " + channel);
    }
}
