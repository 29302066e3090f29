// Stand-in for the YouMe voice-chat SDK's manager: Init keeps the context, there is no voice engine behind it.
package com.youme.voiceengine.mgr;

import android.content.Context;

public class YouMeManager {
    static Context context;

    public static void Init(Context ctx) {
        context = ctx;
    }
}
