/*
 * Robolectric tests drive MainActivity through its WebView without any network. launch() builds
 * and resumes the activity, and attach() finds the one WebView in its view tree. Tests then call
 * the WebViewClient, WebChromeClient, download listener and JavaScript bridges that the activity
 * installed. They check the results through shadows: loaded URLs, started intents, toasts,
 * dialogs, download requests and logs. The controller, activity and webView fields are replaced on
 * every launch and go stale after a recreate until attach() runs again. Download ids are assumed
 * to be numbered 0, 1, 2… in the order requests are enqueued.
 */
package bingo.byteapp.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

/**
 * JUnit makes a fresh instance for each test, so every field starts null and each test must call
 * launch() before using the helpers below.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tests compare the last loaded URL, the error page's home link and the back-dialog "home"
     * action against this value, and its host is what MainActivity.targetHost() must report.
     */
    private static final String START = "https://app.example/";
    // 1x1 的 PNG
    private static final String PNG = "data:image/png;base64,"
        + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * Kept so tests can drive lifecycle steps (recreate, pause, resume, stop, destroy) on the same
     * activity instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Found by searching the view tree rather than by id, so after a recreate or a renderer crash
     * it points at the destroyed view until attach() runs.
     */
    private WebView webView;

    /**
     * setup() runs create, start and resume, so the activity has already configured the WebView
     * and issued its first load when this returns; calling it again in one test starts a second,
     * independent activity.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        attach();
    }

    /**
     * Split from launch() so a test can rebind to the activity that a recreate produced without
     * building a new controller.
     */
    private void attach() {
        activity = controller.get();
        // The first WebView found in depth-first order is taken, which assumes the layout holds
        // exactly one.
        webView = (WebView) find(activity.getWindow().getDecorView(), v -> v instanceof WebView);
    }

    /**
     * Pre-order depth-first search: the view itself is tested before its children, children are
     * visited in index order, and the first match wins; null when nothing matches or the tree
     * holds no ViewGroup.
     */
    private static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the client the activity registered; calling its methods directly stands in for the
     * WebView raising those events.
     */
    private WebViewClient client() { return shadowOf(webView).getWebViewClient(); }

    private WebChromeClient chrome() { return shadowOf(webView).getWebChromeClient(); }

    private ShadowActivity shadowActivity() { return shadowOf(activity); }

    /**
     * Throws NullPointerException when no loadDataWithBaseURL call has happened yet, so tests that
     * expect no error page check getLastLoadDataWithBaseURL() for null instead.
     */
    private String errorPage() { return shadowOf(webView).getLastLoadDataWithBaseURL().data; }

    /**
     * Fails unless the intent is a chooser, then returns the wrapped target intent from
     * EXTRA_INTENT so its action and data can be checked.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Minimal request stub: only the URL and the main-frame flag vary, and those are the two
     * inputs the routing and error-page branches depend on.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Error stub carrying just the numeric code and description that the error page prints.
     */
    private static WebResourceError error(int code, String desc) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return desc; }
        };
    }

    /** 记下每一次 evaluateJavascript（shadow 只留最后一次）。 */
    private static class RecordingWebView extends WebView {
        /**
         * Holds every script in call order, because the shadow keeps only the last one and
         * page-finished injects several.
         */
        final List<String> scripts = new ArrayList<>();
        RecordingWebView(Context c) { super(c); }
        /**
         * Records the script and never invokes the callback, so nothing here depends on a script's
         * return value.
         */
        @Override public void evaluateJavascript(String js, ValueCallback<String> cb) { scripts.add(js); }
    }

    private DownloadManager downloads() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The id is the index the shadow gave the request at enqueue time (first enqueued is 0). The
     * status is set first, then the completion broadcast is sent. The main looper is idled so the
     * activity's receiver runs before the caller asserts.
     */
    private void completeDownload(long id, int status) {
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(shadowOf(downloads()).getRequest(id));
        r.setStatus(status);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * contentEquals compares the label's CharSequence exactly, so a partial or differently spaced
     * label does not match.
     */
    private static View findText(View v, String text) {
        return find(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
    }

    /**
     * Forcing canGoBack to false sends the back key into the dialog branch instead of goBack();
     * the newest dialog is returned for the caller to inspect.
     */
    private Dialog pressBackAtBottom() {
        shadowOf(webView).setCanGoBack(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return ShadowDialog.getLatestDialog();
    }

    // 启动加载首页、注册三个桥、R.java 的 id 都能解析；UA 改写为普通 Chrome UA
    @Test
    public void launchLoadsStartUrlWithBridgesAndBrowserUserAgent() throws Exception {
        // Must be set before launch() because the activity reads the default user agent while it
        // is being set up.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 14; Pixel 8 Build/UQ1A; wv) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Version/4.0 Chrome/120.0.6099.230 Mobile Safari/537.36");
        launch();
        ShadowWebView sw = shadowOf(webView);
        assertEquals(START, sw.getLastLoadedUrl());
        assertTrue(sw.getJavascriptInterface("ByteShellClipboard") instanceof MainActivity.CopyBridge);
        assertTrue(sw.getJavascriptInterface("ByteShellSaveImage") instanceof MainActivity.SaveImageBridge);
        assertTrue(sw.getJavascriptInterface("ByteShellShareImage") instanceof MainActivity.ShareImageBridge);
        // The expected rewrite replaces the device model and build with "K", drops "wv" and
        // "Version/4.0", and zeroes the minor version digits.
        assertEquals("Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0"
            + " Mobile Safari/537.36", webView.getSettings().getUserAgentString());
        assertEquals("app.example", MainActivity.targetHost());
        assertEquals(0xFF07080D, activity.getWindow().getStatusBarColor());
        assertEquals(0xFF07080D, activity.getWindow().getNavigationBarColor());
        // The WebView's parent must carry a top padding, so page content does not start under the
        // status bar.
        assertTrue(((View) webView.getParent()).getPaddingTop() > 0);
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Walks every nested class of R and every field in it; getInt(null) works because the
        // fields are static, and each id must map back to a resource entry with the same name.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                assertEquals(f.getName(), activity.getResources().getResourceEntryName(f.getInt(null)));
            }
        }
    }

    // 重建时恢复保存的页面栈，而不是重新加载首页
    @Test
    public void recreateRestoresSavedPageStack() {
        // Two history entries are pushed so the restored stack can be checked for both its size
        // and its current entry.
        launch();
        shadowOf(webView).pushEntryToHistory("https://app.example/a");
        shadowOf(webView).pushEntryToHistory("https://app.example/b");
        controller.recreate();
        attach();
        assertEquals("https://app.example/b", webView.getUrl());
        assertEquals(2, webView.copyBackForwardList().getSize());
        // The last loaded URL is the saved page rather than START, which shows the state was
        // restored instead of reloading the start page.
        assertEquals("https://app.example/b", shadowOf(webView).getLastLoadedUrl());
    }

    // 站内链接留在 WebView，电话与外站走选择器，blob 提示，空 URL 吞掉
    @Test
    public void linksAreRoutedBySchemeAndHost() {
        // Each getNextStartedActivity() call removes the intent it returns, so every assertion
        // below sees only the intent started by the call just before it.
        launch();
        WebViewClient c = client();
        // Returning false lets the WebView load the page itself; the next line shows a subdomain
        // over plain http also counts as in-site through the request overload.
        assertFalse(c.shouldOverrideUrlLoading(webView, "https://app.example/list?p=2"));
        assertFalse(c.shouldOverrideUrlLoading(webView, request("http://m.app.example/x", true)));
        assertTrue(c.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertEquals(Uri.parse("tel:10086"), chosen(shadowActivity().getNextStartedActivity()).getData());
        assertTrue(c.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        Intent outside = chosen(shadowActivity().getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/page", outside.getDataString());
        // A blob: URL is consumed with a toast and starts no activity.
        assertTrue(c.shouldOverrideUrlLoading(webView, "blob:https://app.example/123"));
        assertEquals("该文件请在浏览器中打开下载", ShadowToast.getTextOfLatestToast());
        // An empty URL is also consumed, and the null check proves it started nothing.
        assertTrue(c.shouldOverrideUrlLoading(webView, ""));
        assertNull(shadowActivity().getNextStartedActivity());
    }

    // 页面下载按 Content-Disposition 或 URL 路径命名；站内 https 的 .apk 固定为 byte-android.apk
    @Test
    public void downloadsAreNamedAndEnqueued() {
        launch();
        // With a quoted filename in Content-Disposition, the title comes from the header (月报.pdf)
        // instead of the URL.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://app.example/f/report.pdf?t=1", "ua",
            "attachment; filename=\"月报.pdf\"", "application/pdf", 10);
        assertEquals("开始下载 月报.pdf", ShadowToast.getTextOfLatestToast());
        // With no disposition header, the name falls back to the last path segment without the
        // query: ".../f/report.pdf?t=1" gives "report.pdf".
        shadowOf(webView).getDownloadListener().onDownloadStart("https://app.example/f/report.pdf?t=1", "ua",
            null, "application/pdf", 10);
        // 普通文件按页面给的类型下载，完成后不唤起安装器
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        completeDownload(1, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowActivity().getNextStartedActivity());
        // An in-site https .apk link is consumed and enqueued as download id 2 under the fixed
        // title, whatever the file is named in the URL.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://app.example/dl/app-v2.apk"));
        ShadowDownloadManager dm = shadowOf(downloads());
        assertEquals(3, dm.getRequestCount());
        // The titles line up with ids 0, 1 and 2 in the order the three downloads were enqueued
        // above.
        String[] titles = {"月报.pdf", "report.pdf", "byte-android.apk"};
        for (int id = 0; id < 3; id++) {
            ShadowDownloadManager.ShadowRequest r = Shadow.extract(dm.getRequest(id));
            assertEquals(titles[id], r.getTitle());
        }
        ShadowDownloadManager.ShadowRequest apk = Shadow.extract(dm.getRequest(2));
        assertEquals(Uri.parse("https://app.example/dl/app-v2.apk"), apk.getUri());
        // The second PDF keeps the MIME type the page supplied, while the APK request is given the
        // package-archive type.
        assertEquals("application/pdf", ((ShadowDownloadManager.ShadowRequest) Shadow.extract(dm.getRequest(1))).getMimeType());
        assertEquals("application/vnd.android.package-archive", apk.getMimeType());
    }

    // 下载完成 → 无安装权限时打开“未知来源”设置（1002）→ 授权后以 content:// Uri 唤起安装器
    @Test
    public void downloadedApkInstallsAfterPermissionIsGranted() {
        launch();
        // This becomes download id 0, the one completeDownload() below finishes.
        client().shouldOverrideUrlLoading(webView, "https://app.example/app.apk");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        completeDownload(0, DownloadManager.STATUS_SUCCESSFUL);
        // Without install permission, the completed APK opens the unknown-sources settings screen
        // for a result with request code 1002 instead of starting the installer.
        ShadowActivity.IntentForResult settings = shadowActivity().getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(1002, settings.requestCode);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Permission is granted before the result is delivered, because the installer is only
        // started after the result arrives and the grant is then present.
        shadowActivity().receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowActivity().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // 安装的分支：已有权限直接安装；别的下载 id 不理会；失败状态只提示；授权被拒只提示
    @Test
    public void apkInstallBranches() {
        launch();
        client().shouldOverrideUrlLoading(webView, "https://app.example/a.apk");
        client().shouldOverrideUrlLoading(webView, "https://app.example/b.apk");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Completing id 0 starts nothing once id 1 has been enqueued after it; only the newest APK
        // download leads to the installer.
        completeDownload(0, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowActivity().getNextStartedActivity());
        completeDownload(1, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("application/vnd.android.package-archive", shadowActivity().getNextStartedActivity().getType());

        client().shouldOverrideUrlLoading(webView, "https://app.example/c.apk");
        // A failed download shows a toast and starts neither the installer nor the settings
        // screen.
        completeDownload(2, DownloadManager.STATUS_FAILED);
        assertEquals("APK 下载未完成", ShadowToast.getTextOfLatestToast());
        assertNull(shadowActivity().getNextStartedActivity());

        client().shouldOverrideUrlLoading(webView, "https://app.example/d.apk");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        completeDownload(3, DownloadManager.STATUS_SUCCESSFUL);
        // The settings intent is answered with RESULT_CANCELED while permission is still missing,
        // so only a toast follows and no installer starts.
        shadowActivity().receiveResult(shadowActivity().getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("未获授权，可在通知栏点击下载完成通知安装", ShadowToast.getTextOfLatestToast());
        assertNull(shadowActivity().getNextStartedActivity());
    }

    // 每次加载完成注入 standalone、版本号与状态栏变量；diag=1 才注入报错浮层
    @Test
    public void pageFinishedInjectsScriptsAndDiagOverlayOnlyWithDiagParam() {
        launch();
        // A recording view is passed to the callback instead of the real WebView, so every
        // injected script is kept, not just the last one.
        RecordingWebView view = new RecordingWebView(activity);
        client().onPageFinished(view, START);
        String all = String.join("\n", view.scripts);
        assertTrue(all.contains("Object.defineProperty(navigator,'standalone'"));
        assertTrue(all.contains("window.matchMedia=function"));
        assertTrue(all.contains("'__BYTE_APP_VERSION__',{value:\"1.0.0\""));
        // The injected status-bar height is 0px for this view.
        assertTrue(all.contains("setProperty('--byte-status-bar-h','0px')"));
        assertFalse(all.contains("__byteDiagInstalled"));
        // diag=0 does not install the overlay; only the value 1 does.
        client().onPageFinished(view, "https://app.example/?diag=0");
        assertFalse(String.join("\n", view.scripts).contains("__byteDiagInstalled"));
        client().onPageFinished(view, "https://app.example/game?diag=1");
        // Only the newest script is checked, since the earlier page loads already added scripts
        // without the overlay.
        assertTrue(view.scripts.get(view.scripts.size() - 1).contains("__byteDiagInstalled"));
    }

    // 主框架加载失败显示本地错误页（转义、重试与首页链接）
    @Test
    public void mainFrameErrorShowsEscapedErrorPage() {
        launch();
        // The URL carries "<b>" to prove it is escaped, and -6 is passed through as the printed
        // error code.
        client().onReceivedError(webView, request("https://app.example/q?a=<b>", true), error(-6, "net::ERR_CONNECTION_REFUSED"));
        String html = errorPage();
        assertTrue(html.contains("页面加载失败 · Failed to load"));
        // The body lists the code, the description and the escaped URL on separate lines.
        assertTrue(html.contains("code: -6\nnet::ERR_CONNECTION_REFUSED\nhttps://app.example/q?a=&lt;b&gt;"));
        // The retry link points at the failed URL, escaped the same way, and the next line checks
        // the home link to START.
        assertTrue(html.contains("<a class=p href='https://app.example/q?a=&lt;b&gt;'>"));
        assertTrue(html.contains("<a href='" + START + "'>"));
        assertFalse(html.contains("<b>"));
    }

    // 错误页的分支：子框架错误忽略；403 单独文案；其它 4xx/5xx 通用文案；10 秒未开始加载显示超时页
    @Test
    public void errorPageBranches() {
        launch();
        // Errors for sub-frame requests, both network and HTTP, never replace the page; the null
        // check proves no error page was loaded.
        client().onReceivedError(webView, request("https://cdn.example/x.js", false), error(-2, "x"));
        client().onReceivedHttpError(webView, request("https://cdn.example/y.png", false),
            new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
        // A main-frame 403 gets its own text, checked below, instead of the generic failure page.
        client().onReceivedHttpError(webView, request(START, true),
            new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", Map.of(), null));
        assertTrue(errorPage().contains("Blocked (403)"));
        assertTrue(errorPage().contains("关闭 VPN"));
        // Other HTTP failures use the generic page showing the status code and reason phrase.
        client().onReceivedHttpError(webView, request(START, true),
            new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", Map.of(), null));
        assertTrue(errorPage().contains("Failed to load"));
        assertTrue(errorPage().contains("code: 502\nBad Gateway"));

        launch();
        // After 9 seconds without a page start there is still no error page; after 11 seconds in
        // total the timeout page appears with code -2, so the timer fires between those two
        // points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(errorPage().contains("code: -2\n加载超时"));

        launch();
        // onPageStarted cancels the timeout, so even 11 idle seconds leave no error page.
        client().onPageStarted(webView, START, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
    }

    // 文件选择以 1001 启动，选中的 Uri 或取消时的 null 交回页面
    @Test
    public void fileChooserHandsPickedUriOrNullBack() {
        launch();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Starts as an empty array so a null delivered on cancel can be told apart from no
        // delivery at all.
        AtomicReference<Uri[]> got = new AtomicReference<>(new Uri[0]);
        // Returning true means the activity keeps the callback and will answer it later.
        assertTrue(chrome().onShowFileChooser(webView, got::set, params));
        ShadowActivity.IntentForResult picker = shadowActivity().getNextStartedActivityForResult();
        assertEquals(1001, picker.requestCode);
        shadowActivity().receiveResult(picker.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://media/external/images/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/external/images/7")}, got.get());

        chrome().onShowFileChooser(webView, got::set, params);
        // A cancelled picker still answers the callback, with null, so the page is not left
        // waiting.
        shadowActivity().receiveResult(shadowActivity().getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got.get());
    }

    // 能后退就后退；到底弹窗，“返回首页”重载首页并在下次加载完成时清历史
    @Test
    public void backKeyGoesBackThenOffersHome() {
        launch();
        // When history allows going back, the back key calls goBack() once and no dialog is
        // needed.
        shadowOf(webView).setCanGoBack(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // Moving off START makes the next dialog use the "leave this page" title rather than the
        // exit title.
        webView.loadUrl("https://app.example/order/9");
        Dialog dlg = pressBackAtBottom();
        assertNotNull(findText(dlg.getWindow().getDecorView(), "离开当前页面？"));
        findText(dlg.getWindow().getDecorView(), "返回首页").performClick();
        assertFalse(dlg.isShowing());
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        // Choosing home reloads START but clears history only when the next onPageFinished
        // arrives, as the following two assertions show.
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
        client().onPageFinished(webView, START);
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertFalse(activity.isFinishing());
    }

    // 返回键的分支：首页标题不同；“取消”只关闭；“退出 App”结束 Activity
    @Test
    public void backDialogOnHomeCancelsOrExits() {
        launch();
        // On START the dialog asks whether to exit the app.
        Dialog dlg = pressBackAtBottom();
        assertNotNull(findText(dlg.getWindow().getDecorView(), "要退出 BYTE 吗？"));
        findText(dlg.getWindow().getDecorView(), "取消").performClick();
        assertFalse(dlg.isShowing());
        assertFalse(activity.isFinishing());
        // A second back press after cancel shows a new dialog; choosing exit finishes the
        // activity.
        dlg = pressBackAtBottom();
        findText(dlg.getWindow().getDecorView(), "退出 App").performClick();
        assertTrue(activity.isFinishing());
    }

    // 剪贴板桥写入系统剪贴板，空文本返回 false
    @Test
    public void clipboardBridgeCopiesText() {
        launch();
        MainActivity.CopyBridge bridge = (MainActivity.CopyBridge) shadowOf(webView).getJavascriptInterface("ByteShellClipboard");
        // A successful copy returns true and the text is the first item of the primary clip.
        assertTrue(bridge.copy("邀请码 A1B2"));
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 A1B2", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Empty and null text both return false and leave the earlier clip in place.
        assertFalse(bridge.copy(""));
        assertFalse(bridge.copy(null));
        assertEquals("邀请码 A1B2", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // 保存图片桥写入 MediaStore，文件名清洗并补 .png
    @Test
    public void saveImageBridgeWritesToMediaStore() {
        launch();
        MainActivity.SaveImageBridge bridge = (MainActivity.SaveImageBridge) shadowOf(webView).getJavascriptInterface("ByteShellSaveImage");
        // Traced through the assertion below: "../海报/1" becomes "__海报_1.png", so no slash survives
        // and .png is appended when the name has no extension.
        assertTrue(bridge.saveImage(PNG, "../海报/1"));
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("__海报_1.png", c.getString(0));
            assertEquals("image/png", c.getString(1));
        }
    }

    // 保存图片的错误分支：空输入与解不出图片的数据返回 false
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveImageBridgeRejectsBadInput() {
        launch();
        MainActivity.SaveImageBridge bridge = (MainActivity.SaveImageBridge) shadowOf(webView).getJavascriptInterface("ByteShellSaveImage");
        assertFalse(bridge.saveImage("", "a"));
        // Valid base64 whose bytes are not an image must return false.
        assertFalse(bridge.saveImage("data:image/png;base64,aGVsbG8gd29ybGQ=", "a"));
        assertTrue(bridge.saveImage(PNG, "a"));
    }

    // 分享图片桥写缓存文件，经 FileProvider 得到 content Uri，发起 ACTION_SEND 选择器
    @Test
    public void shareImageBridgeSendsFileProviderUri() {
        launch();
        MainActivity.ShareImageBridge bridge = (MainActivity.ShareImageBridge) shadowOf(webView).getJavascriptInterface("ByteShellShareImage");
        // The image is written to shared-images/card.png in the cache directory before sharing;
        // the extra text becomes EXTRA_TEXT.
        assertTrue(bridge.shareImage(PNG, "card", "来玩"));
        assertTrue(new File(activity.getCacheDir(), "shared-images/card.png").length() > 0);
        Intent send = chosen(shadowActivity().getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The stream Uri must come from a content provider with this authority, and its path must
        // end in the cached file name.
        assertEquals("bingo.byteapp.test.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/card.png"));
        assertEquals("来玩", send.getStringExtra(Intent.EXTRA_TEXT));
        // Empty image data returns false before any chooser is started.
        assertFalse(bridge.shareImage("", "card", null));
    }

    // renderer 退出后销毁 WebView、提示并重建 Activity；控制台消息进日志
    @Test
    public void rendererGoneRecreatesActivityAndConsoleGoesToLog() {
        launch();
        // Console messages are logged under the ByteShell tag as "LEVEL message @source:line".
        chrome().onConsoleMessage(new ConsoleMessage("boom", "https://app.example/app.js", 12, ConsoleMessage.MessageLevel.ERROR));
        assertTrue(ShadowLog.getLogsForTag("ByteShell").stream().anyMatch(l -> l.msg.equals("ERROR boom @https://app.example/app.js:12")));
        WebView old = webView;
        // Returning true reports the crash as handled; the old view is destroyed and a toast is
        // shown.
        assertTrue(client().onRenderProcessGone(old, null));
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals("页面已恢复", ShadowToast.getTextOfLatestToast());
        // The recreate runs only after the main looper is idled, so attach() must come after it to
        // find the new WebView.
        shadowOf(Looper.getMainLooper()).idle();
        attach();
        assertNotSame(old, webView);
        // The new activity starts from START instead of the page open when the renderer died.
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    // 生命周期的分支：暂停/恢复 WebView；内存低于 RUNNING_LOW 不清缓存；onDestroy 注销下载广播
    @Test
    public void lifecyclePausesTrimsAndUnregisters() {
        launch();
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        // MODERATE is below the threshold and leaves the cache alone; LOW clears the in-memory
        // cache only, with disk files kept.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertFalse(shadowOf(webView).didClearCacheIncludeDiskFiles());

        // An APK download is enqueued so a completion receiver is known to be registered before
        // the activity is torn down.
        client().shouldOverrideUrlLoading(webView, "https://app.example/app.apk");
        Application app = RuntimeEnvironment.getApplication();
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertFalse(shadowOf(app).getReceiversForIntent(done).isEmpty());
        controller.pause().stop().destroy();
        // After destroy no receiver for the completion broadcast remains on the application.
        assertTrue(shadowOf(app).getReceiversForIntent(done).isEmpty());
    }
}
