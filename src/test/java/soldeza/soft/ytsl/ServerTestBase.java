/*
 * Before each test, starts a StubServer and stores its address under the "server" setting. Only
 * then does it call app.onCreate(), so the application reads that address the way it reads
 * settings at start-up. After each test the server is stopped.
 */
package soldeza.soft.ytsl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import soldeza.soft.ytsl.utils.MySP;
import stubserver.StubServer;

/**
 * 测试基类：启动替身服务器，把程序的“server”设置指向它，再按程序启动时那样读取设置。
 */
public abstract class ServerTestBase {
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
        app = RuntimeEnvironment.getApplication();
        MySP.saveData(app, "server", server.address());
        // Must come after saveData. If the order were swapped, onCreate would read whatever server
        // setting was there before.
        app.onCreate();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** 运行主线程消息，直到条件成立（xUtils 的异步回调在主线程上） */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Bounded at 500 rounds of about 20 ms each, so roughly 10 seconds. If the condition never
        // holds, the loop simply ends without failing, and the caller's assertion reports the
        // problem.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more pass runs any messages posted after the condition became true, such as a toast
        // or page load queued by the same callback.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
