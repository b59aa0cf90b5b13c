/*
 * Robolectric tests for the update manager's whole path. It asks a local TestServer for a JSON
 * offer and reports a status code to the user-check listener. It then shows its own dialog or a
 * caller-supplied one, downloads the APK with progress and checks its MD5. The file goes to a
 * system installer or, when none exists, to adb. setUp starts a fresh server serving the test APK
 * and an empty report endpoint, points the manager at it and fakes free disk space; check sets the
 * server's answer and waits for the listener. Shell commands are observed through the STUB_LOG
 * file.
 */
package com.calvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvatix.update.CalvatixUpdateManager;
import com.calvatix.update.ICalvatixUserDefine;
import com.calvatix.update.UpgradePreference;
import com.calvatix.update.bean.CalvatixUpdateBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * The APK served for download; tests compare its MD5 with the saved copy.
     */
    static final File APK = new File("target/android/update.apk");
    /**
     * Taken from the STUB_LOG environment variable. Stubbed shell commands are expected to append
     * their command lines here, and the file is deleted first so that log() shows only the current
     * test's calls.
     */
    static final File STUB_LOG = new File(System.getenv("STUB_LOG"));
    private TestServer server;
    private Activity activity;
    private CalvatixUpdateManager manager;
    /**
     * -1 means the listener has not reported yet; check resets it and waits for any other value.
     */
    private int status = -1;
    private CalvatixUpdateBean bean;
    private final List<String> clicks = new ArrayList<>();
    /**
     * Every reported status in arrival order, synchronised so the listener and the waiting test
     * thread can share it.
     */
    private final List<Integer> statuses = java.util.Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.bodies.put("/u.apk", Files.readAllBytes(APK.toPath()));
        server.bodies.put("/report", new byte[0]);
        STUB_LOG.delete();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = CalvatixUpdateManager.getInstance(activity);
        manager.setUpdateUrl(server.url("/check"));
        // Uses a plain app dialog; the dialog test later switches to the system style to check its
        // title.
        manager.setShowAsSystemDialog(false);
        manager.setUserCheckListener((s, b) -> {
            status = s;
            bean = b;
            statuses.add(s);
        });
        // Registers 1000 free blocks for the save directory under both its returned form and its
        // normalised path, so a free-space query on either form sees room.
        String dir = CalvatixUpdateManager.getAPKSaveDIR(activity);
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        ShadowStatFs.registerStats(new File(dir).getPath(), 1000, 1000, 1000);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Hex MD5 padded to 32 digits, the form the tests put in hash_md5.
     */
    static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Sets the JSON that /check returns, resets status, starts an update and waits until the
     * listener reports. The button listener is attached before the wait, so clicks made afterwards
     * are recorded.
     */
    private void check(boolean ignoreVersion, ICalvatixUserDefine userDefine, String json) throws Exception {
        server.bodies.put("/check", json.getBytes(StandardCharsets.UTF_8));
        status = -1;
        manager.update(ignoreVersion, true, userDefine);
        manager.setOnBtnClickListener(new CalvatixUpdateManager.OnButtonClick() {
            public void onUpdateClick() { clicks.add("update"); }
            public void onIgnoreClick() { clicks.add("ignore"); }
            public void onHideClick() { clicks.add("hide"); }
            public void onExit() { clicks.add("exit"); }
        });
        TestServer.idleUntil(() -> status != -1);
    }

    /**
     * A version 2 offer with notify on and a download URL pointing at the server's APK; extra is
     * spliced in as further JSON fields, for example ,"force":true.
     */
    private String offer(String extra) {
        return "{\"version_name\":\"2.0\",\"code\":2,\"log\":\"fixes\",\"notify\":true,\"update_url\":\""
                + server.url("/u.apk") + "\"" + extra + "}";
    }

    /**
     * Counts recorded requests that begin with path.
     */
    private long requests(String path) {
        return server.requests.stream().filter(r -> r.startsWith(path)).count();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String log() throws Exception {
        return STUB_LOG.exists() ? new String(Files.readAllBytes(STUB_LOG.toPath())) : "";
    }

    /**
     * Where the download is expected: the save directory plus the file name from the URL.
     */
    private File downloaded() {
        return new File(CalvatixUpdateManager.getAPKSaveDIR(activity), "u.apk");
    }

    @Test
    public void newerCodeIsOfferedAndTheRequestCarriesChannelLangAndCode() throws Exception {
        manager.setChannel("tv");
        manager.setLanguage("zh");
        // Code 2 against the app's code 1 gives status 0 and STATUS_CAN_UPDATE, and every JSON
        // field lands in the bean; the offer has no notify field and no dialog appears.
        check(false, null, "{\"version_name\":\"2.0\",\"code\":2,\"log\":\"fixes\",\"update_url\":\"http://h/a.apk\",\"hash_md5\":\"ab\",\"need_md5\":true,\"report_url\":\"http://h/r\"}");
        assertEquals(0, status);
        assertEquals(CalvatixUpdateManager.STATUS_CAN_UPDATE, manager.getStatus());
        assertEquals("2.0", bean.getVersionName());
        assertEquals(2, bean.getVersionCode());
        assertEquals("fixes", bean.getUpdateInfo());
        assertEquals("http://h/a.apk", bean.getUpdateUrl());
        assertEquals("ab", bean.getMd5());
        assertTrue(bean.isNeedMd5());
        assertEquals("http://h/r", bean.getReportUrl());
        String request = server.requests.get(0);
        // The /check request carries the channel, the language and the current version code 1.
        assertTrue(request, request.contains("channel=tv") && request.contains("lang=zh") && request.contains("code=1"));
        assertFalse(manager.getDialogShow());
    }

    @Test
    public void statusFollowsTheServersAnswer() throws Exception {
        // An equal code gives 1 and STATUS_NONE; force gives 2 and STATUS_FORCE; unparseable text
        // gives 3 and STATUS_NONE; an unreachable server also gives 3.
        check(false, null, "{\"code\":1}");
        assertEquals(1, status);
        assertEquals(CalvatixUpdateManager.STATUS_NONE, manager.getStatus());
        check(false, null, "{\"code\":2,\"force\":true}");
        assertEquals(2, status);
        assertEquals(CalvatixUpdateManager.STATUS_FORCE, manager.getStatus());
        check(false, null, "not json");
        assertEquals(3, status);
        assertEquals(CalvatixUpdateManager.STATUS_NONE, manager.getStatus());
        manager.setUpdateUrl("http://127.0.0.1:1/check");
        check(false, null, "{}");
        assertEquals(3, status);
    }

    @Test
    public void dialogShowsTheOfferAndCancelIgnoresThatVersion() throws Exception {
        check(false, null, offer(""));
        assertTrue(manager.getDialogShow());
        Dialog dialog = dialog();
        // View 0x457 shows the version name and 0x3ea the log. The second child of the confirm
        // button's parent closes the dialog, stores 2 as the ignored version and fires
        // onIgnoreClick.
        assertEquals("2.0", ((TextView) dialog.findViewById(0x457)).getText().toString());
        assertEquals("fixes", ((TextView) dialog.findViewById(0x3ea)).getText().toString());
        View confirm = dialog.findViewById(0x3ec);
        ((ViewGroup) confirm.getParent()).getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, UpgradePreference.getIgnoreVersionCode(activity));
        assertEquals("[ignore]", clicks.toString());

        // Once version 2 is ignored, it shows no dialog unless ignoreVersion is true; with
        // ignoreVersion false and notify off, no dialog appears either.
        check(false, null, offer(""));
        assertFalse(manager.getDialogShow());
        check(true, null, offer(""));
        assertTrue(manager.getDialogShow());
        check(false, null, offer("").replace("\"notify\":true", "\"notify\":false"));
        assertFalse(manager.getDialogShow());

        // In the system dialog style, title view 0x3e9 shows a fixed title text.
        manager.setShowAsSystemDialog(true);
        check(true, null, offer(""));
        assertEquals("发现系统新版本", ((TextView) dialog().findViewById(0x3e9)).getText().toString());
    }

    /**
     * Caller-supplied UI: confirm is the caller's button, its dialog is a blank Dialog,
     * setProgress collects current values and hideConfirmBtn hides the button.
     */
    private ICalvatixUserDefine userDefine(View confirm, List<Long> progress) {
        return new ICalvatixUserDefine() {
            public View getConfirmView() { return confirm; }
            public Dialog getCanUpdateDialog(CalvatixUpdateBean sub) { return new Dialog(activity); }
            public void showProgress() {}
            public void setProgress(long current, long total) { progress.add(current); }
            public boolean getDialogShow() { return false; }
            public void showLatestDialog(CalvatixUpdateBean bean) {}
            public void hideConfirmBtn() { confirm.setVisibility(View.GONE); }
        };
    }

    @Test
    public void forcedUpdateHasNoWayOutButExitAndShowsItsOwnProgress() throws Exception {
        List<Long> ownProgress = new ArrayList<>();
        // A forced offer hides the button next to confirm and view 10001. Back leaves the dialog
        // showing and fires onExit.
        check(false, userDefine(new Button(activity), ownProgress), offer(",\"force\":true"));
        Dialog dialog = dialog();
        View confirm = dialog.findViewById(0x3ec);
        assertEquals(View.GONE, ((ViewGroup) confirm.getParent()).getChildAt(1).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(10001).getVisibility());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        assertEquals("[exit]", clicks.toString());

        // During a forced download, built-in progress bar 10000 advances although a userDefine was
        // given, and that userDefine's setProgress is not called.
        confirm.performClick();
        TestServer.idleUntil(() -> status == 5);
        assertTrue(((ProgressBar) dialog.findViewById(10000)).getProgress() > 0);
        assertTrue(ownProgress.isEmpty());
    }

    @Test
    public void confirmDownloadsVerifiesAndInstallsThroughTheSystemInstaller() throws Exception {
        // Registers an activity for ACTION_VIEW on the expected file with the APK MIME type, so a
        // system installer exists for it.
        File target = downloaded();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(target), "application/vnd.android.package-archive");
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "installer";
        installer.activityInfo.name = "installer.Install";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, installer);
        // A matching MD5 leads through statuses 0, 4 and 5 and starts the installer on the saved
        // file, with nothing sent through adb.
        check(false, null, offer(",\"need_md5\":true,\"hash_md5\":\"" + md5(APK) + "\""));
        Dialog dialog = dialog();
        dialog.findViewById(0x3ec).performClick();
        TestServer.idleUntil(() -> status == 5 && shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("[0, 4, 5]", statuses.toString());
        assertEquals(CalvatixUpdateManager.STATUS_DOWNLOAD_FINISH, manager.getStatus());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(target), started.getData());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(md5(APK), md5(target));
        assertEquals("", log());
        assertTrue(((ProgressBar) dialog.findViewById(10000)).getProgress() > 0);
        assertEquals("[update]", clicks.toString());

        // View 10001 closes the dialog once the download is done.
        dialog.findViewById(10001).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutAnInstallerTheApkGoesThroughAdb() throws Exception {
        // With no installer registered, the stub log must show an adb connect to loopback followed
        // by install -r of the saved path.
        check(false, null, offer(""));
        dialog().findViewById(0x3ec).performClick();
        TestServer.idleUntil(() -> log().contains("install -r " + downloaded().getPath()));
        assertTrue(log().contains("adb connect 127.0.0.1"));
    }

    @Test
    public void aWrongMd5IsRetriedThreeTimesThenReported() throws Exception {
        // A hash that cannot match makes /u.apk be fetched four times in all. One report request
        // and a toast follow, the bad file is deleted and nothing is installed.
        check(false, null, offer(",\"need_md5\":true,\"hash_md5\":\"00\",\"report_url\":\"" + server.url("/report") + "\""));
        dialog().findViewById(0x3ec).performClick();
        TestServer.idleUntil(() -> requests("/report") == 1);
        assertEquals(4, requests("/u.apk"));
        assertEquals("文件校验失败，请重试或联系我们获取支持", ShadowToast.getTextOfLatestToast());
        assertFalse(downloaded().exists());
        assertEquals("", log());
    }

    @Test
    public void anApkAlreadyDownloadedIsReused() throws Exception {
        // A file already at the save path gives status 5 straight from the check, and confirming
        // installs it without requesting /u.apk.
        Files.copy(APK.toPath(), downloaded().toPath());
        check(false, null, offer(""));
        assertEquals(5, status);
        assertEquals(CalvatixUpdateManager.STATUS_DOWNLOAD_FINISH, manager.getStatus());
        dialog().findViewById(0x3ec).performClick();
        TestServer.idleUntil(() -> log().contains("install -r " + downloaded().getPath()));
        assertEquals(0, requests("/u.apk"));
    }

    @Test
    public void aCallersOwnDialogIsAskedForAndItsConfirmStartsTheDownload() throws Exception {
        // With a userDefine and no force, the manager shows no dialog of its own. Clicking the
        // caller's confirm hides the button, downloads once and reports progress through
        // setProgress.
        Button confirm = new Button(activity);
        List<Long> progress = new ArrayList<>();
        check(false, userDefine(confirm, progress), offer(""));
        assertFalse(manager.getDialogShow());
        confirm.performClick();
        assertEquals(View.GONE, confirm.getVisibility());
        TestServer.idleUntil(() -> status == 5 && !progress.isEmpty());
        assertEquals(1, requests("/u.apk"));
    }

    @Test
    public void startAdbAsksThePort8090Service() throws Exception {
        // startADB must connect to the local service on port 8090 and send exactly "start adbd"
        // before closing; readAllBytes reads until the stream ends.
        try (ServerSocket service = new ServerSocket(8090, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            service.setSoTimeout(10000);
            manager.startADB();
            try (Socket socket = service.accept(); InputStream in = socket.getInputStream()) {
                assertEquals("start adbd", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            }
        }
    }
}
