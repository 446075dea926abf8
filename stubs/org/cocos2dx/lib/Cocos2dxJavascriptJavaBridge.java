/* Stand-in for the Cocos2d-x engine's Java-to-JavaScript bridge: no JS runtime here, so it logs the script. */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.d("Cocos2dxJavascriptJavaBridge", value);
    }
}
