package com.calvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvatix.update.CalvatixUpdateManager;
import com.calvatix.update.bean.CalvatixUpdateBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private TestServer server;
    private Activity activity;
    private CalvatixUpdateManager manager;
    private int status = -1;
    private CalvatixUpdateBean bean;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = CalvatixUpdateManager.getInstance(activity);
        manager.setUpdateUrl(server.url("/check"));
        manager.setUserCheckListener((s, b) -> {
            status = s;
            bean = b;
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void check(String json) throws Exception {
        server.bodies.put("/check", json.getBytes(StandardCharsets.UTF_8));
        status = -1;
        manager.update(false, true, null);
        TestServer.idleUntil(() -> status != -1);
    }

    @Test
    public void newerCodeIsOfferedAndTheRequestCarriesChannelLangAndCode() throws Exception {
        manager.setChannel("tv");
        manager.setLanguage("zh");
        check("{\"version_name\":\"2.0\",\"code\":2,\"log\":\"fixes\",\"update_url\":\"http://h/a.apk\",\"hash_md5\":\"ab\",\"need_md5\":true,\"report_url\":\"http://h/r\"}");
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
        assertTrue(request, request.contains("channel=tv") && request.contains("lang=zh") && request.contains("code=1"));
    }
}
