/*
 * Hosts a Tencent SDK WebView that shows the app's web pages and connects them to native features.
 * Pages call the methods exposed as window.Android to share to WeChat, QQ or Qzone, or to pick or
 * shoot an image for upload, and URL interception sends login, logout, real-name and QR-scan pages
 * to native activities. Most share entry points first ask the server through ChkMissionInfo
 * whether today's task for that channel is done. A completed QQ share then runs getSimilarity and
 * goUpdateGrowPower, whose success calls page scripts to refresh. Fields such as TOID, isQQShare,
 * uploadMessage and uploadMessageAboveL carry state from a request to its later callback.
 */
package soldeza.soft.ytsl;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.collection.ArrayMap;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebHistoryItem;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

import soldeza.soft.ytsl.utils.CommonUI;
import soldeza.soft.ytsl.utils.MySP;
import soldeza.soft.ytsl.utils.PageSkipControl;
import soldeza.soft.ytsl.utils.WeiboDialogUtils;
import soldeza.soft.ytsl.utils.getPhotoFromPhotoAlbum;

/**
 * 程序主界面操作类
 */
public class MainActivity extends AppCompatActivity implements IUiListener, EasyPermissions.PermissionCallbacks {

    /**
     * Points at the most recently created MainActivity; it is assigned in onCreate.
     */
    public static MainActivity instance = null;                                             //当前实例
    /**
     * Selects the WeChat scene in share(): Type_WXSceneSession sends to a chat and
     * Type_WXSceneTimeline posts to Moments.
     */
    private enum SHARE_TYPE {Type_WXSceneSession, Type_WXSceneTimeline}                  //微信分享枚举
    /**
     * Requested together by getPermission under request code 1; EasyPermissions reports the
     * outcome to onPermissionsGranted or onPermissionsDenied.
     */
    private String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};    //安全抽象要求的权限
    /**
     * Created in onPageStarted and closed in onPageFinished; a new one is made only when the
     * previous dialog is absent or closed.
     */
    private Dialog mWeiboDialog;                                                            //程序等待绘制对话框
    /**
     * Built fresh by showUploadDialog for each goUpload call and dismissed from the upload
     * callbacks; its progress is counted in whole megabytes.
     */
    private ProgressDialog waitingDialog;                                                   //上传进度对话框

    public WebView webView;                                                                 //主程序渲染WebView控件
    public static final String APP_ID = "YOUR_WX_APP_ID";                                   //申请的APP ID
    private String APP_ID_QQ = "YOUR_QQ_APP_ID";                                            //申请的QQ APPID
    /**
     * Created in onCreate with APP_ID; share() sends requests through it, and the refresh receiver
     * registers APP_ID on it again.
     */
    private IWXAPI iwxapi;                                                                  //微信SDK API要素
    /**
     * Start URL taken from the launching Intent's "url" extra and loaded once by initWebSettings;
     * onPause overwrites it with the page currently shown.
     */
    private String url;                                                                     //打开的URL
    /**
     * QQ SDK handle used by the QQ and Qzone share methods; onActivityResult passes it the results
     * it needs to call onComplete, onError or onCancel.
     */
    private Tencent mTencent;                                                               //腾讯的SDK
    /**
     * Request code that ties openImageChooserActivity to the branch of onActivityResult that
     * answers the page's file input; onActivityResult keeps results with this code away from the
     * QQ SDK.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;                              //选择文件请求页码
    /**
     * Pending callback from onShowFileChooser; it is answered, even with null, and then cleared,
     * because returning true there leaves the page waiting for it.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;                                       //API 21以上应对上传控件
    /**
     * Pending callback from the older openFileChooser overloads; onActivityResult answers it with
     * a single Uri or null and then clears it.
     */
    private ValueCallback<Uri> uploadMessage;                                               //API 5.0以下应对上传控件
    private Intent intent;                                                                  //其它Intent传递过来的参数
    /**
     * File the camera writes into; goCamera sets it, and onActivityResult reads it on API 24 and
     * up, where uri is a content Uri with no usable file path.
     */
    private File cameraSavePath;                                                            //相机拍照后图片保存路径参数
    /**
     * Uri handed to the camera as EXTRA_OUTPUT; below API 24 it is a file Uri whose encoded path
     * is the upload path.
     */
    private Uri uri;                                                                        //相机拍照Uri
    /**
     * Holds the upload service's reply after goUpload succeeds, or "" after a failure.
     */
    private String imagePath;                                                               //上传过的图片路径
    /**
     * Order id set by uploadVoucher; goUpload calls goUpdateVoucher only while it is not "0".
     */
    private String TOID = "0";                                                              //支付界面的支付订单编号
    /**
     * Chooses which mission type (13 or 14) onComplete awards and which page refresh
     * goUpdateGrowPower runs; it is set just before each QQ or Qzone share.
     */
    private boolean isQQShare = true;                                                       //是否分享到QQ（否则为QQ空间）
    private Map<String, String> goBackValue = new HashMap<String, String>();                //自定义后退需要传参
    /**
     * Read from MySP at the end of onCreate with -1 as the fallback; sent as the user id in every
     * server call here and passed to RealNameVerifyActivity.
     */
    private int LID = -1;                                                                   //用户身份证明
    /**
     * Kept so onDestroy can unregister the receiver that onCreate registers.
     */
    private BroadcastReceiver wxReceiver;                                                   //微信启动WXEntryActivity的监听

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initWebSettings looks up the WebView by id.
        setContentView(R.layout.activity_main);
        instance = this;
        intent = getIntent();
        url = intent.getStringExtra("url");

        //向微信注册APPID
        iwxapi = WXAPIFactory.createWXAPI(this, APP_ID, true);

        //用来监听微信启动WXEntryActivity的行为
        registerReceiver(wxReceiver = new BroadcastReceiver() {
            // Each ACTION_REFRESH_WXAPP broadcast from the WeChat SDK makes this receiver register
            // APP_ID on iwxapi again.
            @Override
            public void onReceive(Context context, Intent intent) {
                iwxapi.registerApp(APP_ID);
            }
        },
                new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP));

        //创造一个腾讯的实例
        mTencent = Tencent.createInstance(APP_ID_QQ, getApplicationContext());

        //初始化WebView
        initWebSettings();

        //获取权限(读写手机相册，拍照，识别手机设备信息等)
        getPermission();
        // LID is restored last, after the WebView and the JavaScript bridge are set up; until then
        // it keeps the -1 default.
        LID = (int) MySP.getData(this, "LID", -1);
    }

    /**
     * 发送给微信朋友
     */
    @android.webkit.JavascriptInterface
    public void shareWXSceneSession() {
        //维护当日任务（如果没有完成当日任务就判定当日任务完成)
        if (!ChkMissionInfo("12", "true")) {
            // Reached when ChkMissionInfo does not report mission 12 as done today, including when
            // the check itself fails; OnlyShareMode false marks this share as one that counts
            // toward the daily task.
            MyApplication.isWXSessionShare = true;
            MyApplication.OnlyShareMode = false;
            share(SHARE_TYPE.Type_WXSceneSession);
        } else {
            // The server already counts today's mission 12, so the share is refused and only the
            // notice is shown.
            showNoRepeatDialog();
        }
    }

    /**
     * 发送给微信朋友
     */
    @android.webkit.JavascriptInterface
    public void shareWXSceneSessionOnly() {
        // Skips the daily-task check entirely and flags the share as one that does not count
        // toward a mission.
        MyApplication.OnlyShareMode = true;
        share(SHARE_TYPE.Type_WXSceneSession);
    }

    /**
     * 分享到微信朋友圈
     */
    @android.webkit.JavascriptInterface
    public void shareWXSceneTimeline() {
        //维护当日任务（如果没有完成当日任务就判定当日任务完成)
        if (!ChkMissionInfo("11", "true")) {
            // Same flow as the chat share but for mission 11 and the Moments scene;
            // isWXSessionShare false records which WeChat target was used.
            MyApplication.isWXSessionShare = false;
            MyApplication.OnlyShareMode = false;
            share(SHARE_TYPE.Type_WXSceneTimeline);
        } else {
            showNoRepeatDialog();
        }
    }

    /**
     * 分享到微信朋友圈
     */
    @android.webkit.JavascriptInterface
    public void shareWXSceneTimelineOnly() {
        // As in shareWXSceneSessionOnly, no mission check is made before posting to Moments.
        MyApplication.OnlyShareMode = true;
        share(SHARE_TYPE.Type_WXSceneTimeline);
    }

    /**
     * 展示分享到QQ信息
     */
    @android.webkit.JavascriptInterface
    public void shareToQQ() {
        //维护当日任务（如果没有完成当日任务就判定当日任务完成)
        if (!ChkMissionInfo("13", "true")) {
            // Builds a default QQ share with a fixed title, summary, target page, image and app
            // name.
            Bundle bundle = new Bundle();
            bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            bundle.putString(QQShare.SHARE_TO_QQ_TITLE, "以太森林-环保区块链新标杆");
            bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, "注册即送永久以太树，每天收获果实即可获得收益。");
            bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, "https://www.app-download.example/download/index.html");
            bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, "https://www.app-service.example/PagesApp/img/logo2.png");
            bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, "以太森林");
            // isQQShare and OnlyShareMode must be set before the share, because onComplete, which
            // the SDK calls later through this listener, reads them to award mission 13.
            isQQShare = true;
            MyApplication.OnlyShareMode = false;
            mTencent.shareToQQ(this, bundle, this);
        } else {
            showNoRepeatDialog();
        }
    }

    /**
     * 展示分享到QQ信息
     */
    @android.webkit.JavascriptInterface
    public void shareToQQOnly() {
        //维护当日任务（如果没有完成当日任务就判定当日任务完成)
        if (!ChkMissionInfo("13", "true")) {
            // Unlike the WeChat "Only" variants, this one still consults mission 13 and refuses a
            // repeat; it differs from shareToQQ only in setting OnlyShareMode true, so onComplete
            // gives no award.
            Bundle bundle = new Bundle();
            bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            bundle.putString(QQShare.SHARE_TO_QQ_TITLE, "以太森林-环保区块链新标杆");
            bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, "注册即送永久以太树，每天收获果实即可获得收益。");
            bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, "https://www.app-download.example/download/index.html");
            bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, "https://www.app-service.example/PagesApp/img/logo2.png");
            bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, "以太森林");
            isQQShare = true;
            MyApplication.OnlyShareMode = true;
            mTencent.shareToQQ(this, bundle, this);
        } else {
            showNoRepeatDialog();
        }
    }

    /**
     * 展示分享到QQ空间信息
     */
    @android.webkit.JavascriptInterface
    public void shareToQZone() {
        //维护当日任务（如果没有完成当日任务就判定当日任务完成)
        if (!ChkMissionInfo("14", "true")) {
            // Qzone shares reuse QQShare keys for the text fields, but the image goes in as a list
            // under the QzoneShare image key.
            Bundle bundle = new Bundle();
            bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, "以太森林");
            bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            bundle.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN);
            bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, "https://www.app-download.example/download/index.html");
            bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, "注册即送永久以太树，每天收获果实即可获得收益。");
            bundle.putString(QQShare.SHARE_TO_QQ_TITLE, "以太森林-环保区块链新标杆");
            ArrayList<String> imgList = new ArrayList<String>();
            imgList.add("https://www.app-service.example/PagesApp/img/logo2.png");
            bundle.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imgList);
            // isQQShare false makes onComplete award mission 14 and makes goUpdateGrowPower run
            // the Qzone refresh script.
            isQQShare = false;
            MyApplication.OnlyShareMode = false;
            mTencent.shareToQzone(this, bundle, this);
        } else {
            showNoRepeatDialog();
        }
    }

    /**
     * 展示分享到QQ空间信息
     */
    @android.webkit.JavascriptInterface
    public void shareToQZoneOnly() {
        //维护当日任务（如果没有完成当日任务就判定当日任务完成)
        if (!ChkMissionInfo("14", "true")) {
            Bundle bundle = new Bundle();
            bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, "以太森林");
            bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            bundle.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN);
            bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, "https://www.app-download.example/download/index.html");
            bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, "注册即送永久以太树，每天收获果实即可获得收益。");
            bundle.putString(QQShare.SHARE_TO_QQ_TITLE, "以太森林-环保区块链新标杆");
            ArrayList<String> imgList = new ArrayList<String>();
            imgList.add("https://www.app-service.example/PagesApp/img/logo2.png");
            bundle.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imgList);
            isQQShare = false;
            // OnlyShareMode true keeps onComplete from awarding growth for this Qzone share,
            // though the mission 14 check still runs first.
            MyApplication.OnlyShareMode = true;
            mTencent.shareToQzone(this, bundle, this);
        } else {
            showNoRepeatDialog();
        }
    }

    /**
     * 向微信发起详细分享
     *
     * @param share_type 分享类型
     */
    private void share(SHARE_TYPE share_type) {
        // The link card always points at the same download page; only the scene differs between
        // the two share types.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "https://www.app-download.example/download/index.html";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "以太森林-环保区块链新标杆";
        msg.description = "注册即送永久以太树，每天收获果实即可获得收益。";
        // The thumbnail is decoded from the bundled logo resource on each call.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo256);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds gives each request a distinct transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        switch (share_type) {
            case Type_WXSceneSession:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case Type_WXSceneTimeline:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            default:
                break;
        }
        // Hands the request to the WeChat SDK; no WeChat result callback is handled in this class.
        iwxapi.sendReq(req);
    }

    /**
     * 修改WebView 内容
     *
     * @param newUrl URL参数
     */
    public void chanUrl(String newUrl) {
        webView.loadUrl(newUrl);
    }

    /**
     * 初始化WebView
     */
    private void initWebSettings() {
        //关联WebView控件
        webView = findViewById(R.id.forum_context);

        //获取设置类
        WebSettings webSettings = webView.getSettings();
        //设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        //设置是否加载为概览模式
        webSettings.setLoadWithOverviewMode(true);
        //设置是否可通过Javascript打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置是否支持文件读取
        webSettings.setAllowFileAccess(true);
        //是否设置布局算法
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //是否支持缩放
        webSettings.setSupportZoom(true);
        //是否显示缩放按钮
        webSettings.setBuiltInZoomControls(false);
        //是否使用广域内置支持Web页面的视图
        webSettings.setUseWideViewPort(true);
        //是否允许多窗口打开
        webSettings.setSupportMultipleWindows(true);
        //是否允许APP缓存
        webSettings.setAppCacheEnabled(true);
        //是否允许Dom对象存储
        webSettings.setDomStorageEnabled(true);
        //是否允许获取地理位置
        webSettings.setGeolocationEnabled(true);
        //设置最大页面缓存
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        //设置页面插件响应（如果有)
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        //设置页面缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //设置UserAgent
        webSettings.setUserAgentString("ystlAndroid1Q2w3e");

        //设置窗口格式
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // 隐藏带有“QQ浏览器”文字的控件
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Runs after every layout of the window's root view, so a view carrying the fixed
            // label is hidden even if it appears later; each pass hides only the first match.
            @Override
            public void onLayoutChange(View v, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom, int left, int top, int right,
                                       int bottom) {
                ArrayList<View> outView = new ArrayList();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器",
                        View.FIND_VIEWS_WITH_TEXT);

                if (outView != null && outView.size() > 0) {
                    //有些弹框的话就隐藏了
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });

        //设置WebView是否支持越界滚动
        webView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        //设置重新加载的Client
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching uses a lower-cased copy, so "Login.aspx" and "login.aspx" are treated
                // alike; the checks below run in order and the first hit wins.
                String lowerUrl = url.toLowerCase();

                //退出登录开启登录界面
                if (lowerUrl.contains("logout.aspx")) {
                    //退出后删除已经保存的个人信息
                    SharedPreferences sharedPreferences = MainActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
                    //设置个人拥有的token
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The token is cleared and LID reset to -1 before LoginActivity opens, so the
                    // login screen starts with no saved session.
                    editor.putString("token", "");
                    editor.commit();
                    //删除登录id
                    MySP.saveData(MainActivity.this, "LID", -1);

                    Intent backIntent = new Intent(MainActivity.this, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the current task, so this activity goes
                    // away and Back from the login screen cannot return here.
                    backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(backIntent);
                    // Returning true stops the WebView from loading the intercepted URL.
                    return true;
                }

                //没有登录开启登录界面
                if (lowerUrl.contains("login.aspx")) {
                    //退出后删除已经保存的个人信息
                    SharedPreferences sharedPreferences = MainActivity.this.getSharedPreferences("settings", MODE_PRIVATE);
                    //设置个人拥有的token
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Same handling as logout: any navigation to a login page drops the saved
                    // session and replaces the task with LoginActivity.
                    editor.putString("token", "");
                    editor.commit();
                    //删除登录id
                    MySP.saveData(MainActivity.this, "LID", -1);

                    Intent backIntent = new Intent(MainActivity.this, LoginActivity.class);
                    backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(backIntent);
                    return true;
                }

                //实名认证
                if (lowerUrl.contains("auth.aspx")) {
                    // The real-name page is replaced by the native RealNameVerifyActivity, which
                    // receives the current LID.
                    Intent intent = new Intent(MainActivity.this, RealNameVerifyActivity.class);
                    intent.putExtra("LID", LID);
                    startActivity(intent);
                    return true;
                }

                //扫描二维码
                if (lowerUrl.contains("scanqrcode.aspx")) {
                    // QR scanning is handed to QRCodeActivity2, and the WebView stays on the
                    // current page.
                    Intent intent = new Intent(MainActivity.this, QRCodeActivity2.class);
                    startActivity(intent);
                    return true;
                }

                //屏蔽特别连接
                if (lowerUrl.contains("protocol://android")) return true;
                // Any other URL loads normally in this WebView.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // onPageStarted can fire several times during redirects; the check below creates a
                // dialog only when none is showing.
                super.onPageStarted(view, url, favicon);
                if (mWeiboDialog != null) {
                    if (mWeiboDialog.isShowing()) return;
                }
                mWeiboDialog = WeiboDialogUtils.createLoadingDialog(MainActivity.this, "加载中...");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Closes the dialog created in onPageStarted once the page has finished loading.
                WeiboDialogUtils.closeDialog(mWeiboDialog);
            }
        });
        //加载并显示URL
        webView.loadUrl(url);
        //设置JS事件监听变量
        webView.addJavascriptInterface(this, "Android");
        //设置WebView触发事件
        webView.setWebChromeClient(new WebChromeClient() {
            // The three openFileChooser overloads serve older engines; each stores the single-Uri
            // callback and opens the same image picker.
            public void openFileChooser(ValueCallback<Uri> uploadFile) {
                uploadMessage = uploadFile;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            // Newer engines call onShowFileChooser; returning true means onActivityResultAboveL
            // must answer uploadMsg later.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = uploadMsg;
                openImageChooserActivity();
                return true;
            }
        });
    }

    /**
     * 调用手机相册和摄像头
     */
    private void openImageChooserActivity() {
        // Offers every image source that can open content through a system chooser, and the result
        // returns to onActivityResult under FILE_CHOOSER_RESULT_CODE. acceptType and
        // fileChooserParams are never consulted, so the picker always asks for images.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * 分析参数，获取键值对
     *
     * @return 键值对Map
     */
    private Map<String, String> getParamsMap(String url, String preKeyWord) {
        // Takes everything after preKeyWord plus one separator character and splits it on "&". A
        // "data=" pair swallows the rest of the query, ampersands included. Example: url
        // "pay.aspx?id=7&data=a=b&c" with preKeyWord "pay.aspx" gives id→"7", data→"a=b&c" and,
        // from the trailing piece, c→"". Other keys are lower-cased, and an url without preKeyWord
        // gives an empty map.
        Map<String, String> map = new ArrayMap<>();
        if (url.contains(preKeyWord)) {
            String query = url.substring(url.indexOf(preKeyWord) + preKeyWord.length() + 1);
            String[] params = query.split("&");
            for (String e : params) {
                if (e.toLowerCase().startsWith("data=")) {
                    map.put("data", query.substring(query.indexOf("data=") + 5));
                } else {
                    String[] pair = e.split("=");
                    String value = "";
                    if (pair.length > 1) value = pair[1];//result="" if no value
                    map.put(pair[0].toLowerCase(), value);
                }
            }
        }
        return map;
    }

    /**
     * 获取webView历史
     *
     * @return 最后历史URL
     */
    private String myLastUrl() {

        // Reads the entry at the history's current index, which is the page now shown, and
        // lower-cases it; a missing or empty history gives "".
        WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
        if (mWebBackForwardList != null && mWebBackForwardList.getSize() != 0) {
            WebHistoryItem history = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex());
            if (history != null) {
                return history.getUrl().toLowerCase();
            }
        }
        return "";
    }

    @Override
    public void onPause() {
        // After the base call, the page on screen is stored into url, so the field tracks the last
        // visited address.
        super.onPause();
        //记录当前URL
        url = webView.getUrl();
    }

    /**
     * 分享成功后回调
     *
     * @param o 未知
     */
    @Override
    public void onComplete(Object o) {
        // Called by the QQ SDK through this listener after a QQ or Qzone share. Only a counting
        // share (OnlyShareMode false) earns an award: getSimilarity supplies the amount using a
        // key per target, and isQQShare picks mission 13 or 14 for goUpdateGrowPower.
        // getSimilarity waits for the network and returns 0 on failure, so a failed lookup still
        // posts an award of 0.0.
        if (!MyApplication.OnlyShareMode) {
            if (isQQShare) {
                double cnum = getSimilarity("FXQQHYZSSZL");
                goUpdateGrowPower(LID, cnum, "13", "每日分享QQ赠送生长力");
            } else {
                double cnum = getSimilarity("FXQQKJZSSZL");
                goUpdateGrowPower(LID, cnum, "14", "每日分享QQ空间赠送生长力");
            }
        }
        // The toast appears for every completed share, counting or not.
        Toast.makeText(this, "分享完成！", Toast.LENGTH_LONG).show();
    }

    /**
     * 分享失败后回调
     *
     * @param uiError 未知
     */
    @Override
    public void onError(UiError uiError) {
        // A failed share only shows a toast; no award or mission update is made.
        Toast.makeText(this, "分享错误！", Toast.LENGTH_LONG).show();
    }

    /**
     * 分享取消后回调
     */
    @Override
    public void onCancel() {
        Toast.makeText(this, "分享取消！", Toast.LENGTH_LONG).show();
    }

    /**
     * 回调处理
     *
     * @param requestCode  回传识别码
     * @param resultCode   结果识别码
     * @param data 回传intent结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result except the web file chooser's goes to the QQ SDK first, including camera
        // (1) and album (2) results, so the SDK can call this class's onComplete, onError or
        // onCancel after a share.
        if (mTencent != null && requestCode != FILE_CHOOSER_RESULT_CODE) {
            //腾讯的层层回调
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
        if (requestCode == 1 && resultCode == RESULT_OK) {//相机返回判断
            String pathString;
            // On API 24 and up the camera was given a FileProvider content Uri, whose path is not
            // a file path, so the saved File is used instead; older versions used a file Uri,
            // whose encoded path is the file.
            if (Build.VERSION.SDK_INT >= 24) {
                pathString = String.valueOf(cameraSavePath);
            } else {
                pathString = uri.getEncodedPath();
            }
            Log.d("拍照返回图片路径:", pathString);
            goUpload(pathString);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {//相册返回判断

            // The album returns a content Uri; getPhotoFromPhotoAlbum turns it into a file path
            // for goUpload.
            String pathString = getPhotoFromPhotoAlbum.getRealPathFromUri(this, data.getData());
            goUpload(pathString);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Answers the page's file input; if neither callback is pending, the result is dropped.
        if (requestCode == MainActivity.FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            // A cancelled pick or missing data yields null, which tells the page that no file was
            // chosen.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // The newer callback takes precedence; onActivityResultAboveL answers it and clears
            // it.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    /**
     * 只对API21以上的版本
     *
     * @param requestCode  请求码
     * @param resultCode   结果码
     * @param data 回传intent
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        // Builds the Uri array for the newer callback. Multiple picks arrive in ClipData, but a
        // non-null data string then replaces that array with its single Uri, so a reply carrying
        // both yields one Uri. A cancelled or empty result sends null.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // Answering and then clearing the callback lets the page open the chooser again.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;

    }

    /**
     * 获取手机权限
     */
    private void getPermission() {
        // Requests only when a permission is missing; EasyPermissions shows the rationale text and
        // routes the answer through onRequestPermissionsResult below.
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this,
                    "需要获取您的相册、照相使用权限", 1,
                    permissions);
        }
    }

    /**
     * 回调权限
     *
     * @param requestCode  权限请求的识别码
     * @param permissions  申请的权限
     * @param grantResults 结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what calls onPermissionsGranted or onPermissionsDenied
        // on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 拒绝权限
     *
     * @param requestCode 权限请求的识别码
     * @param perms       申请的权限
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A denial only shows this notice; the request is not repeated from here.
        Toast.makeText(this, "请同意相关权限，否则功能无法使用", Toast.LENGTH_SHORT).show();
    }

    /**
     * 判断主界面是否处于界面最上方
     *
     * @return true -- 位于最上方<br>
     * false-- 不位于最上方
     */
    private boolean isMainActivityTop() {
        // 获取ActivityManager
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // 获取可以前1个活动任务
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        // Compares the class name of the top activity in the most recent task with this class's
        // name; when there is no task list, it reports false.
        if (runningTasks != null) {  // 获取活动任务任务栈中最上层Activity的类名
            ComponentName topActivity = runningTasks.get(0).topActivity;
            return topActivity.getClassName().equals(MainActivity.class.getName());
        }
        return false;
    }

    /**
     * 重写返回事件
     *
     * @param keyCode 键盘事件
     * @param event   事件
     * @return 结果
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 如果按下的是返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //如果第一个页面就是个人返回特殊处理
            String currentUrl = webView.getUrl() == null ? "" : webView.getUrl().toLowerCase();
            // Back on the personal page asks through CommonUI whether to exit, instead of going
            // back in history.
            if (currentUrl.contains("myview.aspx")) {
                CommonUI.showExitDialog(this);
                return true;
            } else if (currentUrl.contains("register.aspx")) {
                // Back on the registration page closes this activity outright.
                this.finish();
                return true;
            }
            //特别页面单独处理
            else {
                // 退出事件判定
                if (webView.canGoBack()) {
                    try {
                        // PageSkipControl may name a page to load in place of the history step;
                        // any exception from it is ignored, and the normal goBack follows.
                        String pageSkipUrl = PageSkipControl.PageSkip(currentUrl);
                        // 退出事件判定
                        if (pageSkipUrl != "") {
                            // Loading the skip target takes the place of the usual one-step move
                            // back through history.
                            webView.loadUrl(pageSkipUrl);
                            return true;
                        }
                    } catch (Exception ex) {
                    }
                    // With no skip target, Back steps one page back in the WebView history.
                    webView.goBack();
                    return true;
                }
            }
        }
        // Other keys, and Back when there is no history, get the default handling, which for Back
        // finishes the activity.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 保存支付凭证VoucherPath
     *
     * @param LID Local user's ID
     * @param TOID paying order's ID
     * @param voucherPath uploaded file's path
     */
    private void goUpdateVoucher(int LID, int TOID, String voucherPath) {
        // Posts LID, TOID and the uploaded path to the voucher service with one-minute connect and
        // read timeouts; parseXmlValue turns the reply into a status number.
        try {
            String requestUrl = MyApplication.url("https://www.app-service.example/WebService2.asmx/updateVoucher");
            RequestParams params = new RequestParams(requestUrl);
            params.addBodyParameter("LID", String.valueOf(LID));
            params.addBodyParameter("TOID", String.valueOf(TOID));
            params.addBodyParameter("voucherpath", voucherPath);
            params.setConnectTimeout(1000 * 60);
            params.setReadTimeout(1000 * 60);

            x.http().post(params, new Callback.ProgressCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    // Status codes map to notices: -2 voucher already exists, -1 data check
                    // failed, 0 upload failed, 1 done; any other value shows nothing.
                    int updateState = Integer.valueOf(parseXmlValue(result));
                    switch (updateState) {
                        case -2:
                            Toast.makeText(MainActivity.this, "支付凭证已经存在！", Toast.LENGTH_LONG).show();//支付凭证已经存在！！
                            break;
                        case -1:
                            Toast.makeText(MainActivity.this, "数据验证错误！", Toast.LENGTH_LONG).show();//参数验证出错
                            break;
                        case 0:
                            Toast.makeText(MainActivity.this, "凭证上传失败！", Toast.LENGTH_LONG).show();//异常出现
                            break;
                        case 1:
                            Toast.makeText(MainActivity.this, "凭证上传完成！", Toast.LENGTH_LONG).show();//上传完成
                            break;
                    }
                }

                //开始加载
                @Override
                public void onStarted() {

                }

                @Override
                public void onWaiting() {

                }

                //加载中
                @Override
                public void onLoading(long total, long current, boolean isDownloading) {

                }

                //加载失败的时候的方法
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Network or server failures show the exception message.
                    Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } catch (Exception ex) {
            // Errors while building the request appear as a toast instead of being thrown on.
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 更新生长力
     *
     * @param LID 用户ID
     * @param changenumber 变动的数值
     * @param changetype 任务类型
     * @param changeRemark 备注
     */
    public void goUpdateGrowPower(int LID, double changenumber, String changetype, String changeRemark) {
        // Posts the award amount, mission type and remark for LID to the growth service with
        // one-minute timeouts; only a successful reply refreshes the page.
        try {
            String requestUrl = MyApplication.url("https://www.app-service.example/WebService2.asmx/UpdateGrowPower");
            RequestParams params = new RequestParams(requestUrl);
            params.addBodyParameter("LID", String.valueOf(LID));
            params.addBodyParameter("changenumber", String.valueOf(changenumber));
            params.addBodyParameter("changetype", changetype);
            params.addBodyParameter("bz", changeRemark);
            params.setConnectTimeout(1000 * 60);
            params.setReadTimeout(1000 * 60);

            x.http().post(params, new Callback.ProgressCallback<String>() {


                @Override
                public void onSuccess(String result) {
                    // isQQShare is read when the reply arrives, so it reflects the most recent QQ
                    // or Qzone share and picks which mission widget the page refreshes;
                    // refresh_mygrown runs in both cases.
                    if (isQQShare) {
                        webView.loadUrl("javascript:refresh_mission_fxqq()");
                        webView.loadUrl("javascript:refresh_mygrown()");
                    } else {
                        webView.loadUrl("javascript:refresh_mission_fxqzone()");
                        webView.loadUrl("javascript:refresh_mygrown()");
                    }

                }

                //加载失败的时候的方法
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Failures show the exception message, and the page is not refreshed.
                    Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onWaiting() {

                }

                //开始加载
                @Override
                public void onStarted() {

                }

                //加载中
                @Override
                public void onLoading(long total, long current, boolean isDownloading) {

                }
            });
        } catch (Exception ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 上传图片函数
     *
     * @param fileFullName 图片全名
     */
    private void goUpload(String fileFullName) {

        try {
            // Sends the file as a multipart "file" field; the read timeout is twenty minutes,
            // against one minute to connect, leaving time for large files.
            File file = new File(fileFullName);
            // The dialog is sized from the file length before sending; File.length() is 0 for a
            // file that does not exist.
            showUploadDialog((int) file.length());

            String uploadUrl = MyApplication.url("http://www.app-upload.example:20000/WebService1.asmx/UploadFile");
            RequestParams params = new RequestParams(uploadUrl);
            params.setMultipart(true);
            params.addBodyParameter("file", file);
            params.setConnectTimeout(1000 * 60);
            params.setReadTimeout(1000 * 1200);

            x.http().post(params, new Callback.ProgressCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    // The reply body is kept as the server-side path of the upload.
                    imagePath = result;
                    waitingDialog.dismiss();
                    // Only a voucher upload, where TOID is not "0", with a non-empty reply leads
                    // on to goUpdateVoucher, and every underscore is removed from the path first;
                    // a reply of a_b.jpg is sent as ab.jpg.
                    if (!TOID.equals("0") && !imagePath.equals("")) {
                        goUpdateVoucher(LID, Integer.valueOf(TOID), imagePath.replaceAll("[_]", ""));
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // On failure the path is reset and the dialog closed, with no notice.
                    imagePath = "";
                    waitingDialog.dismiss();
                }

                // 上传文件
                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    // The cast applies to current before the division, so bytes become whole
                    // megabytes: 3,200,000 bytes shows as 3.
                    waitingDialog.setProgress((int) current / 1024 / 1024);
                }

                //开始加载
                @Override
                public void onStarted() {

                }

                @Override
                public void onWaiting() {

                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } catch (Exception ex) {
            // A failure while building the request also resets the path and closes the dialog.
            imagePath = "";
            waitingDialog.dismiss();
        }
    }

    /**
     * 上传的等待框
     * @param fileSize 文件大小（字节）
     */
    private void showUploadDialog(int fileSize){
        // The maximum is set in whole megabytes by integer division, matching the progress values
        // from onLoading; 5,500,000 bytes gives a maximum of 5, and a file under 1 MB gives 0.
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setProgress(0);
        waitingDialog.setTitle("视频上传中！");
        waitingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        waitingDialog.setMax(fileSize / 1024 / 1024);
        waitingDialog.setProgressNumberFormat("%1d MB /%2d MB");
        waitingDialog.setCancelable(false);
        waitingDialog.show();
        try {
            // Reflection reads ProgressDialog's private percent TextView so its text can be
            // prefixed; if the field cannot be found, the exception is printed and the dialog
            // keeps its plain percentage.
            Field mProgressPercentField = waitingDialog.getClass().getDeclaredField("mProgressPercent");
            mProgressPercentField.setAccessible(true);
            final TextView mProgressPercentView = (TextView) mProgressPercentField.get(waitingDialog);
            mProgressPercentView.addTextChangedListener(new TextWatcher() {
                private boolean flag = false;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // setText below fires this watcher again; the flag makes that nested call
                    // return at once instead of recursing.
                    if (flag)
                        return;
                    flag = true;
                    String percentText = mProgressPercentView.getText().toString();
                    (percentText).replace("进度：", "");
                    // Puts the progress label in front of the percentage currently shown.
                    mProgressPercentView.setText("进度：" + percentText);
                    flag = false;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 上传支付凭证（页面调用，选择照相或相册）
     *
     * @param orderId 支付订单编号
     */
    @android.webkit.JavascriptInterface
    public void uploadVoucher(final String orderId) {
        // Page calls arrive on a JavaScript bridge thread, so the menu is shown from the UI
        // thread; TOID is stored first so that the upload that follows can attach its voucher to
        // this order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TOID = orderId;
                showPopupMenu(webView.getView());
            }
        });
    }

    /**
     * 展示PopMenu(照相 or 相册)
     *
     * @param view 渲染控件
     */
    private void showPopupMenu(View view) {
        // Inflates the camera/album menu anchored to the WebView; the chosen item starts goCamera
        // or goPhotoAlbum, whose results come back under request codes 1 and 2.
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_headsource, popupMenu.getMenu());
        //显示
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.camera:
                        goCamera();
                        break;
                    case R.id.album:
                        goPhotoAlbum();
                        break;
                }
                // Returning true marks every click as handled, including items other than camera
                // and album.
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
    }

    /**
     * 打开安卓相机程序
     */
    private void goCamera() {
        //根据文件地址创建文件
        cameraSavePath = new File(Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".jpg");
        // The photo goes to a new JPEG named by timestamp in the external storage root, and
        // request code 1 routes the result to the camera branch of onActivityResult.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 a file Uri cannot be handed to another app, so a FileProvider content
            // Uri under this package's authority is used, with read permission granted along with
            // it.
            uri = FileProvider.getUriForFile(this, "soldeza.soft.ytsl.fileprovider", cameraSavePath);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(cameraSavePath);
        }
        // 将拍照结果保存至uri指向的文件中
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 1);
    }

    /**
     * 打开安卓相册程序
     */
    private void goPhotoAlbum() {
        // ACTION_PICK over images; request code 2 sends the chosen content Uri to the album branch
        // of onActivityResult.
        Intent intent = new Intent();
        //指定开启系统相册的Action
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 2);
    }

    /**
     * 从服务器获取关键字对应的数值
     *
     * @param hashKey 关键字
     * @return 对应的数值，失败时为0
     */
    public double getSimilarity(String hashKey) {
        // Fetches the value for hashKey synchronously with ten-second timeouts, so the caller
        // waits for the reply; the value element's text is parsed as a double, so a reply holding
        // 2.5 gives 2.5.
        String requestUrl = MyApplication.url("https://www.app-service.example/WebService2.asmx/GetSimilarity");
        RequestParams params = new RequestParams(requestUrl);
        params.addParameter("key", hashKey);
        // 设置超时
        params.setConnectTimeout(10000);
        params.setReadTimeout(10000);
        try {
            String xmlInfo = x.http().getSync(params, String.class);
            xmlInfo = parseXmlValue(xmlInfo);
            return Double.valueOf(xmlInfo);
        } catch (Throwable ex) {
            // Any failure, whether network or parsing, shows the message and yields 0.
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            return 0;
        }
    }

    /**
     * 检测当日任务是否完成
     *
     * @param missionid 任务编号
     *                  <p>
     *                  11 -- 分享朋友圈
     *                  12 -- 分享微信消息
     *                  13 -- 分享QQ消息
     *                  14 -- 分享QQ空间
     * @param strFlag   是否判定当日任务(false)，否就是判定当日任务完成(true)
     * @return true -- 当日任务完成<br>
     * false-- 当日任务不存在或者没有完成
     */
    private boolean ChkMissionInfo(String missionid, String strFlag) {

        // Posts LID, the mission type and the daily flag synchronously with ten-second timeouts;
        // the callers here are the JavaScript bridge methods, so the page's call waits for the
        // answer.
        String requestUrl = MyApplication.url("https://www.app-service.example/WebService2.asmx/ChkMissionInfo");
        RequestParams params = new RequestParams(requestUrl);
        params.addBodyParameter("LID", String.valueOf(LID));
        params.addBodyParameter("MissionType", missionid);
        params.addBodyParameter("DailyMission", strFlag);
        // 设置超时
        params.setConnectTimeout(10000);
        params.setReadTimeout(10000);
        try {
            String xmlInfo = x.http().postSync(params, String.class);
            xmlInfo = parseXmlValue(xmlInfo);
            // A positive count means the mission is already recorded: a reply holding 1 gives
            // true, and 0 gives false.
            int cnumber = Integer.valueOf(xmlInfo);
            if (cnumber > 0) {
                return true;
            } else {
                return false;
            }

        } catch (Throwable ex) {

        }
        // Network, parse and number errors all end here, so a failed check reads as not done yet.
        return false;
    }

    /**
     * "分析XML字符串值"
     *
     * @param strXML xml字符串
     * @return string
     */
    static String parseXmlValue(String strXML) {
        // Walks the reply with a pull parser and keeps the text of elements named string, int,
        // boolean or double that report no attributes; if several match, the last one wins, and an
        // int element holding 3 gives "3". A parse error is logged and whatever was captured so
        // far is returned, so a malformed reply can give "", and the callers' number conversion
        // then throws.
        String xmlValue = "";
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(new StringReader(strXML));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("string".equals(xmlPullParser.getName()) && xmlPullParser.getAttributeCount() == 0) {
                            // nextText moves the parser to the element's end tag, so the next()
                            // call below continues after it.
                            xmlValue = xmlPullParser.nextText();
                        }
                        if ("int".equals(xmlPullParser.getName()) && xmlPullParser.getAttributeCount() == 0) {
                            xmlValue = xmlPullParser.nextText();
                        }
                        if ("boolean".equals(xmlPullParser.getName()) && xmlPullParser.getAttributeCount() == 0) {
                            xmlValue = xmlPullParser.nextText();
                        }
                        if ("double".equals(xmlPullParser.getName()) && xmlPullParser.getAttributeCount() == 0) {
                            xmlValue = xmlPullParser.nextText();
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception ex) {
            Log.e("错误信息：", ex.toString());
        }
        return xmlValue;
    }

    /**
     * 当天任务不能重复对话框
     */
    private void showNoRepeatDialog() {
        //页面脚本在桥接线程上调用，对话框须在主线程上创建
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The re-posted call runs this same method on the main looper, where it passes the
            // check and builds the dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNoRepeatDialog();
                }
            });
            return;
        }
        // A notice that cannot be cancelled and tells the user today's mission was already done;
        // only the OK button closes it.
        new MaterialDialog.Builder(this)
                .title("提示")
                .content("每日任务不能重复！")
                .positiveText("确定")
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }

    /**
     * 释放WebView资源
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from onCreate; the WebView is then emptied and destroyed, and
        // any error from destroy is only printed.
        unregisterReceiver(wxReceiver);
        webView.clearHistory();
        webView.clearView();
        webView.removeAllViews();
        try {
            webView.destroy();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 权限接管
     *
     * @param requestCode 请求码
     * @param perms       权限集合
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    /**
     * 窗口焦点变化时不做处理
     *
     * @param hasFocus 是否获得焦点
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }
}
