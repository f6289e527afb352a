/*
 * Tests the activity that hosts the flow's pages. The agreement strip must show two links that
 * open WebActivity, and its check box must gate detection: frames shown before it is ticked must
 * leave the order without a name. The toolbar's back button must end a two-step flow with a single
 * cancel result.
 */
package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.lorritor.R;
import com.lorritor.SdkTestBase;
import com.lorritor.component.AuthComponentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SuperActivityTest extends SdkTestBase {

    @Test
    public void agreementStripOpensItsLinksAndItsBoxStartsDetection() throws Exception {
        SuperActivity activity = start(AuthComponentFactory.getOcrComponent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.udcredit_agree_layout).getVisibility());
        TextView agreement = activity.findViewById(R.id.udcredit_agree_tv);
        // The agreement text holds clickable spans. The first two are clicked in turn, and link i
        // must open WebActivity on the page numbered i + 1.
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        for (int i = 0; i < 2; i++) {
            links[i].onClick(agreement);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            assertEquals("https://static.idhelp.example/id/agreement" + (i + 1) + ".html", page.getStringExtra("url"));
        }

        Camera camera = openPreview();
        CheckBox box = activity.findViewById(R.id.udcredit_agree_check_box);
        assertFalse(box.isChecked());
        byte[] front = cardFrame(FRONT, true);
        // Ten frames are shown, each followed by a short run, while the box is still unchecked.
        // The order must stay without a name, so frames are ignored until the user agrees.
        for (int i = 0; i < 10; i++) {
            shadowOf(camera).invokePreviewCallback(front);
            run(() -> false, 10);
        }
        assertFalse(server.identity.orders.get(ORDER).has("id_name"));

        // Once the box is ticked, the same frame is shown until the order holds the name.
        box.performClick();
        show(camera, front, () -> server.identity.orders.get(ORDER).has("id_name"));
    }

    @Test
    public void leavingEndsTheFlowWithCancel() throws Exception {
        SuperActivity activity = start(AuthComponentFactory.getOcrComponent(), AuthComponentFactory.getVerifyComponent());
        assertTrue(page() instanceof OcrFragment);

        // Going back from the first page ends the whole flow: verify, still queued, gets no result
        // of its own, and the single result is -1 with 900004.
        activity.findViewById(R.id.udcredit_toolbar_image_back).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(1, results.size());
        assertEquals(-1, results.get(0)[0]);
        // The second element of a result is the JSON text the caller receives.
        assertEquals("900004", JsonParser.parseString((String) results.get(0)[1]).getAsJsonObject().get("ret_code").getAsString());
    }
}
