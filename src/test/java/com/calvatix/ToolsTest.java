/*
 * Robolectric tests that drive the app's utility classes end to end: screen capture, shell
 * sessions and output matching, layout scaling, boot-receiver listing, memory clearing, download
 * speed testing, notification broadcasts, debug logging and watcher helpers. The nested
 * ActivityManager shadow is registered for every test through @Config; it supplies per-process
 * memory and records kills. The install and process helpers build fake packages and running
 * processes for it. Network and shell tests wait for asynchronous callbacks with
 * TestServer.idleUntil before asserting.
 */
package com.calvatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.calvatix.back.WatchInfo;
import com.calvatix.back.WatcherUtil;
import com.calvatix.bootclear.BootApp;
import com.calvatix.bootclear.BootManager;
import com.calvatix.layout.CalvatixLayout;
import com.calvatix.memclear.AppMemoryInfo;
import com.calvatix.memclear.MemoryClear;
import com.calvatix.screencap.Screencap;
import com.calvatix.shell.CalvatixSession;
import com.calvatix.shell.MatchShell;
import com.calvatix.tool.L;
import com.calvatix.tool.notificatoin.NotificationDef;
import com.calvatix.tool.notificatoin.NotificationTool;
import com.calvatix.tool.testspeed.OnTestSpeedListener;
import com.calvatix.tool.testspeed.TestSpeedTask;
import com.calvatix.tool.testspeed.TestSpeedTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every test uses MemoryShadow in place of the standard activity-manager shadow, so memory queries
 * and background kills in any test go through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToolsTest.MemoryShadow.class)
public class ToolsTest {
    /**
     * Robolectric supplies a fresh application for each test method, so installed packages,
     * changed flags and sent broadcasts do not carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's stand-in for per-process memory, which Robolectric does not report: pid kB of Dalvik memory. */
    @Implements(ActivityManager.class)
    public static class MemoryShadow extends ShadowActivityManager {
        /**
         * Static, so it is shared by all tests and outlives any one shadow instance; the memory
         * test clears it before calling clearMemory and then reads the packages in kill order.
         */
        static final List<String> killed = new ArrayList<>();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Only pids[0] is read and a single entry is returned, so the figure depends on the
            // first pid alone; pid 300 gives 300, which the memory test later sees as mMemoryCost
            // 300 * 1024.
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPrivateDirty = pids[0];
            return new Debug.MemoryInfo[] {info};
        }

        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            // Records the package instead of killing it, so the test can assert which packages
            // clearMemory chose and in what order.
            killed.add(packageName);
        }
    }

    /**
     * Registers a fake installed package whose label is its upper-cased name, so label lookup can
     * be checked (com.system gives COM.SYSTEM), with the given flags marking system or
     * updated-system apps.
     */
    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = packageName.toUpperCase();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Builds a running process whose only package has the same name as the process; the pid also
     * serves as the memory figure MemoryShadow reports for it.
     */
    private static RunningAppProcessInfo process(int pid, String packageName, int importance) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(packageName, pid, new String[] {packageName});
        info.importance = importance;
        return info;
    }

    @Test
    public void screencapTakesTheCaptureOverAdbAndDrawsTheLogo() throws Exception {
        // The capture is expected to land in a screen directory as screencap.png and decode to an
        // image 64 pixels wide.
        Screencap screencap = new Screencap(app, "127.0.0.1");
        String plain = screencap.capture(null);
        assertTrue(plain, plain.endsWith("/screen/screencap.png"));
        assertEquals(64, BitmapFactory.decodeFile(plain).getWidth());

        // An 8x8 red logo passed to capture is drawn onto the image: pixel (63, 47) at the right
        // edge must turn red while the top-left pixel keeps the captured colour.
        Bitmap logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        String marked = screencap.capture(logo);
        Bitmap result = BitmapFactory.decodeFile(marked);
        assertEquals(Color.RED, result.getPixel(63, 47));
        assertEquals(Color.rgb(0x30, 0x60, 0x90), result.getPixel(0, 0));
        // Permissions are checked at two levels: the parent of the screen directory lets others
        // only traverse, while the screen directory itself lets others write and traverse but not
        // list.
        File screen = new File(plain).getParentFile();
        assertEquals("rwx--x--x", PosixFilePermissions.toString(Files.getPosixFilePermissions(screen.getParentFile().toPath())));
        assertEquals("rwx-wx-wx", PosixFilePermissions.toString(Files.getPosixFilePermissions(screen.toPath())));
    }

    @Test
    public void shellSessionHandsOutputAndErrorsToTheMainThreadUntilKilled() throws Exception {
        List<String> lines = new ArrayList<>();
        CalvatixSession session = new CalvatixSession();
        // Each callback appends whether it ran on the main looper, so "outtrue" and "errtrue"
        // prove that both output lines are delivered on the main thread.
        session.setCallback(line -> lines.add(line + (Looper.myLooper() == Looper.getMainLooper())));
        // A line written to standard error reaches the same callback as standard output.
        session.runShell("echo out; echo err >&2\n");
        TestServer.idleUntil(() -> lines.size() == 2);
        assertEquals("[outtrue, errtrue]", lines.toString());
        File marker = new File(app.getFilesDir(), "marker");
        // After killProcess, later commands must not run: the touch does not create the marker
        // within the 200 ms wait.
        session.killProcess();
        session.runShell("touch " + marker + "\n");
        Thread.sleep(200);
        assertFalse(marker.exists());
    }

    @Test
    public void matchShellTellsSuccessFailureAndUnknownLines() {
        MatchShell match = new MatchShell();
        // All three matchers share one convention: 1 for success, 0 for a recognised failure, -1
        // for an unrecognised line. A connect line naming a different host counts as unrecognised,
        // and a trailing newline is tolerated.
        assertEquals(1, match.matchConnect("connected to 127.0.0.1:5555", "127.0.0.1", 5555));
        assertEquals(1, match.matchConnect("already connected to 127.0.0.1:5555\n", "127.0.0.1", 5555));
        assertEquals(0, match.matchConnect("unable to connect to 127.0.0.1:5555", "127.0.0.1", 5555));
        assertEquals(-1, match.matchConnect("connected to 10.1.1.1:5555", "127.0.0.1", 5555));
        assertEquals(1, match.matchInstall("Success", null, 0));
        assertEquals(0, match.matchInstall("Failure [INSTALL_FAILED_INVALID_URI]", null, 0));
        assertEquals(-1, match.matchInstall("Performing Streamed Install", null, 0));
        assertEquals(1, match.matchStart("Starting: Intent { cmp=com.calvatix.market/.CalvatixHomeAct }", null, 0, null, null));
        assertEquals(0, match.matchStart("Error: Activity class does not exist.", null, 0, null, null));
        assertEquals(-1, match.matchStart("Starting service", null, 0, null, null));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void layoutScalesFrom1280x720ToTheScreen() {
        // The instance from getInstance is shared, so resetContext rebinds it to this test's
        // application, and the default standard size is put back at the end.
        CalvatixLayout layout = CalvatixLayout.getInstance(app);
        layout.resetContext(app);
        // Scale is screen over standard size: 1920 / 1280 = 1.5, so 100 becomes 150 and 15 becomes
        // 22.5, truncated to 22 by the int overload but kept as 22.5 by the float one; height 1080
        // / 720 is also 1.5 and font 20 becomes 30.
        layout.setStandardedScreenPix(1280, 720);
        assertEquals(150, layout.getNumberWidth(100));
        assertEquals(22, layout.getNumberWidth(15));
        assertEquals(22.5f, layout.getNumberHeight(15f), 0);
        assertEquals(30f, layout.getFontSize(20f), 0);

        // Standard height 540 makes the vertical factor 1080 / 540 = 2 while the horizontal one
        // stays 1.5, so the two compact helpers reveal which axis each value uses.
        layout.setStandardedScreenPix(1280, 540);
        assertEquals(200, layout.getNumberHeight(100));
        // compact scales horizontal values by 1.5 and vertical ones by 2: padding bottom, top
        // margin, text size and the parent height go from 10 to 20 and from 40 to 80.
        TextView compacted = tree();
        CalvatixLayout.compact((LinearLayout) compacted.getParent());
        assertSizes(compacted, 20);
        // compactWidth applies the width factor 1.5 to both axes, so every 10 becomes 15 and the
        // parent height 40 becomes 60.
        TextView byWidth = tree();
        CalvatixLayout.compactWidth((LinearLayout) byWidth.getParent());
        assertSizes(byWidth, 15);
        // A bare view with no parent and no layout params is also accepted, and its padding is
        // scaled by 1.5.
        TextView loose = new TextView(app);
        loose.setPadding(10, 10, 10, 10);
        CalvatixLayout.compactWidth(loose);
        assertEquals(15, loose.getPaddingBottom());
        // Restores the default standard size on the shared instance.
        layout.setStandardedScreenPix(1280, 720);
    }

    /**
     * Builds a LinearLayout holding one TextView with 10-pixel margins, padding and text size, a
     * width of 100 and a parent height of 40. MATCH_PARENT and WRAP_CONTENT are included to show
     * that these special values are left as they are.
     */
    private TextView tree() {
        LinearLayout group = new LinearLayout(app);
        TextView text = new TextView(app);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(10, 10, 10, 10);
        group.addView(text, params);
        group.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 40));
        text.setPadding(10, 10, 10, 10);
        text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 10);
        return text;
    }

    /**
     * Horizontal values are checked at the 1.5 factor (10 to 15, 100 to 150) and vertical ones
     * against the given result; the parent's height of 40 is four times the 10-pixel base, hence
     * vertical * 4.
     */
    private static void assertSizes(TextView text, int vertical) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
        assertEquals(150, params.width);
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(15, params.leftMargin);
        assertEquals(vertical, params.topMargin);
        assertEquals(15, text.getPaddingRight());
        assertEquals(vertical, text.getPaddingBottom());
        assertEquals(vertical, text.getTextSize(), 0);
        LinearLayout group = (LinearLayout) text.getParent();
        assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, group.getLayoutParams().width);
        assertEquals(vertical * 4, group.getLayoutParams().height);
    }

    @Test
    public void bootManagerListsBootReceiversAndDisablesThemThroughPm() throws Exception {
        PackageManager pm = app.getPackageManager();
        ComponentName on = new ComponentName("com.other", "com.other.Boot");
        ComponentName off = new ComponentName("com.other", "com.other.Off");
        // Two receivers of another package listen for BOOT_COMPLETED; the one disabled through the
        // package manager must be reported with mEnable false.
        for (ComponentName receiver : Arrays.asList(on, off)) {
            shadowOf(pm).addReceiverIfNotPresent(receiver);
            shadowOf(pm).addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        }
        pm.setComponentEnabledSetting(off, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        List<String> boots = new ArrayList<>();
        BootManager manager = new BootManager(app);
        for (BootApp boot : manager.getBoots()) {
            boots.add(boot.getIdentifier() + " " + boot.mEnable);
        }
        // Sorted so the assertion does not depend on the order getBoots returns.
        Collections.sort(boots);
        assertEquals("[com.other/com.other.Boot true, com.other/com.other.Off false]", boots.toString());

        ByteArrayOutputStream shell = new ByteArrayOutputStream();
        // disableCompenent writes a pm command into the given stream rather than running it. The
        // test pipes that text to sh, where the pm stub is expected to record its arguments in
        // STUB_LOG, and the inner-class name must arrive with its dollar sign intact.
        manager.disableCompenent(shell, new BootApp("com.other", "com.other.Boot$Inner"));
        UpdateManagerTest.STUB_LOG.delete();
        new ProcessBuilder("sh", "-c", shell.toString()).start().waitFor();
        assertEquals("pm disable com.other/com.other.Boot$Inner\n", UpdateManagerTest.log());
    }

    @Test
    public void memoryClearReportsTheLargestAndKillsOnlyWhatItMay() {
        // The processes are given pids that serve as their memory figures. The system app, this
        // app, the foreground process, the whitelisted one and com.updated, which carries
        // FLAG_UPDATED_SYSTEM_APP, must all be spared. Packages with no installed info, such as
        // com.small, are still killed.
        install("com.system", ApplicationInfo.FLAG_SYSTEM);
        install("com.updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        int background = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setProcesses(Arrays.asList(process(900, "com.system", background),
                process(800, app.getPackageName(), background), process(10, "com.small", background),
                process(300, "com.big", background), process(200, "com.white.app", background),
                process(100, "com.front", RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process(50, "com.updated", background)));
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 12345;
        activityManager.setMemoryInfo(info);

        MemoryClear memoryClear = new MemoryClear(app);
        long total = MemoryClear.getTotalMemoryInMz(app);
        assertTrue(total > 0);
        // getMemoryInfo returns the available memory from ActivityManager first, then the total
        // from getTotalMemoryInMz.
        assertArrayEquals(new long[] {12345, total}, memoryClear.getMemoryInfo());
        // Taking the two largest skips com.system (900) and this app (800), leaving com.big (300)
        // and com.white.app (200). The whitelist does not filter this list, and the cost is kB
        // times 1024.
        List<AppMemoryInfo> largest = memoryClear.getAllMemoryInfos(2);
        assertEquals(2, largest.size());
        assertEquals("com.big", largest.get(0).mProcessName);
        assertEquals(300 * 1024, largest.get(0).mMemoryCost);
        assertEquals("com.white.app", largest.get(1).mProcessName);

        MemoryShadow.killed.clear();
        // Kills follow process order. The entry com.white spares com.white.app, so whitelist
        // matching is not by exact name.
        memoryClear.clearMemory(Arrays.asList("com.white"));
        assertEquals("[com.small, com.big]", MemoryShadow.killed.toString());

        // With 100 total blocks, 40 free and 30 available, getFlashInfo reports available bytes
        // and then total bytes, each multiplied by the 4096-byte block size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
        assertArrayEquals(new long[] {30 * 4096, 100 * 4096}, MemoryClear.getFlashInfo());

        // Parcel round trip: pid, cost, process name and package array all survive writeToParcel
        // and CREATOR.
        Parcel parcel = Parcel.obtain();
        largest.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AppMemoryInfo copy = AppMemoryInfo.CREATOR.createFromParcel(parcel);
        assertEquals(300, copy.mPids);
        assertEquals(300 * 1024, copy.mMemoryCost);
        assertEquals("com.big", copy.mProcessName);
        assertArrayEquals(new String[] {"com.big"}, copy.mPkgs);
    }

    /**
     * Synchronised so that listener callbacks and the polling test thread can touch the list at
     * the same time.
     */
    private final List<String> speed = Collections.synchronizedList(new ArrayList<>());

    /**
     * Clears the event list, then starts a speed test that records each listener callback as a
     * short string, such as "connect 200" or "over 5000000".
     */
    private TestSpeedTask startTestSpeed(String url) {
        speed.clear();
        return TestSpeedTools.startTestSpeed(url, 10000, 1, new OnTestSpeedListener() {
            public void onTestStart() { speed.add("start"); }
            public void onConnectSucceed(int code, long time) { speed.add("connect " + code); }
            public void onReading(long size, long time, long bytesPerSecond) { speed.add("reading"); }
            public void onTestOver(long size, long time, long bytesPerSecond) { speed.add("over " + size); }
            public void onTestError(Throwable throwable) { speed.add("error"); }
            public void onCancelled() { speed.add("cancelled"); }
        });
    }

    @Test
    public void speedTestReportsConnectReadingAndResult() throws Exception {
        try (TestServer server = new TestServer()) {
            // A 5,000,000-byte body yields start, connect 200, one or more reading events and
            // finally over with the full size; the set folds repeated reading entries before the
            // prefix is compared.
            server.bodies.put("/file", new byte[5000000]);
            startTestSpeed(server.url("/file"));
            TestServer.idleUntil(() -> speed.contains("over 5000000"));
            assertEquals("[start, connect 200, reading]", new java.util.LinkedHashSet<>(speed.subList(0, speed.size() - 1)).toString());

            // A 404 is reported through onConnectSucceed with no reading, over or error events;
            // the sleep gives any late callback time to arrive before the size is checked.
            startTestSpeed(server.url("/missing"));
            Thread.sleep(500);
            TestServer.idleUntil(() -> speed.size() == 2);
            assertEquals("[start, connect 404]", speed.toString());

            // Cancelling at once must end in onCancelled with no over event.
            TestSpeedTools.cancelTestSpeed(startTestSpeed(server.url("/file")));
            TestServer.idleUntil(() -> speed.contains("cancelled"));
            assertFalse(speed.toString(), speed.stream().anyMatch(s -> s.startsWith("over")));
        }
        // Nothing listens on loopback port 1, so the refused connection must surface as
        // onTestError.
        startTestSpeed("http://127.0.0.1:1/file");
        TestServer.idleUntil(() -> speed.contains("error"));

        // Speeds of a million bytes or more are shown in M with one decimal when it is not zero
        // (2500000 gives 2.5M, 150000000 gives 150M). Smaller speeds use K truncated to an
        // integer: 1999 gives 1K and 999 gives 0K.
        assertEquals("2.5M/s", TestSpeedTools.convertSpeedToString(2500000));
        assertEquals("150M/s", TestSpeedTools.convertSpeedToString(150000000));
        assertEquals("1K/s", TestSpeedTools.convertSpeedToString(1999));
        assertEquals("0K/s", TestSpeedTools.convertSpeedToString(999));
    }

    @Test
    public void notificationIsBroadcastWithItsExtras() {
        // A null context sends nothing and does not throw.
        NotificationTool.sendNotification(null, "m", "t", 1);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // The broadcast carries this app's package name along with the message, title and index.
        NotificationTool.sendNotification(app, "message", "title", 3);
        Intent intent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(NotificationDef.ACTION_NOTIFICATION_NEW, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(NotificationDef.EXTRA_NOTIFICATION_PACKAGENAME));
        assertEquals("message", intent.getStringExtra(NotificationDef.EXTRA_NOTIFICATION_MESSAGE));
        assertEquals("title", intent.getStringExtra(NotificationDef.EXTRA_NOTIFICATION_TITLE));
        assertEquals(3, intent.getIntExtra(NotificationDef.EXTRA_NOTIFICATION_INDEX, 0));
    }

    @Test
    public void logsOnlyWhenTheAppIsDebuggable() {
        // init reads FLAG_DEBUGGABLE from the application info and returns whether logging is on;
        // all four levels then reach the log under the given tag.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(L.init(app));
        L.d("calvatix-l", "d");
        L.v("calvatix-l", "v");
        L.i("calvatix-l", "i");
        L.e("calvatix-l", "e");
        assertEquals(4, ShadowLog.getLogsForTag("calvatix-l").size());
        // Once the flag is cleared, init returns false and the d and e calls add nothing, so the
        // count stays at four.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(L.init(app));
        L.d("calvatix-l", "d");
        L.e("calvatix-l", "e");
        assertEquals(4, ShadowLog.getLogsForTag("calvatix-l").size());
    }

    @Test
    public void watcherTools() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // checkConnect is true for Wi-Fi and Ethernet but false for a connected mobile network,
        // and false when there is no active network.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_MOBILE};
        boolean[] connected = new boolean[3];
        for (int i = 0; i < 3; i++) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
            connected[i] = WatcherUtil.checkConnect(app);
        }
        assertArrayEquals(new boolean[] {true, true, false}, connected);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(WatcherUtil.checkConnect(app));

        install("com.system", ApplicationInfo.FLAG_SYSTEM);
        WatchInfo watch = new WatchInfo();
        watch.mPackageName = "com.system";
        // buildWatchInfo fills mLabel from the package label (the upper-cased name set by install)
        // and mIsSystem from FLAG_SYSTEM.
        WatcherUtil.buildWatchInfo(app.getPackageManager(), watch);
        assertEquals("COM.SYSTEM", watch.mLabel);
        assertTrue(watch.mIsSystem);

        // The two arguments are hashed together and compared with a fixed hex digest.
        assertEquals("187ef4436122d1cc2f40dc2b92f0eba0", WatcherUtil.MD5("a", "b"));

        // encryptDES must produce Base64 text that DES/CBC/PKCS7Padding decrypts back to the
        // input, using the key string as key material and "12345678" as the IV.
        String encrypted = WatcherUtil.encryptDES("secret text", "key12345");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("key12345".getBytes())),
                new IvParameterSpec("12345678".getBytes()));
        assertEquals("secret text", new String(cipher.doFinal(Base64.decode(encrypted, 0)), "UTF-8"));

        // generateDate formats year-month-day with the month and day padded to two digits.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 5);
        assertEquals("2026-03-05", WatcherUtil.generateDate(calendar));

        // No ID is stored at first. putID refuses null and returns true once a value is saved, and
        // getID then reads it back.
        assertNull(WatcherUtil.getID(app));
        assertFalse(WatcherUtil.putID(app, null));
        assertTrue(WatcherUtil.putID(app, "id-1"));
        assertEquals("id-1", WatcherUtil.getID(app));
    }
}
