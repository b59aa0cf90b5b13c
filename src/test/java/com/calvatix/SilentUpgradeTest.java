/*
 * Drives the silent upgrade path end to end: SilentUpgradeManager, CalvatixUpdateManager,
 * FileDownLoad, PackageInstall and CalvatixSession, against a loopback TestServer and
 * Robolectric's main looper. setUp clears both managers' cached state, deletes the stub log that
 * UpdateManagerTest.log reads, serves the test APK at /u.apk and registers free space for the APK
 * directory. Tests advance looper time to fire the delayed checks, then poll with
 * TestServer.idleUntil for work finishing on background threads. The install commands are verified
 * by reading them back from that log.
 */
package com.calvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvatix.update.CalvatixUpdateManager;
import com.calvatix.update.UpgradePreference;
import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.slient.CalvatixSession;
import com.calvatix.update.slient.PackageInstall;
import com.calvatix.update.slient.SilentUpgradeManager;
import com.calvatix.update.slient.UpgradeKeeper;
import com.calvatix.update.slient.download.FileDownLoad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SilentUpgradeTest {
    private static final File APK = UpdateManagerTest.APK;
    private final List<String> lines = new ArrayList<>();
    private TestServer server;
    private Activity activity;
    private SilentUpgradeManager silent;
    private String dir;

    @Before
    public void setUp() throws Exception {
        // mSingleton is private and static; setting it to null through reflection keeps
        // getInstance from handing back an instance bound to an earlier test's activity.
        Field singleton = SilentUpgradeManager.class.getDeclaredField("mSingleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        CalvatixUpdateManager.clear();
        UpdateManagerTest.STUB_LOG.delete();
        server = new TestServer();
        server.bodies.put("/u.apk", Files.readAllBytes(APK.toPath()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        silent = SilentUpgradeManager.getInstance(activity);
        dir = CalvatixUpdateManager.getAPKSaveDIR(activity);
        // ShadowStatFs reports 1000 blocks total, free and available for this path, so a
        // free-space check there sees room.
        ShadowStatFs.registerStats(new File(dir).getPath(), 1000, 1000, 1000);
    }

    @After
    public void tearDown() {
        // Clears the upgrade view that one test installs, then stops the server so its port is
        // released.
        silent.setUpgradeView(null);
        server.close();
    }

    /**
     * needMd5 is true exactly when a digest is given, so bean(2, null) asks for no digest check
     * and bean(2, "00") asks for one that fails.
     */
    private static CalvatixUpdateBean bean(int code, String md5) {
        CalvatixUpdateBean bean = new CalvatixUpdateBean();
        bean.setVersionCode(code);
        bean.setVersionName("2.0");
        bean.setUpdateInfo("fixes");
        bean.setNeedMd5(md5 != null);
        bean.setMd5(md5);
        return bean;
    }

    @Test
    public void aCheckDownloadsInTheBackgroundAndBeginUpgradeInstallsThroughAdb() throws Exception {
        String url = server.url("/u.apk");
        // The check answer names version 2 and points update_url at the APK this server holds.
        server.bodies.put("/check", ("{\"code\":2,\"log\":\"fixes\",\"update_url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
        CalvatixUpdateManager manager = CalvatixUpdateManager.getInstance(activity);
        manager.setUpdateUrl(server.url("/check"));
        manager.update(false, true, null);
        TestServer.idleUntil(() -> manager.getStatus() == CalvatixUpdateManager.STATUS_CAN_UPDATE);
        // Idles past the delayed silent check so the download starts in the background, then waits
        // for its finish log line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        TestServer.idleUntil(() -> ShadowLog.getLogsForTag("SilentUpgradeManager").stream()
                .anyMatch(l -> l.msg.equals("silent download finish")));
        CalvatixUpdateBean info = bean(2, null);
        info.setUpdateUrl(url);
        // Rebuilds the expected file name from a bean with the same version code and url that the
        // check produced.
        File apk = new File(dir, SilentUpgradeManager.getUpgradeFinalPath(info));
        // The downloaded file must match the source APK, compared by MD5.
        assertEquals(UpdateManagerTest.md5(APK), UpdateManagerTest.md5(apk));

        assertTrue(silent.beginUpgrade());
        // beginUpgrade is expected to keep version 2 and its update log in UpgradeKeeper, then
        // issue the adb install for the downloaded file.
        assertEquals(2, UpgradeKeeper.getVersionCode(activity));
        assertEquals("fixes", UpgradeKeeper.getUpdateLog(activity));
        TestServer.idleUntil(() -> UpdateManagerTest.log().contains("adb -s 127.0.0.1:5555 install -r " + apk.getAbsolutePath()));

        // Idles a whole day so the next periodic check fires; idleUntil then waits for exactly two
        // /check requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
        TestServer.idleUntil(() -> server.requests.stream().filter(r -> r.startsWith("/check")).count() == 2);
    }

    @Test
    public void beginUpgradeRefusesWhatIsNotANewUsableApk() throws Exception {
        // The APK is copied in under an arbitrary name, a.apk, rather than the name
        // getUpgradeFinalPath would give.
        Files.copy(APK.toPath(), new File(dir, "a.apk").toPath());
        // Expected outcomes in order: version 1 refused, version 2 refused while ignored, refused
        // with a wrong digest, accepted with the real digest, and refused once the file is
        // deleted, which also resets the kept version to -1.
        silent.notifyUpradeInfo(bean(1, null));
        assertFalse(silent.beginUpgrade());
        UpgradePreference.setIgnoreVersionCode(activity, 2);
        silent.notifyUpradeInfo(bean(2, null));
        assertFalse(silent.beginUpgrade());
        // -1 lifts the ignore on version 2 for the rest of the test.
        UpgradePreference.setIgnoreVersionCode(activity, -1);
        silent.notifyUpradeInfo(bean(2, "00"));
        assertFalse(silent.beginUpgrade());
        silent.notifyUpradeInfo(bean(2, UpdateManagerTest.md5(APK)));
        assertTrue(silent.beginUpgrade());
        new File(dir, "a.apk").delete();
        silent.notifyUpradeInfo(bean(2, null));
        assertFalse(silent.beginUpgrade());
        assertEquals(-1, UpgradeKeeper.getVersionCode(activity));
    }

    @Test
    public void theUpgradeViewShowsTheInstalledOrFailedDialog() {
        Dialog shown = new Dialog(activity);
        Dialog failed = new Dialog(activity);
        TextView title = new TextView(activity);
        TextView log = new TextView(activity);
        Button known = new Button(activity);
        Button upgrade = new Button(activity);
        Button cancel = new Button(activity);
        // Supplies plain views and dialogs for the manager to fill and show; the method names,
        // getCancelBututon included, are the interface's own.
        silent.setUpgradeView(new SilentUpgradeManager.IUpgradeView() {
            public Dialog getShowDialog() { return shown; }
            public Dialog getFailedDialog() { return failed; }
            public View getKnownButton() { return known; }
            public View getTitleView() { return title; }
            public View getUpdateLogView() { return log; }
            public View getUpgradeButton() { return upgrade; }
            public View getCancelBututon() { return cancel; }
        });
        // Kept code 1 with info for 2.0 should bring the shown dialog with the title and log below
        // and the upgrade and cancel buttons hidden; the known button should dismiss it.
        UpgradeKeeper.keepVersionCode(activity, 1);
        silent.notifyUpradeInfo(bean(2, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isShowing());
        assertFalse(failed.isShowing());
        assertEquals("已成功升级到 2.0", title.getText().toString());
        assertEquals("fixes", log.getText().toString());
        assertEquals(View.GONE, upgrade.getVisibility());
        assertEquals(View.GONE, cancel.getVisibility());
        known.performClick();
        assertFalse(shown.isShowing());

        // Kept code 5 with info for version 2 should bring the failed dialog instead and reset the
        // kept code to -1.
        UpgradeKeeper.keepVersionCode(activity, 5);
        silent.notifyUpradeInfo(bean(2, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed.isShowing());
        assertEquals(-1, UpgradeKeeper.getVersionCode(activity));

        failed.dismiss();
        // With the kept code reset, the same info brings no dialog.
        silent.notifyUpradeInfo(bean(2, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(failed.isShowing());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A loopback socket with backlog 1 that the test serves by hand, so it controls how many
        // bytes reach the download and when.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CalvatixUpdateBean info = bean(2, null);
            info.setUpdateUrl("http://127.0.0.1:" + slow.getLocalPort() + "/slow.apk");
            // /none is not in bodies, so each check gets a 404 and yields no info.
            CalvatixUpdateManager.getInstance(activity).setUpdateUrl(server.url("/none"));
            // The first silent check, 50 s after start, finds no info yet; info coming later still starts the download.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
            silent.notifyUpradeInfo(info);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
            slow.setSoTimeout(10000);
            try (Socket socket = slow.accept(); OutputStream out = socket.getOutputStream(); InputStream in = socket.getInputStream()) {
                // Promises 100000 bytes but sends only 4096, leaving the download mid-stream when
                // cancel is called.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.write(new byte[4096]);
                out.flush();
                // The download's file appearing shows it is running before cancel.
                TestServer.idleUntil(() -> new File(dir, SilentUpgradeManager.getUpgradeFinalPath(info)).exists());
                silent.cancel();
                // More bytes after cancel give the download a read on which to notice it; the read
                // loop ends only when the download closes the socket, and the 10 s timeout fails
                // the test otherwise.
                out.write(new byte[8192]);
                out.flush();
                socket.setSoTimeout(10000);
                while (in.read() != -1) {
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A cancelled download must never log that it finished.
            assertFalse(ShadowLog.getLogsForTag("SilentUpgradeManager").stream()
                    .anyMatch(l -> l.msg.equals("silent download finish")));
        }
    }

    @Test
    public void aDownloadThatCannotBeHadEndsInAnError() {
        List<Integer> statuses = new ArrayList<>();
        // One URL gets a 404 from the test server; the other targets port 1 on loopback, where no
        // listener is expected. Both should report status -3.
        for (String url : new String[] {server.url("/missing.apk"), "http://127.0.0.1:1/u.apk"}) {
            FileDownLoad download = new FileDownLoad();
            download.setParams(url, dir, "x.apk", null, new FileDownLoad.DownloadCallback() {
                public void notifyDownload(int total, int cur) {}
                public void notifyStatus(int flag, String path, String message) { statuses.add(flag); }
            });
            // run is called on the test thread, so every status is recorded when the loop ends.
            download.run();
        }
        assertEquals("[-3, -3]", statuses.toString());
    }

    @Test
    public void packageInstallUsesTheSystemInstallerSuOrAdb() throws Exception {
        String path = APK.getAbsolutePath();
        PackageInstall install = new PackageInstall();
        // The system installer path is expected to start an ACTION_VIEW intent carrying the APK's
        // file path and the package-archive MIME type.
        assertTrue(install.installWithSystem(activity, path));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(path, started.getData().getPath());
        // With INSTALL_NON_MARKET_APPS set to 0, installWithSystem is expected to refuse.
        Settings.System.putInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        assertFalse(install.installWithSystem(activity, path));

        assertTrue(install.installWithSu(path));
        // A missing file should fail the su install; for the real file the log holds the pm
        // install command.
        assertFalse(install.installWithSu(path + ".missing"));
        assertTrue(UpdateManagerTest.log().contains("pm install -r " + path + "\n"));

        install.installWithADB(path);
        TestServer.idleUntil(() -> UpdateManagerTest.log().contains("adb -s 127.0.0.1:5555 install -r " + path));
        // installWithADB is expected to disconnect before connecting, unlike ADB.install, which
        // only connects and installs.
        assertTrue(UpdateManagerTest.log().contains("adb disconnect\nadb connect 127.0.0.1\n"));
    }

    @Test
    public void sessionHandsEachLineToTheMainThreadUntilKilled() throws Exception {
        File marker = new File(dir, "marker");
        CalvatixSession session = new CalvatixSession();
        // Tags each line with whether the callback ran on the main looper, so "true" on both
        // entries shows delivery on the main thread.
        session.setCallback(line -> lines.add(line + (Looper.myLooper() == Looper.getMainLooper())));
        session.runShell("echo one; echo two\n");
        TestServer.idleUntil(() -> lines.size() == 2);
        assertEquals("[onetrue, twotrue]", lines.toString());
        // After killProcess, a later command should not run: the marker file must still be absent
        // 200 ms on.
        session.killProcess();
        session.runShell("touch " + marker + "\n");
        Thread.sleep(200);
        assertFalse(marker.exists());
    }
}
