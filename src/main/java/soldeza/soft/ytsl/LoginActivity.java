/*
 * Entry activity. A login id saved from an earlier success skips the form and opens MainActivity
 * at once. Otherwise the form posts phone and password to the login service, and on a positive id
 * saves it and opens the home page.
 */
package soldeza.soft.ytsl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import soldeza.soft.ytsl.utils.MySP;

/**
 * 登录界面（程序入口）
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Passed to MainActivity as the "url" extra.
     */
    private static final String HOME_URL = "https://www.pages-host.example/Pages/MyView.aspx";   //个人主页
    private EditText phone;                                                                  //手机号输入框
    private EditText password;                                                               //密码输入框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //已经登录过直接进入主界面
        if ((int) MySP.getData(this, "LID", -1) != -1) {
            openMain();
            // Returning here skips setContentView, because openMain has already finished this
            // activity.
            return;
        }
        setContentView(R.layout.activity_login);
        phone = findViewById(R.id.phone);
        password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * 向服务器验证手机号和密码
     */
    private void login() {
        String strPhone = phone.getText().toString().trim();
        // The password is taken as typed, unlike the trimmed phone, so spaces count.
        String strPassword = password.getText().toString();
        if (strPhone.isEmpty() || strPassword.isEmpty()) {
            Toast.makeText(this, "请输入手机号和密码！", Toast.LENGTH_SHORT).show();
            return;
        }
        // MyApplication.url swaps in the configured server when one is set.
        RequestParams params = new RequestParams(MyApplication.url("https://www.app-service.example/WebService2.asmx/UserLogin"));
        params.addBodyParameter("phone", strPhone);
        params.addBodyParameter("password", strPassword);
        // 10000 ms, that is 10 s each for connecting and reading.
        params.setConnectTimeout(10000);
        params.setReadTimeout(10000);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The id is read from the XML reply; 0 or a negative number means the credentials
                // were refused.
                int lid = Integer.valueOf(MainActivity.parseXmlValue(result));
                if (lid > 0) {
                    //保存登录id
                    MySP.saveData(LoginActivity.this, "LID", lid);
                    openMain();
                } else {
                    Toast.makeText(LoginActivity.this, "手机号或密码错误！", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Shown for network and server errors; the form stays so the user can retry.
                Toast.makeText(LoginActivity.this, "登录失败：" + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 打开主界面的个人主页
     */
    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", HOME_URL);
        startActivity(intent);
        // Finishing removes login from the back stack, so back does not return to the form.
        finish();
    }
}
