/*
 * Drives the launcher's home screen: a six-column grid of app tiles whose contents, background and
 * lock state come from a remote configuration that Bumper.RemoteCall returns as JSON. Network,
 * file and polling work runs on new threads or Background.executor, and results come back through
 * runOnUiThread before views or dialogs are touched. Tapping a tile launches, installs, updates or
 * opens the entry, and proxied apps first fetch a line, get VPN consent and wait for TProxyService
 * before the target app starts. Per-mode include and exclude files in the files directory let the
 * user pin or hide apps, and numeric status codes from Bumper funnel into handleResult.
 */
package com.galsaren.magictv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.FocusHighlightHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.isuperred.widgets.AppVerticalGridView;
import com.github.isuperred.widgets.adapter.GridItemAdapter;
import com.galsaren.app.ActivityResultHelper;
import com.galsaren.app.AppResources;
import com.galsaren.app.Background;
import com.galsaren.app.Bumper;
import com.galsaren.app.FileDownloader;
import com.galsaren.app.HttpProbe;
import com.galsaren.app.RequestInterceptor;
import com.galsaren.vpn.AppWhitelistStore;
import com.galsaren.vpn.TProxyService;
import com.galsaren.web.FullWebViewActivity;
import com.galsaren.web.JsBridge;
import com.galsaren.web.PowerWebView;
import com.galsaren.web.WebClientHelper;

import app.activity.BaseActivity;
import app.adapter.ImagePresenter;
import app.adapter.LatencyPresenter;
import app.model.ItemInfo;
import app.model.ServerInfo;
import tv.launcher.ui.util.DensityUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Bumper.Host, so Bumper calls back into openPage, getBaseDir, isDebugMode and the
 * resolve methods; the rest of the class is UI state plus many small steps that either start
 * background work or consume its result on the UI thread.
 */
public class MainActivity extends BaseActivity implements Bumper.Host {
   private String baseDir;
   /**
    * Set from the configuration's locked flag (true when not locked); it picks which pair of
    * include/exclude files is read and written, whether the app picker asks for a code, and the
    * mode text in the status line.
    */
   private boolean unlocked = false;
   /**
    * Set from the configuration and after a successful unlock-code change; it decides whether the
    * app picker asks for a code first and whether the auto-lock button appears in the lock
    * settings dialog.
    */
   private boolean hasLockCode = false;
   /**
    * Mirrors the server-side auto-lock flag; it selects between the cancel and enable paths in
    * toggleAutoLock and adds a suffix to the status line.
    */
   private boolean autoLock = false;
   private TextView statusText;
   /**
    * Server-supplied prefix for the status line; refreshModeLabel appends the mode text and
    * renders the whole string as HTML.
    */
   private String statusTip;
   private int accountType = 0;
   private ProgressBar progressBar;
   /**
    * Static, so it is shared by every instance; when true, a result code of 9 shows the update
    * dialog instead of retrying in the background.
    */
   private static boolean forceUpdate = false;
   /**
    * Backs the main grid: refreshAppList replaces its contents, hideApp removes single tiles, and
    * addInstalledApps reads it to skip apps already on screen.
    */
   private ArrayObjectAdapter appAdapter;
   /**
    * Static copy of the launch URI, stored only when the URI carries a non-empty q parameter, and
    * exposed through getLaunchUri.
    */
   private static String launchUri = null;
   /**
    * Launches the VPN consent intent and routes its ActivityResult back to the lambda given at
    * launch time.
    */
   protected final ActivityResultHelper<Intent, ActivityResult> vpnLauncher;

   public MainActivity() {
      // Registered in the constructor, so the helper exists before onCreate or any other lifecycle
      // callback runs.
      this.vpnLauncher = ActivityResultHelper.register(this);
   }

   /**
    * Part of Bumper.Host; left empty, so the end of Bumper's initialization starts no work here.
    */
   @Override
   public void onInitialized() {
   }

   @Override
   public String getBaseDir() {
      // Returns null until initBaseDir has resolved the directory through ResourceCache.
      return this.baseDir;
   }

   /**
    * Receives the input dialog and the entered text; onCodeConfirmClicked calls it only for input
    * exactly six characters long and dismisses the dialog right after it returns.
    */
   public interface InputCallback {
      void onCodeEntered(DialogInterface dialog, String code);
   }

   /**
    * Called with the dialog whose positive button was pressed; buildMessageDialog also hands it
    * the freshly created dialog when it is passed as the negative callback.
    */
   public interface DialogCallback {
      void onConfirm(DialogInterface dialog);
   }

   /**
    * Codes sent by showDownloadDialog: 1 with the APK path on success, -1 when the download could
    * not start, -2 on a downloader error and -3 when the download completed but no file exists.
    */
   private interface DownloadCallback {
      void onDownloadEvent(Dialog dialog, int code, String path);
   }

   /**
    * Receives the line tapped in the picker or the one chosen by the auto-select button.
    */
   private interface LineCallback {
      void onLineSelected(ServerInfo line);
   }

   /**
    * Tells the status polling whether to stop: true ends polling and closes the dialog, false
    * schedules another check.
    */
   private interface ResultCallback {
      void onResult(boolean done);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_main);
      // initViews has to run before anything touches statusText, progressBar or appAdapter;
      // handleRemoteConfig and refreshAppList both rely on them.
      this.initViews();
      // Installs a static handler used by FullWebViewActivity; because the field is static, the
      // handler set by the most recent MainActivity creation is the one in effect.
      FullWebViewActivity.webHandler = new WebClientHelper.Handler() {
         @Override
         public WebResourceResponse interceptRequest(WebView webView, WebResourceRequest request) {
            WebResourceResponse result = null;

            try {
               // Looks up the interceptor on every request, so one installed after startup is
               // still used; a null interceptor or any exception leaves the response null.
               RequestInterceptor interceptor = ResourceCache.getInterceptor();
               if (interceptor != null) {
                  result = interceptor.intercept(webView, request);
               }
            } catch (Exception e) {
            }

            return result;
         }

         @Override
         public boolean onError(WebView webView, WebResourceRequest request, WebResourceError error) {
            // Returning false reports the error as not handled here.
            return false;
         }

         @Override
         public JsBridge createJsBridge(PowerWebView webView, Activity activity, JsBridge.Callback callback) {
            // Each web page gets its own MagicTvJsBridge bound to its WebView and activity.
            return new MagicTvJsBridge(webView, activity, callback);
         }
      };
      // Resolved after the web handler is installed; a null directory shows error -1, but onCreate
      // still continues.
      this.initBaseDir();

      try {
         // getData is null when the activity starts without a URI; the resulting exception is
         // caught and launchUri keeps its value. A URI whose q parameter is "abc" is stored whole,
         // while one without q or with an empty q is ignored.
         Uri uri = this.getIntent().getData();
         String q = uri.getQueryParameter("q");
         if (q != null && q.length() > 0) {
            launchUri = uri.toString();
         }
      } catch (Exception e) {
      }

      // Bumper.init gets this activity as host and a callback that may fire off the UI thread, so
      // each error code is posted to the UI thread before handleResult sees it.
      Bumper.init(this, this, (errorCode) -> {
         this.postResultCode(errorCode);
      });
   }

   public static String getLaunchUri() {
      return launchUri;
   }

   @Override
   public void openPage(String tag) {
      // The tag must be a decimal integer; it becomes the "type" extra for FullWebViewActivity,
      // and a non-numeric tag throws NumberFormatException to the caller.
      Intent intent = new Intent(this, FullWebViewActivity.class);
      intent.putExtra("type", Integer.parseInt(tag));
      this.startActivity(intent);
   }

   private void postResultCode(int errorCode) {
      // Lets Bumper and worker threads report codes without touching views directly.
      this.runOnUiThread(() -> {
         this.handleResultCode(errorCode);
      });
   }

   /**
    * Binds the four menu buttons to their dialog flows and builds the main grid; tile clicks are
    * acted on only when the tile has focus.
    */
   private void initViews() {
      this.progressBar = this.findViewById(R.id.progressbar);
      this.statusText = this.findViewById(R.id.status_text);
      this.findViewById(R.id.menu_app).setOnClickListener((v) -> {
         this.onStartupClick(v);
      });
      this.findViewById(R.id.menu_installed).setOnClickListener((v) -> {
         this.onAppsClick(v);
      });
      this.findViewById(R.id.menu_settings).setOnClickListener((v) -> {
         this.onSettingsClick(v);
      });
      this.findViewById(R.id.menu_locked).setOnClickListener((v) -> {
         this.onLockSettingsClick(v);
      });
      AppVerticalGridView grid = this.findViewById(R.id.gridView);
      TextView versionText = this.findViewById(R.id.tv_info);
      // Shows the app name, " v" and getAppVersion, for example "name v2.3.54".
      versionText.setText(this.getString(R.string.app_name) + " v" + this.getAppVersion());
      // Six tiles per row; spacing is converted from dp so the gaps have the same physical size on
      // any screen density.
      grid.setColumnNumbers(6);
      grid.setHorizontalSpacing(DensityUtil.dp2px(this, 53.0F));
      grid.setVerticalSpacing(DensityUtil.dp2px(this, 20.0F));
      this.appAdapter = new ArrayObjectAdapter(new ImagePresenter());
      GridItemAdapter gridAdapter = new GridItemAdapter(this.appAdapter) {
         @Override
         public GridItemAdapter.OnItemClickListener getOnItemClickListener() {
            return (view, holder, item) -> {
               // Exceptions from a tile's action are printed and swallowed, so one bad entry does
               // not break click handling for the others.
               if (view.hasFocus() && item instanceof ItemInfo) {
                  try {
                     MainActivity.this.onAppClick((ItemInfo)item);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

            };
         }

         @Override
         public GridItemAdapter.OnItemLongClickListener getOnItemLongClickListener() {
            return (view, holder, item) -> {
               if (view.hasFocus() && item instanceof ItemInfo) {
                  try {
                     ItemInfo app = (ItemInfo)item;
                     // the "add app" tile cannot be hidden
                     if (app.type == 1000) {
                        return true;
                     }

                     // confirmHideApp only asks; the file and grid changes happen in hideApp after
                     // the user confirms.
                     MainActivity.this.confirmHideApp(app);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               return true;
            };
         }
      };
      grid.setAdapter(gridAdapter);
      // Zooms the focused tile by the medium factor; the final false turns off dimming of
      // unfocused tiles.
      FocusHighlightHelper.setupBrowseItemFocusHighlight(gridAdapter, FocusHighlight.ZOOM_FACTOR_MEDIUM, false);
   }

   private void initBaseDir() {
      // Cached, so ResourceCache is queried again only while no directory has been found.
      if (this.baseDir == null) {
         this.baseDir = ResourceCache.getBaseDir(this);
      }

      // A null result means no base directory; error -1 is shown, and dfs download paths built
      // from baseDir would have no valid prefix.
      if (this.baseDir == null) {
         this.showErrorCode(-1);
      }

   }

   /**
    * Appends a fixed ".54" to the package versionName, so "2.3" becomes "2.3.54"; "1.0" stands in
    * when the package lookup fails, and "1.0.0" is returned only when something else throws. The
    * suffixed string also goes into buildDeviceInfo.
    */
   private String getAppVersion() {
      try {
         String versionName = "1.0";
         String packageName = this.getPackageName();
         if (packageName != null) {
            try {
               versionName = this.getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
         }

         return versionName + ".54";
      } catch (Exception e) {
         return "1.0.0";
      }
   }

   private void onStartupClick(View v) {
      this.showStartupDialog();
   }

   private void onAppsClick(View v) {
      this.showQueryDialog();
   }

   private void onSettingsClick(View v) {
      this.showCheckDialog();
   }

   private void onLockSettingsClick(View v) {
      this.showLockSettings();
   }

   /**
    * Builds the device info on the calling thread and sends the operation to remote call 2100 on a
    * new thread; callers pass operations 0 through 6 and they are forwarded unchanged.
    */
   private void requestServerAction(int operation) {
      String deviceInfo = this.buildDeviceInfo();
      (new Thread(() -> {
         this.requestMainConfig(operation, deviceInfo);
      })).start();
   }

   private void requestMainConfig(int operation, String deviceInfo) {
      // Payload is "operation|deviceInfo", for example "1|com.x|2.3.54|..."; an empty or null
      // reply is dropped, so the screen keeps its previous state and spinner.
      String result = Bumper.RemoteCall(2100, operation + "|" + deviceInfo);
      if (result != null && result.length() > 0) {
         this.runOnUiThread(() -> {
            this.handleRemoteConfig(result);
         });
      }

   }

   /**
    * Shows the dialog at once with its spinner, then fetches the QR content; the shared running
    * flag is cleared on cancel so polling started later stops after its current round.
    */
   private void showStartupDialog() {
      Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.startup);
      AtomicBoolean running = new AtomicBoolean(true);
      dialog.show();
      dialog.setOnCancelListener((di) -> {
         running.set(false);
         dialog.dismiss();
      });
      String deviceInfo = this.buildDeviceInfo();
      (new Thread(() -> {
         this.requestCheckCode(deviceInfo, dialog, running);
      })).start();
   }

   /**
    * Uses remote call 2101 with the device info; with no reply the dialog stays on its spinner
    * until the user cancels it.
    */
   private void requestCheckCode(String deviceInfo, Dialog dialog, AtomicBoolean running) {
      String result = Bumper.RemoteCall(2101, deviceInfo);
      if (result != null && result.length() > 0) {
         this.runOnUiThread(() -> {
            this.handleCheckResult(dialog, result, running);
         });
      }

   }

   /**
    * Any JSON or view error closes the dialog and shows the generic network error.
    */
   private void handleCheckResult(Dialog dialog, String resp, AtomicBoolean running) {
      try {
         this.applyCheckResponse(dialog, resp, running);
      } catch (Exception e) {
         dialog.dismiss();
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * A negative result shows the server message, or the default API error, and closes the dialog;
    * otherwise qrText is drawn as an 800 by 800 QR bitmap, the spinner is hidden and the content
    * shown, and a non-empty checkUrl starts polling.
    */
   private void applyCheckResponse(Dialog dialog, String resp, AtomicBoolean running) throws JSONException {
      JSONObject obj = new JSONObject(resp);
      if (obj.getInt("result") < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         dialog.dismiss();
         this.showMessageDialog("错误", msg, "确定", null, null, null);
      } else {
         if (obj.has("qrText")) {
            Bitmap bitmap = Bumper.createQrBitmap(this, obj.getString("qrText"), null, 800, 800);
            ImageView qrView = dialog.findViewById(R.id.image_qrcode);
            ProgressBar progress = dialog.findViewById(R.id.progressbar);
            ScrollView content = dialog.findViewById(R.id.content_view);
            Glide.with(this).load(bitmap).into(qrView);
            progress.setVisibility(View.INVISIBLE);
            content.setVisibility(View.VISIBLE);
         }

         if (obj.has("checkUrl")) {
            String checkUrl = obj.getString("checkUrl");
            if (checkUrl.length() > 0) {
               // Polling is independent of the QR step, so a reply with checkUrl but no qrText
               // still polls while the spinner stays visible.
               this.pollStatus(checkUrl, dialog, running);
            }
         }

      }
   }

   /**
    * Each round is a separate task on Background.executor; rounds chain through onHttpResult and
    * onAutoCheckDone instead of a loop.
    */
   private void pollStatus(String checkUrl, Dialog dialog, AtomicBoolean running) {
      Background.executor.execute(() -> {
         this.pingStatus(checkUrl, running, dialog);
      });
   }

   /**
    * Sleeps two seconds before each request, so checks happen about every two seconds plus request
    * time; an interruption or exception here ends the chain without another round.
    */
   private void pingStatus(String url, AtomicBoolean running, Dialog dialog) {
      try {
         Thread.sleep(2000L);
         HttpProbe.get(url, (code, body) -> {
            this.onHttpResult(running, dialog, url, code, body);
         });
      } catch (Exception e) {
      }

   }

   /**
    * Only an HTTP 200 with a non-empty body is parsed; any other reply, or an exception here,
    * schedules another round while running is still true.
    */
   private void onHttpResult(AtomicBoolean running, Dialog dialog, String url, int code, String body) {
      try {
         if (code == 200 && body != null && body.length() > 0) {
            this.runOnUiThread(() -> {
               this.checkAutoLock(body, running, dialog, url);
            });
         } else if (running.get()) {
            this.pollStatus(url, dialog, running);
         }
      } catch (Exception e) {
         if (running.get()) {
            this.pollStatus(url, dialog, running);
         }
      }

   }

   /**
    * Parsed on the UI thread because parseAutoLockResponse can show dialogs and start further
    * requests.
    */
   private void checkAutoLock(String body, AtomicBoolean running, Dialog dialog, String url) {
      this.parseAutoLockResponse(body, (ready) -> {
         this.onAutoCheckDone(running, dialog, url, ready);
      });
   }

   /**
    * ready ends polling and closes the dialog; otherwise polling continues only if the user has
    * not cancelled.
    */
   private void onAutoCheckDone(AtomicBoolean running, Dialog dialog, String url, boolean ready) {
      if (ready) {
         running.set(false);
         dialog.dismiss();
      } else if (running.get()) {
         this.pollStatus(url, dialog, running);
      }

   }

   /**
    * Reads the result field: negative shows an error; 1 stores token and activation code, then
    * reloads config with operation 1; 2 reloads with operation 2; 3 reloads with operation 2 and
    * shows a success note; 4 opens a QR dialog from the same object. Each of these reports done,
    * while any other value, such as 0, reports not done so polling goes on.
    */
   private void parseAutoLockResponse(String body, ResultCallback callback) {
      try {
         JSONObject obj = new JSONObject(body);
         int code = obj.getInt("result");
         String msg;
         String title;
         if (code < 0) {
            if (callback != null) {
               callback.onResult(true);
            }

            String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
            msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
            title = "错误";
            this.showMessageDialog(title, msg, "确定", null, null, null);
            return;
         }

         if (code == 1) {
            if (callback != null) {
               callback.onResult(true);
            }

            if (obj.has("token")) {
               String token = obj.getString("token");
               // Only tokens longer than five characters are stored; a stored token resets the
               // active code to ":" before any code field in the same reply replaces it.
               if (!TextUtils.isEmpty(token) && token.length() > 5) {
                  Bumper.setToken(token);
                  Bumper.SetActiveCode(":");
               }
            }

            if (obj.has("code")) {
               String activation = obj.getString("code");
               // A code field overrides the ":" set just above.
               if (!TextUtils.isEmpty(activation) && activation.length() > 0) {
                  Bumper.SetActiveCode(activation);
               }
            }

            this.requestServerAction(1);
            return;
         }

         if (code == 2) {
            if (callback != null) {
               callback.onResult(true);
            }

            this.requestServerAction(2);
            return;
         }

         if (code == 3) {
            if (callback != null) {
               callback.onResult(true);
            }

            this.requestServerAction(2);
            msg = obj.has("msg") ? obj.getString("msg") : "开通/续费会员成功，如果没有生效请重启APP";
            title = "提示";
            this.showMessageDialog(title, msg, "确定", null, null, null);
            return;
         }

         if (code == 4) {
            if (callback != null) {
               callback.onResult(true);
            }

            this.showQrDialog(obj);
            return;
         }

         if (callback != null) {
            callback.onResult(false);
         }
      } catch (Exception e) {
         // A malformed body counts as done, so a bad reply stops polling instead of repeating
         // every two seconds, and the user sees a failure message.
         if (callback != null) {
            callback.onResult(true);
         }

         this.showMessageDialog("错误", "操作失败，请重试或联系客服解决", "确定", "", null, null);
      }

   }

   /**
    * Same flow as showStartupDialog but with the unlock layout and remote call 2103.
    */
   private void showCheckDialog() {
      Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.unlock_view);
      AtomicBoolean running = new AtomicBoolean(true);
      dialog.show();
      dialog.setOnCancelListener((di) -> {
         running.set(false);
         dialog.dismiss();
      });
      String deviceInfo = this.buildDeviceInfo();
      (new Thread(() -> {
         this.requestUnlockCheck(deviceInfo, dialog, running);
      })).start();
   }

   private void requestUnlockCheck(String deviceInfo, Dialog dialog, AtomicBoolean running) {
      String result = Bumper.RemoteCall(2103, deviceInfo);
      if (result != null && result.length() > 0) {
         this.runOnUiThread(() -> {
            this.applyUnlockResponse(dialog, result, running);
         });
      }

   }

   /**
    * Error handling matches handleCheckResult.
    */
   private void applyUnlockResponse(Dialog dialog, String resp, AtomicBoolean running) {
      try {
         this.applyCheckResponseSimple(dialog, resp, running);
      } catch (Exception e) {
         dialog.dismiss();
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * Same steps as applyCheckResponse: error message, QR bitmap, then polling when checkUrl is
    * non-empty.
    */
   private void applyCheckResponseSimple(Dialog dialog, String resp, AtomicBoolean running) throws JSONException {
      JSONObject obj = new JSONObject(resp);
      if (obj.getInt("result") < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         dialog.dismiss();
         this.showMessageDialog("错误", msg, "确定", null, null, null);
      } else {
         if (obj.has("qrText")) {
            Bitmap bitmap = Bumper.createQrBitmap(this, obj.getString("qrText"), null, 800, 800);
            ImageView qrView = dialog.findViewById(R.id.image_qrcode);
            ProgressBar progress = dialog.findViewById(R.id.progressbar);
            ScrollView content = dialog.findViewById(R.id.content_view);
            Glide.with(this).load(bitmap).into(qrView);
            progress.setVisibility(View.INVISIBLE);
            content.setVisibility(View.VISIBLE);
         }

         if (obj.has("checkUrl")) {
            String checkUrl = obj.getString("checkUrl");
            if (checkUrl.length() > 0) {
               this.pollStatus(checkUrl, dialog, running);
            }
         }

      }
   }

   /**
    * Runs on a new thread because RetryAtNetworkError returns a code only after its work; the code
    * is routed back to handleResult on the UI thread.
    */
   private void onRetryClicked(DialogInterface di, int which) {
      (new Thread(() -> {
         this.retryNetwork();
      })).start();
   }

   private void retryNetwork() {
      int result = Bumper.RetryAtNetworkError();
      this.runOnUiThread(() -> {
         this.handleRetryResult(result);
      });
   }

   private void handleRetryResult(int result) {
      this.handleResult(result);
   }

   /**
    * Expects "error:<code>" or "success:<activation>". For example "error:-6" passes -6 to
    * handleResult, "error:x" or any other text passes -1, "success:ABCD" passes -7 because the
    * activation is shorter than five characters, and "success:ABCDE" activates "ABCDE" on a new
    * thread.
    */
   private void onLaunchResult(String resultUri) {
      if (resultUri != null && resultUri.length() != 0) {
         if (resultUri.startsWith("error:")) {
            try {
               this.handleResult(Integer.parseInt(resultUri.substring(6)));
            } catch (Exception e) {
               this.handleResult(-1);
            }
         } else if (resultUri.startsWith("success:")) {
            String activation = resultUri.substring(8);
            if (activation.length() < 5) {
               this.handleResult(-7);
            } else {
               (new Thread(() -> {
                  this.activateCode(activation);
               })).start();
            }
         } else {
            this.handleResult(-1);
         }

      } else {
         this.handleResult(-1);
      }
   }

   /**
    * Runs on a worker thread; the integer from SetActiveCode is passed to handleResult on the UI
    * thread.
    */
   private void activateCode(String activation) {
      int result = Bumper.SetActiveCode(activation);
      this.runOnUiThread(() -> {
         this.handleActiveCodeResult(result);
      });
   }

   private void handleActiveCodeResult(int result) {
      this.handleResult(result);
   }

   private void handleResultCode(int result) {
      this.handleResult(result);
   }

   /**
    * TryRequest runs on a new thread and its string is parsed by onLaunchResult.
    */
   private void fetchTryStatus() {
      (new Thread(() -> {
         this.tryRequest();
      })).start();
   }

   private void tryRequest() {
      String result = Bumper.TryRequest();
      this.runOnUiThread(() -> {
         this.onTryRequest(result);
      });
   }

   private void onTryRequest(String result) {
      this.onLaunchResult(result);
   }

   /**
    * Called on a worker thread from onUpdateClick; the outcome goes through handleResult, so a
    * failed update can lead to another dialog.
    */
   private void updateApp() {
      int result = Bumper.UpdateAPP();
      this.runOnUiThread(() -> {
         this.handleUpdateResult(result);
      });
   }

   private void handleUpdateResult(int result) {
      this.handleResult(result);
   }

   private void retryInBackground() {
      (new Thread(() -> {
         this.retryAfterError();
      })).start();
   }

   private void retryAfterError() {
      int result = Bumper.RetryAtNetworkError();
      this.runOnUiThread(() -> {
         this.handleRetryAfterError(result);
      });
   }

   private void handleRetryAfterError(int code) {
      this.handleResult(code);
   }

   private void showUpdateDialog() {
      // Not cancelable: the user either updates, which runs UpdateAPP in the background, or exits
      // the process with System.exit.
      AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(false).setTitle(this.getString(com.galsaren.app.R.string.update_tip_title));
      Drawable appIcon = AppResources.icon;
      if (appIcon != null) {
         builder.setIcon(appIcon);
      }

      builder.setMessage(this.getString(com.galsaren.app.R.string.tip_not_newest_app_text)).setPositiveButton(this.getString(com.galsaren.app.R.string.update_immediately), (di, which) -> {
         this.onUpdateClick(di, which);
      }).setNegativeButton(this.getString(com.galsaren.app.R.string.exit_text), (di, which) -> {
         System.exit(0);
      }).create().show();
   }

   private void onUpdateClick(DialogInterface di, int which) {
      (new Thread(() -> {
         this.updateApp();
      })).start();
   }

   /**
    * Dispatcher for numeric result codes: -10 clears the session and resets the active code to ":"
    * before TryRequest runs again; 0 does nothing; 3 loads the main configuration with operation
    * 0; 9 shows the update dialog when forceUpdate is set, else retries; -3, -4 and -5 rerun
    * TryRequest; -21 deletes init.dat and retries; -22 and -23 show the update dialog, -23 after
    * deleting init.dat; every other code shows the error dialog.
    */
   private void handleResult(int result) {
      if (result != -10) {
         if (result == 0) {
            return;
         }

         if (result == 3) {
            this.requestServerAction(0);
            return;
         }

         if (result == 9) {
            try {
               if (forceUpdate) {
                  this.runOnUiThread(() -> {
                     this.showUpdateDialog();
                  });
                  return;
               }
            } catch (Exception e) {
            }

            // With forceUpdate false, a 9 triggers a background retry whose code re-enters
            // handleResult.
            this.retryInBackground();
            return;
         }

         if (result != -5 && result != -4 && result != -3) {
            switch (result) {
               // Both -23 and -22 break out of the switch and reach showUpdateDialog below; only
               // -23 removes init.dat first.
               case -23:
                  this.deleteInitFile();
                  break;
               case -22:
                  break;
               case -21:
                  this.deleteInitFile();
                  (new Thread(() -> {
                     this.retryAfterNetworkError();
                  })).start();
                  return;
               default:
                  this.showErrorCode(result);
                  return;
            }

            this.showUpdateDialog();
            return;
         }
      } else {
         Bumper.clearSession();
         Bumper.SetActiveCode(":");
      }

      // Reached only for -10, -3, -4 and -5.
      this.fetchTryStatus();
   }

   private void retryAfterNetworkError() {
      int result = Bumper.RetryAtNetworkError();
      this.runOnUiThread(() -> {
         this.handleRetryResultCode(result);
      });
   }

   private void handleRetryResultCode(int result) {
      this.handleResult(result);
   }

   /**
    * A missing file and any delete failure are ignored; init.dat sits in the app's private files
    * directory.
    */
   private void deleteInitFile() {
      try {
         File initFile = new File(this.getFilesDir() + "/init.dat");
         if (initFile.exists()) {
            initFile.delete();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Shows a loading dialog, then asks remote call 2104 for the download source with
    * "appId|packageName|deviceInfo"; both reply paths close that dialog.
    */
   private void fetchInstallUrl(ItemInfo app) {
      Dialog progress = this.showProgressDialog("加载中...");
      String deviceInfo = this.buildDeviceInfo();
      (new Thread(() -> {
         this.queryInstallUrl(app, deviceInfo, progress);
      })).start();
   }

   private void queryInstallUrl(ItemInfo app, String deviceInfo, Dialog progress) {
      String result = Bumper.RemoteCall(2104, app.appId + "|" + app.packageName + "|" + deviceInfo);
      if (result != null && result.length() > 0) {
         this.runOnUiThread(() -> {
            this.handleInstallUrlResponse(progress, app, result);
         });
      } else {
         this.runOnUiThread(() -> {
            progress.dismiss();
            this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
         });
      }

   }

   private void handleInstallUrlResponse(Dialog progress, ItemInfo app, String result) {
      try {
         progress.dismiss();
         this.handleDownloadResponse(app, result);
      } catch (Exception e) {
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   private void handleDownloadResponse(ItemInfo app, String result) throws JSONException {
      JSONObject obj = new JSONObject(result);
      if (obj.getInt("result") < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         this.showMessageDialog("错误", msg, "确定", null, null, null);
      } else {
         String dfsUrl = obj.has("dfsUrl") ? obj.getString("dfsUrl") : "";
         String downloadUrls = obj.has("downloadUrl") ? obj.getString("downloadUrl") : "";
         if (!TextUtils.isEmpty(dfsUrl) && dfsUrl.toLowerCase().startsWith("dfs://")) {
            String downloadUrl = this.baseDir + dfsUrl.substring(6);
            this.downloadFromUrl(app, downloadUrl, downloadUrls);
         } else if (!TextUtils.isEmpty(downloadUrls)) {
            this.downloadFromUrls(app, downloadUrls);
         } else {
            this.showMessageDialog("提示", "该APP无法自动下载安装，请手动下载安装后重试", "知道了", null, null, null);
         }

      }
   }

   /**
    * Posted to the UI thread because showDownloadDialog creates views.
    */
   private void downloadFromUrl(ItemInfo app, String localUrl, String fallbackUrls) {
      this.runOnUiThread(() -> {
         this.downloadFromScheme(localUrl, app, fallbackUrls);
      });
   }

   /**
    * Splits the list on newlines, so "u1\nu2" gives two candidates; one URL downloads directly,
    * while several are raced by pickFastestLine on the executor behind a progress dialog.
    */
   private void downloadFromUrls(ItemInfo app, String downloadUrls) {
      String[] urls = null;
      if (downloadUrls != null && !TextUtils.isEmpty(downloadUrls)) {
         urls = Bumper.split(downloadUrls, '\n');
      }

      if (urls != null && urls.length > 0) {
         if (urls.length > 1) {
            Dialog progress = this.showProgressDialog("正在选择下载线路...");
            String[] candidates = urls;
            Background.executor.execute(() -> {
               this.pickFastestLine(candidates, progress, app);
            });
         } else {
            this.downloadUrl(app, urls[0]);
         }
      } else {
         this.showMessageDialog("提示", "当前APP没有可用下载连接，请手动下载安装或稍后重试", "确定", null, null, null);
      }

   }

   /**
    * pickFastestUrl gets 10000 for both numeric limits; an index outside the array, such as -1,
    * falls back to the first URL.
    */
   private void pickFastestLine(String[] urls, Dialog progress, ItemInfo app) {
      int index = Bumper.pickFastestUrl(urls, 10000, 10000);
      this.runOnUiThread(progress::dismiss);
      String chosenUrl;
      if (index >= 0 && index < urls.length) {
         chosenUrl = urls[index];
      } else {
         chosenUrl = urls[0];
      }

      this.downloadUrl(app, chosenUrl);
   }

   /**
    * Returns to the UI thread because pickFastestLine runs on the executor.
    */
   private void downloadUrl(ItemInfo app, String url) {
      this.runOnUiThread(() -> {
         this.downloadApk(url, app);
      });
   }

   private void downloadApk(String url, ItemInfo app) {
      this.showDownloadDialog(url, false, (progress, code, apkPath) -> {
         this.onDownloadFinished(app, progress, code, apkPath);
      });
   }

   /**
    * A negative code means the download failed; otherwise the APK goes to Bumper.installApk, and
    * after a successful install the entry is launched through launchOrInstall.
    */
   private void onDownloadFinished(ItemInfo app, Dialog progress, int code, String apkPath) {
      progress.dismiss();
      if (code < 0) {
         this.showMessageDialog("错误", "下载APP失败，请检查网络后重试", "确定", null, null, null);
      } else {
         Bumper.installApk(this, apkPath, (installCode) -> {
            this.onInstallResult(app, installCode);
         });
      }

   }

   private void onInstallResult(ItemInfo app, int installCode) {
      if (installCode < 0) {
         this.showMessageDialog("错误", "安装APP失败，请检查是否授予了安装全新并重试", "确定", null, null, null);
      } else {
         // Going back through launchOrInstall lets a proxied app take the VPN path as usual.
         this.launchOrInstall(app);
      }

   }

   /**
    * Used for the dfs source; unlike downloadApk, a failure here tries the newline URL list
    * instead of reporting an error.
    */
   private void downloadFromScheme(String schemeUrl, ItemInfo app, String downloadUrl) {
      this.showDownloadDialog(schemeUrl, false, (progress, code, apkPath) -> {
         this.onDownloadResult(app, downloadUrl, progress, code, apkPath);
      });
   }

   private void onDownloadResult(ItemInfo app, String downloadUrl, Dialog progress, int code, String apkPath) {
      progress.dismiss();
      if (code < 0) {
         this.downloadFromUrls(app, downloadUrl);
      } else {
         Bumper.installApk(this, apkPath, (installCode) -> {
            this.onInstallFinished(app, installCode);
         });
      }

   }

   private void onInstallFinished(ItemInfo app, int installCode) {
      if (installCode < 0) {
         this.showMessageDialog("错误", "安装APP失败，请检查是否授予了安装全新并重试", "确定", null, null, null);
      } else {
         this.launchOrInstall(app);
      }

   }

   /**
    * Downloads into temporary.apk in Bumper's download directory, deleting any previous copy first
    * so each download starts without an old file.
    */
   private Dialog showDownloadDialog(String initialUrl, boolean cancellable, DownloadCallback callback) {
      Dialog progress = new Dialog(this);
      progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
      progress.setContentView(R.layout.download_progress);
      progress.setCancelable(cancellable);
      progress.show();
      TextView statusText = progress.findViewById(R.id.text_message);
      statusText.setText("正在下载APP请稍后...");
      AtomicBoolean cancelled = new AtomicBoolean(false);
      // Cancelling sets the flag that onProgress checks; onProgress then returns -1 to the
      // downloader instead of 0.
      progress.setOnCancelListener((dialog) -> {
         cancelled.set(true);
         progress.dismiss();
      });
      ZzHorizontalProgressBar progressBar = progress.findViewById(R.id.progress_download);
      String targetPath = Bumper.getDownloadDir(this) + "/temporary.apk";
      File file = new File(targetPath);
      if (file.exists()) {
         file.delete();
      }

      if (!FileDownloader.download(initialUrl, targetPath, 0, false, new FileDownloader.Listener() {
         @Override
         public int onProgress(int requestId, long total, long downloaded, long speed) {
            if (cancelled.get()) {
               return -1;
            } else {
               MainActivity.this.runOnUiThread(() -> {
                  // Example: 5242880 of 20971520 bytes at 1048576 bytes per second shows
                  // "(5.00MB/20.00MB,25.00%,1.00MB/s)" and sets the bar to 2500, since the bar
                  // uses a 0 to 10000 scale.
                  String text = String.format("(%s/%s,%.2f%%,%s/s)", MainActivity.formatSize(downloaded), MainActivity.formatSize(total), downloaded > 0L ? (double)downloaded / total * 100.0 : 0.0, MainActivity.formatSize(speed));
                  statusText.setText(text);
                  progressBar.setProgress((int)((double)downloaded / total * 10000.0));
               });
               return 0;
            }
         }

         @Override
         public void onComplete(int requestId) {
            // Completion alone is not enough: the file must exist before success (1) is reported
            // with its path.
            if (!new File(targetPath).exists()) {
               MainActivity.this.runOnUiThread(() -> {
                  statusText.setText("文件下载失败");
                  if (callback != null) {
                     callback.onDownloadEvent(progress, -3, null);
                  }

               });
            } else {
               MainActivity.this.runOnUiThread(() -> {
                  statusText.setText("文件下载完成");
                  if (callback != null) {
                     callback.onDownloadEvent(progress, 1, targetPath);
                  }

               });
            }

         }

         @Override
         public void onError(int requestId, int errorCode, String message) {
            MainActivity.this.runOnUiThread(() -> {
               statusText.setText("文件下载失败");
               if (callback != null) {
                  callback.onDownloadEvent(progress, -2, null);
               }

            });
         }
      })) {
         // download returned false, so the failure is reported right away with -1 on the calling
         // thread.
         statusText.setText("文件下载失败");
         if (callback != null) {
            callback.onDownloadEvent(progress, -1, null);
         }
      }

      // The dialog is returned already shown; callbacks receive it so they can close it.
      return progress;
   }

   /**
    * Returns false without calling Bumper when the file is missing; the install callback is
    * ignored.
    */
   public static boolean installApk(Activity activity, String filePath) {
      if (!new File(filePath).exists()) {
         return false;
      } else {
         return Bumper.startInstall(activity, filePath, (code) -> {
         });
      }
   }

   /**
    * Blocking helper for worker threads: reuses a cached temporary.apk when its size equals
    * fileSize and its strong hash matches hash or altHash, otherwise downloads apkUrl and installs
    * it. Returns 1 when the cached file is used or installation succeeds, 0 when the installer
    * reports failure, and -11 when the download fails or the file is missing or has the wrong size
    * or hash.
    */
   public static int ensureApkInstalled(Activity activity, String apkUrl, String hash, String altHash, int fileSize) {
      String targetPath = Bumper.getDownloadDir(activity) + "/temporary.apk";
      File file = new File(targetPath);
      if (file.exists()) {
         // With fileSize 0 or less, which the callers in this class pass, any cached file is
         // deleted and downloaded again.
         if (fileSize <= 0 || file.length() != fileSize) {
            file.delete();
         } else {
            String s = Bumper.getStrongHash(file.getAbsolutePath());
            // Reached only when sizes match; hash and altHash must be non-null here, and the
            // comparison ignores case.
            if (s.toLowerCase().compareTo(hash.toLowerCase()) == 0 || s.toLowerCase().compareTo(altHash.toLowerCase()) == 0) {
               installApk(activity, targetPath);
               return 1;
            }

            file.delete();
         }
      }

      final int[] result = new int[]{-11};
      // Waits until the UI thread has run a no-op, so work posted to it earlier has been processed
      // before the download starts.
      CountDownLatch lock = new CountDownLatch(1);
      activity.runOnUiThread(lock::countDown);

      try {
         lock.await();
      } catch (InterruptedException e) {
      }

      // Released once by each ending path below; result[0] is written before the release, so the
      // value read after await is final.
      final CountDownLatch wait = new CountDownLatch(1);
      boolean ok = FileDownloader.download(apkUrl, targetPath, 0, false, new FileDownloader.Listener() {
         @Override
         public void onComplete(int requestId) {
            File apkFile = new File(targetPath);
            if (!apkFile.exists()) {
               wait.countDown();
            } else if (fileSize > 0 && apkFile.length() != fileSize) {
               wait.countDown();
            } else {
               // With a positive fileSize, the first 32 characters of the strong hash must equal
               // hash or altHash, ignoring case; with fileSize 0 no hash check is made.
               if (fileSize > 0) {
                  String s = Bumper.getStrongHash(targetPath);
                  if (s == null || s.substring(0, 32).toLowerCase().compareTo(hash.toLowerCase()) != 0 && s.substring(0, 32).toLowerCase().compareTo(altHash.toLowerCase()) != 0) {
                     wait.countDown();
                     return;
                  }
               }

               Bumper.installApk(activity, targetPath, (code) -> {
                  // An install code of 0 or more maps to 1, a negative one to 0.
                  result[0] = code >= 0 ? 1 : 0;
                  wait.countDown();
               });
            }
         }

         @Override
         public void onError(int requestId, int errorCode, String message) {
            result[0] = -11;
            wait.countDown();
         }

         @Override
         public int onProgress(int requestId, long total, long downloaded, long speed) {
            return 0;
         }
      });
      // If the download never started, the latch is released so await returns -11 at once.
      if (!ok) {
         wait.countDown();
      }

      try {
         wait.await();
      } catch (InterruptedException e) {
      }

      return result[0];
   }

   /**
    * Runs ensureApkInstalled off the UI thread with no size or hash check; its return value is not
    * used.
    */
   private void onSaveApkClicked(String url, DialogInterface di, int which) {
      (new Thread(() -> {
         ensureApkInstalled(this, url, "", "", 0);
      })).start();
   }

   /**
    * Retries on a new thread; the resulting code re-enters handleResult through retryLater.
    */
   private void onRetryConfirmed(DialogInterface di, int which) {
      (new Thread(() -> {
         this.retryLater();
      })).start();
   }

   private void retryLater() {
      int result = Bumper.RetryAtNetworkError();
      this.runOnUiThread(() -> {
         this.handleRetryLaterResult(result);
      });
   }

   private void handleRetryLaterResult(int code) {
      this.handleResult(code);
   }

   /**
    * Same as onSaveApkClicked, used by the error dialog's install button.
    */
   private void onSaveApkConfirmed(String url, DialogInterface di, int which) {
      (new Thread(() -> {
         ensureApkInstalled(this, url, "", "", 0);
      })).start();
   }

   /**
    * Builds the lock settings menu: the two mode buttons and the unlock-code button are wired
    * every time, while the auto-lock button appears only when a lock code exists and is labelled
    * for cancelling or enabling depending on autoLock.
    */
   private void showLockSettings() {
      Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.dialog_lock_setting);
      dialog.show();
      dialog.setOnCancelListener((di) -> {
         dialog.dismiss();
      });
      dialog.findViewById(R.id.button_install_custom).setOnClickListener((v) -> {
         this.switchToNormalMode(dialog);
      });
      dialog.findViewById(R.id.button_uninstall_custom).setOnClickListener((v) -> {
         this.switchToUnlockMode(dialog, v);
      });
      dialog.findViewById(R.id.button_setting_unlock_code).setOnClickListener((v) -> {
         this.onSetUnlockCodeClicked(dialog, v);
      });
      TextView setUnlockText = dialog.findViewById(R.id.textView_set_unlock_code);
      // The label switches between the cancel and set wording according to hasLockCode.
      setUnlockText.setText(this.hasLockCode ? "取消解锁码" : "设置解锁码");
      if (this.hasLockCode) {
         ViewGroup autoLockBtn = dialog.findViewById(R.id.button_setting_auto_lock);
         autoLockBtn.setVisibility(View.VISIBLE);
         autoLockBtn.setOnClickListener((v) -> {
            this.onAutoLockClicked(dialog, v);
         });
         TextView autoLockText = dialog.findViewById(R.id.textView_setting_lock);
         if (this.autoLock) {
            autoLockText.setText("取消自动锁定");
         } else {
            autoLockText.setText("设置自动锁定");
         }
      }

   }

   /**
    * Delegates to the unlock-mode variant, which shows its own progress dialog.
    */
   private void switchToUnlockMode(Dialog parent, View v) {
      this.switchToUnlockModeAsync(parent);
   }

   /**
    * Both mode switches begin with remote call 2036 and an empty payload; they differ only in the
    * flag passed to handleModeToggleResponse.
    */
   private void switchToNormalMode(Dialog parent) {
      Dialog progress = this.showProgressDialog("正在切换到普通模式");
      (new Thread(() -> {
         this.requestNormalMode(progress, parent);
      })).start();
   }

   private void switchToUnlockModeAsync(Dialog parent) {
      Dialog progress = this.showProgressDialog("正在切换到解锁模式");
      (new Thread(() -> {
         this.requestUnlockMode(progress, parent);
      })).start();
   }

   private void requestNormalMode(Dialog progress, Dialog parent) {
      String result = Bumper.RemoteCall(2036, "");
      this.runOnUiThread(() -> {
         this.handleModeResponse(progress, parent, result);
      });
   }

   /**
    * Closes the progress dialog before parsing, so it disappears even when the reply is invalid.
    */
   private void handleModeResponse(Dialog progress, Dialog parent, String result) {
      progress.dismiss();

      try {
         this.handleModeToggleResponse(parent, result, false);
      } catch (Exception e) {
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   private void requestUnlockMode(Dialog progress, Dialog parent) {
      String result = Bumper.RemoteCall(2036, "");
      this.runOnUiThread(() -> {
         this.handleUnlockModeResponse(progress, parent, result);
      });
   }

   private void handleUnlockModeResponse(Dialog progress, Dialog parent, String result) {
      progress.dismiss();

      try {
         this.handleModeToggleResponse(parent, result, true);
      } catch (Exception e) {
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * Reads status: negative shows the server error; 2 means no unlock code exists and offers to
    * set one; in unlock mode with hasUnlockCode true the current code is requested and checked by
    * call 2040; every other case runs call 2039 behind a new progress dialog. Switching to normal
    * mode therefore does not ask for the code.
    */
   private void handleModeToggleResponse(Dialog parent, String result, boolean unlockMode) throws JSONException {
      JSONObject obj = new JSONObject(result);
      int code = obj.getInt("status");
      if (code < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         this.showMessageDialog("错误", msg, "知道了", null, null, null);
      } else if (code == 2) {
         // Confirming closes this prompt and goes straight to entering a new code, with no old
         // code to send.
         this.showConfirmDialog("提示", "当前并没有设置解锁码，无法进行模式切换，是否立即设置解锁码？", "设置解锁码", (di) -> {
            this.promptUnlockSetup(parent, di);
         });
      } else if (unlockMode && obj.has("hasUnlockCode") && obj.getBoolean("hasUnlockCode")) {
         this.showInputDialog("请输入当前解锁码", (di, input) -> {
            this.verifyModeUnlockCode(parent, di, input);
         });
      } else {
         Dialog next = this.showProgressDialog("正在切换到普通模式");
         (new Thread(() -> {
            this.requestSwitchToNormal(next, parent);
         })).start();
      }

   }

   private void promptUnlockSetup(Dialog parent, DialogInterface di) {
      di.dismiss();
      this.promptUnlockCode(parent, false);
   }

   /**
    * The input dialog is dismissed by onCodeConfirmClicked once this returns.
    */
   private void verifyModeUnlockCode(Dialog parent, DialogInterface di, String code) {
      Dialog next = this.showProgressDialog("正在验证当前解锁码");
      (new Thread(() -> {
         this.requestModeUnlock(code, next, parent);
      })).start();
   }

   private void requestModeUnlock(String code, Dialog progress, Dialog parent) {
      String result = Bumper.RemoteCall(2040, code);
      this.runOnUiThread(() -> {
         this.handleModeUnlockResult(progress, parent, result);
      });
   }

   /**
    * Closes the progress dialog first, then reports any parse failure as a network error.
    */
   private void handleModeUnlockResult(Dialog progress, Dialog parent, String result) {
      progress.dismiss();

      try {
         this.checkModeUnlockResponse(parent, result);
      } catch (Exception e) {
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * Status 2 means the code was wrong; any other non-negative status closes the settings dialog
    * and reloads configuration with operation 4.
    */
   private void checkModeUnlockResponse(Dialog parent, String result) throws JSONException {
      JSONObject obj = new JSONObject(result);
      int code = obj.getInt("status");
      if (code < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         this.showMessageDialog("错误", msg, "知道了", null, null, null);
      } else if (code == 2) {
         this.showMessageDialog("错误", "解锁码错误，请检查输入并重试", "知道了", null, null, null);
      } else {
         parent.dismiss();
         this.requestServerAction(4);
      }

   }

   private void requestSwitchToNormal(Dialog progress, Dialog parent) {
      String result = Bumper.RemoteCall(2039, "");
      this.runOnUiThread(() -> {
         this.handleSwitchResponse(progress, parent, result);
      });
   }

   /**
    * Same pattern: progress closed first, parse failures shown as the network error.
    */
   private void handleSwitchResponse(Dialog progress, Dialog parent, String result) {
      progress.dismiss();

      try {
         this.handleSwitchResult(parent, result);
      } catch (Exception e) {
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * A non-negative status closes the settings dialog and reloads configuration with operation 5.
    */
   private void handleSwitchResult(Dialog parent, String result) throws JSONException {
      JSONObject obj = new JSONObject(result);
      if (obj.getInt("status") < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         this.showMessageDialog("错误", msg, "知道了", null, null, null);
      } else {
         parent.dismiss();
         this.requestServerAction(5);
      }

   }

   private void openAppPicker() {
      // The picker is gated by a code only when a lock code exists and the device is in locked
      // mode.
      if (this.hasLockCode && !this.unlocked) {
         this.showInputDialog("请输入当前解锁码", (di, input) -> {
            this.checkUnlockCodeForPicker(di, input);
         });
         return;
      }

      this.showAppPicker();
   }

   private void checkUnlockCodeForPicker(DialogInterface di, String code) {
      Dialog progress = this.showProgressDialog("正在验证当前解锁码");
      (new Thread(() -> {
         this.verifyUnlockCodeRemote(code, progress);
      })).start();
   }

   private void verifyUnlockCodeRemote(String unlockCode, Dialog progress) {
      // Remote call 2048 receives the raw six-character code.
      String result = Bumper.RemoteCall(2048, unlockCode);
      this.runOnUiThread(() -> {
         this.handleVerifyResponse(progress, unlockCode, result);
      });
   }

   /**
    * Closes the progress dialog, then reports any parse failure as a network error.
    */
   private void handleVerifyResponse(Dialog progress, String unlockCode, String result) {
      progress.dismiss();

      try {
         this.verifyUnlockCodeResult(unlockCode, result);
      } catch (Exception e) {
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * Only status 1 opens the picker; other non-negative statuses are shown as a failed check.
    */
   private void verifyUnlockCodeResult(String unlockCode, String result) throws JSONException {
      JSONObject obj = new JSONObject(result);
      int code = obj.getInt("status");
      String msg;
      String confirm;
      if (code < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         confirm = "知道了";
      } else {
         if (code == 1) {
            this.showAppPicker();
            return;
         }

         msg = "解锁码验证失败，请检查输入后重试";
         confirm = "确定";
      }

      this.showMessageDialog("错误", msg, confirm, null, null, null);
   }

   /**
    * Success closes the lock settings dialog and sets hasLockCode locally, so the next settings
    * dialog shows the cancel label and the auto-lock button before any config reload.
    */
   private void handleUnlockCodeSetResponse(Dialog parent, String result) throws JSONException {
      JSONObject obj = new JSONObject(result);
      String msg;
      String title;
      String confirm;
      if (obj.getInt("status") < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         title = "错误";
         confirm = "知道了";
      } else {
         parent.dismiss();
         this.hasLockCode = true;
         msg = "解锁码设置成功";
         title = "提示";
         confirm = "确定";
      }

      this.showMessageDialog(title, msg, confirm, null, null, null);
   }

   private void onSetUnlockCodeClicked(Dialog parent, View v) {
      this.setUnlockCode(parent);
   }

   /**
    * Also starts with call 2036, but here handleLockResponse branches on whether a code exists.
    */
   private void setUnlockCode(Dialog parent) {
      Dialog progress = this.showProgressDialog("正在设置解锁码");
      (new Thread(() -> {
         this.requestUnlockSetup(progress, parent);
      })).start();
   }

   private void requestUnlockSetup(Dialog progress, Dialog parent) {
      String result = Bumper.RemoteCall(2036, "");
      this.runOnUiThread(() -> {
         this.handleSetLockResponse(progress, parent, result);
      });
   }

   /**
    * Closes the progress dialog, then reports any parse failure as a network error.
    */
   private void handleSetLockResponse(Dialog progress, Dialog parent, String result) {
      progress.dismiss();

      try {
         this.handleLockResponse(parent, result);
      } catch (Exception e) {
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * Status 2 means no code exists yet, so a new one is requested; status 1 means one exists and
    * must be verified first; other non-negative values do nothing.
    */
   private void handleLockResponse(Dialog parent, String result) throws JSONException {
      JSONObject obj = new JSONObject(result);
      int code = obj.getInt("status");
      if (code < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         this.showMessageDialog("错误", msg, "知道了", null, null, null);
      } else if (code == 2) {
         this.promptUnlockCode(parent, false);
      } else if (code == 1) {
         this.promptUnlockCode(parent, true);
      }

   }

   /**
    * Existing codes are verified through call 2049; otherwise a new code is requested with no old
    * code.
    */
   private void promptUnlockCode(Dialog parent, boolean hasCode) {
      if (hasCode) {
         this.showInputDialog("请输入当前解锁码", (di, input) -> {
            this.verifyCurrentUnlockCode(parent, di, input);
         });
      } else {
         this.askNewUnlockCode(parent, null);
      }

   }

   private void verifyCurrentUnlockCode(Dialog parent, DialogInterface di, String code) {
      Dialog progress = this.showProgressDialog("正在验证当前解锁码");
      (new Thread(() -> {
         this.requestVerifyUnlockCode(code, progress, parent);
      })).start();
   }

   private void requestVerifyUnlockCode(String code, Dialog progress, Dialog parent) {
      String result = Bumper.RemoteCall(2049, code);
      this.runOnUiThread(() -> {
         this.handleVerifyUnlockCodeResult(progress, parent, result, code);
      });
   }

   /**
    * Closes the progress dialog, then reports any parse failure as a network error.
    */
   private void handleVerifyUnlockCodeResult(Dialog progress, Dialog parent, String result, String code) {
      progress.dismiss();

      try {
         this.checkOldUnlockCode(parent, result, code);
      } catch (Exception e) {
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * Status 1 closes the settings dialog and reloads configuration with operation 3; any other
    * non-negative status reports a wrong current code.
    */
   private void checkOldUnlockCode(Dialog parent, String result, String code) throws JSONException {
      JSONObject obj = new JSONObject(result);
      int status = obj.getInt("status");
      String msg;
      if (status < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
      } else {
         if (status == 1) {
            parent.dismiss();
            this.requestServerAction(3);
            return;
         }

         msg = "当前解锁码错误，请检查输入并重试，如果忘记解锁码请联系客服重置";
      }

      this.showMessageDialog("错误", msg, "知道了", null, null, null);
   }

   /**
    * The new code is asked for twice and both entries must match before anything is sent.
    */
   private void askNewUnlockCode(Dialog parent, String oldCode) {
      this.showInputDialog("请输入新解锁码", (di, input) -> {
         this.confirmNewUnlockCode(oldCode, parent, di, input);
      });
   }

   private void confirmNewUnlockCode(String oldCode, Dialog parent, DialogInterface di, String code) {
      this.showInputDialog("请再次输入新解锁码", (di1, repeat) -> {
         this.onNewUnlockCodeConfirmed(code, oldCode, parent, di1, repeat);
      });
   }

   private void onNewUnlockCodeConfirmed(String code, String oldCode, Dialog parent, DialogInterface di, String repeat) {
      // A mismatch stops here; nothing is sent and the user starts over from the settings dialog.
      if (!code.equals(repeat)) {
         this.showMessageDialog("错误", "两次输入的解锁码不一致，请检查输入并重试", this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
         return;
      }

      Dialog progress = this.showProgressDialog("正在设置新解锁码");
      (new Thread(() -> {
         this.requestSetUnlockCode(code, oldCode, progress, parent);
      })).start();
   }

   private void requestSetUnlockCode(String code, String oldCode, Dialog progress, Dialog parent) {
      // Payload is "new|old" with an empty old part when none is known, for example "123456|".
      String result = Bumper.RemoteCall(2037, code + "|" + (oldCode == null || TextUtils.isEmpty(oldCode) ? "" : oldCode));
      this.runOnUiThread(() -> {
         this.handleSetUnlockCodeResult(progress, parent, result);
      });
   }

   /**
    * Closes the progress dialog, then reports any parse failure as a network error.
    */
   private void handleSetUnlockCodeResult(Dialog progress, Dialog parent, String result) {
      progress.dismiss();

      try {
         this.handleUnlockCodeSetResponse(parent, result);
      } catch (Exception e) {
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * Opens the query dialog and fills its QR from remote call 2102; there is no running flag
    * because no polling follows.
    */
   private void showQueryDialog() {
      Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.query_view);
      dialog.show();
      dialog.setOnCancelListener((di) -> {
         dialog.dismiss();
      });
      String deviceInfo = this.buildDeviceInfo();
      (new Thread(() -> {
         this.requestQueryCode(deviceInfo, dialog);
      })).start();
   }

   private void requestQueryCode(String deviceInfo, Dialog dialog) {
      String result = Bumper.RemoteCall(2102, deviceInfo);
      if (result != null && result.length() > 0) {
         this.runOnUiThread(() -> {
            this.handleQueryResult(dialog, result);
         });
      }

   }

   private void handleQueryResult(Dialog dialog, String result) {
      try {
         this.applyQueryResponse(dialog, result);
      } catch (Exception e) {
         dialog.dismiss();
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * A QR is drawn only when qrText exists; checkUrl is not read here, so this dialog does not
    * poll.
    */
   private void applyQueryResponse(Dialog dialog, String resp) throws JSONException {
      JSONObject obj = new JSONObject(resp);
      if (obj.getInt("result") < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         dialog.dismiss();
         this.showMessageDialog("错误", msg, "确定", null, null, null);
         return;
      }

      if (obj.has("qrText")) {
         Bitmap bitmap = Bumper.createQrBitmap(this, obj.getString("qrText"), null, 800, 800);
         ImageView qrView = dialog.findViewById(R.id.image_qrcode);
         ProgressBar progress = dialog.findViewById(R.id.progressbar);
         ScrollView content = dialog.findViewById(R.id.content_view);
         Glide.with(this).load(bitmap).into(qrView);
         progress.setVisibility(View.INVISIBLE);
         content.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Passes false, so a status of 1 turns auto-lock off locally.
    */
   private void handleAutoLockCancelResponse(Dialog dialog, String result) {
      dialog.dismiss();

      try {
         this.handleAutoLockResponse(result, false);
      } catch (Exception e) {
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * Passes true, so a status of 1 turns auto-lock on locally.
    */
   private void handleAutoLockSetResponse(Dialog dialog, String result) {
      dialog.dismiss();

      try {
         this.handleAutoLockResponse(result, true);
      } catch (Exception e) {
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * Status 1 stores the requested state in autoLock and refreshes the status line; other
    * non-negative statuses show a generic failure.
    */
   private void handleAutoLockResponse(String result, boolean enable) throws JSONException {
      JSONObject obj = new JSONObject(result);
      int code = obj.getInt("status");
      if (code < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         this.showMessageDialog("错误", msg, "知道了", null, null, null);
      } else if (code == 1) {
         this.autoLock = enable;
         this.refreshModeLabel();
      } else {
         this.showMessageDialog("错误", "操作失败，请检查输入并重试", "确定", null, null, null);
      }

   }

   private void onAutoLockClicked(Dialog dialog, View v) {
      dialog.dismiss();
      this.toggleAutoLock();
   }

   /**
    * Disabling asks for the current code directly, while enabling first shows a warning that the
    * app will lock on every exit and then asks for the code.
    */
   private void toggleAutoLock() {
      if (this.autoLock) {
         this.showInputDialog("请输入当前解锁码", (di, input) -> {
            this.cancelAutoLockWithCode(di, input);
         });
      } else {
         this.showConfirmDialog("注意", "你正在尝试设置自动锁定，设置自动锁定以后，每次退出APP将会自动进入锁定模式，是否继续？", "继续", (di) -> {
            this.promptAutoLockCode(di);
         });
      }

   }

   private void promptAutoLockCode(DialogInterface di) {
      this.showInputDialog("请输入当前解锁码", (di1, input) -> {
         this.setAutoLock(di1, input);
      });
   }

   private void setAutoLock(DialogInterface di, String code) {
      Dialog progress = this.showProgressDialog("正在设置自动锁定");
      (new Thread(() -> {
         this.requestAutoLockSet(code, progress);
      })).start();
   }

   private void requestAutoLockSet(String code, Dialog progress) {
      // "1|code" enables and cancelAutoLock's "0|code" disables, for example "1|123456".
      String result = Bumper.RemoteCall(2050, "1|" + code);
      this.runOnUiThread(() -> {
         this.handleAutoLockSetResponse(progress, result);
      });
   }

   private void cancelAutoLockWithCode(DialogInterface di, String code) {
      Dialog progress = this.showProgressDialog("正在取消自动锁定");
      (new Thread(() -> {
         this.cancelAutoLock(code, progress);
      })).start();
   }

   private void cancelAutoLock(String code, Dialog progress) {
      String result = Bumper.RemoteCall(2050, "0|" + code);
      this.runOnUiThread(() -> {
         this.handleAutoLockCancelResponse(progress, result);
      });
   }

   /**
    * Joins the tip, two spaces, the mode label (unlock or normal) and, when autoLock is on, the
    * auto-lock suffix, then renders it as HTML so markup in statusTip is shown formatted.
    */
   private void refreshModeLabel() {
      String tip = this.statusTip;
      tip = tip + "  当前模式：" + (this.unlocked ? "解锁模式" : "普通模式");
      if (this.autoLock) {
         tip = tip + "(自动锁定)";
      }

      this.statusText.setText(Html.fromHtml(tip));
   }

   /**
    * Dispatches by tile type: 0 launches or installs, 1 opens schemeUrl in FullWebViewActivity, 2
    * opens it with ACTION_VIEW, 3 shows it in a web dialog, 4 shows it as a picture and 1000 opens
    * the app picker; other types and exceptions are ignored.
    */
   private void onAppClick(ItemInfo app) {
      try {
         int type = app.type;
         if (type == 0) {
            this.launchOrInstall(app);
         } else if (type == 1) {
            this.openWebView(app);
         } else if (type == 2) {
            this.openUrlIntent(app);
         } else if (type == 3) {
            this.showDialogUrl(app.schemeUrl);
         } else if (type == 4) {
            this.showPictureTip(app.schemeUrl);
         } else if (type == 1000) {
            this.openAppPicker();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Resolves the package, letting a scheme URL resolution win over the stored name, then offers
    * installation, offers an update when the installed version is older, or starts the app
    * directly or through the VPN path for proxied entries.
    */
   private void launchOrInstall(ItemInfo app) {
      String packageName = app.packageName;
      if (!TextUtils.isEmpty(app.packageNameSchemeUrl)) {
         String resolved = this.findLaunchPackage(app.packageNameSchemeUrl);
         if (resolved != null && !TextUtils.isEmpty(resolved)) {
            packageName = resolved;
         }
      }

      Intent launchIntent = null;
      if (!TextUtils.isEmpty(packageName)) {
         launchIntent = this.getPackageManager().getLaunchIntentForPackage(packageName);
      }

      // No launch intent means the package is missing or has no launcher activity; only entries
      // with hasApkUrl offer a download.
      if (launchIntent == null) {
         if (app.hasApkUrl) {
            this.showConfirmDialog("提示", "尚未安装该App，是否立即下载并安装该应用？", "下载安装", (di) -> {
               this.onDownloadConfirm(app, di);
            });
         } else {
            this.showMessageDialog("错误", "尚未安装该应用，请安装APP后重试", "知道了", null, null, null);
         }

      } else {
         // The version check needs a nonzero updateMode, a package name and a download source; any
         // lookup or parse failure falls through to a normal launch.
         if (app.updateMode != 0 && !TextUtils.isEmpty(packageName) && app.hasApkUrl) {
            try {
               String versionName = this.getPackageManager().getPackageInfo(packageName, 0).versionName;
               // Example: installed "1.2" against remote "1.10" compares 2 with 10 and gets -1, so
               // the update prompt appears.
               if (this.compareVersions(versionName, app.versionName) < 0) {
                  AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle("提示");
                  Drawable appIcon = AppResources.icon;
                  if (appIcon != null) {
                     builder.setIcon(appIcon);
                  }

                  Dialog dialog;
                  // Mode 2 is mandatory: declining only closes the prompt and the app is not
                  // started; any other nonzero mode lets the user decline and start the current
                  // version.
                  if (app.updateMode == 2) {
                     builder.setMessage("当前APP必须更新才能进入，是否立即更新？");
                     builder.setPositiveButton("立即更新", (di, which) -> {
                        this.onUpdateConfirmed(app, di, which);
                     });
                     dialog = builder.setNegativeButton("不更新", (di, which) -> {
                        di.dismiss();
                     }).create();
                  } else {
                     builder.setMessage("当前APP可以更新，是否下载并安装新版本？");
                     builder.setPositiveButton("立即更新", (di, which) -> {
                        this.onInstallConfirmed(app, di, which);
                     });
                     // packageName and launchIntent are reassigned above, so they are copied into
                     // locals the lambda can capture.
                     String targetPackage = packageName;
                     Intent targetIntent = launchIntent;
                     dialog = builder.setNegativeButton("不更新", (di, which) -> {
                        this.onDeclineUpdate(app, targetPackage, targetIntent, di, which);
                     }).create();
                  }

                  dialog.show();
                  return;
               }
            } catch (Exception e) {
            }
         }

         // Proxied apps need a line and a running VPN service before startActivity.
         if (app.proxied) {
            this.connectVpn(app, packageName, launchIntent);
         } else {
            this.startActivity(launchIntent);
         }

      }
   }

   private void onInstallConfirmed(ItemInfo app, DialogInterface di, int which) {
      di.dismiss();
      this.fetchInstallUrl(app);
   }

   private void onDeclineUpdate(ItemInfo app, String packageName, Intent launchIntent, DialogInterface di, int which) {
      di.dismiss();
      if (app.proxied) {
         this.connectVpn(app, packageName, launchIntent);
      } else {
         this.startActivity(launchIntent);
      }

   }

   private void onUpdateConfirmed(ItemInfo app, DialogInterface di, int which) {
      di.dismiss();
      this.fetchInstallUrl(app);
   }

   private void openWebView(ItemInfo app) {
      try {
         Intent intent = new Intent(this, FullWebViewActivity.class);
         intent.putExtra("body", app.schemeUrl);
         // The same body and port extras are used for broadUrl in handleMainConfig.
         intent.putExtra("port", 4);
         this.startActivity(intent);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void openUrlIntent(ItemInfo app) {
      String urlStr = app.schemeUrl;
      if (!TextUtils.isEmpty(urlStr)) {
         try {
            Intent browser = new Intent("android.intent.action.VIEW", Uri.parse(urlStr));
            // The first attempt adds NEW_TASK and CLEAR_TOP; if it throws, a plain VIEW intent is
            // tried once and a second failure is ignored.
            browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(browser);
         } catch (Exception e) {
            try {
               Intent fallback = new Intent("android.intent.action.VIEW", Uri.parse(urlStr));
               this.startActivity(fallback);
            } catch (Exception e2) {
            }
         }

      }
   }

   private void confirmHideApp(ItemInfo app) {
      this.showConfirmDialog("隐藏App提示", "是否确认隐藏APP[" + app.title + "]，你可以随时通过添加应用重新恢复显示该APP，是否确认？", "隐藏", (di) -> {
         this.hideApp(app, di);
      });
   }

   /**
    * Removes the package from the current mode's include file and records an exclusion by package
    * and appId, so refreshAppList filters it out on later loads; the tile leaves the grid at once.
    */
   private void hideApp(ItemInfo app, DialogInterface di) {
      try {
         this.removeIncludedApp(app, this.unlocked);
         if (!TextUtils.isEmpty(app.packageName) || !TextUtils.isEmpty(app.appId)) {
            this.saveExcludedApp(app.packageName, app.appId, this.unlocked);
         }

         if (this.appAdapter.size() > 0) {
            this.appAdapter.remove(app);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Lists lines in one column; tapping one picks it, while the auto-select button, which gets
    * initial focus, picks by measured latency, then by the recommend flag, then the first entry.
    */
   private void showLinePicker(List<ServerInfo> lines, LineCallback callback) {
      Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.dialog_lines_select);
      dialog.show();
      AppVerticalGridView list = dialog.findViewById(R.id.gridView_lines);
      dialog.setOnCancelListener((di) -> {
         dialog.dismiss();
      });
      list.setColumnNumbers(1);
      ViewGroup autoSelect = dialog.findViewById(R.id.button_auto_select);
      list.setVerticalSpacing(DensityUtil.dp2px(this, 10.0F));
      ArrayObjectAdapter adapter = new ArrayObjectAdapter(new LatencyPresenter(this));
      GridItemAdapter wrapper = new GridItemAdapter(adapter) {
         @Override
         public GridItemAdapter.OnItemClickListener getOnItemClickListener() {
            return (v, holder, item) -> {
               if (v.hasFocus() && item instanceof ServerInfo) {
                  try {
                     dialog.dismiss();
                     if (callback != null) {
                        callback.onLineSelected((ServerInfo)item);
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

            };
         }
      };
      list.setAdapter(wrapper);
      FocusHighlightHelper.setupBrowseItemFocusHighlight(wrapper, FocusHighlight.ZOOM_FACTOR_MEDIUM, false);
      adapter.clear();
      adapter.addAll(0, lines);
      autoSelect.requestFocus();
      autoSelect.setOnClickListener((v) -> {
         dialog.dismiss();
         int index = 0;
         long bestLatency = -1L;
         ServerInfo best = null;

         // prefer the line with the lowest measured latency
         for (int i = 0; i < adapter.size(); ++i) {
            try {
               ServerInfo line = (ServerInfo)adapter.get(i);
               long latency = line.latency;
               // A negative latency counts as not measured; latencies -1, 120 and 80 pick the 80
               // line.
               if (latency >= 0L && (bestLatency < 0L || latency < bestLatency)) {
                  best = line;
                  bestLatency = latency;
               }
            } catch (Exception e) {
            }
         }

         // Used only when no line has a latency of zero or more.
         if (best == null) {
            for (int i = 0; i < adapter.size(); ++i) {
               try {
                  ServerInfo line = (ServerInfo)adapter.get(i);
                  if (line.recommended) {
                     best = line;
                     break;
                  }
               } catch (Exception e) {
               }
            }
         }

         // Last resort: the first entry that casts to ServerInfo.
         if (best == null) {
            while (index < adapter.size()) {
               try {
                  best = (ServerInfo)adapter.get(index);
                  break;
               } catch (Exception e) {
                  ++index;
               }
            }
         }

         if (best != null && callback != null) {
            callback.onLineSelected(best);
         }
      });
   }

   /**
    * Adding to includes and removing from excludes both run before the check, so an app hidden
    * earlier becomes visible again; the reload with operation 6 happens only when either file
    * changed.
    */
   private void toggleApp(ItemInfo app) {
      boolean added = this.saveIncludedApp(app, this.unlocked);
      boolean removed = this.removeExcludedApp(app, this.unlocked);
      if (added | removed) {
         this.requestServerAction(6);
      }

   }

   /**
    * Returns false for an entry without a package name or one already included (ignoring case);
    * otherwise rewrites the mode's include file, one package per line. Because readIncludedApps
    * drops packages that are no longer launchable, each rewrite also drops uninstalled apps from
    * the file.
    */
   private boolean saveIncludedApp(ItemInfo app, boolean unlockMode) {
      if (TextUtils.isEmpty(app.packageName)) {
         return false;
      } else {
         List<ItemInfo> includes = this.readIncludedApps(unlockMode);

         for (ItemInfo item : includes) {
            if (!TextUtils.isEmpty(item.packageName) && item.packageName.equalsIgnoreCase(app.packageName)) {
               return false;
            }
         }

         includes.add(app);
         File file = new File(this.getFilesDir().getAbsolutePath() + (unlockMode ? "/includes_unlock.cfg" : "/includes_lock.cfg"));

         try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            for (ItemInfo item : includes) {
               // Skips empty names and the literal text "null".
               if (!TextUtils.isEmpty(item.packageName) && !item.packageName.equals("null")) {
                  writer.write(item.packageName + "\n");
               }
            }

            writer.flush();
         } catch (Exception e) {
            e.printStackTrace();
         }

         return true;
      }
   }

   /**
    * Rewrites the include file without the given package and returns true even when it was not
    * listed.
    */
   private boolean removeIncludedApp(ItemInfo app, boolean unlockMode) {
      if (TextUtils.isEmpty(app.packageName)) {
         return false;
      } else {
         List<ItemInfo> includes = this.readIncludedApps(unlockMode);
         List<ItemInfo> filtered = new ArrayList<>();

         for (ItemInfo item : includes) {
            if (TextUtils.isEmpty(item.packageName) || !item.packageName.equalsIgnoreCase(app.packageName)) {
               filtered.add(item);
            }
         }

         File file = new File(this.getFilesDir().getAbsolutePath() + (unlockMode ? "/includes_unlock.cfg" : "/includes_lock.cfg"));

         try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            for (ItemInfo item : filtered) {
               if (!TextUtils.isEmpty(item.packageName) && item.packageName != null) {
                  writer.write(item.packageName + "\n");
               }
            }

            writer.flush();
         } catch (Exception e) {
            e.printStackTrace();
         }

         return true;
      }
   }

   /**
    * Appends without checking for duplicates; each line is "package|appId", with an empty or
    * "null" value written as an empty field, so an entry without appId becomes "com.a|".
    */
   private void saveExcludedApp(String packageName, String appId, boolean unlockMode) {
      List<AppRule> excludes = this.readExcludedApps(unlockMode);
      AppRule rule = new AppRule();
      rule.appId = appId;
      rule.packageName = packageName;
      excludes.add(rule);
      File file = new File(this.getFilesDir().getAbsolutePath() + (unlockMode ? "/excludes_unlock.cfg" : "/excludes_lock.cfg"));

      try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
         for (AppRule item : excludes) {
            if (!TextUtils.isEmpty(item.appId) || !TextUtils.isEmpty(item.packageName)) {
               writer.write((!TextUtils.isEmpty(item.packageName) && !item.packageName.equals("null") ? item.packageName : "") + "|" + (item.appId != null && !item.appId.equals("null") ? item.appId : "") + "\n");
            }
         }

         writer.flush();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A rule is removed when its appId or its package name equals the app's, ignoring case and
    * skipping empty values; the file is rewritten only when a rule went, and the return value
    * reports that.
    */
   private boolean removeExcludedApp(ItemInfo app, boolean unlockMode) {
      List<AppRule> excludes = this.readExcludedApps(unlockMode);
      List<AppRule> remaining = new ArrayList<>();
      boolean removed = false;

      for (AppRule rule : excludes) {
         if ((TextUtils.isEmpty(rule.appId) || TextUtils.isEmpty(app.appId) || !rule.appId.equalsIgnoreCase(app.appId)) && (TextUtils.isEmpty(rule.packageName) || TextUtils.isEmpty(app.packageName) || !rule.packageName.equalsIgnoreCase(app.packageName))) {
            remaining.add(rule);
         } else {
            removed = true;
         }
      }

      if (removed) {
         File file = new File(this.getFilesDir().getAbsolutePath() + (unlockMode ? "/excludes_unlock.cfg" : "/excludes_lock.cfg"));

         try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            for (AppRule rule : remaining) {
               if (!TextUtils.isEmpty(rule.packageName) || !TextUtils.isEmpty(rule.appId)) {
                  writer.write(rule.packageName + "|" + rule.appId + "\n");
               }
            }

            writer.flush();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return removed;
   }

   /**
    * Three-column picker; tapping an entry closes the dialog and adds it to the main grid through
    * toggleApp. Entries come from remote call 2105 merged with installed apps.
    */
   private void showAppPicker() {
      Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.dialog_app_change);
      dialog.show();
      AppVerticalGridView list = dialog.findViewById(R.id.gridView_apps);
      dialog.setOnCancelListener((di) -> {
         dialog.dismiss();
      });
      list.setColumnNumbers(3);
      list.setHorizontalSpacing(DensityUtil.dp2px(this, 10.0F));
      list.setVerticalSpacing(DensityUtil.dp2px(this, 10.0F));
      ArrayObjectAdapter adapter = new ArrayObjectAdapter(new ImagePresenter());
      GridItemAdapter wrapper = new GridItemAdapter(adapter) {
         @Override
         public GridItemAdapter.OnItemClickListener getOnItemClickListener() {
            return (v, holder, item) -> {
               if (v.hasFocus() && item instanceof ItemInfo) {
                  try {
                     dialog.dismiss();
                     MainActivity.this.toggleApp((ItemInfo)item);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

            };
         }
      };
      list.setAdapter(wrapper);
      FocusHighlightHelper.setupBrowseItemFocusHighlight(wrapper, FocusHighlight.ZOOM_FACTOR_MEDIUM, false);
      ProgressBar progress = dialog.findViewById(R.id.progressbar);
      String deviceInfo = this.buildDeviceInfo();
      (new Thread(() -> {
         this.loadAppsList(deviceInfo, dialog, adapter, progress, list);
      })).start();
   }

   private void loadAppsList(String deviceInfo, Dialog dialog, ArrayObjectAdapter adapter, ProgressBar progress, AppVerticalGridView list) {
      String result = Bumper.RemoteCall(2105, deviceInfo);
      if (result != null && result.length() > 0) {
         this.runOnUiThread(() -> {
            this.onAppsLoaded(dialog, adapter, result, progress, list);
         });
      }

   }

   /**
    * The grid and the add-installed button are shown only after filling succeeds; any failure
    * closes the dialog with the network error.
    */
   private void onAppsLoaded(Dialog dialog, ArrayObjectAdapter adapter, String result, ProgressBar progress, AppVerticalGridView list) {
      try {
         this.fillAppsFromResponse(dialog, adapter, result);
         progress.setVisibility(View.INVISIBLE);
         list.setVisibility(View.VISIBLE);
         dialog.findViewById(R.id.button_add_installed).setVisibility(View.VISIBLE);
      } catch (Exception e) {
         dialog.dismiss();
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * A localApps value of false leaves installed apps out; when nothing remains to add, the dialog
    * closes with a note saying so.
    */
   private void fillAppsFromResponse(Dialog dialog, ArrayObjectAdapter adapter, String result) throws JSONException {
      JSONObject obj = new JSONObject(result);
      if (obj.getInt("result") < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         dialog.dismiss();
         this.showMessageDialog("错误", msg, "确定", null, null, null);
      } else {
         List<ItemInfo> apps = null;
         if (obj.has("apps")) {
            apps = this.parseAppList(obj.getJSONArray("apps"));
         }

         boolean includeInstalled = true;
         if (obj.has("localApps")) {
            includeInstalled = obj.getBoolean("localApps");
         }

         int count = this.addInstalledApps(adapter, apps, includeInstalled);
         if (count <= 0) {
            dialog.dismiss();
            this.showMessageDialog("提示", "当前没有可以添加的应用", "确定", null, null, null);
         }

      }
   }

   /**
    * Merges server entries first and installed apps after, then keeps an item only if it is not
    * this launcher, not already on the main grid and not already kept. Items match by appId when
    * the candidate has one, otherwise by package name, ignoring case. Example: a server entry with
    * appId "7" and package com.a comes first, so an installed com.a, which has no appId, matches
    * it by package and is dropped.
    */
   private int addInstalledApps(ArrayObjectAdapter adapter, List<ItemInfo> apps, boolean includeInstalled) {
      List<ItemInfo> merged = new ArrayList<>();
      if (apps != null) {
         merged.addAll(apps);
      }

      List<ItemInfo> installedApps = includeInstalled ? this.getInstalledApps() : new ArrayList<>();
      if (installedApps.size() > 0) {
         merged.addAll(installedApps);
      }

      List<ItemInfo> unique = new ArrayList<>();
      String selfPkg = this.getPackageName();

      boolean dup;
      for (ItemInfo item : merged) {
         if (TextUtils.isEmpty(item.packageName) || !item.packageName.equalsIgnoreCase(selfPkg)) {
            // skip apps already shown on the main grid
            if (this.appAdapter != null) {
               dup = false;

               for (int i = 0; i < this.appAdapter.size(); ++i) {
                  try {
                     ItemInfo existing = (ItemInfo)this.appAdapter.get(i);
                     // Grid entries with neither appId nor package name cannot match anything.
                     if (existing.appId != null || existing.packageName != null) {
                        boolean same = false;
                        if (!TextUtils.isEmpty(item.appId)) {
                           if (!TextUtils.isEmpty(existing.appId) && existing.appId.equalsIgnoreCase(item.appId)) {
                              same = true;
                           }
                        } else if (!TextUtils.isEmpty(existing.packageName) && !TextUtils.isEmpty(item.packageName) && existing.packageName.equalsIgnoreCase(item.packageName)) {
                           same = true;
                        }

                        if (same) {
                           dup = true;
                           break;
                        }
                     }
                  } catch (Exception e) {
                  }
               }

               if (dup) {
                  continue;
               }
            }

            dup = false;

            for (ItemInfo existing : unique) {
               if (existing.appId != null || existing.packageName != null) {
                  boolean same = false;
                  if (!TextUtils.isEmpty(item.appId)) {
                     if (!TextUtils.isEmpty(existing.appId) && existing.appId.equalsIgnoreCase(item.appId)) {
                        same = true;
                     }
                  } else if (!TextUtils.isEmpty(existing.packageName) && !TextUtils.isEmpty(item.packageName) && existing.packageName.equalsIgnoreCase(item.packageName)) {
                     same = true;
                  }

                  if (same) {
                     dup = true;
                     break;
                  }
               }
            }

            if (!dup) {
               unique.add(item);
            }
         }
      }

      // Added at position 0 of the picker's adapter, which is new and empty at this point.
      adapter.addAll(0, unique);
      return unique.size();
   }

   /**
    * Each line's first |-separated field is a package name; only packages still installed with a
    * launcher activity become entries, built by buildAppInfo. A missing file gives an empty list.
    */
   private List<ItemInfo> readIncludedApps(boolean unlockMode) {
      List<ItemInfo> apps = new ArrayList<>();
      File file = new File(this.getFilesDir().getAbsolutePath() + (unlockMode ? "/includes_unlock.cfg" : "/includes_lock.cfg"));

      try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
         String line;
         while ((line = reader.readLine()) != null) {
            String[] parts = Bumper.split(line, '|');
            if (parts != null && parts.length >= 1) {
               String packageName = parts[0];
               if (!TextUtils.isEmpty(packageName)) {
                  ItemInfo app = this.findInstalledApp(packageName);
                  if (app != null) {
                     apps.add(app);
                  }
               }
            }
         }
      } catch (Exception e) {
      }

      return apps;
   }

   /**
    * Lists every installed package that has a launch intent, with label, icon and version; type
    * and proxied keep ItemInfo's initial values, unlike buildAppInfo.
    */
   private List<ItemInfo> getInstalledApps() {
      PackageManager pm = this.getPackageManager();
      List<PackageInfo> packages = pm.getInstalledPackages(0);
      List<ItemInfo> apps = new ArrayList<>();

      for (PackageInfo pkg : packages) {
         if (pm.getLaunchIntentForPackage(pkg.packageName) != null) {
            try {
               ItemInfo item = new ItemInfo();
               item.title = pkg.applicationInfo.loadLabel(pm).toString();
               item.logo = ImagePresenter.toBitmap(pkg.applicationInfo.loadIcon(pm));
               item.packageName = pkg.packageName;
               item.versionName = pkg.versionName;
               item.versionCode = pkg.versionCode;
               item.visible = true;
               apps.add(item);
            } catch (Exception e) {
            }
         }
      }

      return apps;
   }

   private ItemInfo findInstalledApp(String packageName) {
      PackageManager pm = this.getPackageManager();

      try {
         if (pm.getLaunchIntentForPackage(packageName) == null) {
            return null;
         }

         return this.buildAppInfo(pm, pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES));
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Entries built here are launch tiles (type 0) that use the app icon and are marked proxied, so
    * launching them goes through connectVpn.
    */
   private ItemInfo buildAppInfo(PackageManager pm, PackageInfo pkg) {
      ItemInfo info = new ItemInfo();
      info.title = pkg.applicationInfo.loadLabel(pm).toString();
      info.logo = ImagePresenter.toBitmap(pkg.applicationInfo.loadIcon(pm));
      info.packageName = pkg.packageName;
      info.versionName = pkg.versionName;
      info.versionCode = pkg.versionCode;
      info.type = 0;
      info.useAppIcon = true;
      info.visible = true;
      info.proxied = true;
      return info;
   }

   /**
    * Compares dot-separated versions numerically, treating missing parts as 0. Each part keeps
    * only its leading digits and "0" is prefixed, so "3beta" gives 3 and "rc1" gives 0. "1.2"
    * against "1.2.0" returns 0 and "1.9" against "1.10" returns -1. Null arguments or a part too
    * large for an int throw, which launchOrInstall catches.
    */
   public int compareVersions(String local, String remote) {
      String[] a = local.split("\\.");
      String[] b = remote.split("\\.");
      int len = Math.max(a.length, b.length);

      for (int i = 0; i < len; ++i) {
         int x = i < a.length ? Integer.parseInt("0" + a[i].replaceAll("\\D.*", "")) : 0;
         int y = i < b.length ? Integer.parseInt("0" + b[i].replaceAll("\\D.*", "")) : 0;
         if (x < y) {
            return -1;
         }

         if (x > y) {
            return 1;
         }
      }

      return 0;
   }

   /**
    * Shows a progress dialog and asks remote call 2106 for lines with
    * "appId|packageName|deviceInfo"; the package is the resolved one, which may differ from
    * app.packageName.
    */
   private void connectVpn(ItemInfo app, String packageName, Intent launchIntent) {
      Dialog dialog = this.showProgressDialog("正在请求可用线路...");
      String deviceInfo = this.buildDeviceInfo();
      (new Thread(() -> {
         this.queryVpnLine(app, packageName, deviceInfo, dialog, launchIntent);
      })).start();
   }

   private void queryVpnLine(ItemInfo app, String packageName, String deviceInfo, Dialog dialog, Intent launchIntent) {
      String result = Bumper.RemoteCall(2106, app.appId + "|" + packageName + "|" + deviceInfo);
      if (result != null && result.length() > 0) {
         this.runOnUiThread(() -> {
            this.handleVpnLineResponse(dialog, app, launchIntent, result);
         });
      } else {
         this.runOnUiThread(() -> {
            dialog.dismiss();
            this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
         });
      }

   }

   /**
    * Closes the progress dialog before parsing, so it disappears on every outcome.
    */
   private void handleVpnLineResponse(Dialog dialog, ItemInfo app, Intent launchIntent, String result) {
      dialog.dismiss();

      try {
         this.handleLinesResponse(app, launchIntent, result);
      } catch (Exception e) {
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * A negative result shows the error; 2 is answered with a confirmation whose button opens
    * showCheckDialog; otherwise one line launches directly, several open the picker, and an empty
    * or missing list reports that no line is available.
    */
   private void handleLinesResponse(ItemInfo app, Intent launchIntent, String result) throws JSONException {
      JSONObject obj = new JSONObject(result);
      int code = obj.getInt("result");
      List<ServerInfo> lines;
      if (code < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         this.showMessageDialog("错误", msg, "确定", null, null, null);
      } else if (code == 2) {
         this.showConfirmDialog("错误", "当前应用只有VIP会员才能使用，是否立即开通VIP?", "立即开通", (di) -> {
            this.restartLockDialog(di);
         });
      } else {
         lines = null;
         if (obj.has("lines")) {
            lines = this.parseLines(obj.getJSONArray("lines"));
         }

         if (lines != null && lines.size() >= 1) {
            if (lines.size() > 1) {
               this.showLinePicker(lines, (line) -> {
                  this.launchWithLine(app, launchIntent, line);
               });
            } else {
               this.launchApp(this.showProgressDialog("应用启动中..."), app, lines.get(0), launchIntent);
            }

         } else {
            this.showMessageDialog("错误", "当前应用无可用线路，请联系客服或稍后重试", "确定", null, null, null);
         }
      }
   }

   private void launchWithLine(ItemInfo app, Intent launchIntent, ServerInfo line) {
      // Guards against a null line from the picker callback.
      if (line == null) {
         this.showMessageDialog("错误", "当前应用无可用线路，请联系客服或稍后重试", "确定", null, null, null);
      } else {
         this.launchApp(this.showProgressDialog("应用启动中..."), app, line, launchIntent);
      }

   }

   private void restartLockDialog(DialogInterface di) {
      this.showCheckDialog();
   }

   /**
    * Shared loading dialog that back and outside touches cannot close, so each path that creates
    * one has to dismiss it.
    */
   private Dialog showProgressDialog(String message) {
      Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.dialog_loading);
      dialog.setCancelable(false);
      dialog.show();
      TextView text = dialog.findViewById(R.id.text_message);
      text.setText(message);
      dialog.setOnCancelListener((di) -> {
      });
      return dialog;
   }

   private void launchApp(Dialog progress, ItemInfo app, ServerInfo line, Intent launchIntent) {
      String deviceInfo = this.buildDeviceInfo();
      Background.executor.execute(() -> {
         this.connectLine(line, app, deviceInfo, progress, launchIntent);
      });
   }

   /**
    * Payload is "lineId|appId|package|deviceInfo" with empty strings for missing ids; lineId is
    * present because parseLines skips items without one.
    */
   private void connectLine(ServerInfo line, ItemInfo app, String deviceInfo, Dialog progress, Intent launchIntent) {
      String lineId = line.lineId;
      String appId = TextUtils.isEmpty(app.appId) ? "" : app.appId;
      String pkgName = !TextUtils.isEmpty(app.packageName) ? app.packageName : "";
      String result = Bumper.RemoteCall(2107, lineId + '|' + appId + "|" + pkgName + "|" + deviceInfo);
      if (result != null && result.length() > 0) {
         this.runOnUiThread(() -> {
            this.handleConnectResultSafe(progress, app, launchIntent, result);
         });
      } else {
         this.runOnUiThread(() -> {
            progress.dismiss();
            this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
         });
      }

   }

   /**
    * Any exception closes the progress dialog and shows the network error.
    */
   private void handleConnectResultSafe(Dialog progress, ItemInfo app, Intent launchIntent, String result) {
      try {
         this.handleConnectResponse(progress, app, launchIntent, result);
      } catch (Exception e) {
         progress.dismiss();
         this.showMessageDialog(this.getString(com.galsaren.app.R.string.str_dialog_cancel), this.getString(R.string.str_network_error_tip), this.getString(com.galsaren.app.R.string.str_dialog_unlocked_code_confirm), null, null, null);
      }

   }

   /**
    * A dialogQR object takes priority; status 1 with serviceUrl moves on to VPN consent; any other
    * outcome reports the line as unusable.
    */
   private void handleConnectResponse(Dialog progress, ItemInfo app, Intent launchIntent, String result) throws JSONException {
      JSONObject obj = new JSONObject(result);
      int code = obj.getInt("status");
      if (code < 0) {
         progress.dismiss();
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         this.showMessageDialog("错误", msg, "知道了", null, null, null);
      } else {
         if (obj.has("dialogQR")) {
            progress.dismiss();

            try {
               this.showQrDialog(obj.getJSONObject("dialogQR"));
            } catch (Exception e) {
               this.showMessageDialog("错误", "当前线路不可用，请联系客服", "知道了", null, null, null);
            }

         } else if (code == 1 && obj.has("serviceUrl")) {
            this.requestVpnPermission(progress, obj.getString("serviceUrl"), launchIntent);
         } else {
            progress.dismiss();
            this.showMessageDialog("错误", "当前线路不可用，请联系客服", "知道了", null, null, null);
         }
      }
   }

   private void requestVpnPermission(Dialog progress, String serviceUrl, Intent launchIntent) {
      progress.dismiss();

      try {
         // VpnService.prepare returns null when consent was already given, so the service starts
         // at once; otherwise the system consent screen runs through vpnLauncher.
         Intent consent = VpnService.prepare(this);
         if (consent == null) {
            this.startVpn(progress, serviceUrl, launchIntent);
         } else {
            this.vpnLauncher.launch(consent, (result) -> {
               this.startVpnAfterPermission(progress, serviceUrl, launchIntent, result);
            });
         }

      } catch (Exception e) {
      }
   }

   private void startVpnAfterPermission(Dialog progress, String serviceUrl, Intent launchIntent, ActivityResult result) {
      // Declining consent ends the flow with no message.
      if (result.getResultCode() == RESULT_OK) {
         this.startVpn(progress, serviceUrl, launchIntent);
      }
   }

   /**
    * Stores the server URL in AppWhitelistStore for the next service start and, when TProxyService
    * is already running, also hands it to the running service through Bumper.
    */
   private void startVpn(Dialog progress, String serviceUrl, Intent launchIntent) {
      try {
         if (serviceUrl != null && serviceUrl.length() > 0) {
            try {
               new AppWhitelistStore(this).setServerUrl(serviceUrl);
            } catch (Exception e) {
            }
         }

         if (TProxyService.IsServiceRunning()) {
            Bumper.SetWebsocksServerUrl(serviceUrl);
         }

         this.startVpnService(progress, launchIntent);
      } catch (Exception e) {
         progress.dismiss();
      }

   }

   /**
    * Asks for the battery exemption when missing, without waiting for an answer. A running service
    * means the app starts now; otherwise the service is started (foreground start on Android 8 and
    * later, with startService and the CONNECT action as fallback) and waitForVpnService polls for
    * it.
    */
   private void startVpnService(Dialog progress, Intent launchIntent) {
      if (!this.isIgnoringBatteryOptimizations()) {
         this.requestBatteryExemption();
      }

      try {
         if (TProxyService.IsServiceRunning()) {
            progress.dismiss();
            this.startActivity(launchIntent);
         } else {
            Intent serviceIntent = new Intent(this, TProxyService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               try {
                  this.startForegroundService(serviceIntent);
               } catch (Exception e) {
                  this.startService(serviceIntent.setAction("xway.vpn.CONNECT"));
               }
            } else {
               this.startService(serviceIntent.setAction("xway.vpn.CONNECT"));
            }

            Background.executor.execute(() -> {
               this.waitForVpnService(progress, launchIntent);
            });
         }

      } catch (Exception e) {
         progress.dismiss();
      }
   }

   private void waitForVpnService(Dialog progress, Intent launchIntent) {
      // poll for up to about three seconds until the VPN service is up
      for (int i = 0; i < 30; ++i) {
         try {
            Thread.sleep(100L);
            if (TProxyService.IsServiceRunning()) {
               this.runOnUiThread(() -> {
                  this.onVpnServiceReady(progress, launchIntent);
               });
               return;
            }
         } catch (Exception e) {
         }
      }

      // After 30 checks of 100 ms without the service, the failure dialog is shown.
      this.runOnUiThread(() -> {
         this.showVpnStartFailed(progress);
      });
   }

   private void onVpnServiceReady(Dialog progress, Intent launchIntent) {
      // Re-enters startVpnService, which now finds the service running and starts the app.
      this.startVpnService(progress, launchIntent);
   }

   private void showVpnStartFailed(Dialog progress) {
      progress.dismiss();
      this.showMessageDialog("错误", "启动VPN服务失败，请重启应用或者系统后重试", "确定", null, null, null);
   }

   /**
    * Writes mode 0, enabled, auto-start and the package set to AppWhitelistStore; refreshAppList
    * passes every package on the grid. Returns false if the store throws.
    */
   private boolean startProxy(HashSet<String> apps) {
      try {
         AppWhitelistStore settings = new AppWhitelistStore(this);
         settings.setMode(0);
         settings.setProxyEnabled(true);
         settings.setAutoStart(true);
         settings.setApps(apps);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Before Android 6 there are no battery optimizations to ignore, so true; a missing
    * PowerManager counts as not ignoring them.
    */
   private boolean isIgnoringBatteryOptimizations() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         PowerManager pm = (PowerManager)this.getSystemService("power");
         return pm != null ? pm.isIgnoringBatteryOptimizations(this.getPackageName()) : false;
      } else {
         return true;
      }
   }

   public void requestBatteryExemption() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         try {
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            this.startActivity(intent);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Resolves a VIEW intent for the scheme URL with MATCH_DEFAULT_ONLY and returns the package of
    * the first match with activity info; no match or any error gives null.
    */
   public String findLaunchPackage(String schemeUrl) {
      try {
         Intent intent = new Intent("android.intent.action.VIEW");
         intent.setData(Uri.parse(schemeUrl));
         List<ResolveInfo> resolves = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
         if (resolves.size() == 0) {
            return null;
         }

         for (ResolveInfo item : resolves) {
            ActivityInfo activityInfo = item.activityInfo;
            if (activityInfo != null) {
               return activityInfo.packageName;
            }
         }
      } catch (Exception e) {
      }

      return null;
   }

   private void onDownloadConfirm(ItemInfo app, DialogInterface di) {
      di.dismiss();
      this.fetchInstallUrl(app);
   }

   private void showErrorCode(int code) {
      this.runOnUiThread(() -> {
         this.showErrorDialog(code);
      });
   }

   /**
    * Maps codes to messages: -6 network connection, -7 API error, -11 network error, -25 and -26
    * two specific network errors, -30 and -31 firewall; any other code uses the unknown-service
    * text.
    */
   private void showErrorDialog(int code) {
      String tip = this.getString(R.string.str_service_error_unknown);
      if (code == -6) {
         tip = this.getString(com.galsaren.app.R.string.tip_service_netconn_error);
      } else if (code == -7) {
         tip = this.getString(com.galsaren.app.R.string.api_full_error);
      } else if (code == -11) {
         tip = this.getString(com.galsaren.app.R.string.str_network_error);
      } else if (code == -25) {
         tip = this.getString(com.galsaren.app.R.string.str_network_4292_error);
      } else if (code == -26) {
         tip = this.getString(com.galsaren.app.R.string.str_network_4294_error);
      } else if (code == -30 || code == -31) {
         tip = this.getString(com.galsaren.app.R.string.tip_service_firewall_open);
      }

      AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(false).setTitle(this.getString(com.galsaren.app.R.string.str_warning_title));
      Drawable appIcon = AppResources.icon;
      if (appIcon != null) {
         builder.setIcon(appIcon);
      }

      builder.setMessage(tip);
      // Firewall codes get no install button; others get one only when
      // MagicTVApplication.downloadFileUri is non-empty.
      if (code != -30 && code != -31) {
         String url = MagicTVApplication.downloadFileUri;
         if (url != null && url.length() > 0) {
            builder.setNeutralButton(this.getString(com.galsaren.app.R.string.install_web_text), (di, which) -> {
               this.onSaveApkConfirmed(url, di, which);
            });
         }
      }

      builder.setPositiveButton(this.getString(com.galsaren.app.R.string.retry_text), (di, which) -> {
         this.onRetryConfirmed(di, which);
      });
      String cancelText;
      DialogInterface.OnClickListener listener;
      // Only -30 lets the user dismiss; for every other code the negative button exits the
      // process.
      if (code == -30) {
         cancelText = this.getString(com.galsaren.app.R.string.str_dialog_cancel);
         listener = (di, which) -> {
            di.dismiss();
         };
      } else {
         cancelText = this.getString(com.galsaren.app.R.string.exit_text);
         listener = (di, which) -> {
            System.exit(0);
         };
      }

      builder.setNegativeButton(cancelText, listener).create().show();
   }

   private void showFatalError(String msg, boolean showInstall, boolean exitOnCancel) {
      this.runOnUiThread(() -> {
         this.showFatalDialog(msg, showInstall, exitOnCancel);
      });
   }

   /**
    * Like showErrorDialog but driven by flags: showInstall adds the install button when a download
    * URI exists, and exitOnCancel chooses between dismissing and exiting; retry goes through
    * onRetryClicked.
    */
   private void showFatalDialog(String msg, boolean showInstall, boolean exitOnCancel) {
      AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(false).setTitle(this.getString(com.galsaren.app.R.string.str_warning_title));
      Drawable appIcon = AppResources.icon;
      if (appIcon != null) {
         builder.setIcon(appIcon);
      }

      builder.setMessage(msg);
      if (showInstall) {
         String url = MagicTVApplication.downloadFileUri;
         if (url != null && url.length() > 0) {
            builder.setNeutralButton(this.getString(com.galsaren.app.R.string.install_web_text), (di, which) -> {
               this.onSaveApkClicked(url, di, which);
            });
         }
      }

      builder.setPositiveButton(this.getString(com.galsaren.app.R.string.retry_text), (di, which) -> {
         this.onRetryClicked(di, which);
      });
      String cancelText;
      DialogInterface.OnClickListener listener;
      if (!exitOnCancel) {
         cancelText = this.getString(com.galsaren.app.R.string.str_dialog_cancel);
         listener = (di, which) -> {
            di.dismiss();
         };
      } else {
         cancelText = this.getString(com.galsaren.app.R.string.exit_text);
         listener = (di, which) -> {
            System.exit(0);
         };
      }

      builder.setNegativeButton(cancelText, listener).create().show();
   }

   /**
    * Seven fields joined by "|": package, version, ABI, screen width, height, density and model,
    * for example "com.x|2.3.54|arm64-v8a|1920|1080|..."; any exception returns an empty string,
    * which callers still send.
    */
   private String buildDeviceInfo() {
      try {
         return this.getPackageName() + "|" + this.getAppVersion() + "|" + Bumper.getABIName() + "|" + Bumper.getScreenWidth() + "|" + Bumper.getScreenHeight() + "|" + Bumper.getScreenDensity() + "|" + Bumper.getDeviceModel();
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * A negative result shows a fatal dialog without install button or exit. Otherwise the
    * background loads asynchronously, needUpdate shows the update dialog and skips the rest, the
    * lock flags are read, then the app list, status line, QR dialog, picture tip, dialog URL and
    * broadUrl page follow in that order.
    */
   private void handleMainConfig(String result) throws JSONException {
      JSONObject obj = new JSONObject(result);
      if (obj.getInt("result") < 0) {
         String defaultMsg = this.getString(com.galsaren.app.R.string.api_full_error);
         String msg = obj.has("msg") ? obj.getString("msg") : defaultMsg;
         this.showFatalError(msg, false, false);
      } else {
         if (obj.has("backgroundUrl")) {
            try {
               RequestOptions fit = (new RequestOptions()).fitCenter();
               // Loaded into a custom target and set as the container background when ready; a
               // failure leaves the previous background.
               Glide.with(this).load(obj.getString("backgroundUrl")).apply(fit).transition(DrawableTransitionOptions.withCrossFade()).into(new CustomTarget<Drawable>() {
                  @Override
                  public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                     try {
                        ConstraintLayout container = MainActivity.this.findViewById(R.id.container);
                        container.setBackground(resource);
                     } catch (Exception e) {
                     }

                  }

                  @Override
                  public void onLoadCleared(Drawable placeholder) {
                  }
               });
            } catch (Exception e) {
            }
         }

         if (obj.has("needUpdate")) {
            this.showUpdateDialog();
            return;
         }

         // locked is read before the app list so readIncludedApps and readExcludedApps open the
         // files for the right mode.
         if (obj.has("locked")) {
            this.unlocked = !obj.getBoolean("locked");
         }

         if (obj.has("hasLockCode")) {
            this.hasLockCode = obj.getBoolean("hasLockCode");
         }

         if (obj.has("autoLock")) {
            this.autoLock = obj.getBoolean("autoLock");
         }

         if (obj.has("accountType")) {
            this.accountType = obj.getInt("accountType");
         }

         if (obj.has("statusTip")) {
            this.statusTip = obj.getString("statusTip");
         }

         try {
            if (obj.has("apps")) {
               List<ItemInfo> apps = this.parseAppList(obj.getJSONArray("apps"));
               List<ItemInfo> includes = this.readIncludedApps(this.unlocked);
               List<AppRule> excludes = this.readExcludedApps(this.unlocked);
               this.refreshAppList(apps, includes, excludes);
            }

            this.refreshModeLabel();
         } catch (Exception e) {
         }

         if (obj.has("dialogQR")) {
            try {
               this.showQrDialog(obj.getJSONObject("dialogQR"));
            } catch (Exception e) {
            }
         }

         if (obj.has("pictureTipUrl")) {
            this.showPictureTip(obj.getString("pictureTipUrl"));
         }

         if (obj.has("dialogUrl")) {
            try {
               this.showDialogUrl(obj.getString("dialogUrl"));
            } catch (Exception e) {
            }
         }

         try {
            if (obj.has("broadUrl")) {
               String broadUrl = obj.getString("broadUrl");
               Intent intent = new Intent(this, FullWebViewActivity.class);
               intent.putExtra("body", broadUrl);
               intent.putExtra("port", 4);
               this.startActivity(intent);
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * Any parse error shows error -1; the main spinner is hidden in both cases.
    */
   private void handleRemoteConfig(String result) {
      try {
         this.handleMainConfig(result);
      } catch (Exception e) {
         this.showErrorCode(-1);
      }

      this.progressBar.setVisibility(View.INVISIBLE);
   }

   /**
    * Shows the dialog first; Glide fills the image asynchronously and load errors are ignored.
    */
   private void showPictureTip(String imageUrl) {
      Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.picture_tip);
      dialog.show();
      dialog.setOnCancelListener((di) -> {
         dialog.dismiss();
      });
      ImageView image = dialog.findViewById(R.id.image_picture);

      try {
         RequestOptions fit = (new RequestOptions()).fitCenter();
         Glide.with(this).load(imageUrl).apply(fit).transition(DrawableTransitionOptions.withCrossFade()).into(image);
      } catch (Exception e) {
      }

   }

   private void showDialogUrl(String url) {
      Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.dialog_url_tip);
      dialog.show();
      dialog.setOnCancelListener((di) -> {
         dialog.dismiss();
      });
      PowerWebView webView = dialog.findViewById(com.galsaren.app.R.id.wv_web_view);
      webView.loadUrl(url);
   }

   /**
    * With a msg field a message dialog comes first and its positive button opens the QR; otherwise
    * the QR opens directly when qrUrl is non-empty. Missing keys become empty text, title and
    * button labels have fixed defaults, and an empty cancel text means no negative button.
    */
   private void showQrDialog(JSONObject obj) {
      try {
         String url = obj.has("qrUrl") ? obj.getString("qrUrl") : "";
         String content = obj.has("qrTip") ? obj.getString("qrTip") : "";
         String checkUrl = obj.has("checkUrl") ? obj.getString("checkUrl") : "";
         if (obj.has("msg")) {
            String msg = obj.getString("msg");
            String title = obj.has("title") ? obj.getString("title") : "提示";
            String ok = obj.has("ok") ? obj.getString("ok") : "确定";
            String cancel = obj.has("cancel") ? obj.getString("cancel") : "";
            this.showMessageDialog(title, msg, ok, cancel, (di) -> {
               this.showQrFromLink(url, checkUrl, content, di);
            }, null);
         } else if (!TextUtils.isEmpty(url)) {
            this.showQrWithLink(url, checkUrl, content);
         }
      } catch (Exception e) {
      }

   }

   private void showQrFromLink(String url, String checkUrl, String content, DialogInterface di) {
      if (!TextUtils.isEmpty(url)) {
         this.showQrWithLink(url, checkUrl, content);
      }

   }

   /**
    * Draws qrUrl as an 800 by 800 QR, shows qrTip when present, and polls checkUrl with the same
    * loop as the startup dialog; cancelling stops the polling.
    */
   private void showQrWithLink(String url, String checkUrl, String content) {
      if (!TextUtils.isEmpty(url)) {
         Dialog dialog = new Dialog(this);
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         dialog.setContentView(R.layout.qr_view);
         AtomicBoolean running = new AtomicBoolean(true);
         dialog.show();
         dialog.setOnCancelListener((di) -> {
            running.set(false);
            dialog.dismiss();
         });
         if (!TextUtils.isEmpty(content)) {
            TextView text = dialog.findViewById(R.id.text_qr_view);
            text.setText(content);
         }

         Bitmap bitmap = Bumper.createQrBitmap(this, url, null, 800, 800);
         ImageView qrView = dialog.findViewById(R.id.image_qrcode);
         Glide.with(this).load(bitmap).into(qrView);
         if (!TextUtils.isEmpty(checkUrl)) {
            this.pollStatus(checkUrl, dialog, running);
         }
      }

   }

   /**
    * Server apps are marked invisible; entries that fail to parse are skipped, and an error on the
    * array itself gives an empty list.
    */
   private List<ItemInfo> parseAppList(JSONArray array) {
      try {
         List<ItemInfo> apps = new ArrayList<>();

         for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.getJSONObject(i);
            if (item != null) {
               ItemInfo info = this.parseAppInfo(item);
               if (info != null) {
                  info.visible = false;
                  apps.add(info);
               }
            }
         }

         return apps;
      } catch (Exception e) {
         return new ArrayList<>();
      }
   }

   /**
    * Every field is optional; a resolvable packageNameSchemeUrl replaces packageName, and with a
    * package name the local icon and label fill in a missing imageUrl and title. Any exception
    * drops the entry.
    */
   private ItemInfo parseAppInfo(JSONObject obj) {
      try {
         ItemInfo info = new ItemInfo();
         if (obj.has("id")) {
            info.appId = obj.getString("id");
         }

         if (obj.has("type")) {
            info.type = obj.getInt("type");
         }

         if (obj.has("name")) {
            info.title = obj.getString("name");
         }

         if (obj.has("iconUrl")) {
            info.imageUrl = obj.getString("iconUrl");
         }

         if (obj.has("useAppIcon")) {
            info.useAppIcon = obj.getBoolean("useAppIcon");
         }

         if (obj.has("packageName")) {
            info.packageName = obj.getString("packageName");
         }

         if (obj.has("hasApkUrl")) {
            info.hasApkUrl = obj.getBoolean("hasApkUrl");
         }

         String resolved;
         if (obj.has("packageNameSchemeUrl")) {
            info.packageNameSchemeUrl = obj.getString("packageNameSchemeUrl");
            if (!TextUtils.isEmpty(info.packageNameSchemeUrl)) {
               resolved = this.findLaunchPackage(info.packageNameSchemeUrl);
               if (!TextUtils.isEmpty(resolved)) {
                  info.packageName = resolved;
               }
            }
         }

         if (!TextUtils.isEmpty(info.packageName)) {
            if (TextUtils.isEmpty(info.imageUrl)) {
               info.logo = Bumper.getAppIcon(this, info.packageName);
            }

            if (TextUtils.isEmpty(info.title)) {
               info.title = Bumper.getAppLabel(this, info.packageName);
            }
         }

         if (obj.has("schemeUrl")) {
            info.schemeUrl = obj.getString("schemeUrl");
         }

         if (obj.has("versionName")) {
            info.versionName = obj.getString("versionName");
         }

         if (obj.has("versionCode")) {
            info.versionCode = obj.getInt("versionCode");
         }

         if (obj.has("updateMode")) {
            info.updateMode = obj.getInt("updateMode");
         }

         if (obj.has("proxied")) {
            info.proxied = obj.getBoolean("proxied");
         }

         return info;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Builds the grid in order: server apps minus exclusions, then included apps not already
    * listed, then the type 1000 tiles. Exclusion by appId is exact and case-sensitive, by package
    * it ignores case. pins gathers every package shown and becomes the proxy whitelist, after
    * which a running TProxyService is sent DISCONNECT.
    */
   private void refreshAppList(List<ItemInfo> apps, List<ItemInfo> includes, List<AppRule> excludes) {
      List<ItemInfo> filtered = new ArrayList<>();
      List<ItemInfo> fixed = new ArrayList<>();
      HashSet<String> pins = new HashSet<>();

      appLoop:
      for (ItemInfo app : apps) {
         if (!TextUtils.isEmpty(app.appId)) {
            for (AppRule rule : excludes) {
               if (!TextUtils.isEmpty(rule.appId) && rule.appId.equals(app.appId)) {
                  continue appLoop;
               }
            }
         }

         if (!TextUtils.isEmpty(app.packageName)) {
            for (AppRule rule : excludes) {
               if (!TextUtils.isEmpty(rule.packageName) && rule.packageName.equalsIgnoreCase(app.packageName)) {
                  continue appLoop;
               }
            }
         }

         // the "add app" tile always goes last
         if (app.type == 1000) {
            fixed.add(app);
            continue;
         }

         filtered.add(app);
         if (app.packageName != null && !TextUtils.isEmpty(app.packageName) && !pins.contains(app.packageName)) {
            pins.add(app.packageName);
         }
      }

      includeLoop:
      for (ItemInfo app : includes) {
         // An include whose package is already among the server apps is skipped, so the server
         // entry and its settings win.
         if (!TextUtils.isEmpty(app.packageName)) {
            for (ItemInfo it : filtered) {
               if (!TextUtils.isEmpty(it.packageName) && it.packageName.equalsIgnoreCase(app.packageName)) {
                  continue includeLoop;
               }
            }
         }

         filtered.add(app);
         if (app.packageName != null && !TextUtils.isEmpty(app.packageName) && !pins.contains(app.packageName)) {
            pins.add(app.packageName);
         }
      }

      filtered.addAll(fixed);
      // Cleared first so a reload replaces the grid instead of appending to it.
      this.appAdapter.clear();
      this.appAdapter.addAll(0, filtered);
      this.startProxy(pins);

      try {
         if (TProxyService.IsServiceRunning()) {
            this.startService((new Intent(this, TProxyService.class)).setAction("xway.vpn.DISCONNECT"));
         }
      } catch (Exception e) {
      }
   }

   /**
    * Lines are "package|appId"; a line with only a package gives a rule without appId, and lines
    * with both fields empty are skipped. A missing file gives an empty list.
    */
   private List<AppRule> readExcludedApps(boolean unlockMode) {
      List<AppRule> excludes = new ArrayList<>();
      File file = new File(this.getFilesDir().getAbsolutePath() + (unlockMode ? "/excludes_unlock.cfg" : "/excludes_lock.cfg"));

      try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
         String line;
         while ((line = reader.readLine()) != null) {
            String[] parts = Bumper.split(line, '|');
            if (parts.length >= 1) {
               AppRule rule = new AppRule();
               rule.packageName = parts[0];
               if (parts.length > 1) {
                  rule.appId = parts[1];
               }

               if (!TextUtils.isEmpty(rule.appId) || !TextUtils.isEmpty(rule.packageName)) {
                  excludes.add(rule);
               }
            }
         }
      } catch (Exception e) {
      }

      return excludes;
   }

   @Override
   public boolean isDebugMode() {
      return false;
   }

   @Override
   public String resolveRoute(String[] routeInfo) {
      return null;
   }

   @Override
   public String resolveLine(String[] routeInfo) {
      return null;
   }

   @Override
   public String resolveUrl(String[] urlArray) {
      return null;
   }

   private void showConfirmDialog(String title, String message, String confirmText, DialogCallback callback) {
      this.showDialogWithCallbacks(title, message, confirmText, callback, null);
   }

   /**
    * Opens the code dialog; the cancel button and back close it without calling back.
    */
   private void showInputDialog(String message, InputCallback callback) {
      Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.dialog_input_unlock_code);
      dialog.show();
      dialog.setOnCancelListener((di) -> {
         dialog.dismiss();
      });
      dialog.findViewById(R.id.button_cancel).setOnClickListener((v) -> {
         dialog.dismiss();
      });
      ((TextView)dialog.findViewById(R.id.text_message)).setText(message);
      EditText input = dialog.findViewById(R.id.edit_code);
      input.setInputType(InputType.TYPE_CLASS_TEXT);
      // Asks for a numeric keyboard while keeping the plain-text type set on the line above.
      input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
      dialog.findViewById(R.id.button_confirm).setOnClickListener((v) -> {
         this.onCodeConfirmClicked(input, callback, dialog, v);
      });
   }

   /**
    * Only the length is checked: exactly six characters are passed on, while for example "12345"
    * clears the field, keeps the dialog open and shows an error.
    */
   private void onCodeConfirmClicked(EditText input, InputCallback callback, Dialog dialog, View v) {
      String code = input.getText().toString();
      if (code.length() != 6) {
         input.setText("");
         input.requestFocus();
         this.showMessageDialog("错误", "解锁码只能由6位数字组成，请重新输入", "确定", null, null, null);
      } else {
         if (callback != null) {
            callback.onCodeEntered(dialog, code);
         }

         dialog.dismiss();
      }
   }

   private void showDialogWithCallbacks(String title, String message, String positiveText, DialogCallback positiveCallback, DialogCallback negativeCallback) {
      this.showMessageDialog(title, message, positiveText, this.getString(com.galsaren.app.R.string.str_dialog_cancel), positiveCallback, negativeCallback);
   }

   /**
    * Posts to the UI thread so worker threads can call it; the dialog is built later.
    */
   private void showMessageDialog(String title, String message, String positiveText, String negativeText, DialogCallback positiveCallback, DialogCallback negativeCallback) {
      this.runOnUiThread(() -> {
         this.buildMessageDialog(title, message, positiveText, positiveCallback, negativeText, negativeCallback);
      });
   }

   /**
    * The positive button is always added and runs its callback if given; a negative button appears
    * only with non-empty text and just closes. A negativeCallback is invoked once with the new
    * dialog before it is shown, not on a button press.
    */
   private void buildMessageDialog(String title, String message, String positiveText, DialogCallback positiveCallback, String negativeText, DialogCallback negativeCallback) {
      AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(title);
      Drawable appIcon = AppResources.icon;
      if (appIcon != null) {
         builder.setIcon(appIcon);
      }

      builder.setMessage(message);
      builder.setPositiveButton(positiveText, (di, which) -> {
         if (positiveCallback != null) {
            positiveCallback.onConfirm(di);
         }

      });
      if (negativeText != null && negativeText.length() > 0) {
         builder.setNegativeButton(negativeText, (di, which) -> {
            di.dismiss();
         });
      }

      Dialog dialog = builder.create();
      if (negativeCallback != null) {
         negativeCallback.onConfirm(dialog);
      }

      dialog.show();
   }

   /**
    * Items without lineId are skipped; statusUrl, name, type and recommend are optional, and a bad
    * item is skipped without ending the loop.
    */
   private List<ServerInfo> parseLines(JSONArray array) {
      List<ServerInfo> lines = new ArrayList<>();

      for (int i = 0; i < array.length(); ++i) {
         try {
            JSONObject item = array.getJSONObject(i);
            ServerInfo line = new ServerInfo();
            if (item.has("lineId")) {
               line.lineId = item.getString("lineId");
               if (item.has("statusUrl")) {
                  line.url = item.getString("statusUrl");
               }

               if (item.has("name")) {
                  line.title = item.getString("name");
               }

               if (item.has("type")) {
                  line.kind = item.getInt("type");
               }

               if (item.has("recommend")) {
                  line.recommended = item.getBoolean("recommend");
               }

               lines.add(line);
            }
         } catch (Exception e) {
         }
      }

      return lines;
   }

   /**
    * Below 1024 bytes shows whole bytes, below 1048576 kilobytes, otherwise megabytes, both with
    * two decimals: 500 gives "500Bytes", 1536 gives "1.50KB" and 3145728 gives "3.00MB".
    */
   private static String formatSize(long bytes) {
      if (bytes < 1024L) {
         return String.format("%d", bytes) + "Bytes";
      } else {
         return bytes < 1048576L ? String.format("%.2f", (double)bytes / 1024.0) + "KB" : String.format("%.2f", (double)bytes / 1048576.0) + "MB";
      }
   }

   /**
    * One line of an exclude file; either field may be empty, but readExcludedApps keeps only rules
    * with at least one set.
    */
   private static class AppRule {
      public String packageName;
      public String appId;
   }
}
