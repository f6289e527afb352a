/*
 * Checks how LogEngine batches log bodies and posts them to the identity service; posts are read
 * back from server.identity.logs and grouped by the stage in each header. The first test points
 * the engine at a closed port so that the early ocr_front post fails. It then checks that the
 * cached bodies go out once, together with later ones, and that a timing record carries the focus
 * scores. The second test resets LogEngine's static state and drives addOcrLog directly.
 */
package com.lorritor.ulog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorritor.DeviceUtil2;
import com.lorritor.SdkTestBase;
import com.lorritor.component.AuthComponentFactory;
import com.lorritor.module.LogBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogEngineTest extends SdkTestBase {

    /**
     * Lists the action of each body entry in one posted log, keeping the order of the body array.
     */
    private static List<String> actions(JsonObject log) {
        List<String> actions = new ArrayList<>();
        for (JsonElement body : log.getAsJsonArray("body")) actions.add(body.getAsJsonObject().get("action").getAsString());
        return actions;
    }

    /**
     * Collects the action list of every posted log whose header stage matches, in the order the
     * server stored them.
     */
    private List<List<String>> posted(String stage) {
        List<List<String>> posts = new ArrayList<>();
        for (JsonObject log : server.identity.logs) {
            if (stage.equals(log.getAsJsonObject("header").get("stage").getAsString())) posts.add(actions(log));
        }
        return posts;
    }

    /**
     * Builds an info-level body tagged with the given action, so posted bodies can be told apart
     * by their action.
     */
    private static LogBean.BodyBean body(String action) {
        return LogBeanFactory.getBodyBean(action, LogEnum.LogLevel.I, "msg", action);
    }

    @Test
    public void scanLogsReachTheLogServiceAndAFailedPostRidesWithTheNext() throws Exception {
        String live = LogEngine.URL_LOG;
        int closed;
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening on
        // it, so posts to it cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        LogEngine.URL_LOG = "http://127.0.0.1:" + closed + "/front/las/4.0/log/post_log/pub_key/%s";
        // bodyCache is static, so it is cleared to drop bodies left by earlier tests.
        LogEngine.bodyCache.clear();
        // The service gives a minimum focus score of 40 for this device model; it comes back later
        // in the timing record.
        server.identity.focusScores.put(Build.MODEL, 40.0);
        start(AuthComponentFactory.getOcrComponent());
        // Waits until the failed post has left ocr_front bodies in the cache and a focus score has
        // been saved in preferences; only then is the working URL put back.
        runUntil(() -> LogEngine.bodyCache.containsKey("ocr_front") && app.getSharedPreferences("udcredit_sdk", 0).contains("focus_score"));
        LogEngine.URL_LOG = live;

        scan(FRONT, null, null);
        // After the front scan, the cached init must reach the service inside a post that also
        // carries other bodies.
        runUntil(() -> posted("ocr_front").stream().anyMatch(post -> post.contains("init") && post.size() > 1));
        JsonObject log = server.identity.logs.get(0);
        assertEquals("pk-test", log.get("pub_key").getAsString());
        assertEquals(ORDER, log.getAsJsonObject("header").get("partner_order_id").getAsString());
        assertFalse(log.getAsJsonObject("header").get("device_id").getAsString().isEmpty());
        // init was posted once only, and the cache is empty for the stage, so the cached copy was
        // neither lost nor sent twice.
        assertEquals(1, posted("ocr_front").stream().filter(post -> post.contains("init")).count());
        assertFalse(LogEngine.bodyCache.containsKey("ocr_front"));

        // The timing record for the front shows a successful read, the service's minimum of 40,
        // and a measured score not below it.
        runUntil(() -> !server.identity.clocks.isEmpty());
        JsonObject clock = server.identity.clocks.get(0);
        assertEquals("front", clock.get("side").getAsString());
        assertTrue(clock.get("recognition_success").getAsBoolean());
        assertEquals(40, clock.get("min_focus_score").getAsFloat(), 0);
        assertTrue(clock.get("focus_score").getAsFloat() >= 40);
    }

    @Test
    public void bodiesOfAStageWaitForThreeUnlessSentAtOnceAndOnceOnlyActionsCountOnce() throws Exception {
        DeviceUtil2.init(app);
        // Static state is reset so that pending bodies and once-only marks from earlier tests do
        // not leak in.
        LogEngine.ocrBLogBean = null;
        LogEngine.onceMap = new HashMap<>();
        LogEngine.addOcrLog(body("flip"), false);
        // hasEdge is added twice with the extra flags, yet nothing is posted after the run: the
        // duplicate counts once, and with flip the stage holds only two bodies.
        LogEngine.addOcrLog(body("hasEdge"), true, false);
        LogEngine.addOcrLog(body("hasEdge"), true, false);
        run(() -> false, 20);
        assertTrue(posted("ocr_back").isEmpty());

        // timeout is the third body, and all three go out together in one ocr_back post, with
        // hasEdge appearing only once.
        LogEngine.addOcrLog(body("timeout"), false);
        runUntil(() -> posted("ocr_back").size() == 1);
        assertEquals(List.of("flip", "hasEdge", "timeout"), posted("ocr_back").get(0));

        // This overload sends init at once, alone, as a second post.
        LogEngine.addOcrLog(body("init"), 1, false);
        runUntil(() -> posted("ocr_back").size() == 2);
        assertEquals(List.of("init"), posted("ocr_back").get(1));
    }
}
