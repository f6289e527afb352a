/*
 * Hosts the whole authentication flow as one activity. nextStep() walks AuthBuilder.COMPONENTS
 * from step + 1, showing a fragment for page components or calling the identity service for the
 * others. Pages and service calls report through optionBack(), which forwards each result to
 * AuthBuilder.LISTENER, then ends the flow on -1 or advances. The ended flag makes leaving send
 * one closing signal: the list running out, a -1, or a user cancel sent from finish().
 */
package com.lorritor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorritor.NetworkClient;
import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.AuthComponent;
import com.lorritor.component.CompareComponent;
import com.lorritor.component.CompareFaceComponent;
import com.lorritor.component.LivingComponent;
import com.lorritor.component.OCRBankComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.component.OCRDriveComponent;
import com.lorritor.component.OCRVehicleComponent;
import com.lorritor.component.VerifyCompareComponent;
import com.lorritor.component.VerifyComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;

/**
 * 认证流程的宿主：按加入的组件依次显示各步骤的页面，把每一步的结果交给调用方
 */
public class SuperActivity extends Activity {
    /**
     * Template with one integer slot, filled by setUserAgreement with the agreement number.
     */
    private static final String AGREEMENT_URL = "https://static.idhelp.example/id/agreement%d.html";

    /**
     * 同意框初始不勾选，勾选后才开始识别
     */
    public boolean isInitAgree = true;
    /**
     * 活体检测的最优帧
     */
    public Bitmap mLivingBmp;
    private boolean showAgree = true;
    /**
     * Index of the current component. It starts at -1 because nextStep pre-increments, and it
     * stays on a component while that component's page is shown, which postOcrData and
     * showCardManual rely on.
     */
    private int step = -1;
    /**
     * Once set, optionBack ignores results and finish() no longer reports a cancel.
     */
    private boolean ended;
    // 等待确认姓名的身份证识别结果
    private JsonObject ocrResult;
    private ProgressDialog progressDialog;

    public interface OnRightClickListener {
        void click();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udcredit_activity_super);
        // 页面里的同意框勾选与否交给页面
        getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, final Fragment f, View v, Bundle savedInstanceState) {
                CheckBox agree = v.findViewById(R.id.udcredit_agree_check_box);
                if (agree != null) {
                    agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // 同意过的协议在后面的步骤里不再取消勾选
                            isInitAgree = !isChecked;
                            ((BaseFragment) f).agreeChange(isChecked);
                        }
                    });
                }
            }
        }, false);
        nextStep();
    }

    /**
     * 下一个可执行的组件：有页面的显示它的页面，没有页面的交给身份服务
     */
    private void nextStep() {
        // The pre-increment moves past the component that just reported. Components that are
        // unusable, or match none of the kinds below, are skipped.
        while (++step < AuthBuilder.COMPONENTS.size()) {
            AuthComponent component = AuthBuilder.COMPONENTS.get(step);
            if (!component.usable()) continue;
            // The first matching kind wins: OCRComponent is tested before the other page kinds,
            // and pages before service calls.
            if (component instanceof OCRComponent) {
                show(OcrFragment.newInstance((OCRComponent) component));
                return;
            }
            Fragment page = component instanceof OCRBankComponent ? OCRBankFragment.newInstance((OCRBankComponent) component)
                    : component instanceof OCRDriveComponent ? OCRDriveFragment.newInstance((OCRDriveComponent) component)
                    : component instanceof OCRVehicleComponent ? OCRVehicleFragment.newInstance((OCRVehicleComponent) component)
                    : component instanceof LivingComponent ? LivenessFragment.newInstance((LivingComponent) component) : null;
            if (page != null) {
                show(page);
                return;
            }
            String api = component instanceof VerifyComponent ? "verify" : component instanceof CompareComponent ? "compare"
                    : component instanceof CompareFaceComponent ? "compare_face"
                    : component instanceof VerifyCompareComponent ? "verify_compare" : null;
            if (api != null) {
                serviceStep(component, api);
                return;
            }
        }
        // The list is exhausted, and ended is set first so finish() reports no cancel. For
        // example, with [OCR, living, verify_compare], a successful verify_compare answer calls
        // optionBack, step becomes 3, and the flow closes here.
        ended = true;
        finish();
    }

    /**
     * 没有页面的一步：由身份服务按本次认证的记录完成，不通过时流程结束
     */
    @SuppressLint("StaticFieldLeak")
    private void serviceStep(final AuthComponent component, final String api) {
        setProgress("处理中...");
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected BaseResponse doInBackground(Void... voids) {
                // The service gets only the name and number held in AuthBuilder; nothing from
                // earlier steps is put in this body.
                JsonObject body = new JsonObject();
                body.addProperty("id_name", AuthBuilder.ID_NAME);
                body.addProperty("id_number", AuthBuilder.ID_NO);
                return NetworkClient.INSTANCE.call(api, body);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                // The dialog is hidden before optionBack, which may show the next page or finish.
                hideProgress();
                optionBack(response.isSuccess() ? component.getAuthOp() : -1, response.toJson());
            }
        }.execute();
    }

    private void show(Fragment fragment) {
        // Allowing state loss lets a page change that follows a late network answer go ahead while
        // the activity is stopped, instead of throwing IllegalStateException.
        getFragmentManager().beginTransaction().replace(R.id.udcredit_fragment_container, fragment).commitAllowingStateLoss();
    }

    /**
     * 一步的结果交给调用方：-1 时流程结束，否则进入下一步
     */
    public void optionBack(int code, String result) {
        // Results arriving after the end are dropped without logging.
        if (ended) return;
        LogEngine.addOnResultLog(LogBeanFactory.getBodyBean("onResult", LogEnum.LogLevel.I, "code", String.valueOf(code)));
        AuthBuilder.LISTENER.onResult(code, result);
        if (code == -1) {
            // Set before finish() so the overridden finish does not also send a cancel result.
            ended = true;
            finish();
        } else {
            nextStep();
        }
    }

    /**
     * 身份证识别完成，先由用户确认姓名
     */
    public void showConfirm(String result, Fragment confirm) {
        // Kept until postOcrData adds the confirmed name; step does not advance while the confirm
        // page is shown.
        ocrResult = JsonParser.parseString(result).getAsJsonObject();
        show(confirm);
    }

    /**
     * 确认后的姓名写进身份证识别结果，交给调用方
     */
    public void postOcrData(String idName) {
        // showConfirm must run first, or ocrResult is null, and an existing id_name is
        // overwritten. Unlike optionBack, this neither logs, checks ended nor advances the step.
        ocrResult.addProperty("id_name", idName);
        AuthBuilder.LISTENER.onResult(AuthBuilder.COMPONENTS.get(step).getAuthOp(), ocrResult.toString());
    }

    /**
     * 返回即离开流程
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // 未完成就离开：告诉调用方
        if (!ended) {
            ended = true;
            // Reached by back, the toolbar back button and any other finish() while the flow is
            // open. The listener then gets -1 with a user-cancel response.
            AuthBuilder.LISTENER.onResult(-1, new BaseResponse(BaseResponse.ResponseError.USER_CANCEL).toJson());
        }
        super.finish();
    }

    public boolean isShowAgree() {
        return showAgree;
    }

    public void setShowAgree(boolean showAgree) {
        this.showAgree = showAgree;
    }

    /**
     * 打开第 which 份协议
     */
    public void setUserAgreement(int which) {
        // which == 1 gets the service-agreement title and any other number the privacy-policy
        // title. The same number fills the template.
        startActivity(WebActivity.getIntent(this, String.format(AGREEMENT_URL, which), which == 1 ? "服务协议" : "隐私政策"));
    }

    public void setOnBack(View back) {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void cancelRightButton(TextView right) {
        right.setVisibility(View.GONE);
        right.setOnClickListener(null);
    }

    /**
     * 标题栏右侧按钮，文字为空且没有监听时隐藏
     */
    public void setRightButton(TextView right, String text, int icon, final OnRightClickListener listener) {
        // Hidden only when both text and listener are missing. Text without a listener shows a
        // button whose click does nothing.
        if (TextUtils.isEmpty(text) && listener == null) {
            cancelRightButton(right);
            return;
        }
        right.setText(text);
        // An icon of 0 puts no drawable on the right.
        right.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        right.setVisibility(View.VISIBLE);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.click();
                }
            }
        });
    }

    /**
     * 手动填写证件信息：data 的每一项一个输入框，确定后作为这一步的结果
     */
    public void showCardManual(String data) {
        final JsonObject fields = JsonParser.parseString(data).getAsJsonObject();
        final LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // One input per key, in keySet order. The key is both the tag and the hint, and each value
        // must be a JSON primitive for getAsString.
        for (String key : fields.keySet()) {
            EditText input = new EditText(this);
            input.setTag(key);
            input.setHint(key);
            input.setText(fields.get(key).getAsString());
            form.addView(input);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.super_card_manual)
                .setView(form)
                .setPositiveButton(R.string.super_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Inputs are matched back by tag, so each edited, trimmed value replaces
                        // its own key.
                        for (int i = 0; i < form.getChildCount(); i++) {
                            EditText input = (EditText) form.getChildAt(i);
                            fields.addProperty((String) input.getTag(), input.getText().toString().trim());
                        }
                        // Reports through optionBack with the current step's auth op, which moves
                        // the flow on. Closing the dialog without OK reports nothing.
                        optionBack(AuthBuilder.COMPONENTS.get(step).getAuthOp(), fields.toString());
                    }
                })
                .show();
    }

    public void setProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // Not cancelable, so the dialog stays until hideProgress.
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 上传时盖在页面上的加载圈
     */
    public void toggleLoading(boolean show) {
        findViewById(R.id.udcredit_loading).setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
