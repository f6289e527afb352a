/*
 * Robolectric tests for the liveness page, covering a full card-then-liveness flow,
 * detection-thread cleanup, restarts after a lost face or a timeout, and refused camera
 * permission. NATIVE graphics mode makes Bitmap and Canvas draw real pixels, so the synthetic
 * frames contain the drawn face.
 */
package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorritor.R;
import com.lorritor.LiveTestBase;
import com.lorritor.component.AuthComponentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 活体检测：前置摄像头的画面是生成的人像，页面的时限用主线程时钟走过（页面的 System.currentTimeMillis 随它）。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.lorritor.ui.LivenessFragment")
public class LivenessFragmentTest extends LiveTestBase {

    @Test
    public void actionsShownAfterTheIdCardPassAndTheCallerGetsTheFaceComparison() throws Exception {
        // The flow is card OCR first, then liveness. scan drives front and back until the
        // container holds a LivenessFragment.
        SuperActivity activity = start(AuthComponentFactory.getOcrComponent(), AuthComponentFactory.getLivingComponent());
        scan(FRONT, BACK, () -> page() instanceof LivenessFragment);
        Camera camera = openLive();
        TextView start = activity.findViewById(R.id.udcredit_tv_start_live);
        assertTrue(start.isEnabled());
        start.performClick();

        // Done once two results arrive: op 0 from the card step and op 2 from liveness.
        act(camera, () -> results.size() == 2);

        assertEquals(0, results.get(0)[0]);
        assertEquals(2, results.get(1)[0]);
        JsonObject answer = result(1);
        assertEquals("true", answer.get("success").getAsString());
        // A card picture exists in this flow, so a comparison score is expected; the living-only
        // test expects none.
        assertTrue(answer.get("score").getAsDouble() >= 80);
        JsonObject order = server.identity.orders.get(ORDER);
        JsonObject photos = JsonParser.parseString(order.get("action_photo").getAsString()).getAsJsonObject();
        assertEquals(3, photos.size());
        assertTrue(photos.has("1"));
        assertEquals(4, server.identity.files.size());
        assertTrue(server.identity.files.containsKey(order.get("living_photo").getAsString()));
        assertNotNull(activity.mLivingBmp);
        assertTrue(activity.isFinishing());
    }

    /** 还在运行的检测线程中，不在 earlier 里的个数 */
    private static long detectionThreads(Set<Thread> earlier) {
        // Counts only live threads named NativeFaceThread that did not exist before the test, so
        // threads left by other tests are ignored.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.isAlive()
                && "NativeFaceThread".equals(thread.getName()) && !earlier.contains(thread)).count();
    }

    @Test
    public void recreatedPreviewAndClosedPageLeaveNoStaleDetectionThread() throws Exception {
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        start(AuthComponentFactory.getLivingComponent());
        openLive();
        closeSurface(controller.get().findViewById(R.id.udcredit_surfaceView_live));
        openLive();
        // Destroying and recreating the surface must leave exactly one new detection thread, not
        // two.
        runUntil(() -> detectionThreads(earlier) == 1);

        controller.pause().stop().destroy();
        // Setting controller to null keeps closeActivity from destroying the activity a second
        // time.
        controller = null;
        runUntil(() -> detectionThreads(earlier) == 0);
    }

    @Test
    public void faceLostRestartsTheSequenceWhichThenPassesWithoutCardPicture() throws Exception {
        SuperActivity activity = start(AuthComponentFactory.getLivingComponent());
        Camera camera = beginLive();
        // The blank frame is flat luma 200 with neutral chroma 128: a plain gray image with no
        // face.
        byte[] blank = new byte[still.length];
        Arrays.fill(blank, 0, 640 * 480, (byte) 200);
        Arrays.fill(blank, 640 * 480, blank.length, (byte) 128);
        // faceOutTimes is a static counter on LivenessFragment, read directly to see that the page
        // counted the lost face.
        feed(camera, blank, () -> LivenessFragment.faceOutTimes == 1);
        assertFailedThenPromptedAgain(activity, camera);

        act(camera, () -> !results.isEmpty());
        assertEquals(2, results.get(0)[0]);
        assertEquals("true", result(0).get("success").getAsString());
        // With only the living component there is no card picture, so the result has no score.
        assertNull(result(0).get("score"));
    }

    @Test
    public void noActionWithinTheTimeLimitRestartsTheSequence() throws Exception {
        SuperActivity activity = start(AuthComponentFactory.getLivingComponent());
        Camera camera = beginLive();
        // Each round sends one still frame, steps the looper 30 ms, then jumps the clock 1 s.
        // There are at most 11 rounds, ending once the page records a timeout.
        for (int i = 0; i < 11 && LivenessFragment.timeOutTimes == 0; i++) {
            shadowOf(camera).invokePreviewCallback(still);
            run(() -> false, 3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Still frames are then fed until timeOutTimes is exactly one.
        feed(camera, still, () -> LivenessFragment.timeOutTimes == 1);
        assertEquals(activity.getString(R.string.super_live_action_timeout), ShadowToast.getTextOfLatestToast());
        assertFailedThenPromptedAgain(activity, camera);
        // A timeout restarts the action sequence instead of ending the flow, so the caller
        // receives nothing.
        assertTrue(results.isEmpty());
    }

    @Test
    public void refusedCameraGivesCallerAuthorityFailed() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        SuperActivity activity = start(AuthComponentFactory.getLivingComponent());
        // With CAMERA denied the page opens no camera, so openLive returns null.
        assertNull(openLive());

        refuseCamera(activity);

        assertEquals(-1, results.get(0)[0]);
        // Op -1 with ret_code 900003 is what the caller receives when camera access is refused.
        assertEquals("900003", result(0).get("ret_code").getAsString());
        assertTrue(activity.isFinishing());
    }

    /** 做动作失败：打叉，随后提示新的动作序列的第一个 */
    private void assertFailedThenPromptedAgain(SuperActivity activity, Camera camera) throws InterruptedException {
        ImageView mark = activity.findViewById(R.id.udcredit_image_identify_live);
        // getCreatedFromResId identifies the shown drawable by the resource it was loaded from.
        assertEquals(R.drawable.udcredit_ic_identify_failed, shadowOf(mark.getDrawable()).getCreatedFromResId());
        View tip = activity.findViewById(R.id.udcredit_layout_tip_live);
        // The tip layout becoming visible again marks the first prompt of the new sequence.
        feed(camera, still, () -> tip.getVisibility() == View.VISIBLE);
    }

}
