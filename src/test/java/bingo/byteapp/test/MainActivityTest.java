package bingo.byteapp.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = findWebView(activity.getWindow().getDecorView());
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    // 任务 1、13：启动加载首页、注册三个桥、R.java 的 id 都能解析；UA 改写为普通 Chrome UA
    @Test
    public void launchLoadsStartUrlWithBridgesAndBrowserUserAgent() throws Exception {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 14; Pixel 8 Build/UQ1A; wv) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Version/4.0 Chrome/120.0.6099.230 Mobile Safari/537.36");
        launch();
        ShadowWebView sw = shadowOf(webView);
        assertEquals("https://app.example/", sw.getLastLoadedUrl());
        assertTrue(sw.getJavascriptInterface("ByteShellClipboard") instanceof MainActivity.CopyBridge);
        assertTrue(sw.getJavascriptInterface("ByteShellSaveImage") instanceof MainActivity.SaveImageBridge);
        assertTrue(sw.getJavascriptInterface("ByteShellShareImage") instanceof MainActivity.ShareImageBridge);
        assertEquals("Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0"
            + " Mobile Safari/537.36", webView.getSettings().getUserAgentString());
        assertEquals("app.example", MainActivity.targetHost());
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                assertEquals(f.getName(), activity.getResources().getResourceEntryName(f.getInt(null)));
            }
        }
    }
}
