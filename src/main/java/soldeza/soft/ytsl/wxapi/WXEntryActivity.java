/*
 * Receives the WeChat SDK callback after a share. onCreate hands the launching intent to an IWXAPI
 * built with MainActivity.APP_ID, the SDK reports the outcome through onResp, and the activity
 * finishes without showing any UI. On success it awards growth power through MainActivity, but not
 * in MyApplication.OnlyShareMode and not when no MainActivity instance exists. Every outcome ends
 * in a toast.
 */
package soldeza.soft.ytsl.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import soldeza.soft.ytsl.MainActivity;
import soldeza.soft.ytsl.MyApplication;
import soldeza.soft.ytsl.utils.MySP;

/**
 * 微信分享结果回调界面（微信调用）
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(this, MainActivity.APP_ID, false);
        iwxapi.handleIntent(getIntent(), this);
        // finish() comes right after the intent is handed off, so this activity exists only to
        // route the callback.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * 微信分享结果：成功后（非仅分享模式）赠送生长力
     *
     * @param baseResp 微信回传结果
     */
    @Override
    public void onResp(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (!MyApplication.OnlyShareMode && MainActivity.instance != null) {
                    // LID is read from MySP with -1 passed as the fallback, and cast to int.
                    int LID = (int) MySP.getData(this, "LID", -1);
                    // isWXSessionShare picks the award. true means a friend-chat share, with
                    // config key FXWXHYZSSZL and type "12". false means a moments share, with key
                    // FXPYQZSSZL and type "11".
                    if (MyApplication.isWXSessionShare) {
                        double cnum = MainActivity.instance.getSimilarity("FXWXHYZSSZL");
                        MainActivity.instance.goUpdateGrowPower(LID, cnum, "12", "每日分享微信好友赠送生长力");
                    } else {
                        double cnum = MainActivity.instance.getSimilarity("FXPYQZSSZL");
                        MainActivity.instance.goUpdateGrowPower(LID, cnum, "11", "每日分享朋友圈赠送生长力");
                    }
                }
                Toast.makeText(this, "分享完成！", Toast.LENGTH_LONG).show();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this, "分享取消！", Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this, "分享错误！", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
