/*
 * Tests AppActivity under Robolectric by driving its static entry points and reading the Android
 * log, because the AppUtils, TalkingDataGA and Cocos2dxJavascriptJavaBridge classes built with it
 * log each call they receive. Each test gets a freshly set-up activity from launch, and end tears
 * it down unless the test already did. Static state such as AppActivity.activity,
 * AppActivity.isLogin and the callbacks AppUtils holds is shared across calls, so end resets what
 * the next test relies on.
 */
package com.pridano.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.dreamsky.model.AppUtils;
import com.dreamsky.model.ChargeCallback;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Gives each test its own scratch directory, deleted afterwards, for the downloaded picture.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<AppActivity> controller;
    private AppActivity app;

    @Before
    public void launch() {
        // setup() runs create, start and resume, which is why the lifecycle test sees onCreate,
        // onStart and onResume logged before it pauses anything.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        app = controller.get();
    }

    @After
    public void end() {
        // The lifecycle test destroys the activity itself, which leaves AppActivity.activity null;
        // this check keeps the controller from being destroyed a second time.
        if (AppActivity.activity == app) {
            controller.pause().stop().destroy();
        }
        // isLogin is static and launch sets it, so without this reset a later test could not tell
        // a fresh sign-in from a leftover one.
        AppActivity.isLogin = false;
    }

    /* What was logged under the tag, in order. */
    private static String[] logged(String tag) {
        // ShadowLog keeps every Log call made during the test, so the messages come back in call
        // order.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).toArray(String[]::new);
    }

    /* The scripts that AppActivity handed to the game, in order. */
    private static String[] scripts() {
        // Cocos2dxJavascriptJavaBridge.evalString logs each script under its own class name, so
        // this tag yields exactly the scripts sent to the game.
        return logged("Cocos2dxJavascriptJavaBridge");
    }

    private void goOffline() {
        // A null active network makes AppUtils.isOnline return false, which fails googleLogin and
        // disables the rewarded video.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void launchShowsTheGameAndSignsIn() {
        ViewGroup content = app.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue(content.getChildAt(0).getKeepScreenOn());
        assertTrue(AppActivity.isLogin);
        assertTrue(logged("TalkingDataGA")[0].contains("channel=dream"));
        // A second AppActivity created while the first is live is expected to finish itself, and
        // the next line checks that the static activity still points at the first.
        assertTrue(Robolectric.buildActivity(AppActivity.class).create().get().isFinishing());
        assertSame(app, AppActivity.activity);
    }

    @Test
    public void lifecycleReachesTheSdkAndDestroyClearsTheActivity() {
        controller.pause().stop().destroy();
        assertNull(AppActivity.activity);
        // The first entry comes from AppUtils.initial, which logs the package name before the
        // lifecycle calls.
        assertArrayEquals(new String[] {"initial com.pridano.game", "onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"}, logged("AppUtils"));
    }

    @Test
    public void payDreamSignsInThenPaysUnpaid() {
        // Clearing the flag that launch set forces payDream to sign in again before paying.
        AppActivity.isLogin = false;
        assertTrue(AppActivity.payDream("gold100", "order-7", "0.99", 6));
        assertTrue(AppActivity.isLogin);
        // AppUtils.startPay always answers false, so the order comes back with status 0 and an
        // empty message.
        assertArrayEquals(new String[] {"__payCallback(0,'order-7','')"}, scripts());
        assertFalse(AppActivity.paySMS("gold100", "order-7", "0.99", 6));
    }

    @Test
    public void payDreamOfflineFailsSignIn() {
        AppActivity.isLogin = false;
        goOffline();
        AppActivity.pay3rd("gold100", "order-8", "0.99", 6);
        // Offline, googleLogin answers false, so the order is expected to fail with status 0 and a
        // non-empty message.
        assertArrayEquals(new String[] {"__payCallback(0,'order-8','登录失败')"}, scripts());
    }

    @Test
    public void paidAnswerReachesTheGame() throws Exception {
        // Reads the ChargeCallback that AppActivity registered, so the test can report a
        // successful payment as billing would.
        Field kept = AppUtils.class.getDeclaredField("chargeCallback");
        kept.setAccessible(true);
        ((ChargeCallback) kept.get(null)).callback(true, "gold100", "order-9");
        // Runs any work the callback queued on the main looper before the scripts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {"__payCallback(1,'order-9','')"}, scripts());
    }

    @Test
    public void rewardedVideo() {
        assertTrue(AppActivity.callVideoDream());
        // Online, AppUtils.startAdBuy calls onContentShow, buyResultCallback(1) and
        // onContentDismiss in that order; the game is expected to get the success script and then
        // the quit script.
        assertArrayEquals(new String[] {"Ad.successCallback();", "Ad.quitCallback();"}, scripts());
        assertFalse(AppActivity.callVideoAvidly());
        // Drops the scripts checked above so that only the offline result remains.
        ShadowLog.clear();
        goOffline();
        AppActivity.callVideoDream();
        assertArrayEquals(new String[] {"Ad.failCallback();"}, scripts());
    }

    @Test
    public void otherAdsAndMoreAppsReachTheSdk() {
        ShadowLog.clear();
        // The && stops at the first false, so a failing call would also skip the later ones, and
        // the loop below then names which call never arrived.
        assertTrue(AppActivity.callInterstitial() && AppActivity.callFbAd() && AppActivity.callAdmob());
        AppActivity.moreApp();
        String calls = String.join("\n", logged("AppUtils"));
        for (String call : new String[] {"startInterstitial", "startFbAd", "startAdmob", "startMyMoreApp"}) {
            assertTrue(call, calls.contains(call));
        }
    }

    @Test
    public void cloudSaveUploadsAndRestores() {
        SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("save_gold", "100").putString("other", "x").commit();
        // Trace: the cloud is empty, so fetch gives false; no key starts with none_, so that
        // upload gives false; save_gold=100 matches save_, so the cloud stores it; the reload then
        // overwrites the local 5 with 100 and reports the cloud as JSON.
        AppActivity.fetchStore();
        AppActivity.uploadStore("none_");
        AppActivity.uploadStore("save_");
        prefs.edit().putString("save_gold", "5").commit();
        AppActivity.reloadStore();
        assertArrayEquals(new String[] {"kit.restoreSaveDataCb(false,'');", "kit.uploadSaveDataCb(false);",
                "kit.uploadSaveDataCb(true);", "kit.restoreSaveDataCb(true,'{\"save_gold\":\"100\"}');"}, scripts());
        assertEquals("100", prefs.getString("save_gold", null));
        ShadowLog.clear();
        prefs.edit().putString("note", "Bob's farm").commit();
        AppActivity.uploadStore("note");
        AppActivity.reloadStore();
        // uploadStore clears the cloud before writing, so the cloud now holds only note; the
        // apostrophe must reach the script escaped as \' so that the single-quoted JavaScript
        // string stays intact. Index 1 is the restore script, since index 0 is the upload result.
        assertEquals("kit.restoreSaveDataCb(true,'{\"note\":\"Bob\\'s farm\"}');", scripts()[1]);
    }

    @Test
    public void onlinePicIsSavedAsJpeg() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
            String path = new File(folder.getRoot(), "pic.jpg").getPath();
            AppActivity.getOnlinePic(url, path);
            // getOnlinePic finishes on a background task, so settle waits for the serial executor
            // and then idles the main looper before the script is read.
            Launch.settle();
            // The server has no handler for /missing.png, so this download fails and is expected
            // to give the bare status 0 callback.
            AppActivity.getOnlinePic(url.replace("pic", "missing"), path);
            Launch.settle();
            assertArrayEquals(new String[] {"Ad.getOnlinePicCb(1,'" + url + "','" + path + "');", "Ad.getOnlinePicCb(0);"}, scripts());
            // The server sent a PNG, but the file on disk must be read back as JPEG.
            assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(new File(path))).next().getFormatName());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void traditionalChineseForTaiwanAndHongKong() {
        // The default locale is JVM-wide, so it is restored in finally to avoid leaking into other
        // tests.
        Locale given = Locale.getDefault();
        try {
            Locale.setDefault(Locale.TAIWAN);
            assertTrue(AppActivity.isTraditionalChinese());
            Locale.setDefault(new Locale("zh", "HK"));
            assertTrue(AppActivity.isTraditionalChinese());
            Locale.setDefault(Locale.CHINA);
            assertFalse(AppActivity.isTraditionalChinese());
        } finally {
            Locale.setDefault(given);
        }
    }

    @Test
    public void appOffers() {
        assertFalse(AppActivity.canShowFreeReward());
        AppActivity.queryFreeRewardObjs();
        // Robolectric records the started activity instead of throwing ActivityNotFoundException,
        // so the click succeeds and the market intent can be read back below.
        AppActivity.doFreeRewardClick("com.example.offer");
        AppActivity.doFreeRewardGet("com.pridano.game");
        AppActivity.doFreeRewardGet("com.example.offer");
        assertEquals("market://details?id=com.example.offer", shadowOf(app).getNextStartedActivity().getDataString());
        // doFreeRewardGet echoes the id only when the package manager knows it: the app's own
        // package is found, the other is not and gives an empty string.
        assertArrayEquals(new String[] {"Ad.queryFreeRewardObjsCb('');", "Ad.doFreeRewardClickCb(true);",
                "Ad.doFreeRewardGetCb('com.pridano.game');", "Ad.doFreeRewardGetCb('');"}, scripts());
    }

    @Test
    public void channelAndApp() {
        assertEquals("dream", AppActivity.getMyChannelName());
        assertEquals("pay", AppActivity.getMySubChannelName());
        assertEquals("com.pridano.game", AppActivity.getMyPackageName());
        assertEquals(0, AppActivity.getSimType());
    }

    @Test
    public void exitGameAsksAndCancelCloses() {
        AppActivity.exitGame();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确认退出吗？", shadowOf(dialog).getTitle());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Only the negative button is clicked; idling the looper lets the dismissal take effect
        // before isShowing is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deviceId() {
        assertEquals("", AppActivity.getDeviceId_2());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // An empty id and this particular id are both expected to give an empty result, while a
        // 40-character id gives its first 32 characters.
        assertEquals("", AppActivity.getDeviceId_2());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef0123456789abcdef01234567");
        assertEquals("0123456789abcdef0123456789abcdef", AppActivity.getDeviceId_2());
    }

    @Test
    public void dexCrcOfThePackageFile() throws Exception {
        try (ZipFile apk = new ZipFile(app.getPackageCodePath())) {
            // getDexCrc is expected to give the entry's zip CRC as a decimal string, and null for
            // an entry the package file the test runs against does not contain.
            assertEquals(Long.toString(apk.getEntry("AndroidManifest.xml").getCrc()), AppActivity.getDexCrc("AndroidManifest.xml"));
        }
        assertNull(AppActivity.getDexCrc("classes.dex"));
    }
}
