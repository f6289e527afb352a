/*
 * Tests sharing to QQ and WeChat, and uploading a payment voucher, with the app talking to
 * StubServer. Before each test, signedIn() registers a user, sets the reward values, stores the
 * user id and opens MainActivity on the task page. Tests call the share and upload methods
 * directly, then feed back each platform's reply the way it arrives on a device. QQ replies come
 * as an activity result; WeChat replies come through MMessageActV2 into WXEntryActivity. Rewards
 * are checked through server.app.growPower(lid). Repeats of a daily mission are checked through
 * the latest MaterialDialog, and upload outcomes through the latest toast.
 */
package soldeza.soft.ytsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

import soldeza.soft.ytsl.utils.MySP;
import soldeza.soft.ytsl.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareAndVoucherTest extends ServerTestBase {

    /**
     * Id the server gave the new user. It is stored as "LID" so the app acts as this user, and it
     * is passed to growPower to read that user's reward.
     */
    private int lid;
    private MainActivity activity;
    private ShadowWebView page;

    @Before
    public void signedIn() {
        lid = server.app.addUser("13900000000", "pw");
        // Each value set here is what growPower returns after the matching share is rewarded: 2.5
        // after the QQ share, and 4 after the WeChat timeline share.
        server.app.setSimilarity("FXQQHYZSSZL", 2.5);
        server.app.setSimilarity("FXPYQZSSZL", 4);
        MySP.saveData(app, "LID", lid);
        // Granted before the activity is built, so code that checks these permissions goes ahead
        // without a runtime request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", "https://www.pages-host.example/Pages/renwuparket.aspx")).setup().get();
        page = shadowOf((android.webkit.WebView) activity.webView.getView());
    }

    /** QQ 回传分享结果 */
    private Intent answerQQ(int resultCode, Intent answer) {
        // The share was started for a result. receiveResult delivers resultCode and answer to the
        // activity as QQ's reply would be. The share intent is returned so callers can check its
        // package and extras.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(share, resultCode, answer);
        return share;
    }

    @Test
    public void qqShareRewardsTheDailyMissionOnce() throws Exception {
        activity.shareToQQ();
        Intent share = answerQQ(Activity.RESULT_OK, new Intent().putExtra("result", "complete"));
        assertEquals(Tencent.QQ_PACKAGE, share.getPackage());
        assertEquals("以太森林-环保区块链新标杆", share.getStringExtra("title"));
        assertEquals("分享完成！", ShadowToast.getTextOfLatestToast());

        // The reward is reported asynchronously. The page refresh script is the last visible step,
        // so the test waits for it before reading the server.
        idleUntil(() -> "javascript:refresh_mygrown()".equals(page.getLastLoadedUrl()));
        assertEquals(2.5, server.app.growPower(lid), 0);
        assertEquals("javascript:refresh_mygrown()", page.getLastLoadedUrl());

        // 页面脚本经桥接线程调用
        Thread bridge = new Thread(activity::shareToQQ);
        bridge.start();
        bridge.join();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Null means the repeated share never launched QQ; the dialog shown instead carries the
        // daily-mission message.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("每日任务不能重复！", dialog.getContentView().getText().toString());
    }

    @Test
    public void shareOnlyModeGivesNoReward() throws Exception {
        // The QZone reward is set to 3 and two shares follow. If the share-only mode also
        // rewarded, growPower would be 6, so the assertion of 3 shows that only shareToQZone
        // counted.
        server.app.setSimilarity("FXQQKJZSSZL", 3);
        activity.shareToQZoneOnly();
        answerQQ(Activity.RESULT_OK, new Intent().putExtra("result", "complete"));
        assertEquals("分享完成！", ShadowToast.getTextOfLatestToast());

        activity.shareToQZone();
        answerQQ(Activity.RESULT_OK, new Intent().putExtra("result", "complete"));
        idleUntil(() -> "javascript:refresh_mygrown()".equals(page.getLastLoadedUrl()));
        assertEquals(3, server.app.growPower(lid), 0);
    }

    @Test
    public void cancelledAndFailedQQSharesAreToldApart() {
        activity.shareToQZone();
        // A cancelled result with no data must produce the cancel toast.
        answerQQ(Activity.RESULT_CANCELED, null);
        assertEquals("分享取消！", ShadowToast.getTextOfLatestToast());

        activity.shareToQQ();
        // A result of RESULT_OK is not enough: an "error" value in the extras must still produce
        // the error toast.
        answerQQ(Activity.RESULT_OK, new Intent().putExtra("result", "error").putExtra("errorCode", -1));
        assertEquals("分享错误！", ShadowToast.getTextOfLatestToast());
        // Neither the cancelled nor the failed share may add any grow power.
        assertEquals(0, server.app.growPower(lid), 0);
    }

    /** 微信按它自己的方式回调 WXEntryActivity */
    private void answerWX(int errCode) {
        // Builds the reply in the same form WeChat's own sending code uses: a SendMessageToWX.Resp
        // written into a Bundle.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=" + MainActivity.APP_ID;
        // The wrapper reports WeChat's package name as the sender. startActivity still goes to the
        // application, so shadowOf(app) records the intent.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // The intent MMessageActV2 started is used to build WXEntryActivity, which handles the
        // reply as it would on a device.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void weChatTimelineReplyRewardsMission11() throws Exception {
        activity.shareWXSceneTimeline();
        // A timeline share must clear both flags, because the reward path depends on them.
        assertTrue(!MyApplication.isWXSessionShare && !MyApplication.OnlyShareMode);
        answerWX(BaseResp.ErrCode.ERR_OK);
        assertEquals("分享完成！", ShadowToast.getTextOfLatestToast());
        // Waits for the reward itself, because no page URL is checked here. The value 4 comes from
        // FXPYQZSSZL in signedIn().
        idleUntil(() -> server.app.growPower(lid) > 0);
        assertEquals(4, server.app.growPower(lid), 0);

        // A second timeline share on the same day shows the repeat dialog without needing any
        // reply.
        activity.shareWXSceneTimeline();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("每日任务不能重复！", dialog.getContentView().getText().toString());

        // The session share sets the flag. A cancelled reply then gives the cancel toast, showing
        // that WXEntryActivity handles non-OK codes.
        activity.shareWXSceneSession();
        assertTrue(MyApplication.isWXSessionShare);
        answerWX(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("分享取消！", ShadowToast.getTextOfLatestToast());
    }

    /** 页面要求上传凭证后，在弹出菜单里点选一项 */
    private Intent chooseSource(int toid, int position) {
        // The main looper is idled so the popup menu posted by uploadVoucher is showing before it
        // is searched.
        activity.uploadVoucher(String.valueOf(toid));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(android.R.id.list);
        // If the popup does not use the standard list id, the whole content view is searched for a
        // ListView instead.
        if (menu == null) {
            menu = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        }
        // Position 0 opens the camera and position 1 opens the album, as the two voucher tests
        // show. The intent started for a result is returned.
        menu.performItemClick(menu.getChildAt(position), position, position);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Depth-first search of the view tree. It returns the first ListView found, or null if there
     * is none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void voucherFromAlbumIsUploadedAndStoredOnce() throws Exception {
        int toid = server.app.addOrder(lid);
        // Position 1 must start an ACTION_PICK intent for the album.
        Intent album = chooseSource(toid, 1);
        assertEquals(Intent.ACTION_PICK, album.getAction());
        File photo = new File(app.getCacheDir(), "voucher.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idleUntil(() -> "凭证上传完成！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("凭证上传完成！", ShadowToast.getTextOfLatestToast());
        String stored = server.app.voucher(toid);
        assertEquals(7, server.app.uploads.get(stored).length);

        Intent camera = chooseSource(toid, 0);
        // The camera intent names its output file. The test writes the photo into external storage
        // under that Uri's last path segment, and passes null data with the result, since the
        // picture is found through that file.
        Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(
                new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment()))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The same order already has a voucher, so the second upload is refused and the stored
        // voucher stays unchanged.
        idleUntil(() -> "支付凭证已经存在！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("支付凭证已经存在！", ShadowToast.getTextOfLatestToast());
        assertEquals(stored, server.app.voucher(toid));
    }
}
