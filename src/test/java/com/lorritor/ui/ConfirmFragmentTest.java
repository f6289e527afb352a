package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageView;

import com.lorritor.R;
import com.lorritor.SdkTestBase;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.AuthComponentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfirmFragmentTest extends SdkTestBase {

    private SuperActivity scanToConfirm(String front) throws Exception {
        // showConfirm(true) inserts the confirm page after both sides are scanned.
        SuperActivity activity = start(AuthComponentFactory.getOcrComponent().showConfirm(true));
        scan(front, BACK, () -> page() instanceof ConfirmFragment);
        return activity;
    }

    private void assertAvatar(SuperActivity activity, int drawable) {
        ImageView avatar = activity.findViewById(R.id.udcredit_img_avatar_confirm);
        // Compares constant states, because each getDrawable call may return a new instance.
        assertSame(activity.getDrawable(drawable).getConstantState(), avatar.getDrawable().getConstantState());
    }

    @Test
    public void unchangedNameIsConfirmedAtOnce() throws Exception {
        SuperActivity activity = scanToConfirm("李四|110105199208156228|女|19920815|北京市朝阳区建国路1号");
        EditText name = activity.findViewById(R.id.udcredit_tv_username_confirm);
        assertEquals("李四", name.getText().toString());
        assertAvatar(activity, R.drawable.udcredit_img_female);
        assertTrue(results.isEmpty());

        activity.findViewById(R.id.udcredit_tv_start_confirm).performClick();
        // Two results are expected: op 0 with the scanned fields, then op 4 with the final answer.
        runUntil(() -> results.size() == 2);

        assertEquals(0, results.get(0)[0]);
        assertEquals("李四", result(0).get("id_name").getAsString());
        assertEquals("110105199208156228", result(0).get("id_number").getAsString());
        assertEquals("北京市朝阳区建国路1号", result(0).get("address").getAsString());
        assertEquals(4, results.get(1)[0]);
        assertEquals("000000", result(1).get("ret_code").getAsString());
        // An unchanged name is not sent to the service.
        assertFalse(server.identity.orders.get(ORDER).has("confirmed_name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editedNameGoesToTheServiceFirst() throws Exception {
        SuperActivity activity = scanToConfirm(FRONT);
        assertAvatar(activity, R.drawable.udcredit_img_male);
        ((EditText) activity.findViewById(R.id.udcredit_tv_username_confirm)).setText("张三丰");

        activity.findViewById(R.id.udcredit_tv_start_confirm).performClick();
        runUntil(() -> results.size() == 2);

        // The edited name reaches the service and replaces the name in both results and in
        // AuthBuilder.ID_NAME.
        assertEquals("张三丰", server.identity.orders.get(ORDER).get("confirmed_name").getAsString());
        assertEquals(0, results.get(0)[0]);
        assertEquals("张三丰", result(0).get("id_name").getAsString());
        assertEquals("11010519900307451X", result(0).get("id_number").getAsString());
        assertEquals(4, results.get(1)[0]);
        assertEquals("张三丰", result(1).get("id_name").getAsString());
        assertEquals("张三丰", AuthBuilder.ID_NAME);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nonChineseNameAndInvalidNumberAreRefused() throws Exception {
        // This number differs only in its last digit from the valid one in the first test, so its
        // check digit fails.
        SuperActivity activity = scanToConfirm("王五|110105199208156227|女|19920815|北京市朝阳区建国路1号");
        EditText name = activity.findViewById(R.id.udcredit_tv_username_confirm);

        // The name is checked first. The number is checked only once the name passes.
        name.setText("Wang Wu");
        activity.findViewById(R.id.udcredit_tv_start_confirm).performClick();
        assertEquals(activity.getString(R.string.super_invalid_id_name_input), ShadowToast.getTextOfLatestToast());

        name.setText("王五");
        activity.findViewById(R.id.udcredit_tv_start_confirm).performClick();
        assertEquals(activity.getString(R.string.super_invalid_id_no_scan), ShadowToast.getTextOfLatestToast());

        // Gives time for any late asynchronous step to show that nothing follows a refusal.
        run(() -> false, 20);
        assertTrue(results.isEmpty());
        assertTrue(page() instanceof ConfirmFragment);
        assertFalse(activity.isFinishing());
    }
}
