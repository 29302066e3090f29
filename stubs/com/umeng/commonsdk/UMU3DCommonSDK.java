// Stand-in for Umeng's analytics (its Unity wrapper): keeps and logs the app key and channel, and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMU3DCommonSDK {
    static String appKey;
    static String channel;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        UMU3DCommonSDK.appKey = appkey;
        UMU3DCommonSDK.channel = channel;
        Log.i("UMU3DCommonSDK", "init appkey " + appkey + ", channel " + channel);
    }
}
