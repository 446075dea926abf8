/* Stand-in for the Cocos2d-x engine's activity: the engine and its renderer are not rebuilt.
   It shows the view that onCreateView gives and, with no GL thread here, runs GL work on the UI thread. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    private static Context sContext = null;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mGLSurfaceView = onCreateView();
        setContentView(mGLSurfaceView);
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    public void setKeepScreenOn(boolean value) {
        mGLSurfaceView.setKeepScreenOn(value);
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static Context getContext() {
        return sContext;
    }
}
