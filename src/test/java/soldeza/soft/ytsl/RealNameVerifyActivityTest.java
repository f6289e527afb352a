/*
 * Drives real-name verification from start to finish. verify() opens MainActivity on a page URL
 * and lets its WebViewClient take the Auth.aspx link. It then builds the activity that link
 * started, and builds SuperActivity from the intent RealNameVerifyActivity started. The SDK
 * screens are walked with helpers inherited from LiveTestBase: the card scan, the confirm page,
 * then liveness actions until the verify activity finishes. Each test checks where the flow ended:
 * the URL the main web view last loaded, the identity order held by the server, or the latest
 * toast. The page field is set inside verify(), so every test must call it first.
 */
package soldeza.soft.ytsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.lorritor.LiveTestBase;
import com.lorritor.R;
import com.lorritor.ui.ConfirmFragment;
import com.lorritor.ui.LivenessFragment;
import com.lorritor.ui.SuperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import soldeza.soft.ytsl.utils.MySP;

/**
 * 实名认证：主界面的链接 → RealNameVerifyActivity → SDK（身份证正反面、确认姓名、活体）→ 服务核验与人像比对
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.lorritor.ui.LivenessFragment")
public class RealNameVerifyActivityTest extends LiveTestBase {
    private static final String PAGES = "https://www.pages-host.example/Pages/";

    /**
     * Shadow of the main activity's WebView. It is kept after verify() returns so tests can read
     * the URL loaded once verification ends.
     */
    private ShadowWebView page;

    /** 在主界面点实名认证链接，走完身份证和确认页，在活体页做动作直到认证界面结束 */
    private RealNameVerifyActivity verify() throws Exception {
        // The user id is stored before MainActivity is built, so it is already in place when the
        // activity starts.
        MySP.saveData(app, "LID", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", PAGES + "MyView.aspx")).setup().get();
        page = shadowOf((android.webkit.WebView) main.webView.getView());
        // A true return means the client handled the Auth.aspx link itself instead of letting the
        // WebView load it. The activity it started is collected on the next line.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading((android.webkit.WebView) main.webView.getView(), PAGES + "Auth.aspx"));
        RealNameVerifyActivity verify = Robolectric.buildActivity(RealNameVerifyActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The inherited controller is pointed at the SDK activity, so page(), scan() and act() all
        // work on this one instance.
        controller = Robolectric.buildActivity(SuperActivity.class, shadowOf(verify).getNextStartedActivity()).setup();

        // Scans both sides of the card and stops once the confirm fragment is showing. The next
        // click is only valid on that page.
        scan(FRONT, BACK, () -> page() instanceof ConfirmFragment);
        controller.get().findViewById(R.id.udcredit_tv_start_confirm).performClick();
        runUntil(() -> page() instanceof LivenessFragment);
        Camera camera = openLive();
        controller.get().findViewById(R.id.udcredit_tv_start_live).performClick();
        // Keeps performing liveness actions until RealNameVerifyActivity starts finishing. That is
        // the point where it has reported the result back.
        act(camera, verify::isFinishing);
        return verify;
    }

    @Test
    public void verifiedUserSeesTheResultPage() throws Exception {
        verify();
        // A successful check sends the main web view on from MyView.aspx to the result page.
        assertEquals(PAGES + "renzheng_result.aspx", page.getLastLoadedUrl());
        assertEquals("张三", server.identity.orders.values().iterator().next().get("id_name").getAsString());
    }

    @Test
    public void anotherPersonsFaceEndsWithTheReason() throws Exception {
        // Both inherited settings change the camera scene and must be set before verify() opens
        // the liveness camera. The expected toast names the failed portrait comparison.
        shoulders = 45;
        frontCamera();
        verify();
        assertEquals("实名认证未完成：人像比对不通过", ShadowToast.getTextOfLatestToast());
        // On failure the web view stays on MyView.aspx, the page the flow started from.
        assertEquals(PAGES + "MyView.aspx", page.getLastLoadedUrl());
    }
}
