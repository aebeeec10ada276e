package com.selrirex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import site.SiteStub;

/** The site's stand-in for the tests: started before the JVM's first HTTPS connection. */
final class Site {

    private Site() {}

    /** Starts the stand-in once; with login, the site's cookie is set as after a login on the page. */
    static void open(boolean login) throws Exception {
        SiteStub.startOnce();
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookies(null);
        if (login) {
            cookies.setCookie("https://company.example", "session=latte");
            cookies.setCookie("https://radio.example", "session=latte");
        }
    }

    /** Runs the main looper until the condition holds; the site answers on other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A private field of the app or the framework, for what no public call shows. */
    static Object field(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
