/*
 * Builds the SDK flow and listens to it. This activity is the result listener, so each step's
 * result arrives in onResult, which acts only on failure and on the last step.
 */
package soldeza.soft.ytsl;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorritor.api.AuthBuilder;
import com.lorritor.component.AuthComponentFactory;
import com.lorritor.component.VerifyCompareComponent;
import com.lorritor.module.BaseResponse;

/**
 * 实名认证界面：用实名认证SDK识别身份证（正反面并确认姓名）、活体检测，再由服务核验姓名号码并比对人像
 */
public class RealNameVerifyActivity extends AppCompatActivity implements AuthBuilder.OnResultListener {

    private static final String PUB_KEY = "YOUR_SDK_PUB_KEY";                                //申请的SDK公钥
    private static final String RESULT_URL = "https://www.pages-host.example/Pages/renzheng_result.aspx";   //认证结果页面
    /**
     * Kept as a field so onResult can recognise the last step by its auth op.
     */
    private final VerifyCompareComponent verifyCompare = AuthComponentFactory.getVerifyCompareComponent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to -1 when the extra is missing. For example, LID 42 gives an order id of "42-"
        // followed by the current milliseconds.
        int LID = getIntent().getIntExtra("LID", -1);
        //订单号：用户身份证明加时间
        new AuthBuilder(LID + "-" + System.currentTimeMillis(), PUB_KEY,
                MyApplication.url("https://www.app-service.example/WebService2.asmx/AuthNotify"), this)
                .addFollow(AuthComponentFactory.getOcrComponent().showConfirm(true))
                .addFollow(AuthComponentFactory.getLivingComponent())
                .addFollow(verifyCompare)
                .faceAuth(this);
    }

    /**
     * SDK每一步的结果：失败或取消时说明原因并结束，最后一步通过后在主界面显示认证结果
     *
     * @param op     步骤编号，-1为失败或取消
     * @param result 结果JSON
     */
    @Override
    public void onResult(int op, String result) {
        if (op == -1) {
            Toast.makeText(this, "实名认证未完成：" + new BaseResponse(result).getRet_msg(), Toast.LENGTH_LONG).show();
            finish();
        } else if (op == verifyCompare.getAuthOp()) {
            // Reached only for the last step; earlier steps' results do nothing here. If
            // MainActivity does not exist, only this page closes.
            if (MainActivity.instance != null) {
                MainActivity.instance.chanUrl(RESULT_URL);
            }
            finish();
        }
    }
}
