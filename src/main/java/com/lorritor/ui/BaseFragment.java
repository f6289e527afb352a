/*
 * Provides the shared behaviour of the screens' fragments: binding to the hosting SuperActivity,
 * routing runtime permission results, showing the agreement text with two clickable links, styling
 * the status bar and toolbar, and driving camera tap-to-focus. onAttach stores the host in mHost,
 * which the permission dialog, agreement and title methods call into, so they need the fragment to
 * be attached to a SuperActivity first. focusOnRect reads the preview size shared by all instances
 * and throttles itself through beforeAutoFocusTime. onDestroy cancels every task registered with
 * the TaskManager singleton.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.lorritor.R;
import com.lorritor.TaskManager;
import com.lorritor.module.BaseResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.ULog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {
    /**
     * Shared by every instance because the fields are static; focusOnRect divides by both and
     * passes them to setPreviewSize, so they must hold nonzero values before it runs.
     */
    static int mPreviewHeight;
    static int mPreviewWidth;
    // 竖屏
    static final int ORIENTATION_PORTRAIT = 1;
    /**
     * When true, focusOnRect returns without touching the camera or the focus timestamps.
     */
    public boolean isRelease;//资源释放
    // oppo 状态栏字体颜色标志
    private static final int SYSTEM_UI_FLAG_OP_STATUS_BAR_TINT = 16;
    /**
     * Set to the time of each focus request that passes the throttle in focusOnRect, together with
     * beforeAutoFocusTime.
     */
    public long mAutoFocusStartedAt; // 自动聚焦起始时间
    protected SuperActivity mHost;
    /**
     * Start of the agreement step in milliseconds; addAgreeLog logs it and the time elapsed since
     * it, so it must be set before that call.
     */
    public long agreeCurrentTime;
    /**
     * Time of the last accepted focus request; focusOnRect ignores calls that come within 1500 ms
     * of it.
     */
    public long beforeAutoFocusTime;

    /**
     * onRequestPermissionsResult handles only results carrying this request code.
     */
    protected static final int PERMISSION_REQUEST_CODE = 100;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a SuperActivity; every later use
        // of mHost relies on this assignment.
        mHost = (SuperActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels all tasks held by the TaskManager singleton, not only ones started by this
        // fragment, including the AsyncTask that ConfirmFragment.updateOcrInfo registers.
        TaskManager.getInstance().cancelAll();
    }


    /**
     * Passed to Camera.autoFocus by focusOnRect; after a successful focus it calls cancelAutoFocus
     * and prints and drops any exception from it, while a failed focus is only logged.
     */
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            ULog.i("TAG", "success " + success);
            if (success){
                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The first denied permission, or null when all were granted, decides between the
            // denial dialog and the onPermissionSucceed hook.
            String noPermission = PermissionTool.firstDeniedPermission(permissions, grantResults);
            if (noPermission != null) {
                this.showPermissionDeniedDialog(noPermission);
            } else {
                this.onPermissionSucceed();
            }
        }
    }


    /**
     * Empty hook that subclasses override to continue once every requested permission has been
     * granted.
     */
    public void onPermissionSucceed(){}


    /**
     * The dialog's button reports result -1 with an AUTHORITY_FAILD response as JSON to the host
     * and then finishes the host, so a denial ends the flow.
     */
    public void showPermissionDeniedDialog(String noPermission) {
        // 可跳转到设置界面
        PermissionTool.showPermissionDeniedDialog(getActivity(), noPermission, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.e("faceAuthSimple","cloase @ showPermissionDeniedDialog");
                BaseResponse baseResponse = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(-1, baseResponse.toJson());
                mHost.finish();
            }
        });
    }


    /**
     * Acts only when the host's isInitAgree flag is set: it then unchecks the box and passes false
     * to the agreeChange hook.
     */
    public void disagree(CheckBox checkBox) {
        if (mHost.isInitAgree) {
            checkBox.setChecked(false);
            agreeChange(false);
        }
    }


    /**
     * Empty hook that subclasses override to react to the agreement checkbox changing.
     */
    public void agreeChange(boolean isAgree) {

    }

    /**
     * Empty hook that subclasses override to react to the detection state changing.
     */
    public void onDetectChange(boolean isDetect) {

    }

    /**
     * 隐藏同意框
     */
    public void hideAgreeLayout(int type) {
        // Does nothing before the view is created or after it is destroyed, because getView
        // returns null then.
        if (getView() != null) {
            View view = getView().findViewById(R.id.udcredit_agree_layout);
            view.setVisibility(View.GONE);
        }

    }


    /**
     * 展示同意框
     */
    public void showAgree(View v) {
        // One-shot: the layout is shown only while the host's show flag is set, and the flag is
        // then cleared so later calls do nothing.
        if (mHost.isShowAgree()) {
            v.findViewById(R.id.udcredit_agree_layout).setVisibility(View.VISIBLE);
            setAgreeText((TextView) v.findViewById(R.id.udcredit_agree_tv), ActivityCompat.getColor(mHost, R.color.ocr_agreement_buttonTitleColor));
            mHost.setShowAgree(false);
        }

    }

    /**
     * 设置同意文字
     */
    public void setAgreeText(TextView tv, final int color) {

        // The spans need this string to have at least 14 characters, or setSpan throws; characters
        // 7 to 12 form the first link, which calls setUserAgreement(1), character 13 stays plain,
        // and 14 to the end form the second link, which calls setUserAgreement(2).
        String s = getResources().getString(R.string.super_agreement_new_version);

        SpannableStringBuilder spannable = new SpannableStringBuilder(s);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                mHost.setUserAgreement(1);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Draws each link in the passed color with no underline.
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                mHost.setUserAgreement(2);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(color);
                ds.setUnderlineText(false);

            }
        }, 14, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannable);
        tv.setLinksClickable(true);
        // A transparent highlight keeps a tapped link from showing a selection background.
        tv.setHighlightColor(0x00000000);
        tv.setClickable(true);
        // LinkMovementMethod delivers touches to the ClickableSpans; without it the links would
        // not respond.
        tv.setMovementMethod(LinkMovementMethod.getInstance());


    }


    public boolean isHasPermission(Camera camera) {
        try {
            // Reads the private mHasPermission field of the Camera object by reflection; a missing
            // or inaccessible field, or a null value, lands in the catch, which returns true, so
            // false comes back only when the field exists and holds false.
            Field declaredField = camera.getClass().getDeclaredField("mHasPermission");
            declaredField.setAccessible(true);
            return (Boolean) declaredField.get(camera);
        } catch (Exception e) {
            return true;
        }
    }


    /**
     * 安全获取string
     */
    public String getStringSafely(int id) {
        // Returns an empty string instead of throwing, for example when the fragment is not
        // attached and getString raises IllegalStateException.
        try {
            return getString(id);
        } catch (Exception e) {
            return "";
        }

    }


    public void initTitle(View view, String title) {
        // On API 23 and up this sets the light-status-bar flag alone, replacing any other
        // visibility flags, whereas the OPPO path ORs its flag into the existing ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and 22, OPPO devices take a separate path; other devices draw the bar
            // background themselves in black with the stable layout flag.
            if (Build.MANUFACTURER.equalsIgnoreCase("OPPO")) {
                setOPPOStatusBarTextColor();
            } else {
                // 绘制系统栏背景
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                // 设置状态栏颜色
                getActivity().getWindow().setStatusBarColor(ActivityCompat.getColor(getActivity(), R.color.black));
            }
        }

        // The toolbar back button is wired only for a SuperActivity host; the title TextView must
        // exist in the passed view.
        if (getActivity() instanceof SuperActivity) {
            SuperActivity activity = (SuperActivity) getActivity();
            activity.setOnBack(view.findViewById(R.id.udcredit_toolbar_image_back));
        }
        TextView tv = (TextView) view.findViewById(R.id.udcredit_toolbar_tv_title);
        tv.setText(title);

    }

    /**
     * 设置oppo状态栏颜色
     */
    private void setOPPOStatusBarTextColor() {
        // initTitle calls this only on API 21 and 22, so from there the M branch below is not
        // reached; it enables bar drawing and ORs the OPPO tint flag into the current visibility
        // flags, keeping them.
        Window window = getActivity().getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        int flag = window.getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //设置oppo状态栏字体颜色
            flag |= SYSTEM_UI_FLAG_OP_STATUS_BAR_TINT;
        }

        window.getDecorView().setSystemUiVisibility(flag);
    }

    /**
     * 开始聚焦
     *
     * @param focusRect 聚焦的部分
     */
    protected void focusOnRect(Camera camera, Rect focusRect) {
        // Maps a rectangle in view pixels to the camera's -1000..1000 area space and starts an
        // autofocus with a metering area there; requests within 1500 ms of the last accepted one,
        // with a null camera or rect, or after release are ignored.
        long cur = System.currentTimeMillis();

        if (cur - beforeAutoFocusTime > 1500 && camera != null && focusRect != null) {
            if (isRelease) {
                return;
            }
            beforeAutoFocusTime = cur;

            mAutoFocusStartedAt = cur;

            // Top and bottom are scaled by the preview width, and left and right by the height;
            // for example, with a 1280x720 preview and a rect at top 320, left 180, top is
            // 320*2000/1280-1000 = -500 and left is 180*2000/720-1000 = -500.
            int focusTop = focusRect.top * 2000 / mPreviewWidth - 1000;
            int focusLeft = focusRect.left * 2000 / mPreviewHeight - 1000;
            int focusBottom = focusRect.bottom * 2000 / mPreviewWidth - 1000;
            int focusRight = focusRect.right * 2000 / mPreviewHeight - 1000;


            int top = clamp(focusTop);
            int left = clamp(focusLeft);
            int bottom = clamp(focusBottom);
            int right = clamp(focusRight);
            // Rect takes (left, top, right, bottom), so the scaled top becomes the left edge and
            // the scaled left becomes the top, swapping the axes.
            Rect rect = new Rect(top, left, bottom, right);
            ULog.i("focusRect ", "focusRect " + rect.toString());

            try {
                // Any running focus is cancelled first; every camera error in this block is
                // printed and swallowed.
                camera.cancelAutoFocus();
                Camera.Parameters params = camera.getParameters();
                List<Camera.Area> meteringAreas = new ArrayList<>();

                // The metering area, at the maximum weight of 1000, is set only on cameras that
                // report support for at least one.
                if (params.getMaxNumMeteringAreas() > 0){
                    meteringAreas.add(new Camera.Area(new Rect(top, left, bottom, right), 1000));
                    params.setMeteringAreas(meteringAreas);
                }
                // The preview size is also reapplied and the mode switched to FOCUS_MODE_AUTO
                // before autoFocus, whose result goes to mAutoFocusCallback.
                params.setPreviewSize(mPreviewWidth, mPreviewHeight);
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(params);
                camera.autoFocus(mAutoFocusCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 限制范围在:-1000 - 1000
     */
    private int clamp(int x) {
        // For example, 1200 becomes 1000 and -1500 becomes -1000.
        if (x > 1000) {
            return 1000;
        } else if (x < -1000) {
            return -1000;
        } else {
            return x;
        }

    }

    /**
     * Type 0 writes the agreement start time and the elapsed time to the OCR log and type 2 to the
     * live log; any other value logs nothing.
     */
    public void addAgreeLog(int type) {
        if (type == 0) {
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("agreeTime", LogEnum.LogLevel.I, "time", String.valueOf(agreeCurrentTime)), true);
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("agreeCostTime", LogEnum.LogLevel.I, "time", String.valueOf((System.currentTimeMillis() - agreeCurrentTime))), true);

        }
        if (type == 2) {
            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("agreeTime", LogEnum.LogLevel.I, "time", String.valueOf(agreeCurrentTime)), 1);
            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("agreeCostTime", LogEnum.LogLevel.I, "time", String.valueOf((System.currentTimeMillis() - agreeCurrentTime))), 1);

        }
    }
}
