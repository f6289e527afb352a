/*
 * Starts a server, points the saved server setting at it, reruns the application's onCreate and
 * opens LoginActivity, then prints the visible widgets of that screen.
 */
package soldeza.soft.ytsl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import soldeza.soft.ytsl.utils.MySP;
import stubserver.StubServer;

/**
 * 在宿主（Robolectric）里启动程序：启动替身服务器，把设置指向它，打开 LoginActivity，打印屏幕上显示的内容。
 * 运行：mvn -B -q test -Dtest=AppLauncher （-Dport=8080 指定服务器端口）
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Integer.getInteger reads the port system property and falls back to 0 when it is absent.
        StubServer server = new StubServer(Integer.getInteger("port", 0));
        // The address is saved before onCreate is rerun, so startup code that reads the setting
        // sees this server.
        MySP.saveData(RuntimeEnvironment.getApplication(), "server", server.address());
        RuntimeEnvironment.getApplication().onCreate();
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("替身服务器：" + server.address());
        System.out.println("屏幕：" + screen.getClass().getSimpleName() + "  " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "  ");
        server.stop();
    }

    private static void print(View view, String indent) {
        // Only visible views that have an id are printed. Children are still visited either way,
        // so a hidden or id-less container still lists its visible children, all at the same
        // indent.
        if (view.getId() != View.NO_ID && view.getVisibility() == View.VISIBLE) {
            String line = indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // Text views add their text and, when set, their hint, each in corner brackets.
                line += " 「" + text.getText() + "」" + (text.getHint() != null ? " 提示「" + text.getHint() + "」" : "");
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
