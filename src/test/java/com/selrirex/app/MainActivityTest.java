package com.selrirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensTheSiteWithItsBridge() throws Exception {
        Site.open(true);
        ActivityController<? extends Activity> controller = Launch.launch();

        WebView web = controller.get().findViewById(R.id.webview);
        assertEquals("https://company.example/", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE));
        assertTrue(MainActivity.hasPage());
        controller.destroy();
    }
}
