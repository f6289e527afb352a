/*
 * Tests sign-in against the app server provided by ServerTestBase. Good credentials store the user
 * id under LID and open MainActivity on the home page, with a JavaScript bridge named Android. A
 * wrong password or an empty field shows a toast, stores nothing and starts nothing. A stored LID
 * skips the form.
 */
package soldeza.soft.ytsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import soldeza.soft.ytsl.utils.MySP;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTestBase {

    /**
     * Builds a fresh login screen, fills both fields and clicks login. It then idles until the
     * screen finishes or a toast appears, so it returns on success and on refusal alike.
     */
    private LoginActivity signIn(String phone, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        idleUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void signInOpensHomePageInMainActivity() throws Exception {
        int lid = server.app.addUser("13800000001", "pw1");
        LoginActivity login = signIn("13800000001", "pw1");

        // The id the server gave when the user was added must be the one saved; -1 is only the
        // default for an empty store.
        assertEquals(lid, MySP.getData(app, "LID", -1));
        assertTrue(login.isFinishing());
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // The intent LoginActivity started is replayed into a real MainActivity so its web view
        // can be checked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        WebView webView = main.findViewById(R.id.forum_context);
        // getView gives the platform WebView behind the wrapper, whose shadow reports the last
        // loaded URL and the object registered under the name Android.
        ShadowWebView shadow = shadowOf((android.webkit.WebView) webView.getView());
        assertEquals("https://www.pages-host.example/Pages/MyView.aspx", shadow.getLastLoadedUrl());
        assertSame(main, shadow.getJavascriptInterface("Android"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        server.app.addUser("13800000002", "right");
        LoginActivity login = signIn("13800000002", "wrong");

        assertEquals("手机号或密码错误！", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, MySP.getData(app, "LID", -1));
        // The refused sign-in must leave LID at its default and start no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefusedWithoutAsking() throws Exception {
        LoginActivity login = signIn("13800000003", "");

        // The toast is the empty-field message, not the wrong-password one.
        assertEquals("请输入手机号和密码！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedSignInGoesStraightOn() {
        // A stored LID of 7 makes LoginActivity finish during setup and pass the home page URL to
        // MainActivity.
        MySP.saveData(app, "LID", 7);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(login.isFinishing());
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.pages-host.example/Pages/MyView.aspx", started.getStringExtra("url"));
    }
}
