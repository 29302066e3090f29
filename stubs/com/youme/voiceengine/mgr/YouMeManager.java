// Stand-in for the YouMe voice-chat SDK's manager: Init does nothing, there is no voice engine behind it.
package com.youme.voiceengine.mgr;

import android.content.Context;

public class YouMeManager {
    public static void Init(Context ctx) {
    }
}
