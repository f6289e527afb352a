/*
 * Drives the vehicle-licence scan through a Robolectric activity whose camera is shadowed. Each
 * test starts the flow from a factory component, opens the vehicle preview and feeds it frames
 * built by cardFrame. The first two tests check what reaches the caller and the order kept by the
 * identity service after one front frame. The last test closes and reopens the preview twice and
 * checks that the demo view's layout is unchanged.
 */
package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.lorritor.R;
import com.lorritor.SdkTestBase;
import com.lorritor.component.AuthComponentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OCRVehicleFragmentTest extends SdkTestBase {

    @Test
    public void singleFrontGivesCallerThePlateOwnerAndVin() throws Exception {
        // With isSingleFront(true), one front frame must be enough to finish: the flow has to end
        // without ever asking for a back side.
        SuperActivity activity = start(AuthComponentFactory.getOCRVehicleComponent().isSingleFront(true));
        assertTrue(page() instanceof OCRVehicleFragment);
        // The preview must be open before any frame can be shown, and the camera returned here is
        // the one show feeds.
        Camera camera = openAgreed(R.id.udcredit_preview_vehicle);

        // The frame carries plate, owner and VIN joined by '|'. show keeps presenting it until the
        // caller has received a result.
        show(camera, cardFrame("京A12345|张三|LSVNV2182E2123456", true, 130), () -> !results.isEmpty());

        assertEquals(1, results.size());
        // Element 0 of a result is the step code the caller sees; this flow is expected to report
        // 11.
        assertEquals(11, results.get(0)[0]);
        JsonObject licence = result(0);
        assertEquals("京A12345", licence.get("plate_no").getAsString());
        assertEquals("张三", licence.get("owner").getAsString());
        assertEquals("LSVNV2182E2123456", licence.get("vin").getAsString());
        // A front-only read must not carry the inspection record.
        assertFalse(licence.has("inspection_record"));
        // Besides the callback, the order held by the identity service must have its vehicle entry
        // marked as submitted.
        assertTrue(server.identity.orders.get(ORDER).getAsJsonObject("vehicle").get("submitted").getAsBoolean());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewCameraConfigFromTheServiceReopensTheCamera() throws Exception {
        // Here the camera is opened before the service's camera config "1" arrives. The same frame
        // must still be read afterwards, so the camera the flow reopens keeps delivering preview
        // frames.
        Camera camera = openBeforeCameraConfig("1", R.id.udcredit_preview_vehicle,
                AuthComponentFactory.getOCRVehicleComponent().isSingleFront(true));
        show(camera, cardFrame("京A12345|张三|LSVNV2182E2123456", true, 130), () -> !results.isEmpty());
        assertEquals(11, results.get(0)[0]);
    }

    @Test
    public void recreatedPreviewLeavesTheDemoWhereItWas() throws Exception {
        start(AuthComponentFactory.getOCRVehicleComponent());
        // The condition is never true, so this only lets queued work run for the given count and
        // lets the layout settle before the margin is read.
        run(() -> false, 3);
        openPreview(R.id.udcredit_preview_vehicle);
        // The same LayoutParams object is kept and reread at the end, so any change the fragment
        // makes to the demo's top margin shows up in it.
        LinearLayout.LayoutParams demo = (LinearLayout.LayoutParams) controller.get().findViewById(R.id.udcredit_tv_demo_vehicle).getLayoutParams();
        int margin = demo.topMargin;
        // Two close-and-open rounds: a margin added on each recreation would grow each time and
        // break the final equality.
        for (int i = 0; i < 2; i++) {
            run(() -> false, 3);
            closePreview(R.id.udcredit_preview_vehicle);
            openPreview(R.id.udcredit_preview_vehicle);
        }
        assertEquals(margin, demo.topMargin);
    }
}
