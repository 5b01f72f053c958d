/*
 * Exposes to the web page's JavaScript a set of bridge methods that pass straight through to the
 * plugin host singleton, the static ResourceCache settings and Bumper helpers, and returns their
 * results unchanged. registerLocalHttpHandler ties a URI prefix to a lambda that serves files from
 * a given folder through the inherited loadLocalHttpResponse. SaveActiveCode draws an
 * account-credential image in memory and then hands it to the UI thread to be saved.
 */
package com.galsaren.magictv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;

import com.galsaren.app.Bumper;
import com.galsaren.app.RequestContext;
import com.galsaren.web.PowerWebView;
import com.galsaren.web.WebJsBridge;

import plugin.host.core.PluginHost;

import embedded.http.server.HttpServer;

public class MagicTvJsBridge extends WebJsBridge {
    public MagicTvJsBridge(PowerWebView webView, Activity con, Callback listener) {
        super(webView, con, listener);
    }

    /**
     * ctx is not used; the method only passes the base folder and request on, so that it fits the
     * two-argument handler lambda that ResourceCache expects.
     */
    private HttpServer.Response buildLocalHttpResponse(String baseUri, RequestContext ctx, HttpServer.Request request) {
        return loadLocalHttpResponse(baseUri, request);
    }

    /**
     * The int status from the plugin host comes back to JavaScript unchanged, so the page must
     * read its meaning.
     */
    @JavascriptInterface
    public int StartPlugin(String pluginName, String version, String localRelePath, long grantKey, String encryptKey) {
        return PluginHost.getInstance().startPlugin(pluginName, version, localRelePath, grantKey, encryptKey);
    }

    @JavascriptInterface
    public int OverridePluginFile(String pluginName, String version, String localRelePath) {
        return PluginHost.getInstance().overridePluginFile(pluginName, version, localRelePath);
    }

    @JavascriptInterface
    public boolean IsPluginDowlnoaded(String pluginName, String version) {
        return PluginHost.getInstance().isPluginDownloaded(pluginName, version);
    }

    @JavascriptInterface
    public String loadPluginManagerByFile(String pluginName, String className) {
        return PluginHost.getInstance().loadPluginManager(pluginName, className);
    }

    /**
     * Reports only whether the host holds a manager for the name; the manager object itself is not
     * handed to JavaScript.
     */
    @JavascriptInterface
    public boolean tryGetPluginManager(String pluginName) {
        return PluginHost.getInstance().getPluginManager(pluginName) != null;
    }

    @JavascriptInterface
    public void registerLocalHttpHandler(String uriPrefix, String folder) {
        // Each call captures its own folder in the lambda; the same prefix string must be passed
        // to unregisterLocalHttpHandler to remove it.
        ResourceCache.registerHandler(uriPrefix, (ctx, request) -> {
            return buildLocalHttpResponse(folder, ctx, request);
        });
    }

    @JavascriptInterface
    public void unregisterLocalHttpHandler(String uriPrefix) {
        ResourceCache.unregisterHandler(uriPrefix);
    }

    @JavascriptInterface
    public void setMaxPackagesCacheSize(long capacity) {
        ResourceCache.setMaxPackagesCacheSize(capacity);
    }

    @JavascriptInterface
    public long getMaxPackagesCacheSize() {
        return ResourceCache.getMaxPackagesCacheSize();
    }

    @JavascriptInterface
    public void clearPackagesCache() {
        ResourceCache.clearPackages();
    }

    @JavascriptInterface
    public void setMaxChunksCacheSize(long capacity) {
        ResourceCache.setMaxChunksCacheSize(capacity);
    }

    @JavascriptInterface
    public long getMaxChunksCacheSize() {
        return ResourceCache.getMaxChunksCacheSize();
    }

    @Override
    @JavascriptInterface
    public void clearChunksCache() {
        // Unlike the packages cache, which goes through ResourceCache, the chunk cache is cleared
        // through Bumper and needs the activity.
        Bumper.clearChunksCache(this.activity);
    }

    @JavascriptInterface
    public void setMaxCacheSize(int megabytes) {
        // Takes megabytes as an int, while the package and chunk setters take long capacities.
        ResourceCache.setMaxCacheSize(megabytes);
    }

    @JavascriptInterface
    public int getMaxCacheSize() {
        return ResourceCache.getMaxCacheSize();
    }

    @JavascriptInterface
    public String getResAppCode() { return MagicTVApplication.appCode; }

    @JavascriptInterface
    public void BatchRemoteLoadInMills(int milliseconds) {
        // Clamps the delay to 0..5000 ms; for example -10 becomes 0, 8000 becomes 5000, and 1200
        // is passed on as is.
        if (milliseconds < 0) { milliseconds = 0; }
        else if (milliseconds > 5000) { milliseconds = 5000; }
        ResourceCache.setBatchDelayMillis(milliseconds);
    }
    @JavascriptInterface
    public void StartGame() {
    }
    @JavascriptInterface
    public void SwitchToStartGame() {
    }
    @JavascriptInterface
    public String GetLocalHttpURLBase() {
        return ResourceCache.getLocalHttpBaseUrl();
    }

    @JavascriptInterface
    public String getStartupProtocalURL() {
        return MainActivity.getLaunchUri();
    }

    @JavascriptInterface
    public boolean IsLocalHttpURICached(String url) { return ResourceCache.isCached(url); }

    @JavascriptInterface
    public int LocalHttpLoadURI(String fullUrl, boolean isJpg_Cookie) {
        return ResourceCache.loadUri(fullUrl, isJpg_Cookie);
    }

    @JavascriptInterface
    public int loadRewriteRules(String rules) {
        return ResourceCache.loadRewriteRules(rules);
    }

    /**
     * The errorMsg argument is not drawn as text; it is only encoded into the QR bitmap. Drawing
     * runs on the calling bridge thread, and only the save is posted to the UI thread.
     */
    @JavascriptInterface
    public void SaveActiveCode(final String errorMsg) {
        final String appName = MagicTVApplication.appName;
        // The QR is requested at 250x250 and may be null, in which case the image is saved without
        // it.
        Bitmap bitmap = Bumper.createQrBitmap(this.activity,errorMsg, appName,
                250,250);

        int marginTop = 50;
        int width = 500;
        int height = 600;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(new Rect(0, 0, image.getWidth(),
                image.getHeight()), p);
        // A colored band fills the top marginTop (50) pixels above the white background, and the
        // title is drawn into it.
        p.setColor(0xff7952b3);
        canvas.drawRect(new Rect(0, 0, image.getWidth(),
                marginTop), p);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(32);
        textPaint.setAntiAlias(true);
        textPaint.setUnderlineText(false);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Centers the title at x 250 with baseline y 35, so the 32-px text sits inside the 50-px
        // band.
        Point point = new Point(image.getWidth()/2, marginTop - 15);
        canvas.drawText(appName + "账号凭证", point.x,
                point.y, textPaint);

        // 绘制文本
        textPaint.setTextSize(24);
        textPaint.setColor(Color.BLUE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        String text = "亲爱的用户，下面是您在《" + appName + "》";
        // Left-aligned lines at x 0 step 30 px apart on baselines 90, 120, 150 and 180, then the
        // label at 220 and the scan hint at 260.
        canvas.drawText(text, 0, marginTop + 40, textPaint);
        text = "中的账号信息，请妥善保管，当您因卸载App";
        canvas.drawText(text, 0, marginTop + 70, textPaint);
        text = "或系统升级导致账户信息丢失时，可以使用下";
        canvas.drawText(text, 0, marginTop + 100, textPaint);
        text = "面的恢复重新找回您的账号：";
        canvas.drawText(text, 0, marginTop + 130, textPaint);
        text = "账号恢复码：";
        canvas.drawText(text, 0, marginTop + 170, textPaint);

        text = "扫面下面二维码可以下载安装App：";
        canvas.drawText(text, 0, marginTop + 210, textPaint);

        textPaint.setColor(Color.RED);
        text = Bumper.recoveryCode;
        // The code shares baseline 220 with its label and starts at x 140, so the label must fit
        // in 140 px at text size 24.
        canvas.drawText(text, 140, marginTop + 170, textPaint);
        if (bitmap != null) {
            // x is 250 - 125 = 125, which centers the 250-px QR; y is 280, so its bottom lands at
            // 530 inside the 600-px image.
            canvas.drawBitmap(bitmap, (image.getWidth() / 2 - 125) , marginTop + 230, null);
        }

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bumper.saveImage(activity, appName + "账号凭证.jpg", image);
            }
        });
    }
}
