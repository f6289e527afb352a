package soldeza.soft.ytsl;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 实名认证界面
 */
public class RealNameVerifyActivity extends AppCompatActivity {
}
