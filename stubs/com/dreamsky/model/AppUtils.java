/* Stand-in for the publisher's SDK (billing, ads, Google sign-in, cloud save, app offers); none of its services is
   rebuilt. Billing always answers unpaid; sign-in and the placeholder rewarded video need the device online; the
   "cloud" is a private preferences file of this stand-in; no ad network or offer list is here. */
package com.dreamsky.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AppUtils {
    private static final String TAG = "AppUtils";
    private static final String GAME_PREFS = "Cocos2dxPrefsFile";
    private static final String CLOUD_PREFS = "AppUtilsCloud";
    private static Context context;
    private static ChargeCallback chargeCallback;
    private static AdBuyCallback adBuyCallback;

    public static void setLandscape(boolean landscape) {
    }

    public static void setDebugable(boolean debugable) {
    }

    public static void initial(Activity activity) {
        context = activity.getApplicationContext();
        Log.d(TAG, "initial " + context.getPackageName());
    }

    public static void initChargeCallback(ChargeCallback callback) {
        chargeCallback = callback;
    }

    public static void initBackDownCallback(VoidCallback callback) {
    }

    public static void initAdBuyCallback(Activity activity, AdBuyCallback callback) {
        adBuyCallback = callback;
    }

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + "," + resultCode);
    }

    private static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void googleLogin(Activity activity, boolean flag, LoginJsonCallback callback) {
        if (isOnline(activity)) {
            callback.callback(true, "{\"package\":\"" + activity.getPackageName() + "\"}");
        } else {
            callback.callback(false, "offline");
        }
    }

    public static void startPay(Activity activity, String payPoint, String orderNo) {
        Log.d(TAG, "startPay " + payPoint + "," + orderNo + ": no billing here, unpaid");
        chargeCallback.callback(false, payPoint, orderNo);
    }

    public static boolean isAdBuyEnabled() {
        return isOnline(context);
    }

    public static void startAdBuy() {
        if (isAdBuyEnabled()) {
            adBuyCallback.onContentShow();
            adBuyCallback.buyResultCallback(1);
            adBuyCallback.onContentDismiss();
        }
    }

    public static void startInterstitial() {
        Log.d(TAG, "startInterstitial: no ad network here");
    }

    public static void startFbAd() {
        Log.d(TAG, "startFbAd: no ad network here");
    }

    public static void startAdmob() {
        Log.d(TAG, "startAdmob: no ad network here");
    }

    public static void startMyMoreApp(Activity activity) {
        Log.d(TAG, "startMyMoreApp: no app catalogue here");
    }

    public static void uploadStore(Activity activity, String[] prefixes, ArgCallback<Boolean> callback) {
        Map<String, String> saved = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : activity.getSharedPreferences(GAME_PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            for (String prefix : prefixes) {
                if (entry.getKey().startsWith(prefix)) {
                    saved.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        if (!saved.isEmpty()) {
            SharedPreferences.Editor cloud = activity.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE).edit().clear();
            for (Map.Entry<String, String> entry : saved.entrySet()) {
                cloud.putString(entry.getKey(), entry.getValue());
            }
            cloud.commit();
        }
        callback.callback(!saved.isEmpty());
    }

    public static void reloadStore(Activity activity, ResultCallback<String> callback) {
        Map<String, ?> cloud = activity.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE).getAll();
        SharedPreferences.Editor game = activity.getSharedPreferences(GAME_PREFS, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, ?> entry : cloud.entrySet()) {
            game.putString(entry.getKey(), (String) entry.getValue());
        }
        game.commit();
        fetchStore(activity, callback);
    }

    public static void fetchStore(Activity activity, ResultCallback<String> callback) {
        Map<String, ?> cloud = activity.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE).getAll();
        callback.callback(!cloud.isEmpty(), cloud.isEmpty() ? "" : new JSONObject(cloud).toString());
    }

    public static boolean canShowFreeReward() {
        return false;
    }

    public static void queryFreeRewardObjs(ArgCallback<String> callback) {
        callback.callback("");
    }

    public static void doFreeRewardClick(Activity activity, String appId, ArgCallback<Boolean> callback) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
            callback.callback(true);
        } catch (ActivityNotFoundException e) {
            callback.callback(false);
        }
    }

    public static void doFreeRewardGet(String appId, ArgCallback<String> callback) {
        try {
            context.getPackageManager().getPackageInfo(appId, 0);
            callback.callback(appId);
        } catch (PackageManager.NameNotFoundException e) {
            callback.callback("");
        }
    }
}
