package com.calvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvatix.ntp.Time;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeTest {
    private static Process chronyd;
    private final List<Boolean> callbacks = new ArrayList<>();

    /** Debian's chronyd serving 127.0.0.1:123 from this machine's clock, which it does not touch. */
    @BeforeClass
    public static void startNtpServer() throws Exception {
        File dir = new File("target/ntp").getAbsoluteFile();
        dir.mkdirs();
        File conf = new File(dir, "chrony.conf");
        // local stratum 10 lets chronyd answer without upstream sources, cmdport 0 turns off its
        // command socket, and the pid, drift and log files stay under target/ntp.
        Files.write(conf.toPath(), String.join("\n", "local stratum 10", "allow 127.0.0.1", "bindaddress 127.0.0.1",
                "port 123", "cmdport 0", "pidfile " + dir + "/chronyd.pid", "driftfile " + dir + "/drift",
                "logdir " + dir, "").getBytes());
        // -d keeps chronyd in the foreground as this Process, so destroy in stopNtpServer ends it;
        // its output goes to chronyd.out for diagnosis.
        chronyd = new ProcessBuilder("/usr/sbin/chronyd", "-x", "-d", "-u", "root", "-f", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "chronyd.out")).start();
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(500);
        client.open();
        // Polls with a 500 ms timeout until the server answers, giving up when attempt i == 20
        // fails, that is after 21 tries and about 10.5 s of timeouts.
        for (int i = 0; ; i++) {
            try {
                client.getTime(InetAddress.getByName("127.0.0.1"));
                break;
            } catch (Exception e) {
                if (i == 20) {
                    throw new AssertionError("the NTP server did not answer", e);
                }
            }
        }
        client.close();
    }

    @AfterClass
    public static void stopNtpServer() {
        chronyd.destroy();
    }

    @Before
    public void forgetTheLastUpdate() throws Exception {
        Field succeed = Time.class.getDeclaredField("isUpdateSucceed");
        succeed.setAccessible(true);
        succeed.set(null, false);
    }

    private static void assertCorrected() {
        long corrected = Time.currentTimeMillis();
        // chronyd serves this machine's own clock, so the corrected time should differ from it by
        // under a second.
        assertTrue(Math.abs(corrected - System.currentTimeMillis()) < 1000);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // Expects a 3,600,000 ms advance within 50 ms, showing the corrected time moves with the
        // shadow clock.
        assertEquals(corrected + 3600 * 1000, Time.currentTimeMillis(), 50);
    }

    @Test
    public void updateCallsBackOnTheMainThreadWithTheCorrectedTime() throws Exception {
        Time.setHosts(new String[] {"[no-such-host", "[nor-this", "127.0.0.1"});
        Time.update(() -> callbacks.add(Looper.myLooper() == Looper.getMainLooper()));
        TestServer.idleUntil(() -> !callbacks.isEmpty());
        assertEquals("[true]", callbacks.toString());
        assertCorrected();
    }

    @Test
    public void syncUpdateSetsTheTimeBeforeItReturns() {
        Time.setHosts(new String[] {"127.0.0.1"});
        Time.syncUpdate();
        assertCorrected();
    }

    @Test
    public void withNoHostAnsweringTheSystemTimeStays() throws Exception {
        Time.setHosts(new String[] {"[no-such-host"});
        Time.update(() -> callbacks.add(true));
        // Sleeps so the update can fail off the test thread, then idles an hour of looper time so
        // any delayed callback would have run.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertTrue(callbacks.isEmpty());
        // With no sync, the result should match System.currentTimeMillis within 50 ms.
        assertEquals(System.currentTimeMillis(), Time.currentTimeMillis(), 50);
    }
}
