/* Stand-in for the TalkingData analytics SDK: logs what it is given. */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TalkingDataGA {
    public static int sPlatformType;

    public static void init(Context context, String appId, String channel) {
        Log.d("TalkingDataGA", "init appId=" + appId + " channel=" + channel + " platform=" + sPlatformType);
    }
}
