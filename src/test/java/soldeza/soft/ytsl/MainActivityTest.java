/*
 * Tests the main web-view screen. Every test builds MainActivity with LID 9 stored and the home
 * page as its url extra, then plays events through the ShadowWebView of the wrapped platform view.
 * Link clicks go through the WebViewClient's override check: that check clears sign-in, starts
 * another activity, or returns false for ordinary pages. Back-key handling depends on the current
 * page, and visit pushes each page onto the shadow's history for it. The file chooser, the scan
 * result and the permission request are all answered as activity results.
 */
package soldeza.soft.ytsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicReference;

import soldeza.soft.ytsl.utils.MySP;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every page URL in these tests is built on this base.
     */
    private static final String PAGES = "https://www.pages-host.example/Pages/";

    private MainActivity activity;
    private android.webkit.WebView page;
    private ShadowWebView shadow;

    @Before
    public void setUp() {
        // LID 9 is stored before the activity is built; the Auth link test expects that value back
        // in the intent it starts.
        MySP.saveData(RuntimeEnvironment.getApplication(), "LID", 9);
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", PAGES + "MyView.aspx")).setup().get();
        // activity.webView wraps a platform WebView, and its shadow is where loads, clients and
        // history are observed.
        page = (android.webkit.WebView) activity.webView.getView();
        shadow = shadowOf(page);
        // The home page is pushed as the current history entry, which the back-key tests rely on.
        shadow.pushEntryToHistory(PAGES + "MyView.aspx");
    }

    /** 打开页面：内核载入后记入历史 */
    private void visit(String url) {
        activity.chanUrl(url);
        shadow.pushEntryToHistory(url);
    }

    /** 页面里点击链接：WebView 内核询问是否由程序处理 */
    private boolean clickLink(String url) {
        return shadow.getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    @Test
    public void loadingDialogShowsWhilePageLoads() {
        WebViewClient client = shadow.getWebViewClient();
        // Starting a page shows the loading dialog, and finishing the same URL must dismiss it.
        client.onPageStarted(page, PAGES + "PersonCenter.aspx", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("加载中...", ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString());
        client.onPageFinished(page, PAGES + "PersonCenter.aspx");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void signOutLinksClearSignInAndOpenLogin() {
        for (String link : new String[]{PAGES + "logout.aspx", PAGES + "Login.aspx"}) {
            // LID and token are stored again on each pass because the previous link cleared them.
            // Both links must clear them and open LoginActivity.
            MySP.saveData(activity, "LID", 9);
            MySP.saveData(activity, "token", "t");
            assertTrue(clickLink(link));
            assertEquals(-1, MySP.getData(activity, "LID", -1));
            // The token is emptied to "" rather than removed, since the default "x" is not what
            // comes back.
            assertEquals("", MySP.getData(activity, "token", "x"));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void authAndScanLinksOpenTheirScreens() {
        assertTrue(clickLink(PAGES + "Auth.aspx"));
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals(RealNameVerifyActivity.class.getName(), auth.getComponent().getClassName());
        // The real-name screen receives the stored LID, 9, as an extra.
        assertEquals(9, auth.getIntExtra("LID", -1));

        assertTrue(clickLink(PAGES + "ScanQrCode.aspx"));
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeActivity2.class.getName(), scan.getComponent().getClassName());

        assertTrue(clickLink("protocol://android/anything"));
        assertFalse(clickLink(PAGES + "PersonCenter.aspx"));
    }

    @Test
    public void scannedLinkIsLoadedInMainPage() {
        QRCodeActivity2 scanner = Robolectric.buildActivity(QRCodeActivity2.class).setup().get();
        // As soon as it is set up, the scanner asks for a result from the scan action.
        Intent scan = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        Intent decoded = new Intent().putExtra("SCAN_RESULT", PAGES + "scan.aspx?uid=42")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // The decoded text comes back as SCAN_RESULT. The main screen's web view then loads that
        // URL and the scanner finishes.
        shadowOf(scanner).receiveResult(scan, Activity.RESULT_OK, decoded);

        assertEquals(PAGES + "scan.aspx?uid=42", shadow.getLastLoadedUrl());
        assertTrue(scanner.isFinishing());
    }

    private boolean pressBack() {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyOnHomePageAsksToExit() {
        // On the home page the back key is consumed and an exit confirmation is shown instead of
        // finishing.
        assertTrue(pressBack());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要退出以太森林？", dialog.getContentView().getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyBeforeAnyPageIsLoadedIsLeftToTheActivity() {
        // Built without a url extra, the activity has nothing loaded; back is still reported as
        // handled and the activity stays open.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertTrue(pressBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyOnRegisterPageEnds() {
        // On the register page the back key finishes the activity outright.
        visit(PAGES + "Register.aspx");
        assertTrue(pressBack());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesToThePageMappedForTheCurrentOne() {
        // Back does not step through history here: buy02 with a query leads to TradeOrder, and
        // MyTeam leads to invatefriend, each loaded as a new URL.
        visit(PAGES + "buy02.aspx?id=3");
        assertTrue(pressBack());
        assertEquals(PAGES + "TradeOrder.aspx", shadow.getLastLoadedUrl());

        visit(PAGES + "MyTeam.aspx");
        assertTrue(pressBack());
        assertEquals(PAGES + "invatefriend.aspx", shadow.getLastLoadedUrl());
    }

    @Test
    public void fileChooserHandsThePickedImageToThePage() {
        WebChromeClient chrome = shadow.getWebChromeClient();
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // The callback keeps whatever the activity hands to the page, so a null handed back on
        // cancel can be seen.
        ValueCallback<Uri[]> callback = chosen::set;
        assertTrue(chrome.onShowFileChooser(page, callback, null));

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser is answered with one image URI, and the page must receive exactly that one
        // URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = Uri.parse("content://media/external/images/media/5");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(1, chosen.get().length);
        assertEquals(image, chosen.get()[0]);

        // A non-null empty array is set first, so reading null afterwards proves the cancel passed
        // null to the callback.
        chosen.set(new Uri[0]);
        assertTrue(chrome.onShowFileChooser(page, callback, null));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(chosen.get());
    }

    @Test
    public void refusedPermissionsAreExplained() {
        // Setup has already asked for permissions, with the camera first.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // Request code 1, with all three permissions denied, must produce the explanation toast.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请同意相关权限，否则功能无法使用", ShadowToast.getTextOfLatestToast());
    }
}
