/*
 * Hosts one web app in a full-screen WebView and connects it to native Android features. onCreate
 * builds the view, registers three JavaScript bridges, installs the page and chrome clients, then
 * restores saved history or loads the start page under a ten-second stall timer. Every finished
 * page load gets the same script injections. Navigation goes through handleUrl, which keeps
 * on-site links in the WebView and sends other links, and APK downloads, to system apps. APK
 * installs run in a fixed order: DownloadManager enqueue, then the completion broadcast, then an
 * optional unknown-sources permission screen, then the system installer.
 */
package bingo.byteapp.test;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Activity-level state (webView, stall timer, pending download id, pending APK Uri, home-reset
 * flag) is shared by callbacks that all run on the main thread; only the nested bridges run
 * elsewhere.
 */
public class MainActivity extends Activity {

    /**
     * Shared by the Activity and the static nested bridges, so all logcat output from this screen
     * can be filtered by one tag.
     */
    private static final String TAG = "ByteShell";
    // 诊断开关：为 true 时每次页面加载完成都注入 JS 报错浮层；
    // 为 false 时只有 URL 带 diag=1 才注入。
    private static final boolean SHOW_PAGE_DIAG = false;
    /**
     * Loaded on a fresh start, by the Home button, and by error and timeout pages as their
     * fallback target.
     */
    private static final String START_URL = "https://app.example/";
    /**
     * A host is on-site when it equals this value exactly or ends with a dot plus this value, so
     * subdomains match but a host that only shares the trailing text without the dot does not.
     */
    private static final String APP_HOST = "app.example";
    /**
     * Request codes let onActivityResult tell a file-chooser result apart from a return from the
     * unknown-sources settings screen.
     */
    private static final int REQ_FILE_CHOOSER = 1001;
    private static final int REQ_INSTALL_PERMISSION = 1002;

    // 保存图片缺少 WRITE_EXTERNAL_STORAGE 权限时的申请码（仅 API <=28 使用）。
    private static final int REQ_SAVE_IMAGE_PERMISSION = 1003;

    // 加载超时：10 秒
    private static final long LOAD_STALL_TIMEOUT_MS = 10_000L;

    // 进程启动时间——用于启动耗时诊断埋点。
    private static final long PROCESS_START_MS = System.currentTimeMillis();
    /**
     * Prefix that bootLog puts inside square brackets, so startup timing lines can be grepped
     * apart from other output under TAG.
     */
    private static final String BOOT_TAG = "BOOT";

    /**
     * Becomes null after the renderer dies or in onDestroy, which is why almost every method
     * checks it before use.
     */
    private WebView webView;
    /**
     * At most one chooser callback is pending; it must receive exactly one onReceiveValue call,
     * either the picked Uris or null.
     */
    private ValueCallback<Uri[]> filePathCallback;

    // 页面开始加载标志，用于判断加载是否超时
    private boolean pageStartedReceived = false;
    /**
     * The currently posted stall check, or null; it is kept so cancelStallTimer can remove exactly
     * that Runnable.
     */
    private Runnable stallTimeoutTask;

    // 退出选择弹窗引用，避免重复弹出
    private Dialog exitChoiceDialog;

    // APK 下载完成监听：首次开始下载时注册，onDestroy 注销
    private long pendingDownloadId = -1L;
    /**
     * pendingDownloadId holds only the most recent APK download, so an earlier APK still in
     * progress will not start the installer. The registered flag stops a second registerReceiver
     * call and guards unregisterReceiver in onDestroy.
     */
    private boolean installReceiverRegistered = false;
    private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Every completed download in the system triggers this broadcast, so the id is compared
        // and only the tracked APK download goes on to the install flow.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        if (id == pendingDownloadId) onApkDownloaded(id);
      }
    };
    // "返回首页"之后的那次 onPageFinished 用来 clearHistory，避免首页本身变成可回退的一页。
    private boolean pendingHomeReset = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured right after super.onCreate so the first boot log can show how long the process
        // ran before this Activity was created.
        onCreateMs = System.currentTimeMillis();
        bootLog("onCreate 开始（进程已启动 " + (onCreateMs - PROCESS_START_MS) + "ms）");

        // 系统栏底色与页面背景一致。
        getWindow().setStatusBarColor(Color.parseColor("#07080d"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.parseColor("#07080d"));
        }

        // 仅 debug 包允许远程调试 WebView。
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Constructing the first WebView loads the browser engine, so this timing separates that
        // cost from the rest of setup.
        long wvStart = System.currentTimeMillis();
        webView = new WebView(this);
        webViewInitMs = System.currentTimeMillis() - wvStart;
        bootLog("WebView 初始化完成，耗时 " + webViewInitMs + "ms（进程启动后 " + (System.currentTimeMillis() - PROCESS_START_MS) + "ms）");
        // WebView 背景与根容器同色，页面渲染前不露白。
        webView.setBackgroundColor(Color.parseColor("#07080d"));
        // 原生剪贴板桥
        webView.addJavascriptInterface(new CopyBridge(this), "ByteShellClipboard");
        // 保存图片到相册的桥
        webView.addJavascriptInterface(new SaveImageBridge(this), "ByteShellSaveImage");
        // 分享图片的桥（FileProvider + ACTION_SEND）
        webView.addJavascriptInterface(new ShareImageBridge(this), "ByteShellShareImage");

        // 内容铺到系统栏下方，顶部安全区由根容器的 padding 让出（见 applySafeInsets）。
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // The container, not the WebView, takes the top padding, so page content starts below the
        // status bar while the matching background fills the inset.
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.parseColor("#07080d"));
        // 兜底 top padding：拿不到真实 inset 时先用状态栏高度资源值。
        final int fallbackTop = getStatusBarHeightPx();
        // Applied before any insets arrive, so the first frame is not drawn under the status bar.
        container.setPadding(0, fallbackTop, 0, 0);
        // The insets are returned unconsumed so that child views still receive them.
        container.setOnApplyWindowInsetsListener((v, insets) -> {
            applySafeInsets(v, insets, fallbackTop);
            return insets;
        });
        // 首次布局后再按根 insets 补一次。
        container.post(() -> {
            // getRootWindowInsets is null until the view is attached, which is why this runs in a
            // post after the first layout pass.
            WindowInsets wi = container.getRootWindowInsets();
            if (wi != null) applySafeInsets(container, wi, fallbackTop);
        });
        container.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);

        // These settings must be in place before the first loadUrl; text zoom is fixed at 100 so
        // the system font size does not rescale the page layout.
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s.setOffscreenPreRaster(false);
        }
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // 把 WebView 默认 UA 改成普通 Chrome UA（去掉 WebView 标识）。
        String defUa = s.getUserAgentString();
        // Returns null when no Chrome version can be found, and then the WebView keeps its default
        // user agent.
        String browserUa = toBrowserUserAgent(defUa);
        if (browserUa != null) {
            s.setUserAgentString(browserUa);
            bootLog("UA 已对齐系统 Chrome：" + browserUa);
        } else {
            // 解析不出 Chrome 版本就保留默认 UA。
            bootLog("UA 保持 WebView 默认（未能解析 Chrome 版本）：" + defUa);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
        bootLog("WebSettings 配置完成（进程启动后 " + (System.currentTimeMillis() - PROCESS_START_MS) + "ms）");

        // Cookie 需在 loadUrl 前启用
        long cookieStart = System.currentTimeMillis();
        // CookieManager is a process-wide singleton; third-party cookie acceptance is set per
        // WebView instance.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);
        bootLog("CookieManager 设置完成，耗时 " + (System.currentTimeMillis() - cookieStart) + "ms（进程启动后 " + (System.currentTimeMillis() - PROCESS_START_MS) + "ms）");

        // Both shouldOverrideUrlLoading overloads delegate to handleUrl, so old and new WebView
        // versions apply the same routing rules.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // This flag is what the pending stall Runnable reads; setting it and cancelling
                // the timer together means a slow server that starts responding never gets the
                // timeout page.
                pageStartedReceived = true;
                // 页面开始加载，取消超时定时器
                cancelStallTimer();
                bootLog("HTML 开始加载（进程启动后 " + (System.currentTimeMillis() - PROCESS_START_MS) + "ms）");
            }

            /** 首个可见帧已提交。 */
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                bootLog("首帧可见（进程启动后 " + (System.currentTimeMillis() - PROCESS_START_MS) + "ms）");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                cancelStallTimer();
                bootLog("页面加载完成（进程启动后 " + (System.currentTimeMillis() - PROCESS_START_MS) + "ms）");
                // These run after every main-frame load, because each new document starts with a
                // fresh window and loses earlier injections.
                injectStandaloneFlag(view);
                injectAppVersion(view);
                injectStatusBarHeight(view);
                // JS 报错浮层：打开诊断开关或 URL 带 diag=1 时注入。
                if (SHOW_PAGE_DIAG || hasDiagParam(url)) injectErrorReporter(view);
                // 只有"返回首页"之后的这次加载才清历史；普通业务跳转要保留返回栈。
                if (pendingHomeReset) {
                    // The flag is cleared before clearHistory, so only the first load after
                    // pressing Home wipes the back stack.
                    pendingHomeReset = false;
                    view.clearHistory();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // 只处理主框架的加载失败
                if (request == null || !request.isForMainFrame()) return;
                // A failure also counts as a response, so the stall timer is stopped to keep it
                // from replacing this error page.
                cancelStallTimer();
                // 取错误码/描述失败时用默认值
                int code = -1;
                String desc = "";
                // If reading the error throws, code stays -1 and desc stays empty; showErrorPage
                // later turns the empty text into its default message.
                try { code = error.getErrorCode(); desc = String.valueOf(error.getDescription()); } catch (Exception ignored) {}
                String url = String.valueOf(request.getUrl());
                android.util.Log.e(TAG, "onReceivedError code=" + code + " desc=" + desc + " url=" + url);
                showErrorPage(code, desc, url);
            }

            /** 主框架 HTTP 4xx/5xx 时显示失败页 */
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request == null || !request.isForMainFrame() || response == null) return;
                int status = response.getStatusCode();
                // Any status of 400 or more replaces the page; for example a 403 gets the
                // firewall-specific explanation and a 502 gets the generic retry text.
                if (status >= 400) {
                    android.util.Log.e(TAG, "onReceivedHttpError status=" + status + " url=" + request.getUrl());
                    showErrorPage(status, response.getReasonPhrase(), String.valueOf(request.getUrl()));
                }
            }

            /**
             * renderer 进程退出时销毁旧 WebView 并重建 Activity；返回 true 避免应用随之崩溃。
             */
            @Override
            public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail d) {
                android.util.Log.w(TAG, "WebView render process gone, crashed=" + (d != null && d.didCrash()));
                // A WebView whose renderer is gone cannot be reused, so it is detached and
                // destroyed first. During recreate, onSaveInstanceState sees a null webView and
                // saves no history, so the new onCreate finds nothing to restore and loads
                // START_URL.
                if (webView != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                    webView.destroy();
                    webView = null;
                }
                Toast.makeText(getApplicationContext(), "页面已恢复", Toast.LENGTH_SHORT).show();
                // Returning true tells the system the app handled the renderer exit, so the
                // process is not killed along with the renderer.
                recreate();
                return true;
            }

            /** 旧版错误回调：不处理，主框架错误由上面的重载负责。 */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // Any earlier request still waiting is answered with null first, so the page never
                // waits forever on a chooser that was replaced.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = cb;
                try {
                    Intent intent = params.createIntent();
                    startActivityForResult(intent, REQ_FILE_CHOOSER);
                } catch (Exception e) {
                    // If no chooser can be launched, the callback is dropped and false is
                    // returned, so WebView itself cancels the file input.
                    filePathCallback = null;
                    return false;
                }
                return true;
            }

            /** 把页面的 console 日志打进 logcat。 */
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true keeps the message from also being printed by WebView's default
                // console logging.
                if (cm == null) return false;
                String msg = cm.messageLevel() + " " + cm.message() + " @" + cm.sourceId() + ":" + cm.lineNumber();
                if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    android.util.Log.e(TAG, msg);
                } else {
                    android.util.Log.i(TAG, msg);
                }
                return true;
            }
        });

        // 页面触发的下载交给 DownloadManager
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Page downloads are routed by the server's file name and MIME type; only APKs reached
            // through handleUrl get the fixed name used there.
            String fileName = guessFileName(url, contentDisposition);
            startDownload(url, fileName, mimeType);
        });

        bootLog("WebViewClient 设置完成（进程启动后 " + (System.currentTimeMillis() - PROCESS_START_MS) + "ms）");
        // 有保存的页面栈就恢复，否则加载首页。
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            // restoreState returns null when the bundle has no WebView history, and then the else
            // branch loads the start page instead.
            bootLog("恢复页面栈（进程启动后 " + (System.currentTimeMillis() - PROCESS_START_MS) + "ms）");
        } else {
            bootLog("即将 loadUrl（进程启动后 " + (System.currentTimeMillis() - PROCESS_START_MS) + "ms）");
            // The timer is armed before loadUrl so that a request that never gets a response still
            // falls back to the timeout page.
            startStallTimer();
            webView.loadUrl(START_URL);
            bootLog("loadUrl 已返回（进程启动后 " + (System.currentTimeMillis() - PROCESS_START_MS) + "ms）");
        }
    }

    /** 返回 false 表示由 WebView 自己加载；true 表示已拦截处理 */
    private boolean handleUrl(String url) {
        // An empty URL is treated as handled, so the navigation is silently dropped.
        if (TextUtils.isEmpty(url)) return true;
        // Traces: an https link on an on-site host ending in .apk is downloaded; an http link to
        // that same .apk falls through to the external chooser; any on-site link not ending in
        // .apk stays in the WebView; every other host or scheme opens through the chooser.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // 电话 / 邮件 / 短信交给系统应用
        if ("tel".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme) || "sms".equalsIgnoreCase(scheme)) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(Intent.createChooser(i, "打开链接"));
            } catch (Exception e) {
                Toast.makeText(this, "没有可处理该链接的应用", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        // blob: / data: 链接不在应用内处理，只提示用户去浏览器下载。
        if ("blob".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)) {
            android.util.Log.w(TAG, "non-http download scheme: " + scheme);
            Toast.makeText(this, "该文件请在浏览器中打开下载", Toast.LENGTH_SHORT).show();
            return true;
        }
        // http/https：站内 https 的 APK 走下载，站内域名由 WebView 加载
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            String host = uri.getHost();
            if (host != null && (host.equals(APP_HOST) || host.endsWith("." + APP_HOST))) {
                // The test is on the whole URL string, so an APK link with a query string such as
                // "?v=2" does not end in .apk and is loaded in the WebView instead.
                if (url.endsWith(".apk")) {
                    if ("https".equalsIgnoreCase(scheme)) {
                        startDownload(url, "byte-android.apk", "application/vnd.android.package-archive");
                        return true;
                    }
                } else {
                    // Returning false lets the WebView load the link itself and keeps it in the
                    // back stack.
                    return false;   // 主 webview 加载
                }
            }
        }
        // 非站内链接：交给外部应用
        try {
            // Wrapping the intent in a chooser means the user picks an app each time; if no app
            // can open the link, a toast appears instead of a crash.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "在浏览器中打开"));
        } catch (Exception e) {
            Toast.makeText(this, "无法打开该链接", Toast.LENGTH_SHORT).show();
        }
        // True is returned even when starting the external app failed, so the WebView never tries
        // to load the URL itself.
        return true;
    }

    /**
     * 用 DownloadManager 下载到公共 Download 目录；APK 的完成广播由 installReceiver 接收后进入安装流程。
     */
    private void startDownload(String url, String fileName, String mimeType) {
        // Any exception from building or enqueuing the request, such as a URL DownloadManager
        // rejects, is shown to the user as a toast.
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // 下载中和完成后都显示通知
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            req.setTitle(fileName);
            req.setMimeType(mimeType);
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                // The id is needed later to match the completion broadcast and to query the
                // download's status.
                long id = dm.enqueue(req);
                // A download counts as an APK if either the MIME type or the file name says so,
                // and only then is it tracked for installation.
                if ("application/vnd.android.package-archive".equals(mimeType) || fileName.endsWith(".apk")) pendingDownloadId = id;
                // 首次下载时注册完成广播监听
                if (!installReceiverRegistered) {
                    // Registered lazily the first time a download starts, and only once, as the
                    // flag prevents duplicate registrations.
                    IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    // Android 13+ 动态注册需显式声明导出标志；完成广播由系统下载服务发出。
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(installReceiver, f, Context.RECEIVER_EXPORTED);
                    } else {
                        registerReceiver(installReceiver, f);
                    }
                    installReceiverRegistered = true;
                }
                Toast.makeText(this, "开始下载 " + fileName, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "下载失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** DownloadManager 完成回调——确认下载成功后唤起系统安装器。 */
    private void onApkDownloaded(long downloadId) {
        // Reached from installReceiver on the main thread; a failed or unfinished download shows a
        // toast and stops here without prompting for install.
        try {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return;
            Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
            Uri apkUri = null;
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // getColumnIndex returns -1 if the column is missing, which makes getInt
                        // throw; the outer catch then reports the install failure.
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // 安装器只能读 content:// Uri；file:// 会被 FileUriExposedException 拦下。
                            apkUri = dm.getUriForDownloadedFile(downloadId);
                        } else {
                            Toast.makeText(this, "APK 下载未完成", Toast.LENGTH_SHORT).show();
                        }
                    }
                } finally {
                    c.close();
                }
            }
            if (apkUri != null) {
                // Stored before the permission check so onActivityResult can continue the install
                // after the user returns from the settings screen.
                pendingApkUri = apkUri;
                if (canInstallApk()) {
                    launchInstall(apkUri);
                } else {
                    Toast.makeText(this, "请允许本应用安装 APK，然后会自动继续", Toast.LENGTH_LONG).show();
                    // Opens this package's own "install unknown apps" toggle; the result comes
                    // back under REQ_INSTALL_PERMISSION.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQ_INSTALL_PERMISSION);
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "onApkDownloaded: " + e.getMessage());
            Toast.makeText(this, "安装失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Android 8 以下无需单独授权；8+ 查询是否已允许安装未知来源应用。 */
    private boolean canInstallApk() {
        // Before Android 8 this per-app permission does not exist, so install attempts always go
        // ahead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        return getPackageManager().canRequestPackageInstalls();
    }

    /** 等待安装授权期间暂存的 APK Uri */
    private Uri pendingApkUri;

    /**
     * Any failure to open the installer is logged and the user is pointed to the download
     * notification, which can open the same file.
     */
    private void launchInstall(Uri uri) {
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // 授予安装器读取该 Uri 的权限，并在新任务中打开。
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        } catch (Exception e) {
            android.util.Log.e(TAG, "launchInstall: " + e.getMessage());
            Toast.makeText(this, "无法打开安装包，请在通知栏点击下载完成通知手动安装", Toast.LENGTH_LONG).show();
        }
    }

    /** 从 Content-Disposition 或 URL path 猜文件名 */
    private String guessFileName(String url, String cd) {
        // Example: a header of attachment; filename="report.pdf" splits after "filename=", and
        // removing quotes and semicolons leaves report.pdf.
        if (!TextUtils.isEmpty(cd)) {
            // Only the first "filename=" is used; everything after it, including later parameters,
            // stays in the candidate before the quotes and semicolons are removed.
            String[] parts = cd.split("filename=", 2);
            if (parts.length > 1) {
                String n = parts[1].replace("\"", "").replace(";", "").trim();
                if (!TextUtils.isEmpty(n)) return n;
            }
        }
        int q = url.indexOf('?');
        String path = q > 0 ? url.substring(0, q) : url;
        int slash = path.lastIndexOf('/');
        // download.bin is used only when the path has no slash at all; a path ending in "/" gives
        // an empty name.
        return slash >= 0 ? path.substring(slash + 1) : "download.bin";
    }

    /**
     * Called by the main-frame error callbacks and by the stall timer; it does nothing once
     * webView is gone.
     */
    private void showErrorPage(int code, String desc, String url) {
        if (webView == null) return;
        if (TextUtils.isEmpty(desc)) desc = "未知错误";
        // An empty URL falls back to START_URL, which becomes both the page's base URL and the
        // retry target.
        if (TextUtils.isEmpty(url)) url = START_URL;
        // 重试链接只指向 http(s) 地址，否则回到首页
        String retryUrl = url.startsWith("http") ? url : START_URL;
        // 403 单独提示被站点拦截，其余提示重试。
        String reason;
        String hint;
        // Only 403 gets a specific cause and steps to try; every other code, including -1 for
        // unknown errors and -2 for the stall timeout, shares the generic retry message.
        if (code == 403) {
            reason = "当前网络出口被站点防火墙拦截（常见于 VPN / 代理 / 公共 WiFi）。";
            hint = "请尝试：① 关闭 VPN 后重试；② 切换到手机流量或其它网络；③ 仍不行请联系客服并提供下方地址。";
        } else {
            reason = "网络异常或站点暂时不可用。下面是错误码与失败地址，重试通常能恢复。";
            hint = "";
        }
        // The title and all dynamic text go through escapeHtml before being placed in the markup;
        // START_URL is a constant and is inserted as-is.
        String title = code == 403 ? "访问被站点安全策略拦截 · Blocked (403)" : "页面加载失败 · Failed to load";
        String html = "<!doctype html><html><head>"
            + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
            + "<style>"
            + "html,body{margin:0;height:100%;background:#07080d;color:#e8eaf0;font:14px/1.6 -apple-system,BlinkMacSystemFont,'PingFang SC',sans-serif}"
            + ".box{min-height:100%;display:flex;align-items:center;justify-content:center;padding:24px 18px;box-sizing:border-box}"
            + ".card{max-width:520px;width:100%;border:1px solid #2a2d3a;border-radius:14px;background:#12131a;padding:20px}"
            + "h1{font-size:16px;margin:0 0 8px}"
            + ".muted{color:#9aa0b4;font-size:13px;margin:0 0 14px}"
            + "code{display:block;font-size:12px;color:#ff8f8f;background:#1b1220;border:1px solid #3a2130;border-radius:8px;padding:8px 10px;word-break:break-all;white-space:pre-wrap;max-height:180px;overflow:auto}"
            + "a{display:inline-block;margin:14px 8px 0 0;padding:8px 14px;border-radius:8px;text-decoration:none;font-size:13px;border:1px solid #32364a;background:#1b1e2a;color:#e8eaf0}"
            + "a.p{background:#2f6bff;border-color:#2f6bff;color:#fff}"
            + "</style></head><body><div class=box><div class=card>"
            + "<h1>" + escapeHtml(title) + "</h1>"
            + "<p class=muted>" + escapeHtml(reason + (hint.isEmpty() ? "" : hint)) + "</p>"
            + "<code>" + escapeHtml("code: " + code + "\n" + desc + "\n" + url) + "</code>"
            + "<a class=p href='" + escapeHtml(retryUrl) + "'>重试 / Retry</a>"
            + "<a href='" + START_URL + "'>回首页 / Home</a>"
            + "</div></div></body></html>";
        // Using the failing URL as base URL makes it the entry shown for this page, so the back
        // button and the retry link relate to the address that failed.
        webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
    }

    /** HTML 转义，给 showErrorPage 用 */
    private static String escapeHtml(String s) {
        // & must be replaced first; otherwise the ampersands added by the later replacements would
        // be escaped again, turning "<" into "&amp;lt;".
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    /**
     * 按 WebView 默认 UA 中的 Chrome 主版本和 Android 版本拼出普通 Chrome UA
     * （不含 "; wv" 与 "Version/x.y"）。解析不出 Chrome 版本返回 null，调用方保留默认 UA。
     */
    private static String toBrowserUserAgent(String defaultUa) {
        // Example: a default agent containing "Android X.Y; …; wv)", "Version/4.0" and
        // "Chrome/N.a.b.c Mobile Safari/537.36" becomes "Mozilla/5.0 (Linux; Android X.Y; K)
        // AppleWebKit/537.36 (KHTML, like Gecko) Chrome/N.0.0.0 Mobile Safari/537.36".
        if (TextUtils.isEmpty(defaultUa)) return null;
        java.util.regex.Matcher cm = java.util.regex.Pattern.compile("Chrome/(\\d+)").matcher(defaultUa);
        if (!cm.find()) return null;
        // Used when the default agent has no "Android <number>" token, so the result always has an
        // Android segment.
        String android = "Android 10";
        java.util.regex.Matcher am = java.util.regex.Pattern.compile("Android\\s+[\\d.]+").matcher(defaultUa);
        if (am.find()) android = am.group();
        // Devices whose default agent lacks "Mobile", such as tablets, get the desktop-style
        // "Safari/537.36" ending.
        boolean mobile = defaultUa.contains("Mobile");
        return "Mozilla/5.0 (Linux; " + android + "; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/"
            + cm.group(1) + ".0.0.0 " + (mobile ? "Mobile Safari/537.36" : "Safari/537.36");
    }


    /** 读取 versionName，注入给前端作为版本标识。读不到返回空串。 */
    private String appVersionName() {
        try {
            // Any NameNotFoundException, or a null versionName, gives an empty string, and then
            // injectAppVersion skips injection.
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 读取状态栏像素高度作为兜底值；拿到真实 inset 后由 applySafeInsets 覆盖。
     */
    private int getStatusBarHeightPx() {
        // Returns 0 if the framework resource cannot be found, so the container then starts
        // without top padding until real insets arrive.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) return getResources().getDimensionPixelSize(id);
        return 0;
    }

    /**
     * 把顶部 system bars + cutout inset 设为根容器的 top padding，让 WebView 避开状态栏。
     *
     * - API 30+：WindowInsets.Type（systemBars + displayCutout）
     * - API <30：getSystemWindowInsetTop
     * - inset <= 0 时用 fallbackTop
     */
    private void applySafeInsets(View container, WindowInsets insets, int fallbackTop) {
        int top;
        // On API 30+ the cutout inset is combined with the system bars, so a notch taller than the
        // status bar still pushes content down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets mask = insets.getInsets(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            top = mask.top;
        } else {
            top = insets.getSystemWindowInsetTop();
        }
        // A top inset of 0 (for example when insets are not yet known) keeps the status-bar
        // fallback, so the WebView is never moved up under the bar.
        int topPad = top > 0 ? top : fallbackTop;
        // setPadding triggers a relayout, and the inset listener can run repeatedly, so padding is
        // only changed when the value really differs.
        if (container.getPaddingTop() != topPad)
            container.setPadding(0, topPad, 0, 0);
    }

    /**
     * 把前端的 CSS 变量 `--byte-status-bar-h` 置为 0px——状态栏高度已由根容器 padding 让出。
     */
    private void injectStatusBarHeight(WebView view) {
        // Errors are swallowed inside the script, so a page without a documentElement style does
        // not log an exception.
        String js =
            "(function(){try{"
            + "document.documentElement.style.setProperty('--byte-status-bar-h','0px');"
            + "}catch(e){}})();";
        view.evaluateJavascript(js, null);
    }

    /**
     * 把原生 versionName 注入为 window.__BYTE_APP_VERSION__，每次页面加载完成都注入。
     */
    private void injectAppVersion(WebView view) {
        // An empty version means nothing is defined, and the page then sees
        // window.__BYTE_APP_VERSION__ as undefined.
        String v = appVersionName();
        if (v.isEmpty()) return;
        // 转义反斜杠和双引号后放进 JS 字符串字面量
        String safe = v.replace("\\", "\\\\").replace("\"", "\\\"");
        // Example: a versionName of 1.2"b becomes "1.2\"b" in the script. configurable:true lets a
        // later injection in the same document redefine the property instead of throwing.
        String js =
            "(function(){try{"
            + "Object.defineProperty(window,'__BYTE_APP_VERSION__',{value:\"" + safe + "\",configurable:true});"
            + "}catch(e){}})();";
        view.evaluateJavascript(js, null);
    }

    private static boolean hasDiagParam(String url) {
        if (TextUtils.isEmpty(url)) return false;
        Uri u = Uri.parse(url);
        // Only an exact value of "1" turns diagnostics on; "diag=true" or a diag key with no value
        // leaves them off.
        String d = u.getQueryParameter("diag");
        return "1".equals(d);
    }

    /** 注入 navigator.standalone=true，并让 matchMedia('display-mode: standalone') 返回匹配，
     *  使页面按独立应用模式运行。每次 onPageFinished 执行，已打补丁则跳过。 */
    private void injectStandaloneFlag(WebView view) {
        // The substring test needs the exact text "display-mode: standalone" with one space, so a
        // query written as "(display-mode:standalone)" still goes to the real matchMedia. The fake
        // result always matches and ignores listeners, so change events never fire.
        String js =
            "(function(){try{"
            + "try{Object.defineProperty(navigator,'standalone',{value:true,configurable:true});}catch(e){}"
            // matchMedia 已打过补丁则跳过
            + "if(window.__byteMMPatched)return;"
            + "var orig=window.matchMedia;"
            + "if(typeof orig!=='function')return;"
            + "window.__byteMMPatched=true;"
            + "var fake=function(q){return{matches:true,media:String(q),onchange:null,"
            + "addListener:function(){},removeListener:function(){},addEventListener:function(){},removeEventListener:function(){},dispatchEvent:function(){return false;}};};"
            + "window.matchMedia=function(q){if(String(q).indexOf('display-mode: standalone')>=0)return fake(q);return orig.apply(window,arguments);};"
            + "}catch(e){}})();";
        view.evaluateJavascript(js, null);
    }

    /**
     * Idempotent per document through __byteDiagInstalled. Duplicate messages are merged by exact
     * text: the same error thrown three times shows as one line starting with "x3". Each line is
     * cut to 300 characters. The close button removes the box, and the next new error builds a
     * fresh one. console.error keeps calling the original after recording.
     */
    private void injectErrorReporter(WebView view) {
        // 在页面顶部建立一个红色浮层，收集运行时 JS 错误。
        String js =
            "(function(){try{if(window.__byteDiagInstalled){return;}window.__byteDiagInstalled=true;"
            + "var box=null,closeBtn=null,list=[],index={},quiet=0;"
            + "function ensure(){if(box)return;"
            + "box=document.createElement('div');"
            + "box.style.cssText='position:fixed;left:0;right:0;top:0;z-index:2147483647;background:#7a1220;color:#fff;font:11px/1.45 -apple-system,sans-serif;padding:6px 30px 6px 8px;white-space:pre-wrap;word-break:break-word;max-height:38%;overflow:auto;box-shadow:0 2px 8px rgba(0,0,0,.6)';"
            + "closeBtn=document.createElement('span');closeBtn.textContent='\\u00d7';"  // '×' U+00D7
            + "closeBtn.style.cssText='position:absolute;right:9px;top:0;font-size:18px;padding:2px 4px';"
            + "closeBtn.onclick=function(){if(box&&box.parentNode){box.parentNode.removeChild(box);}box=null;};"
            + "box.appendChild(closeBtn);(document.body||document.documentElement).appendChild(box);}"
            // 每行一个 DOM 节点，用 textContent 写入。
            + "function line(txt,dim){var d=document.createElement('div');d.textContent=txt;"
            + "if(dim){d.style.cssText='opacity:.75';}box.appendChild(d);}"
            // 相同错误合并计数，最多显示 5 类，其余及跨域脚本错误只显示数量。
            + "function paint(){if(!box)return;"
            + "while(box.lastChild&&box.lastChild!==closeBtn){box.removeChild(box.lastChild);}"
            + "var shown=0,i;for(i=0;i<list.length&&shown<5;i++,shown++){"
            + "line((list[i].n>1?('x'+list[i].n+' '):'')+list[i].msg.slice(0,300));}"
            + "var hidden=list.length-shown;"
            + "if(hidden>0||quiet>0){var s='';"
            + "if(hidden>0){s+=('还有 '+hidden+' 类错误');}"
            + "if(quiet>0){s+=(s?'；':'')+quiet+' 条跨域脚本错误已折叠';}"
            + "line(s,1);}}"
            + "function add(msg){try{msg=String(msg==null?'':msg);if(!msg)return;"
            // 跨域 "Script error." 没有正文，只计数
            + "if(/^script error\\.?$/i.test(msg.replace(/^JS ERROR:\\s*/i,''))){"
            + "quiet++;if(box)paint();return;}"
            + "var it=index[msg];if(it){it.n++;}else{it={msg:msg,n:1};index[msg]=it;list.push(it);}"
            + "ensure();paint();}catch(e){}}"
            // 1）window error 事件
            + "window.addEventListener('error',function(e){try{"
            + "var m=(e&&(e.message||(e.error&&e.error.message)))||'script error';"
            + "var st=(e&&e.error&&e.error.stack)||'';"
            + "var where=(e&&e.filename)?(' @ '+String(e.filename).split('/').pop()+':'+e.lineno):'';"
            + "var head='JS ERROR: '+m+where;"
            + "if(st){var l2=String(st).split('\\n')[1];if(l2){head+=' | '+l2;}}"
            + "add(head);"
            + "}catch(x){}},true);"
            // 2）未处理的 Promise rejection
            + "window.addEventListener('unhandledrejection',function(e){try{"
            + "var r=e&&e.reason;var m=(r&&(r.message||r))||'unhandled rejection';"
            + "add('PROMISE: '+m);"
            + "}catch(x){}},true);"
            // 3）拦截 console.error
            + "try{var ce=console.error;console.error=function(){try{"
            + "add('console: '+Array.prototype.slice.call(arguments).map(function(a){return(a&&(a.message||a))||'';}).join(' '));"
            + "}catch(x){}return ce.apply(console,arguments);};}catch(x){}"
            + "}catch(x){}})();";
        // The callback is null because the script returns nothing the native side uses.
        view.evaluateJavascript(js, null);
    }

    // 文件选择结果回传给页面；安装未知来源应用授权后继续安装
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch depends on its request code, so results from other requests fall through
        // untouched.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser, or one returning no data, answers the page with null, which clears
        // the pending file input.
        if (requestCode == REQ_FILE_CHOOSER && filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                if (!TextUtils.isEmpty(dataString)) results = new Uri[]{Uri.parse(dataString)};
                // 多选时文件在 ClipData 里
                else if (data.getClipData() != null) {
                    ClipData clip = data.getClipData();
                    // Multi-select results have no single data string, so every ClipData item's
                    // Uri is copied in order.
                    results = new Uri[clip.getItemCount()];
                    for (int i = 0; i < results.length; i++) results[i] = clip.getItemAt(i).getUri();
                }
            }
            // The callback is cleared right after it is answered, because WebView accepts only one
            // answer per chooser request.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
        if (requestCode == REQ_INSTALL_PERMISSION) {
            // The stored Uri is used once and cleared, so returning from settings a second time
            // does not start the installer again.
            if (canInstallApk() && pendingApkUri != null) {
                launchInstall(pendingApkUri);
                pendingApkUri = null;
            } else if (!canInstallApk()) {
                Toast.makeText(this, "未获授权，可在通知栏点击下载完成通知安装", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // With the WebView gone the key goes to the default handler, which finishes the Activity.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && webView != null) {
            // Page history is stepped back one entry at a time; the choice dialog appears only
            // after the history runs out.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            // 无法再后退时弹出选择：返回首页 / 取消 / 退出
            showExitChoiceDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 返回键到底时的选择弹窗：返回首页、取消或退出 App。 */
    private void showExitChoiceDialog() {
        // A back press while the dialog is open does nothing, so repeated presses never stack
        // dialogs.
        if (exitChoiceDialog != null && exitChoiceDialog.isShowing()) return;

        // Being on the home page changes only the title and message text; all three buttons are
        // always offered.
        boolean onHome = isHomeUrl(webView.getUrl());
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, dp(14));
        GradientDrawable bg = new GradientDrawable();
        // 深色圆角面板
        bg.setColor(0xFF14151A);
        bg.setCornerRadius(dp(20));
        root.setBackground(bg);

        TextView title = new TextView(this);
        title.setText(onHome ? "要退出 BYTE 吗？" : "离开当前页面？");
        title.setTextColor(0xFFECECF1);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView msg = new TextView(this);
        msg.setText(onHome
            ? "你可以返回首页继续逛，或直接退出。"
            : "返回首页会清掉当前页面的返回栈。");
        msg.setTextColor(0xFF9A9AA3);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        msg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = dp(8);
        msg.setLayoutParams(msgLp);
        root.addView(msg);

        // 按钮栈：主按钮 → 取消 → 退出 App，从上到下依次弱化。
        TextView btnHome = makeDialogButton("返回首页", 0xFF6068EB, 0xFFFFFFFF);
        LinearLayout.LayoutParams lpHome = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        lpHome.topMargin = dp(20);
        btnHome.setLayoutParams(lpHome);
        btnHome.setOnClickListener(v -> {
            dlg.dismiss();
            // The flag makes the next onPageFinished clear history, so after returning home the
            // back key reaches this dialog instead of the old pages.
            pendingHomeReset = true;
            // The Home load gets the same stall protection as the first launch.
            startStallTimer();
            webView.loadUrl(START_URL);
        });
        root.addView(btnHome);

        TextView btnCancel = makeDialogButton("取消", 0xFF23242C, 0xFFECECF1);
        LinearLayout.LayoutParams lpCancel = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        lpCancel.topMargin = dp(10);
        btnCancel.setLayoutParams(lpCancel);
        btnCancel.setOnClickListener(v -> dlg.dismiss());
        root.addView(btnCancel);

        // A fill color of 0 is fully transparent, so the exit button shows only red text.
        TextView btnExit = makeDialogButton("退出 App", 0, 0xFFEF4444);
        LinearLayout.LayoutParams lpExit = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        lpExit.topMargin = dp(6);
        btnExit.setLayoutParams(lpExit);
        // finish() closes only this Activity; onDestroy then unregisters the receiver and destroys
        // the WebView.
        btnExit.setOnClickListener(v -> {
            dlg.dismiss();
            finish();
        });
        root.addView(btnExit);

        dlg.setContentView(root);
        // Tapping outside only dismisses the dialog; the user stays on the current page.
        dlg.setCanceledOnTouchOutside(true);

        Window window = dlg.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int width = (int) (screenW * 0.86f);
            // Width is 86% of the screen, capped at 360dp: on a 1080px screen at density 3 this
            // gives 928px, below the 1080px cap.
            window.setLayout(width > dp(360) ? dp(360) : width, ViewGroup.LayoutParams.WRAP_CONTENT);
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.6f;
            window.setAttributes(lp);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Kept so the guard at the top of this method can see whether a dialog is already showing.
        exitChoiceDialog = dlg;
        dlg.show();
    }

    /** 弹窗按钮：圆角填充背景 + 居中文字。 */
    private TextView makeDialogButton(String label, int fillColor, int textColor) {
        // Returns an unattached view; callers set its layout params and click listener.
        TextView b = new TextView(this);
        b.setText(label);
        b.setTextColor(textColor);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setGravity(Gravity.CENTER);
        GradientDrawable sd = new GradientDrawable();
        sd.setColor(fillColor);
        sd.setCornerRadius(dp(12));
        b.setBackground(sd);
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    /**
     * Rounded, not truncated: 20dp at density 2.75 is 55px.
     */
    private int dp(int dips) {
        return Math.round(dips * getResources().getDisplayMetrics().density);
    }

    /** 判定当前 URL 是不是首页——站内域名且 path 为空、"/" 或 "/index.html"；URL 为空也算首页。 */
    private static boolean isHomeUrl(String url) {
        // An empty or null URL counts as home, so the dialog shows the exit wording when nothing
        // has loaded yet.
        if (TextUtils.isEmpty(url)) return true;
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            String path = u.getPath();
            // Example: an on-site URL with path "/" and a query like "?tab=x" still counts as
            // home, because only host and path are checked.
            boolean hostOk = host != null && (host.equals(APP_HOST) || host.endsWith("." + APP_HOST));
            boolean pathOk = TextUtils.isEmpty(path) || "/".equals(path) || "/index.html".equals(path);
            return hostOk && pathOk;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 保存 WebView 页面栈，重建时由 onCreate 恢复。 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back stack into the same bundle that onCreate later gives to
        // restoreState.
        if (webView != null) webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
        // one, so it is paired with resumeTimers in onResume.
        if (webView != null) { webView.onPause(); webView.pauseTimers(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timers are resumed before onResume, the reverse of the pause order.
        if (webView != null) { webView.resumeTimers(); webView.onResume(); }
    }

    /** 内存紧张时清理 WebView 内存缓存。 */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Levels below TRIM_MEMORY_RUNNING_LOW are ignored, so ordinary background trims leave the
        // cache untouched.
        if (webView != null && level >= TRIM_MEMORY_RUNNING_LOW) {
            // clearCache(false) 只清内存缓存，不删磁盘缓存
            webView.clearCache(false);
            webView.freeMemory();
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the flag plus the empty
        // catch keep teardown going.
        if (installReceiverRegistered) {
            try { unregisterReceiver(installReceiver); } catch (Exception ignored) {}
            installReceiverRegistered = false;
        }
        // The WebView is destroyed before super.onDestroy, and the field is cleared so late
        // callbacks see null and return early.
        if (webView != null) {
            // 销毁前先切到 about:blank，停止当前页面
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // ── 加载超时机制 ──────────────────────────────────────────────
    /** 10 秒超时——如果到时间还未触发 onPageStarted，显示超时提示 */
    private void startStallTimer() {
        // Cancelling first means only one stall check is ever pending, even if loads are started
        // back to back.
        cancelStallTimer();
        // Reset here so that an onPageStarted from the previous load cannot hide a stall in the
        // new one.
        pageStartedReceived = false;
        // The Runnable re-checks both the flag and the WebView when it runs, because the page may
        // have started, or the WebView been destroyed, after it was posted.
        stallTimeoutTask = () -> {
            if (!pageStartedReceived && webView != null) {
                android.util.Log.w(TAG, "page load stalled > " + LOAD_STALL_TIMEOUT_MS + "ms, showing fallback");
                bootLog("加载挂起超时（" + LOAD_STALL_TIMEOUT_MS + "ms 无响应），显示兜底页");
                showErrorPage(-2, "加载超时：10 秒内未收到服务器响应", START_URL);
            }
        };
        // Posted on the WebView's handler, so it runs on the main thread like the client callbacks
        // that set the flag.
        webView.postDelayed(stallTimeoutTask, LOAD_STALL_TIMEOUT_MS);
    }

    private void cancelStallTimer() {
        if (stallTimeoutTask != null && webView != null) {
            webView.removeCallbacks(stallTimeoutTask);
        }
        // Cleared even when webView is null, so a later call never tries to remove a stale task.
        stallTimeoutTask = null;
    }

    /** 启动耗时诊断日志，带 "[BOOT]" 前缀。 */
    private void bootLog(String msg) {
        // All boot messages go out at info level under TAG with the BOOT prefix.
        android.util.Log.i(TAG, "[" + BOOT_TAG + "] " + msg);
    }

    // 启动耗时埋点
    private long onCreateMs;
    /**
     * Set once per onCreate; only ever written to the boot log.
     */
    private long webViewInitMs;

    /**
     * Exposes APP_HOST to other classes without making the constant itself public.
     */
    public static String targetHost() { return APP_HOST; }

    /**
     * 原生剪贴板 JS Bridge：由原生 ClipboardManager.setPrimaryClip 写入剪贴板。
     *
     * 前端调用：window.ByteShellClipboard.copy(text: string): boolean —— 返回 true 表示已写入剪贴板。
     */
    public static class CopyBridge {
        /**
         * Holds the Activity that created it; the bridge lives as long as the WebView it is
         * attached to.
         */
        private final Context ctx;

        CopyBridge(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * 同步返回是否写入成功；空文本返回 false。
         */
        @JavascriptInterface
        public boolean copy(String text) {
            // Null and empty text both return false without touching the clipboard.
            if (text == null || text.isEmpty()) return false;
            try {
                ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm == null) return false;
                // Replaces the whole primary clip; the label "byte" is shown by some clipboard UIs
                // and is not given to the page.
                cm.setPrimaryClip(ClipData.newPlainText("byte", text));
                android.util.Log.i(TAG, "CopyBridge.copy len=" + text.length());
                return true;
            } catch (Throwable t) {
                android.util.Log.w(TAG, "CopyBridge.copy failed", t);
                return false;
            }
        }
    }

    /**
     * 原生保存图片桥：把前端传来的 PNG dataURL / base64 写入系统相册。
     *
     *   - API 29+ 走 MediaStore。
     *   - API <29 走 Environment.getExternalStoragePublicDirectory（需要 WRITE_EXTERNAL_STORAGE 运行时权限）。
     *
     * 前端调用：window.ByteShellSaveImage.saveImage(dataUrl: string, fileName: string): boolean。
     */
    public static class SaveImageBridge {
        /**
         * Set to the Activity, which saveViaPublicDir relies on to request storage permission.
         */
        private final Context ctx;

        SaveImageBridge(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * @return true 表示已成功写入相册；false 表示失败。
         *
         * 文件名中的路径分隔符和 ".." 会被替换，并补上 .png 后缀。
         */
        @JavascriptInterface
        public boolean saveImage(String dataUrl, String fileName) {
            // Runs on a WebView bridge thread, not the main thread; its boolean is what the page
            // receives as the return value.
            if (dataUrl == null || dataUrl.isEmpty()) {
                return false;
            }
            try {
                // 剥除 data:image/...;base64, 前缀后解码
                int comma = dataUrl.indexOf(',');
                // The prefix is removed only for strings starting with "data:" that have a comma;
                // anything else is decoded whole as Base64. Invalid Base64 throws and ends up in
                // the catch as false.
                String b64 = (dataUrl.startsWith("data:") && comma > 0) ? dataUrl.substring(comma + 1) : dataUrl;
                byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
                if (bytes == null || bytes.length == 0) return false;

                // 先确认能解码成图片，并取尺寸用于日志
                Bitmap probe = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The full bitmap is decoded only to prove the bytes are an image and to log its
                // size; the original bytes are what get written, not a re-encoded PNG.
                if (probe == null) {
                    android.util.Log.w(TAG, "SaveImageBridge: not a decodable image");
                    return false;
                }
                int w = probe.getWidth();
                int h = probe.getHeight();
                probe.recycle();

                // Example: "../a/b" becomes ".._a_b", then "__a_b", then "__a_b.png"; a null name
                // becomes byte-image.png.
                String safe = (fileName == null ? "byte-image" : fileName);
                // 去掉路径分隔符和 ".."，防止目录遍历
                safe = safe.replace('/', '_').replace('\\', '_').replace("..", "_");
                // The extension check ignores case, so "Photo.PNG" is kept as it is.
                if (!safe.toLowerCase().endsWith(".png")) safe = safe + ".png";

                boolean ok;
                // The API level decides the write path: MediaStore on 29+, a direct file in the
                // public folder below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ok = saveViaMediaStore(bytes, safe);
                } else {
                    ok = saveViaPublicDir(bytes, safe);
                }
                android.util.Log.i(TAG, "SaveImageBridge.saveImage " + (ok ? "ok" : "FAILED")
                    + " name=" + safe + " " + w + "x" + h + " bytes=" + bytes.length
                    + " sdk=" + Build.VERSION.SDK_INT);
                return ok;
            } catch (Throwable t) {
                android.util.Log.w(TAG, "SaveImageBridge.saveImage failed", t);
                return false;
            }
        }

        /** API 29+：MediaStore 写入。先以 IS_PENDING=1 插入，写完再置 0 使其可见。 */
        private boolean saveViaMediaStore(byte[] bytes, String fileName) {
            // Kept outside the try so the catch block can delete a row that was inserted before
            // the write failed.
            Uri uri = null;
            try {
                ContentValues vals = new ContentValues();
                vals.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                vals.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // On this path images go to Pictures/Byte; the older path writes straight into
                // Pictures.
                vals.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Byte");
                vals.put(MediaStore.Images.Media.IS_PENDING, 1);
                ContentResolver resolver = ctx.getContentResolver();
                // IS_PENDING=1 hides the new row from other apps until the bytes are fully
                // written.
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, vals);
                if (uri == null) {
                    android.util.Log.w(TAG, "SaveImageBridge: MediaStore insert returned null");
                    return false;
                }
                // try-with-resources closes the stream before the pending flag is cleared, so the
                // file is complete when it becomes visible.
                try (OutputStream os = resolver.openOutputStream(uri)) {
                    if (os == null) return false;
                    os.write(bytes);
                    os.flush();
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing IS_PENDING is what makes the image appear in the gallery.
                resolver.update(uri, done, null, null);
                return true;
            } catch (Throwable t) {
                // 写入失败时删除已插入的占位项。
                android.util.Log.w(TAG, "SaveImageBridge: MediaStore write failed", t);
                if (uri != null) {
                    try { ctx.getContentResolver().delete(uri, null, null); } catch (Throwable ignored) {}
                }
                return false;
            }
        }

        /** API <29：写入公共图片目录。缺少 WRITE_EXTERNAL_STORAGE 时先申请权限并返回 false。 */
        private boolean saveViaPublicDir(byte[] bytes, String fileName) {
            // Any I/O failure is logged and reported as false; nothing is retried.
            try {
                // API <=28 需要 WRITE_EXTERNAL_STORAGE 运行时权限
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    // Only when ctx is an Activity is the permission checked and requested; for
                    // any other context the write is simply tried.
                    if (ctx instanceof Activity) {
                        Activity act = (Activity) ctx;
                        if (act.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            android.util.Log.w(TAG, "SaveImageBridge: WRITE_EXTERNAL_STORAGE not granted, requesting");
                            // requestPermissions must run on the UI thread, and this method is
                            // called from the bridge thread.
                            act.runOnUiThread(() -> act.requestPermissions(
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQ_SAVE_IMAGE_PERMISSION));
                            // The request is asynchronous, so this save fails at once; the page
                            // must call saveImage again after the user grants access.
                            return false;
                        }
                    }
                }
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (dir == null) return false;
                if (!dir.exists() && !dir.mkdirs()) return false;
                // Writing uses the sanitized name as given, so an existing file with the same name
                // is overwritten.
                File out = new File(dir, fileName);
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(bytes);
                }
                // 通知媒体扫描器，让相册能看到新图片。
                try {
                    MediaScannerConnection.scanFile(ctx,
                        new String[]{out.getAbsolutePath()},
                        new String[]{"image/png"},
                        null);
                } catch (Throwable ignored) {}
                return true;
            } catch (Throwable t) {
                android.util.Log.w(TAG, "SaveImageBridge: public dir write failed", t);
                return false;
            }
        }
    }

    /**
     * 原生分享图片桥。
     *
     *   1. Base64 解码为 PNG 字节，写入 `cacheDir/shared-images/<fileName>.png`（文件名清洗同 SaveImageBridge）。
     *   2. 用 FileProvider 生成 content Uri。
     *   3. 发起 ACTION_SEND：type=image/png，EXTRA_STREAM=该 Uri（带 FLAG_GRANT_READ_URI_PERMISSION），
     *      可选 EXTRA_TEXT。
     *
     * 任何失败都返回 false。
     *
     * 前端调用：window.ByteShellShareImage.shareImage(dataUrl, fileName, shareText): boolean。
     */
    public static class ShareImageBridge {
        /**
         * Must be an Activity for shareImage to work, because the share chooser is started from
         * it.
         */
        private final Context ctx;

        ShareImageBridge(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * @param dataUrl   PNG dataURL（data:image/png;base64,XXXX 或纯 base64）
         * @param fileName  原始文件名（可空）；原生剥 / \ .. 后再落盘
         * @param shareText 可选的分享文本；null / 空跳过 EXTRA_TEXT
         */
        @JavascriptInterface
        public boolean shareImage(String dataUrl, String fileName, String shareText) {
            // Like the other bridges, this runs on a bridge thread and returns the result straight
            // to the calling script.
            if (dataUrl == null || dataUrl.isEmpty()) return false;
            if (!(ctx instanceof Activity)) {
                // 只能从 Activity 启动分享面板
                return false;
            }
            Activity act = (Activity) ctx;
            try {
                int comma = dataUrl.indexOf(',');
                // Same dataURL handling as SaveImageBridge, but with no check that the bytes
                // decode to an image.
                String b64 = (dataUrl.startsWith("data:") && comma > 0) ? dataUrl.substring(comma + 1) : dataUrl;
                byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
                if (bytes == null || bytes.length == 0) return false;

                String safe = (fileName == null ? "byte-share" : fileName);
                // Same cleaning as in saveImage, with byte-share as the name when none is given.
                safe = safe.replace('/', '_').replace('\\', '_').replace("..", "_");
                if (!safe.toLowerCase().endsWith(".png")) safe = safe + ".png";

                File dir = new File(ctx.getCacheDir(), "shared-images");
                if (!dir.exists() && !dir.mkdirs()) return false;
                // Files stay in the cache directory and a second share with the same name
                // overwrites the first.
                File out = new File(dir, safe);
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(bytes);
                }

                // FileProvider throws if this authority is not configured for the package or the
                // file is outside its configured paths; the catch turns that into false.
                Uri streamUri = androidx.core.content.FileProvider.getUriForFile(
                    ctx,
                    ctx.getPackageName() + ".fileprovider",
                    out
                );

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/png");
                send.putExtra(Intent.EXTRA_STREAM, streamUri);
                if (shareText != null && !shareText.isEmpty()) {
                    send.putExtra(Intent.EXTRA_TEXT, shareText);
                }
                // The read grant travels with the send intent so the chosen app can open the
                // content Uri.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent chooser = Intent.createChooser(send, "分享");
                // The grant is also set on the chooser so the Uri can be read by the chooser's
                // preview.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                act.startActivity(chooser);
                android.util.Log.i(TAG, "ShareImageBridge.shareImage ok " + safe + " bytes=" + bytes.length);
                // True means the chooser was launched, not that the user finished sharing.
                return true;
            } catch (Throwable t) {
                android.util.Log.w(TAG, "ShareImageBridge.shareImage failed", t);
                return false;
            }
        }
    }
}
