/*
 * Connects a cocos2d-x JavaScript game to an Android SDK wrapped by AppUtils, for payment, login,
 * ads, cloud save data, free rewards and device information. Script code calls the static methods.
 * Most of them move onto the UI thread to call the SDK, and the SDK callbacks move to the GL
 * thread, where Cocos2dxJavascriptJavaBridge.evalString runs the matching script callback. All of
 * this shares the static activity reference, which onCreate sets and onDestroy clears. The static
 * bridge methods therefore only work while an instance is live. Lifecycle events and activity
 * results are forwarded to AppUtils, and the isLogin flag decides whether a purchase must log in
 * first.
 */
package com.pridano.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.dreamsky.model.AdBuyCallback;
import com.dreamsky.model.AppUtils;
import com.dreamsky.model.ArgCallback;
import com.dreamsky.model.ChargeCallback;
import com.dreamsky.model.LoginJsonCallback;
import com.dreamsky.model.ResultCallback;
import com.dreamsky.model.VoidCallback;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppActivity extends Cocos2dxActivity{
    /**
     * Passed as the channel to analytics at startup and returned to script by getMyChannelName.
     */
    public static String myChannel = "dream";
    public static String mySubChannel = "pay";
    /**
     * The single live instance, set in onCreate and cleared in onDestroy. Every static bridge
     * method dereferences it, so script must not call them before onCreate or after onDestroy.
     */
    public static AppActivity activity = null;
    /**
     * Set to true by a successful login, either at startup or inside payDream. The shown code
     * never resets it, so one success lasts for the life of the process.
     */
    public static boolean isLogin = false;

    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        // A second instance finishes at once, so only the first registered instance initialises
        // analytics and the SDK.
        if (activity != null) {
            finish();
        } else {
            activity = this;
            setKeepScreenOn(true);
            TalkingDataGA.sPlatformType = 1;
            TalkingDataGA.init(getApplicationContext(), "YOUR_TALKINGDATA_APP_ID", AppActivity.myChannel);
            initSDK();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.onPause(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onResume(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the registered instance tears down the SDK and clears the reference. A duplicate
        // that finished at creation reaches this check with activity pointing at the live
        // instance, so it must not null it out.
        if (activity == this) {
            AppUtils.onDestroy(this);
            activity = null;
        }
    }
    @Override
    protected void onStart(){
        super.onStart();
        AppUtils.onStart(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.onStop(this);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtils.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests an RGB565 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    /**
     * Sets landscape and debug mode before initial(this), registers the charge callback and then
     * calls AppUtils.onCreate. Only after that does it register the ad callback and start a login.
     */
    private void initSDK() {
        AppUtils.setLandscape(true);
        AppUtils.setDebugable(false);
        AppUtils.initial(this);
        AppUtils.initChargeCallback(new ChargeCallback() {
            public void callback(boolean status, final String productId, final String orderId) {
                Log.d("overwatch", "pay="+status+","+productId+","+orderId);
                String tmp = "0";
                if (status) tmp = "1";
                // For example, status true and orderId A1 build __payCallback(1,'A1',''). The
                // third argument is empty here, while the login failure path in payDream passes a
                // message.
                final String str = "__payCallback("+tmp+",'"+orderId+"','')";
                // The callback may arrive off the GL thread, and cocos2d-x script evaluation has
                // to happen on the GL thread.
                activity.runOnGLThread(new Runnable() {
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(str);
                    }
                });
            }
        });
        AppUtils.initBackDownCallback(new VoidCallback() {
            public void callback() {
            }
        });
        AppUtils.onCreate(this);
        AppUtils.initAdBuyCallback(this, new AdBuyCallback() {
            // The result code i is only logged. Any value leads to Ad.successCallback.
            public void buyResultCallback(int i) {
                Log.d("overwatch", "buyResultCallback:" + i);
                activity.runOnGLThread(new Runnable() {
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("Ad.successCallback();");
                    }
                });
            }
            public void onContentDismiss() {
                Log.d("overwatch", "onContentDismiss");
                activity.runOnGLThread(new Runnable() {
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("Ad.quitCallback();");
                    }
                });
            }
            public void onContentShow() {
                Log.d("overwatch", "onContentShow");
            }
        });
        // A failed startup login is only logged. payDream tries the login again when a purchase is
        // requested while isLogin is still false.
        AppUtils.googleLogin(this, true, new LoginJsonCallback(){
            public void callback(boolean status, String info) {
                Log.d("overwatch", "login result:"+status+" "+info);
                if (status) isLogin = true;
            }
        });
    }

    /**
     * Starts no purchase and always reports false to the caller. Only payPoint is logged.
     */
    public static boolean paySMS(final String payPoint, final String orderNo, String price, final int rmb) {
        Log.d("overwatch", "paySMS payid="+payPoint);
        return false;
    }

    /**
     * Returns true at once, and the outcome reaches script later through __payCallback. When not
     * logged in, it logs in first. On success it calls itself again, which queues a fresh
     * UI-thread run that now sees isLogin true and reaches startPay. On failure it reports status
     * 0 for orderNo, with a message.
     */
    public static boolean payDream(final String payPoint, final String orderNo, String price, final int rmb) {
        Log.d("overwatch", "payDream="+payPoint+","+price);
        AppActivity.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!isLogin) {
                    Log.d("overwatch", "googleLogin");
                    AppUtils.googleLogin(AppActivity.activity, true, new LoginJsonCallback() {
                        public void callback(boolean status, String info) {
                            Log.d("overwatch", "login result:"+status+" "+info);
                            if (status) {
                                isLogin = true;
                                payDream(payPoint, orderNo, price, rmb);
                            } else {
                                AppActivity.activity.runOnGLThread(new Runnable() {
                                    public void run() {
                                        Cocos2dxJavascriptJavaBridge.evalString("__payCallback(0,'"+orderNo+"','登录失败')");
                                    }
                                });
                            }
                        }
                    });
                } else {
                    AppUtils.startPay(AppActivity.activity, payPoint, orderNo);
                }
            }
        });
        return true;
    }

    /**
     * Logs, then takes exactly the same route as payDream, including the login step.
     */
    public static boolean pay3rd(final String payPoint, final String orderNo, String price, final int rmb) {
        Log.d("overwatch", "pay3rd="+payPoint+","+price);
        return payDream(payPoint, orderNo, price, rmb);
    }
    public static boolean callVideoAvidly() {
        return false;
    }

    /**
     * Returns true before anything has run. When ad buying is disabled, a fail callback is queued
     * to script, yet startAdBuy is still called in both cases.
     */
    public static boolean callVideoDream() {
        Log.d("overwatch", "callVideo");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!AppUtils.isAdBuyEnabled()) {
                    activity.runOnGLThread(new Runnable() {
                        public void run() {
                            Log.d("overwatch", "callVideo fail");
                            Cocos2dxJavascriptJavaBridge.evalString("Ad.failCallback();");
                        }
                    });
                }
                AppUtils.startAdBuy();
            }
        });
        return true;
    }

    /**
     * Like callFbAd and callAdmob, it only schedules the SDK call on the UI thread, so the
     * returned true does not say whether anything was shown.
     */
    public static boolean callInterstitial(){
        Log.d("overwatch", "callInterstitial");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.startInterstitial();
            }
        });
        return true;
    }

    public static boolean callFbAd(){
        Log.d("overwatch", "callFbAd");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.startFbAd();
            }
        });
        return true;
    }

    public static boolean callAdmob(){
        Log.d("overwatch", "callAdmob");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.startAdmob();
            }
        });
        return true;
    }

    /**
     * Queues the SDK's more-apps screen on the UI thread and returns at once.
     */
    public static void moreApp() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.startMyMoreApp(AppActivity.activity);
            }
        });
    }

    /**
     * The prefix is wrapped in a one-element array. The Boolean result is concatenated into the
     * script as true, false or null.
     */
    public static void uploadStore(final String prefix) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("overwatch", "uploadStore:"+prefix);
                AppUtils.uploadStore(AppActivity.activity, new String[]{prefix}, new ArgCallback<Boolean> () {
                    public void callback(final Boolean success) {
                        Log.d("overwatch", "uploadStore callback:"+success);
                        activity.runOnGLThread(new Runnable() {
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("kit.uploadSaveDataCb("+success+");");
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * reloadStore and fetchStore both report to kit.restoreSaveDataCb, so script cannot tell which
     * call produced a result. The server text is escaped before it is placed inside quotes.
     */
    public static void reloadStore() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.reloadStore(AppActivity.activity, new ResultCallback<String> () {
                    public void callback(final boolean success, final String result_text) {
                        Log.d("overwatch", "reloadStore callback:"+success+","+result_text);
                        activity.runOnGLThread(new Runnable() {
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("kit.restoreSaveDataCb("+success+",'"+quoteForScript(result_text)+"');");
                            }
                        });
                    }
                });
            }
        });
    }

    public static void fetchStore() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.fetchStore(AppActivity.activity, new ResultCallback<String> () {
                    public void callback(final boolean success, final String result_text) {
                        Log.d("overwatch", "fetchStore callback:"+success+","+result_text);
                        activity.runOnGLThread(new Runnable() {
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("kit.restoreSaveDataCb("+success+",'"+quoteForScript(result_text)+"');");
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Downloads on an AsyncTask background thread, so the caller returns at once. Both outcomes
     * are reported through Ad.getOnlinePicCb: (1, url, path) on success, or (0) alone on failure.
     */
    public static void getOnlinePic(final String picurl, final String path) {
        Log.d("overwatch","getOnlinePic");
        class DownloadTask extends AsyncTask<String, Integer, Void>{
            protected Void doInBackground(String... params) {
                final String picurl = params[0];
                final String path = params[1];
                try {
                    URL url = new URL(picurl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Limits only the connect phase, to 6000 ms.
                    conn.setConnectTimeout(6000);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    InputStream in = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // decodeStream returns null for data it cannot decode as an image. Throwing
                    // here sends that case to the same failure callback as network errors.
                    if (bitmap == null) throw new IOException("not a picture: "+picurl);
                    FileOutputStream fos = new FileOutputStream(path);
                    // Re-encodes the image as JPEG at quality 100, whatever the source format was,
                    // so the file at path is always JPEG data.
                    bitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
                    fos.close();
                    activity.runOnGLThread(new Runnable() {
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("Ad.getOnlinePicCb(1,'"+picurl+"','"+path+"');");
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                    activity.runOnGLThread(new Runnable() {
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("Ad.getOnlinePicCb(0);");
                        }
                    });
                }
                return null;
            }
        }
        new DownloadTask().execute(picurl,path);
    }

    /**
     * Decides only by the default locale's country code: TW or HK give true, and every other code,
     * including an empty one, gives false.
     */
    public static boolean isTraditionalChinese() {
        Locale lo = Locale.getDefault();
        String country = lo.getCountry();
        Log.d("overwatch", "getCountry:"+country);
        if (country.equals("TW") || country.equals("HK")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean canShowFreeReward() {
        return AppUtils.canShowFreeReward();
    }

    /**
     * The SDK's string reply is escaped and passed to script as a single quoted argument.
     */
    public static void doFreeRewardGet(final String reward_app_id) {
        Log.d("overwatch", "doFreeRewardGet:"+reward_app_id);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.doFreeRewardGet(reward_app_id, new ArgCallback<String> () {
                    public void callback(final String str) {
                        Log.d("overwatch", "doFreeRewardGetCb:"+str);
                        activity.runOnGLThread(new Runnable() {
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("Ad.doFreeRewardGetCb('"+quoteForScript(str)+"');");
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The Boolean status reaches script as true, false or null.
     */
    public static void doFreeRewardClick(final String reward_app_id) {
        Log.d("overwatch", "doFreeRewardClick:"+reward_app_id);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.doFreeRewardClick(AppActivity.activity, reward_app_id, new ArgCallback<Boolean> () {
                    public void callback(final Boolean status) {
                        Log.d("overwatch", "doFreeRewardClickCb:"+status);
                        activity.runOnGLThread(new Runnable() {
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("Ad.doFreeRewardClickCb("+status+");");
                            }
                        });
                    }
                });
            }
        });
    }
    
    /**
     * Same pattern as doFreeRewardGet: the SDK's string result is escaped and handed to
     * Ad.queryFreeRewardObjsCb on the GL thread.
     */
    public static void queryFreeRewardObjs() {
        Log.d("overwatch", "queryFreeRewardObjs");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.queryFreeRewardObjs(new ArgCallback<String> () {
                    public void callback(final String str) {
                        Log.d("overwatch", "queryFreeRewardObjs:"+str);
                        activity.runOnGLThread(new Runnable() {
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("Ad.queryFreeRewardObjsCb('"+quoteForScript(str)+"');");
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Always returns 0.
     */
    public static int getSimType() {
        return 0;
    }

    public static String getMyChannelName() {
        return myChannel;
    }

    public static String getMySubChannelName() {
        return mySubChannel;
    }

    /**
     * Needs a live activity, since it reads the package name through the application context.
     */
    public static String getMyPackageName() {
        return activity.getApplicationContext().getPackageName();
    }

    /**
     * The confirm button ends the process with System.exit(0), without going through the activity
     * lifecycle. The cancel button only closes the dialog.
     */
    public static void exitGame() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(AppActivity.activity).setTitle("确认退出吗？").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                }).show();
            }
        });
    }
    
    /**
     * Returns the device's ANDROID_ID, or an empty string when it is null or the shared value. Any
     * exception, for example from a null activity, gives the fixed fallback PRIDANO-NULL instead.
     */
    public static String getDeviceId_2() {
        String rtn = "";
        try {
            Context cx = activity.getApplicationContext();
            rtn = Settings.Secure.getString(cx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // this well-known value is shared by many devices and is not a usable id
            if ("9774d56d682e549c".equals(rtn) || rtn == null) {
                rtn = "";
            }
            // Caps the id at 32 characters. A 40-character value keeps its first 32, and shorter
            // values are unchanged.
            if (rtn.length() >= 32) {
                rtn = rtn.substring(0,32);
            }
        } catch(Exception e) {
            rtn = "PRIDANO-NULL";
        }
        return rtn;
    }

    /**
     * Opens the installed APK file as a zip and returns the stored CRC-32 of the named entry as a
     * decimal string. The result is null when the entry is absent or the file cannot be read.
     */
    public static String getDexCrc(String path) {
        Context context = getContext();
        String apkPath = context.getPackageCodePath();
        String dexCrc = null;
        try {
            ZipFile file = new ZipFile(apkPath);
            ZipEntry zipEntry = file.getEntry(path);
            if(zipEntry != null) {
                // The CRC is held in a long in the range 0 to 2^32-1, so the string is never
                // negative.
                dexCrc = Long.toString(zipEntry.getCrc());
            }
            file.close();
        } catch(IOException e) {
        }
        return dexCrc;
    }

    // server text goes into a '...' script literal: escape what would end it or the line
    private static String quoteForScript(String text) {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. For example, the text it's followed by a newline becomes it\'s\n. A
        // null input becomes the word null through String.valueOf.
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
