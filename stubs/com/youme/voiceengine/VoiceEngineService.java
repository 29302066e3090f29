// Stand-in for the YouMe voice-chat SDK's service: a plain started Service that does nothing.
package com.youme.voiceengine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VoiceEngineService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
