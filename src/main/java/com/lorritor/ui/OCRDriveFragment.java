/*
 * Drives a two-sided card capture: front first, then back unless the component is single-sided.
 * Camera preview frames are copied into a shared buffer, and a background loop (run) takes the
 * newest frame and passes it to the OCRDrive engine. Engine results arrive on ocrDetListener,
 * which posts OCR_FRONT or OCR_BACK to mHandler so the main thread can animate the capture and
 * upload it through DriveLicenseUploader. Upload results come back through mPresenterView, which
 * switches to the back side, finishes, or resets the thumbnail and calls rescan. A manual path,
 * through CameraPortraitActivity and picFront, feeds the same uploads. The volatile startDetect
 * flag gates both frame intake and result acceptance, and onDestroy stops and joins the loop
 * before releasing the engine.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;

import com.lorritor.R;
import com.lorritor.DriveLicenseUploader;
import com.lorritor.api.OnCameraPortraitCallback;
import com.lorritor.component.OCRDriveComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.DebugLog;
import com.lorritor.util.FormatMessage;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.Rotate3dAnimation;
import com.lorritor.util.Size;
import com.lorritor.util.ToastUtil;
import com.lorritor.util.ULog;
import com.lorritor.util.Utils;
import com.lianlian.face.DetectionInfo;
import com.lianlian.face.FaceUtil;
import com.lianlian.face.OCRDrive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment that is also the Runnable run by detectThread, so run() executes off the main thread
 * and shares the frame buffers, dInfo and mSdk with the UI callbacks.
 */
public class OCRDriveFragment extends BaseFragment implements Runnable {
    /**
     * what-codes for mHandler; they must stay distinct from MSG_AUTO_FOCUS (1) and from each other
     * because handleMessage dispatches on them in a single switch.
     */
    private final int CardDetected = 98;
    private final int EdgeUpdate = 97;

    private final int ImageToDark = 96;
    private final int ImageToBright = 95;
    private final int InvalidCard = 91;
    /**
     * Sent once a side's bitmap has been accepted in ocrDetListener; the handler then animates
     * that side and starts its upload.
     */
    private static final int OCR_FRONT = 10002;
    private static final int OCR_BACK = 10003;

    private SurfaceView surfaceView;
    private TextView surfaceBackground;
    private FrameLayout previewFrame;
    private TextView tvTakeCardTips;
    /**
     * Static, so a newer instance's initSdk releases and replaces whatever engine a previous
     * instance left behind.
     */
    private static OCRDrive mSdk;
    private TextView tvFrontAndBackTips;
    private ImageButton mIbHelp;
    private View vFront;
    private View vBack;
    private View vFloat;
    private TextView tvTipLongTime;
    private View vTips;
    private View vDetecting;
    private View vBottom;
    private AlertDialog timeoutDialog;
    private ImageView ivFront;
    private ImageView ivBack;
    private ImageView ivFloat;
    private View vDemo;
    private OverlayView mOverlay;
    private Camera camera;
    private Handler mHandler;

    /**
     * Passed as the last argument of every cardDet call in run().
     */
    private static final float MIN_FOCUS_SCORE = 29.5f;

    /**
     * Cleared by triggerAutoFocus and set again by mAutoFocusCallback or by a failed focus
     * attempt, so at most one autofocus cycle starts at a time.
     */
    private volatile boolean focusCompleted = true;
    /**
     * Written from the main thread and read by the preview callback, the detection loop and the
     * engine listener; false means new frames are dropped and engine results are ignored.
     */
    private volatile boolean startDetect = true;
    /**
     * True while the back-side tips dialog is open; onPreviewFrame drops frames until the dialog's
     * OK handler clears it.
     */
    private volatile boolean detectTimeout = false;
    /**
     * Selects the side being scanned; rescan and onInitCamera turn it into engine type 0 for front
     * or 1 for back, and it also picks which thumbnail is reset and which tip text appears.
     */
    private boolean isScanningFront = true;
    private DriveLicenseUploader drivePresenter;
    /**
     * The first camera failure shows the permission dialog; any later failure reports an error to
     * the host instead.
     */
    private boolean firstCameraFail = true;
    /**
     * Records that a thumbnail reset or rescan was asked for while an animation was running, so
     * the end of that animation can carry it out.
     */
    private boolean needResetImg = false;
    /**
     * True while resetImageAnimation's flip is running; resetImageView only sets needResetImg
     * during that time instead of starting a second flip.
     */
    private boolean resetImg = false;

    private boolean mFirstPreviewFrame = true;
    /**
     * Loop condition for run(); set in initSdk and cleared in onDestroy before the join.
     */
    private volatile boolean isRunning = false;
    private Thread detectThread;
    private static final String TAG = "OCRDriveFragment";
    private boolean isFirstTips = true;
    /**
     * Time of the last frame-quality tip or rescan; 0 means no tip has been timed yet, which the
     * dark and invalid-card branches in run() treat differently.
     */
    private long tipsTime;
    private long focusStartedAt;
    private Rect focusRect;
    private Size cameraSize;
    /**
     * Guide-frame centre mapped into the -1000..1000 range used by Camera.Area, computed in
     * setCameraParameter and used for the first focusRect.
     */
    private int cardCenterX;
    private boolean hasFront = false;
    private boolean hasBack = false;
    /**
     * Minimum gap between tips after the first one; the first tip uses 3000 ms instead.
     */
    private static final long TIP_SLIP_TIME = 4500L;
    private int cameraOrientation;
    private int rotation;
    private TextView photoBtn;
    private TextView tvRight;
    private int mFrameOrientation = Configuration.ORIENTATION_PORTRAIT;
    private ObjectAnimator rotateAnimator;
    /**
     * -1 until a value is loaded from preferences or received in onConfigBack; a different
     * received value triggers a camera reopen.
     */
    private int cameraConfig = -1;
    private boolean demoMoved; // 样图已按取景框移过，重新打开相机时不再累加
    /**
     * frameIndex counts preview frames and threadIndex is the count last taken by run(). The loop
     * works only when threadIndex lags behind, and it then jumps straight to frameIndex. For
     * example, if frames 5 to 7 arrive while frame 4 is being processed, the next pass copies only
     * frame 7 and sets threadIndex to 7.
     */
    private int frameIndex = 0;
    private int threadIndex = 0;
    /**
     * 0 before the first permission request, which also asks for READ_PHONE_STATE; later requests
     * leave that one out.
     */
    private int permissionTimes = 0;
    private CheckBox checkBox;
    private Bitmap bmFront;
    private Bitmap bmBack;
    private DetectionInfo dInfo;
    private long expendTimeStart = 0L;
    private boolean isManual = false;
    private boolean opCamera = false;


    private static final String CAMERA_SIZE_CONFIG = "CAMERA_SIZE_CONFIG";
    private OCRDriveComponent mOcrComponent;
    /**
     * temp holds the newest preview frame, written by onPreviewBack. dataBuffer is the detection
     * loop's own copy. Both are copied under threadLock and sized from the first frame they
     * receive.
     */
    private byte[] temp;
    private final Object threadLock = new Object();
    private byte[] dataBuffer;
    /**
     * True only between onInitCamera and a release, so release() is called only on an engine that
     * was initialised.
     */
    public boolean isOcrInitialize = false;

    /**
     * Passes the component through the arguments Bundle; onCreate reads it back under the key
     * "component".
     */
    public static OCRDriveFragment newInstance(OCRDriveComponent component) {
        OCRDriveFragment fragment = new OCRDriveFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("component", component);
        fragment.setArguments(arguments);
        return fragment;
    }

    OCRDrive.OcrDetListener ocrDetListener = new OCRDrive.OcrDetListener() {
        // Accepts an engine result only while startDetect is true and then clears the flag, so
        // each scan round produces at most one upload. It branches on dInfo.cardType: 0 stores the
        // front and face bitmaps in dInfo and bmFront, and 1 recycles any earlier back bitmap
        // before keeping the new one. The main-thread work is handed to mHandler.
        @Override
        public boolean detSuccess(int cardType, Bitmap outBitmap, Bitmap outFaceBitmap, float brightScore, float focusScore, float exposureValue) {
            switch (dInfo.cardType) {
                case 0:
                    if (startDetect) {
                        dInfo.frontBitmap = outBitmap;
                        dInfo.frontFaceBitmap = outFaceBitmap;
                        bmFront = outBitmap;
                        mHandler.sendEmptyMessage(OCR_FRONT);
                        startDetect = false;
                    }
                    break;
                case 1:
                    if (startDetect) {
                        if (bmBack != null && !bmBack.isRecycled()) {
                            bmBack.recycle();
                        }
                        bmBack = outBitmap;
                        mHandler.sendEmptyMessage(OCR_BACK);
                        startDetect = false;
                    }
                    break;
            }
            return true;
        }

        // Score callback from the engine; nothing is done with it here.
        @Override
        public void detSuccessScore(float brightScore, float focusScore, float exposureValue) {

        }
    };

    private DriveLicenseUploader.PresenterView mPresenterView = new DriveLicenseUploader.PresenterView() {
        // Disables the help button either way. true schedules the 15 s timeout task and shows the
        // detecting view. false clears every pending mHandler callback and message, which removes
        // that task but also any delayed MSG_AUTO_FOCUS.
        @Override
        public void onWaiting(boolean isWaiting) {
            mIbHelp.setEnabled(false);
            mIbHelp.setClickable(false);
            if (isWaiting) {
                Runnable longTask = getLongTask();
                mHandler.postDelayed(longTask, 15000L);
                vTips.setVisibility(View.INVISIBLE);
                vDetecting.setVisibility(View.VISIBLE);
            } else {
                mHandler.removeCallbacksAndMessages(null);
                vTips.setVisibility(View.VISIBLE);
                vDetecting.setVisibility(View.INVISIBLE);
            }
        }

        // When the fragment is still added, logs the failure, shows a message (a network message
        // for return code "900002"), and resets the request token. needResetImg is set before
        // resetImageView, so when the flip animation ends it also calls rescan. The help button
        // spinner is restarted in every case.
        @Override
        public void onUploadFailed(BaseResponse response) {
            if (isAdded()) {
                if (response != null) {
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("uploadFailed", LogEnum.LogLevel.W, "msg", response.getRet_msg(), "ret_code", response.getRet_code()), isScanningFront);
                }
                if (response != null && response.getRet_code().equals("900002")) {
                    showTipMessage(FormatMessage.getInstance().formatMessage("900002", getStringSafely(R.string.super_net_error)));
                } else if (response != null) {
                    showTipMessage(FormatMessage.getInstance().formatMessage(response));
                }
                drivePresenter.setRequestToken(0);
                needResetImg = true;
                resetImageView();
            }
            mIbHelp.setEnabled(true);
            mIbHelp.setClickable(true);
            startAnimation();
        }

        // Handled only while the fragment is added, visible and still on the front side. Success
        // vibrates, removes the right toolbar button, and then finishes for a single-sided
        // component or moves on to the back. Any failure shows a tip, calls rescan, logs, and
        // flips the front thumbnail back to its placeholder. Exceptions are caught so the help
        // button is always re-enabled.
        @Override
        public void onFrontSend(BaseResponse response) {
            if (isAdded() && isVisible() && isScanningFront) {
                try {
                    if (response.isSuccess()) {
                        vibratePhone();
                        mHost.cancelRightButton(tvRight);
                        if (mOcrComponent.isSingle()) {
                            scannerFinish();
                        } else {
                            switchBackCard();
                        }
                    } else if ("500003".equals(response.getRet_code())) {
                        showTipMessage("410004:" + getStringSafely(R.string.super_detect_failed));
                        DebugLog.e(response.getRet_msg());
                        startAnimation();
                        rescan();
                    } else {
                        showTipMessage(response.getRet_code() + ":" + getStringSafely(R.string.super_detect_failed));
                        DebugLog.e(response.getRet_msg());
                        startAnimation();
                        rescan();
                    }
                    if (!response.isSuccess()) {
                        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg", "identifyFailed", "ret_code", response.getRet_code(), "type", isManual ? "manual" : "ocr"), isScanningFront);
                    }
                    if (!response.isSuccess()) {
                        resetImageView();
                    }
                    hideLongTimeDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mIbHelp.setEnabled(true);
            mIbHelp.setClickable(true);
        }

        // On success, hides the preview and submits the combined result. On failure, the
        // back-attempt count is checked before the return code. At count 3 the blocking tips
        // dialog appears whatever the code was, and at count 5 a message is shown and scanning
        // restarts. Otherwise the message depends on the code ("410006" shows the server message).
        @Override
        public void onBackSend(BaseResponse response) {
            mIbHelp.setEnabled(true);
            mIbHelp.setClickable(true);
            if (response.isSuccess()) {
                vibratePhone();
                surfaceView.setVisibility(View.INVISIBLE);
                showFloatBack();
            } else {
                startAnimation();
                resetImageView();
                if (drivePresenter.getBackCount() == 3) {
                    showTipsDialog(getStringSafely(R.string.super_ocr_drive_second_failed));
                } else if (drivePresenter.getBackCount() == 5) {
                    showTipMessage("410003:" + getStringSafely(R.string.super_detect_failed));
                    rescan();
                } else if (response.getRet_code().equals("410006")) {
                    showTipMessage(response.getRet_code() + ":" + response.getRet_msg());
                    rescan();
                } else if ("500003".equals(response.getRet_code())) {
                    showTipMessage("410003:" + getStringSafely(R.string.super_detect_failed));
                    DebugLog.e(response.getRet_msg());
                    rescan();
                } else {
                    showTipMessage(response.getRet_code() + ":" + getStringSafely(R.string.super_detect_failed));
                    rescan();
                }
                LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg", "identifyFailed", "ret_code", response.getRet_code(), "type", isManual ? "manual" : "ocr"), isScanningFront);
            }
            hideLongTimeDialog();
        }

        // Milliseconds since expendTimeStart, which is set when the front capture animation ends;
        // it reads 0 as the start if no front animation has finished yet.
        public long getExpendTime() {
            return new Date().getTime() - expendTimeStart;
        }

        // Parses configValue out of the response JSON. An empty value does nothing, and a
        // non-numeric value throws NumberFormatException, which is caught. Only a value different
        // from cameraConfig acts. For example, with -1 stored and "2" received, the preview margin
        // is reset, the camera is closed and reopened only if it was open, scanning restarts, and
        // "2" is saved for the next onCreate.
        @Override
        public void onConfigBack(BaseResponse response) {
            try {
                String configValue = new JSONObject(response.toJson()).optString("configValue");
                if (!TextUtils.isEmpty(configValue)) {
                    Integer config = Integer.valueOf(configValue);
                    if (config.intValue() != cameraConfig) {
                        cameraConfig = config;
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
                        layoutParams.topMargin = 0;
                        previewFrame.setLayoutParams(layoutParams);
                        // Captured before closeCamera because closeCamera always leaves camera
                        // null.
                        boolean reopen = camera != null;
                        closeCamera();
                        if (reopen) {
                            // 按新的相机配置重新打开相机
                            mSurfaceCallback.surfaceCreated(surfaceView.getHolder());
                        }
                        rescan();
                        Utils.saveSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(config));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Order matters: the presenter must exist before queryConfig, whose result arrives in
     * onConfigBack. The saved config is read with the current -1 as its default. initSdk starts
     * the detection thread before mHandler exists, which only works because the loop sleeps until
     * a preview frame has filled temp.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOcrComponent = getArguments().getParcelable("component");
        drivePresenter = new DriveLicenseUploader(mPresenterView, mHost, mOcrComponent);
        cameraConfig = Integer.valueOf(Utils.getSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfig)));
        drivePresenter.queryConfig();
        initSdk();
        initHandler();
    }

    /**
     * An 800 ms linear spin of the help button, repeated without end; it must run after findView
     * has bound mIbHelp, and before that startAnimation only swaps the icon.
     */
    private void initAnimation() {
        rotateAnimator = ObjectAnimator.ofFloat(mIbHelp, "rotation", 0f, 360f);
        rotateAnimator.setDuration(800);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.setRepeatCount(Animation.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
    }

    /**
     * Swaps to the busy icon and starts the spin only if it is not already running, so repeated
     * calls from several failure paths do not restart it.
     */
    public void startAnimation() {
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help_a);
        if (rotateAnimator != null && !rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }

    /**
     * end() jumps the rotation to its final 360°, so the icon stops upright before the idle image
     * is restored.
     */
    public void stopAnimation() {
        if (rotateAnimator != null && rotateAnimator.isStarted()) {
            rotateAnimator.end();
            rotateAnimator.cancel();
        }
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help);
    }

    /**
     * Resets opCamera so the manual photo button works again after returning from
     * CameraPortraitActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        opCamera = false;
        stopAnimation();
    }

    /**
     * The loop checks isRunning only between iterations, so the join can wait for one cardDet call
     * to finish. Releasing mSdk and nulling mHandler come after the join because the loop uses
     * both.
     */
    @Override
    public void onDestroy() {
        ToastUtil.cancel();
        //保存日志
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "msg", "finish"), isScanningFront);
        LogEngine.summitOcr();
        isRunning = false;
        try {
            detectThread.join(); // 检测线程停下后再释放引擎与 Handler
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mSdk != null) {
            mSdk.setOcrDetListener(null);
            if (isOcrInitialize) {
                mSdk.release();
                isOcrInitialize = false;
            }
            mSdk = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        drivePresenter.invalidateRequest();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * findView must run before initLayout, because initLayout adds views to previewFrame and sets
     * up tvRight and photoBtn, which findView binds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.udcredit_fragment_ocr_drive, container, false);
        findView(view);
        initLayout();
        return view;
    }

    /**
     * Sets up the toolbar title and window insets, then creates the help-button animator, which
     * needs the mIbHelp bound in onCreateView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitle(view, getResources().getString(R.string.super_ocr_drive_title));
        View toolbar = view.findViewById(R.id.udcredit_toolbar_ocr_drive);
        toolbar.setFitsSystemWindows(true);
        ViewCompat.requestApplyInsets(view.findViewById(R.id.udcredit_toolbar_ocr_drive));
        initAnimation();
    }

    /**
     * Detection loop body for detectThread; it polls every 10 ms while no new frame is waiting.
     */
    @Override
    public void run() {
        while (isRunning) {
            // Work happens only when a frame newer than the last one processed exists; temp is
            // null until the first preview frame arrives.
            if (threadIndex < frameIndex && temp != null) {
                // The copy and the index update share one lock with onPreviewBack, so a frame is
                // not overwritten halfway through being copied.
                synchronized (threadLock) {
                    if (temp != null && temp.length > 0) {
                        if(dataBuffer == null){
                            dataBuffer = new byte[temp.length];
                        }
                        System.arraycopy(temp, 0, dataBuffer, 0, temp.length);
                    }
                    threadIndex = frameIndex;
                }
                // mSdk is nulled by onDestroy and initSdk, so the loop stops instead of calling a
                // released engine.
                if (mSdk == null) {
                    break;
                }
                byte[] frame = dataBuffer;
                // Frames from a sensor mounted at 270° are turned 180° before detection; other
                // orientations are passed unchanged.
                if(cameraOrientation == 270) {
                    frame = rotateYUV420Degree180(dataBuffer, mPreviewWidth, mPreviewHeight);
                }
                // The engine writes its findings into dInfo (edges, lightType, isNeedFocus), and
                // the checks below read them.
                boolean cardDet = mSdk.cardDet(frame, mPreviewWidth, mPreviewHeight, dInfo, MIN_FOCUS_SCORE);
                if (mHandler == null) {
                    break;
                }
                // scanCallBack is set when the object is built, so every processed frame asks the
                // main thread to redraw the overlay edges.
                if (scanCallBack != null) {
                    mHandler.sendEmptyMessage(EdgeUpdate);
                }
                // Counts the edges found, up to four, for the hasEdge log entry; nothing is logged
                // when none was found.
                int edgeCount = 0;
                if (dInfo.topEdge || dInfo.bottomEdge || dInfo.rightEdge || dInfo.leftEdge) {
                    if (dInfo.topEdge) {
                        edgeCount++;
                    }
                    if (dInfo.bottomEdge) {
                        edgeCount++;
                    }
                    if (dInfo.rightEdge) {
                        edgeCount++;
                    }
                    if (dInfo.leftEdge) {
                        edgeCount++;
                    }
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("hasEdge", LogEnum.LogLevel.I, "count", "" + edgeCount), true, isScanningFront);
                }
                if (dInfo.detected()) {
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("allEdge", LogEnum.LogLevel.I, "msg", "allEdge"), true, isScanningFront);
                    LogEngine.summitOcr();
                    // Throttles the quality tips once all edges are found. The first tip may come
                    // 3000 ms after tipsTime and later ones 4500 ms after. When lightType is 1,
                    // only a log line is written.
                    long tipInterval = TIP_SLIP_TIME;
                    if (isFirstTips) {
                        tipInterval = 3000L;
                    }
                    //提示
                    if (dInfo.lightType == 1) {
                        ULog.i("亮度正常");
                    } else if (dInfo.lightType == -1 || dInfo.isNeedFocus) {
                        // For a dark or unfocused card, the first such frame only starts the
                        // clock, and the tip is sent on a later frame. For example, with tipsTime
                        // at 10000, a frame at 12000 shows nothing, and one at 13000 sends
                        // ImageToDark if this is the first tip.
                        if (tipsTime != 0 && System.currentTimeMillis() - tipsTime >= tipInterval) {
                            isFirstTips = false;
                            tipsTime = System.currentTimeMillis();
                            mHandler.sendEmptyMessage(ImageToDark);
                        }else{
                            if(tipsTime == 0){
                                tipsTime = System.currentTimeMillis();
                            }
                        }
                    } else if (!cardDet) {
                        // For a card the engine rejects, the tip fires immediately when no time
                        // has been recorded yet; otherwise it waits for the interval.
                        if (tipsTime == 0 || System.currentTimeMillis() - tipsTime >= tipInterval) {
                            isFirstTips = false;
                            tipsTime = System.currentTimeMillis();
                            mHandler.sendEmptyMessage(InvalidCard);
                        }
                    }
                }
                // Runs on every processed frame that needs focus; triggerAutoFocus itself limits
                // this to one attempt per 2000 ms.
                if (dInfo.isNeedFocus) {
                    triggerAutoFocus();
                }
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The Handler is bound to the looper of the thread calling initHandler, which is onCreate's
     * main thread, so camera, view and upload calls made from the detection thread all end up on
     * the UI thread here.
     */
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_AUTO_FOCUS:
                        if (camera == null)
                            return;
                        try {
                            camera.autoFocus(mAutoFocusCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case OCR_FRONT:
                        hideAgreeLayout(10);
                        showFloatFront();
                        isManual = false;
                        ULog.i(TAG, " start front server check");
                        drivePresenter.uploadFront(dInfo.frontBitmap, dInfo.frontFaceBitmap);
                        break;
                    case OCR_BACK:
                        showFloatBackPare();
                        isManual = false;
                        drivePresenter.uploadBack(bmBack);
                        break;
                    case InvalidCard:
                        if (isScanningFront) {
                            showTipMessage(getStringSafely(R.string.super_ocr_drive_first));
                        } else {
                            showTipMessage(getStringSafely(R.string.super_ocr_drive_second));
                        }
                        break;
                    case ImageToBright:
                        ULog.e("OcrFragment", "ImageTo:图片过亮");
                        break;
                    case ImageToDark:
                        if(startDetect) {
                            showTipMessage(getStringSafely(R.string.super_to_dark));
                        }
                        break;
                    case EdgeUpdate:
                        scanCallBack.onEdgeUpdate(dInfo);
                        break;
                    case CardDetected:
                        scanCallBack.onCardDetected(dInfo);
                        break;
                }
            }
        };
    }

    /**
     * Releases any earlier static engine first. It records the display rotation used by
     * openCamera, then creates a fresh engine and DetectionInfo and starts the loop. The engine
     * itself is initialised later in onInitCamera, once a camera is open.
     */
    private void initSdk() {
        if (mSdk != null) {
            if (isOcrInitialize) {
                mSdk.release();
                isOcrInitialize = false;
            }
            mSdk = null;
        }
        rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        mSdk = new OCRDrive();
        dInfo = new DetectionInfo();
        isRunning = true;
        detectThread = new Thread(this);
        detectThread.start();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    /**
     * Binds the views and the click handlers of the help and manual photo buttons. It also turns
     * on the agreement UI in the host before showAgree.
     */
    private void findView(View view) {
        previewFrame = (FrameLayout) view.findViewById(R.id.udcredit_preview_drive);
        tvFrontAndBackTips = (TextView) view.findViewById(R.id.udcredit_tv_front_back_tips_drive);
        tvTakeCardTips = (TextView) view.findViewById(R.id.udcredit_tv_take_card_tips_drive);
        vFront = view.findViewById(R.id.udcredit_layout_front_drive);
        vBack = view.findViewById(R.id.udcredit_layout_back_drive);
        ivFront = (ImageView) view.findViewById(R.id.udcredit_image_front_drive);
        vTips = view.findViewById(R.id.udcredit_layout_tips_drive);
        vDetecting = view.findViewById(R.id.udcredit_layout_detecting_drive);
        vBottom = view.findViewById(R.id.udcredit_layout_bottom_drive);
        vFloat = view.findViewById(R.id.udcredit_layout_float_drive);
        tvTipLongTime = (TextView) view.findViewById(R.id.udcredit_tv_tip_long_time_drive);
        ivFloat = (ImageView) view.findViewById(R.id.udcredit_image_float_drive);
        ivBack = (ImageView) view.findViewById(R.id.udcredit_image_back_drive);
        vDemo = view.findViewById(R.id.udcredit_tv_demo_drive);
        tvRight = (TextView) view.findViewById(R.id.udcredit_toolbar_tv_right);
        checkBox = (CheckBox) view.findViewById(R.id.udcredit_agree_check_box);
        mIbHelp = (ImageButton) view.findViewById(R.id.udcredit_toolbar_ib_right);
        mIbHelp.setVisibility(View.VISIBLE);
        mIbHelp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mIbHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHelp();
            }
        });
        photoBtn = (TextView) view.findViewById(R.id.udcredit_photo_btn_drive);
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoBtnClick();
            }
        });

        int textPhotoBtnColor = ActivityCompat.getColor(getActivity(), R.color.ocr_manual_buttonTitleColor);
        String detail = getResources().getString(R.string.super_emergency);
        // 单独改变字体颜色
        SpannableString spanString = new SpannableString(detail);
        ForegroundColorSpan span = new ForegroundColorSpan(textPhotoBtnColor);
        // Colours the text after the first full-width question mark. If that character is missing,
        // indexOf gives -1, so the span starts at 0 and colours the whole string.
        spanString.setSpan(span, detail.indexOf("？") + 1, detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        photoBtn.setText(spanString);
        mHost.setShowAgree(true);
        mHost.isInitAgree = true;
        showAgree(view);
    }

    /**
     * Appends the current time as a query parameter, so each opening of the help page requests a
     * distinct address.
     */
    private void gotoHelp() {
        String url = "https://static.ocrhelp.example/id/idsafeOcrHelpCenter.html" + "?time=" + new Date().getTime();
        Intent intent = WebActivity.getIntent(getActivity(), url, getResources().getString(R.string.super_help_title));
        startActivity(intent);
    }

    /**
     * Children are stacked in the order they are added: the camera surface, then a grey text view
     * that covers the preview until the user agrees, then the overlay that draws the guide frame
     * and edges on top.
     */
    private void initLayout() {
        surfaceView = new SurfaceView(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(layoutParams);
        previewFrame.addView(surfaceView, surfaceView.getLayoutParams());
        surfaceBackground = new TextView(mHost);
        surfaceBackground.setTextColor(Color.WHITE);
        surfaceBackground.setGravity(Gravity.CENTER_HORIZONTAL);
        surfaceBackground.setBackgroundColor(Color.parseColor("#8a8a8a"));
        surfaceBackground.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        surfaceBackground.setLayoutParams(layoutParams);
        previewFrame.addView(surfaceBackground, surfaceBackground.getLayoutParams());
        mOverlay = new OverlayView(getActivity(), null);
        mOverlay.useBlackBackground();
        mOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewFrame.addView(mOverlay);
        this.surfaceView.getHolder().addCallback(mSurfaceCallback);
        showTipFlip(getString(R.string.super_take_card, getString(R.string.super_ocr_drive_front)));
        tvTakeCardTips.setVisibility(View.INVISIBLE);
        vBack.setVisibility(View.VISIBLE);
        // The right toolbar button opens manual entry with the presenter's current result text
        // only when the component allows manual OCR; otherwise it is set up blank with no
        // listener.
        if(mOcrComponent.isManualOCR()){
            mHost.setRightButton(tvRight, getStringSafely(R.string.super_card_manual), 0, new SuperActivity.OnRightClickListener() {
                @Override
                public void click() {
                    mHost.showCardManual(drivePresenter.getResultText());
                }
            });
        }else{
            mHost.setRightButton(tvRight, "", 0, null);
        }
        if (mOcrComponent.isManualOCR()) {
            photoBtn.setVisibility(View.VISIBLE);
        } else {
            photoBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted by onWaiting(true) 15 s after an upload starts. It invalidates the request token,
     * cancels the upload, and offers a rescan or exit in a dialog. It does nothing once mHost is
     * gone.
     */
    private Runnable getLongTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (mHost == null)
                    return;
                drivePresenter.setRequestToken(0);
                drivePresenter.cancelUpload();
                showLongTimeDialog(getStringSafely(R.string.super_long_time_tip));
                startAnimation();
            }
        };
    }

    /**
     * The dialog cannot be dismissed by back or outside touches. "Rescan" restores the tip view,
     * flips the thumbnail back, and restarts detection. The other button finishes the host. The
     * dialog is kept so hideLongTimeDialog can close it when a late response arrives.
     */
    private void showLongTimeDialog(String title) {
        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);
        if (mHost == null) {
            return;
        }
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("timeout", LogEnum.LogLevel.I, "msg", "time_out", "type", isManual ? "manual" : "ocr"), isScanningFront);
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setPositiveButton(getStringSafely(R.string.super_rescan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                vDetecting.setVisibility(View.INVISIBLE);
                vTips.setVisibility(View.VISIBLE);
                resetImageView();
                rescan();
            }
        });
        builder.setNegativeButton(getStringSafely(R.string.super_do_next_time), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mHost.finish();
            }
        });
        timeoutDialog = builder.show();
    }


    /**
     * Called after every front or back response, so a timeout dialog still on screen closes once
     * the answer arrives.
     */
    public void hideLongTimeDialog() {
        if (timeoutDialog != null && timeoutDialog.isShowing()) {
            timeoutDialog.dismiss();
        }
    }

    /**
     * The animation is posted so it runs after vFloat has become visible and been laid out; before
     * that its size and position would read as 0.
     */
    private void showFloatFront() {
        vFloat.setVisibility(View.VISIBLE);
        ivFloat.setImageBitmap(bmFront);
        tvTipLongTime.setVisibility(View.GONE);
        vFloat.post(new Runnable() {
            @Override
            public void run() {
                showFrontAnimator(ivFront);
            }
        });
    }

    /**
     * Shrinks the floating preview onto the front thumbnail. destScale is the thumbnail height
     * over the float height, for example 120 / 480 = 0.25. Because scaling is about the view's
     * centre, tranX subtracts width·(1−scale)/2, 225 px for a 600 px float, so the shrunk left
     * edge lands on vFront's left. When it ends, the float's transforms are reset for the next use
     * and any deferred reset is carried out.
     */
    private void showFrontAnimator(final ImageView imageView) {
        float destScale = imageView.getHeight() * 1.f / ivFloat.getHeight();
        float tranX = vFront.getLeft() - ivFloat.getLeft() - ivFloat.getWidth() * (1 - destScale) / 2;
        float tranY = (vFloat.getHeight() + vFront.getHeight()) / 2;
        ViewPropertyAnimator animator = vFloat.animate().translationX(tranX).translationY(tranY).scaleX(destScale).scaleY(destScale);
        animator.setDuration(300);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                imageView.setImageBitmap(bmFront);
                ivFloat.destroyDrawingCache();
                vFloat.setVisibility(View.INVISIBLE);
                vFloat.setScaleX(1);
                vFloat.setScaleY(1);
                vFloat.setTranslationX(0);
                vFloat.setTranslationY(0);

                if (getActivity() != null) {
                    expendTimeStart = new Date().getTime();
                    if (needResetImg)
                        resetImageView();
                }
            }
        });
        animator.start();
    }

    /**
     * Clears all pending handler work, including the 15 s timeout task and delayed focus requests,
     * before submitting the final result.
     */
    private void showFloatBack() {
        tvTipLongTime.setVisibility(View.GONE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        drivePresenter.submitResult();

    }

    /**
     * Setting tipsTime to now, with isFirstTips cleared, makes the next quality tip wait the full
     * 4500 ms. The engine type is set again, 0 for front and 1 for back; mSdk must be non-null
     * here.
     */
    private void rescan() {
        isFirstTips = false;
        tipsTime = System.currentTimeMillis();
        mSdk.setType(!isScanningFront?1:0);
    }

    /**
     * Sets detectTimeout so no frames are taken while the dialog is up. OK at back count 3 clears
     * it and rescans, and OK at count 5 finishes the host. The dialog is shown only while the
     * fragment is added.
     */
    private void showTipsDialog(String title) {
        if (isAdded()) {
            detectTimeout = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setPositiveButton(getStringSafely(R.string.super_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (drivePresenter.getBackCount() == 3) {
                        detectTimeout = false;
                        dialog.cancel();
                        vDetecting.setVisibility(View.INVISIBLE);
                        vTips.setVisibility(View.VISIBLE);
                        rescan();
                    } else if (drivePresenter.getBackCount() == 5) {
                        mHost.finish();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Ties the camera's life to the preview surface: it opens when the surface is created and
     * closes when the surface is destroyed, for example when another activity covers this one.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            initCamera(holder);
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            closeCamera();
        }
    };


    /**
     * Opens the camera, sizes the preview views, and asks for a first autofocus after 1500 ms. Any
     * exception closes the camera. The first failure shows the permission dialog, and a later one
     * shows a toast and returns an AUTHORITY_FAILD response to the host.
     */
    void initCamera(SurfaceHolder holder) {
        try {
            openCamera(holder);
            setCameraParameter(rotation);
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1500);
        } catch (Exception e) {
            closeCamera();
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("cameraError", LogEnum.LogLevel.I, "msg", e.getMessage(), "isFirst", String.valueOf(firstCameraFail)), 1, isScanningFront);
            e.printStackTrace();
            if (firstCameraFail) {
                firstCameraFail = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                ToastUtil.show(getActivity(), "启动相机失败，请重启手机再试", Toast.LENGTH_SHORT);
                BaseResponse response = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(-1, response.toJson());
            }
        }
    }

    /**
     * If requestPermission returns true, the method returns early and leaves camera null;
     * onPermissionSucceed later calls initCamera again. The first call also asks for
     * READ_PHONE_STATE.
     */
    private void openCamera(SurfaceHolder holder) throws Exception {
        if (permissionTimes == 0) {
            permissionTimes++;
            if (PermissionTool.requestPermission(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE)) {
                return;
            }
        } else {
            if (PermissionTool.requestPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE)) {
                return;
            }
        }
        // Opening twice is avoided; an already-open camera is kept as it is, including its preview
        // size.
        if (camera != null) return;
        holder.setKeepScreenOn(true);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        camera = Utils.openCamera(false, cameraInfo);
        if (camera == null || !isHasPermission(camera)) {
            throw new Exception("no camera");
        }
        camera.setPreviewDisplay(holder);
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Display orientation is the sensor orientation minus the screen rotation, kept within
        // 0..359. For example, sensor 90 gives 90 at ROTATION_0 and 0 at ROTATION_90.
        int result = (cameraInfo.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size size = getPreviewSize(parameters);
        parameters.setPreviewSize(size.width, size.height);

        /**相机聚焦模式*/
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        /**自动白平衡*/
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        /**设置放大缩小*/
        parameters.setZoom(0);
        camera.setParameters(parameters);
        // These preview dimensions are in sensor orientation, landscape for a 4:3 size, and run()
        // and setCameraParameter rely on them as width and height.
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        cameraSize = new Size(size.width, size.height);
        cameraOrientation = cameraInfo.orientation;
        camera.setPreviewCallback(mPreviewCallback);
        Camera.Parameters p = camera.getParameters();
        // Bytes per pixel are computed with integer division. For a 12-bit format this gives 1, so
        // the buffer is width·height·3, which is 3,686,400 bytes at 1280x960.
        int bitPreviewSize = ImageFormat.getBitsPerPixel(p.getPreviewFormat());
        int bufferSize = size.width * size.height * (bitPreviewSize / 8) * 3;
        byte[] buffer = new byte[bufferSize];
        camera.setParameters(p);
        camera.addCallbackBuffer(buffer);
        // The engine is initialised and given its type before startPreview, so it is ready before
        // the first frame reaches the detection loop.
        onInitCamera();
        camera.startPreview();

    }

    /**
     * Runs on every camera open, so the engine is initialised again after each reopen; the
     * listener and side type are attached again at the same time.
     */
    void onInitCamera() {
        mSdk.init(getActivity());
        mSdk.setOcrDetListener(ocrDetListener);
        mSdk.setType(!isScanningFront?1:0);
        isOcrInitialize = true;
    }


    /**
     * Does nothing until openCamera has set cameraSize. Otherwise it fits the views to the rotated
     * preview, sets the engine's region of interest, places the sample image, and draws the guide
     * frame from the engine's computed rectangle.
     */
    void setCameraParameter(int rotation) {
        if (cameraSize == null) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Height is the view width times the preview aspect ratio, for the preview rotated to
        // portrait. For example, width 1080 with a 1280x960 preview gives 1080·1280/960 = 1440.
        int height = lp.height = surfaceView.getWidth() * cameraSize.width / cameraSize.height;
        surfaceView.setLayoutParams(lp);
        surfaceBackground.setLayoutParams(lp);
        if (mOverlay != null) {
            //设置边框
            int roiHeight = mPreviewHeight * 3 / 4;
            // The region of interest spans the full rotated width (mPreviewHeight) and three
            // quarters of it in height, starting 85 px down; for a preview height of 960,
            // roiHeight is 720.
            mSdk.setRoi( 0, 85, mPreviewHeight, roiHeight);
            // Converts the bottom of that region into view pixels and measures it against the
            // bottom panel. With the numbers above, 85 + 720·1440/1280 = 895, minus vBottom's top.
            int top = 85 + (roiHeight * height / mPreviewWidth) - vBottom.getTop();
            LinearLayout.LayoutParams lpDemo = (LinearLayout.LayoutParams) vDemo.getLayoutParams();
            if (!demoMoved) {
                demoMoved = true;
                lpDemo.topMargin = lpDemo.topMargin - top;
            }
            vDemo.setLayoutParams(lpDemo);
            //设置样图框
            mOverlay.setCameraPreviewRect(new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom()));
            Rect r = new Rect();
            // The engine fills r with the guide-frame rectangle in view coordinates, based on the
            // view size, the preview size and the frame orientation.
            mSdk.getFrame(height, surfaceView.getWidth(), mPreviewWidth, mPreviewHeight, mFrameOrientation, r);
            // Maps the guide's vertical centre into -1000..1000. For example, centreY 720 in a
            // 1440 px view gives 720·2000/1440 − 1000 = 0.
            cardCenterX = r.centerY() * 2000 / height - 1000;
            mOverlay.setGuideAndRotation(r, rotation);
            // Places the grey cover's text 5/12 of the way down the guide frame.
            surfaceBackground.setPadding(0, r.top + r.height() * 5 / 12, 0, 0);
        }
        camera.startPreview();
        disagree(checkBox);
    }

    /**
     * Starts an autofocus cycle only when the last one has finished and more than 2000 ms have
     * passed since it began. The focus area is a 200-unit square around cardCenterX, built once
     * and then reused. The camera is switched from continuous to single autofocus.
     */
    public void triggerAutoFocus() {
        if (camera == null)
            return;
        long now = System.currentTimeMillis();
        if (focusCompleted && now - focusStartedAt > 2000) {
            try {
                focusCompleted = false;
                focusStartedAt = now;
                camera.cancelAutoFocus();
                Camera.Parameters parameters = camera.getParameters();
                float x = mPreviewWidth / 2;
                float y = mPreviewHeight / 2;
                int left = clamp((int) x - 50);
                int right = clamp(left + 100);
                int top = clamp((int) y - 50);
                int bottom = clamp(top + 100);
                Rect focusArea = new Rect(left, top, right, bottom);
                // focusRect is built only once, so a later change in cardCenterX from a new layout
                // does not move it. For example, cardCenterX 0 gives (-100, -100, 100, 100).
                if (focusRect == null) {
                    focusRect = new Rect();
                    focusRect.left = clamp(cardCenterX - 100);
                    focusRect.top = -100;
                    focusRect.right = clamp(cardCenterX + 100);
                    focusRect.bottom = 100;
                }
                // Focus areas are set only when the device supports at least one; the weight of
                // 800 lies within Camera.Area's allowed 1..1000.
                if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> areas = new ArrayList<Camera.Area>();
                    areas.add(new Camera.Area(focusRect, 800));
                    parameters.setFocusAreas(areas);
                }
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
                camera.autoFocus(mAutoFocusCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Resetting the flag after a failure keeps a thrown exception from blocking every
                // later focus attempt.
                focusCompleted = true;
            }
        }
    }

    /**
     * Limits a value to the -1000..1000 coordinate range of Camera.Area; for example, 1150 becomes
     * 1000.
     */
    private int clamp(int v) {
        if (v > 1000) {
            return 1000;
        } else if (v < -1000) {
            return -1000;
        }
        return v;
    }

    /**
     * Clears the focus and preview callbacks before stopping and releasing the camera. The finally
     * block releases the camera if an exception left it set, and always leaves the field null so
     * openCamera can open it again.
     */
    void closeCamera() {
        try {
            if (camera != null) {
                camera.autoFocus(null);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }
    }

    /**
     * Drops frames while detection is paused or the tips dialog is open, and ignores empty or
     * one-byte buffers. Anything thrown while copying is caught, so one bad frame does not break
     * the camera callback.
     */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera cam) {
            if (startDetect && !detectTimeout) {
                try {
                    if (data == null || data.length <= 1) {
                        return;
                    }
                    onPreviewBack(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Marks the cycle done whether or not it succeeded. After a success it cancels autofocus so
     * the lens is free for the next triggerAutoFocus. The parameter named camera hides the field.
     */
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            focusCompleted = true;
            if (success) {
                try{
                    camera.cancelAutoFocus();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Sorts the supported sizes by width, largest first, then returns the first exact 4:3 size;
     * for example 1280x960 passes because 3·1280 = 4·960 = 3840. When no size matches, it falls
     * back to the camera's current preview size.
     */
    protected Camera.Size getPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size size1, Camera.Size size2) {
                return size2.width - size1.width;
            }
        });
        for (Camera.Size size : sizes) {
            if (3 * size.width == 4 * size.height) {
                return size;
            }
        }
        return parameters.getPreviewSize();
    }

    /**
     * Main-thread hooks driven from the detection loop and from the first preview frame.
     */
    interface ScanCallBack {
        void onEdgeUpdate(DetectionInfo info);

        void onCardDetected(DetectionInfo info);

        void onFirstFrame(int frameOrientation);
    }

    /**
     * onEdgeUpdate hands the latest detection state to the overlay for drawing. onCardDetected
     * vibrates and latches hasFront and hasBack, which once true are never cleared here.
     */
    private ScanCallBack scanCallBack = new ScanCallBack() {
        @Override
        public void onEdgeUpdate(DetectionInfo info) {
            info.detected();
            mOverlay.setDetectionInfo(info);
        }

        @Override
        public void onCardDetected(DetectionInfo info) {
            try {
                Vibrator vibrator = (Vibrator) mHost.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATE_PATTERN, -1);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!hasFront && info.isHasFront) {
                hasFront = true;
            }
            if (!hasBack && info.isHasBack) {
                hasBack = true;
            }
        }

        @Override
        public void onFirstFrame(int frameOrientation) {
        }
    };

    /**
     * The 1 ms post queues the update on the view's message queue. The message is shown for 1500
     * ms and then hidden; a newer message's show can be hidden early by an older pending hide.
     */
    private void showTipMessage(final String msg) {
        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvTipLongTime.setText(msg);
                tvTipLongTime.setVisibility(View.VISIBLE);
                tvTipLongTime.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvTipLongTime.setVisibility(View.GONE);
                    }
                }, 1500L);
            }
        },1);
    }

    /**
     * After 10 s on the back side, shows the long-time tip for 3 s, unless scanning is back on the
     * front or another tip is already visible.
     */
    private void showTipLongTimeBack() {
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isScanningFront || tvTipLongTime.isShown()) {
                    return;
                }
                tvTipLongTime.setText(R.string.super_tip_long_time);
                tvTipLongTime.setVisibility(View.VISIBLE);
                tvTipLongTime.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvTipLongTime.setVisibility(View.GONE);
                    }
                }, 3000L);
            }
        }, 10000L);
    }

    private void showTipFlip(String tip) {
        tvTakeCardTips.setText(tip);
    }

    /**
     * Called once the requested permissions are granted, and retries the whole camera setup on the
     * existing surface.
     */
    @Override
    public void onPermissionSucceed() {
        initCamera(surfaceView.getHolder());
    }

    /**
     * Plays VIBRATE_PATTERN once; any failure to get or use the vibrator is only printed.
     */
    private void vibratePhone() {
        try {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_PATTERN, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bitmaps are taken out of the image views before being recycled, so no view is left drawing a
     * recycled bitmap. The same object may be held both in dInfo and in bmFront.
     */
    @Override
    public void onDestroyView() {
        ivFront.setImageBitmap(null);
        ivFloat.setImageBitmap(null);
        ivBack.setImageBitmap(null);
        mIbHelp.setLayerType(View.LAYER_TYPE_NONE, null);
        if (dInfo != null) {
            if (dInfo.frontBitmap != null) {
                dInfo.frontBitmap.recycle();
                dInfo.frontBitmap = null;
            }
            if (dInfo.backBitmap != null) {
                dInfo.backBitmap.recycle();
                dInfo.backBitmap = null;
            }
            if (dInfo.frontFaceBitmap != null) {
                dInfo.frontFaceBitmap.recycle();
                dInfo.frontFaceBitmap = null;
            }
        }
        if (bmFront != null) {
            bmFront.recycle();
            bmFront = null;
        }
        if (bmBack != null) {
            bmBack.recycle();
            bmBack = null;
        }
        super.onDestroyView();
    }

    /**
     * Mirrors the agreement into the checkbox and into startDetect. Agreeing records the time,
     * re-enables the photo button, removes the grey cover and shows the tip for the current side.
     * Disagreeing covers the preview with text and gives the overlay a fresh DetectionInfo so old
     * edges vanish.
     */
    @Override
    public void agreeChange(boolean isAgree) {
        checkBox.setChecked(isAgree);
        startDetect = isAgree;
        if (isAgree) {
            agreeCurrentTime = System.currentTimeMillis();
            opCamera = false;
            tvTakeCardTips.setVisibility(View.VISIBLE);
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            surfaceBackground.setVisibility(View.INVISIBLE);
            if (isScanningFront) {
                showTipFlip(getString(R.string.super_take_card, getString(R.string.super_ocr_drive_front)));
            } else {
                showTipFlip(getString(R.string.super_take_card, getString(R.string.super_ocr_drive_back)));
            }
        } else {
            tvTakeCardTips.setVisibility(View.INVISIBLE);
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            surfaceBackground.setVisibility(View.VISIBLE);
            surfaceBackground.setText(getResources().getString(R.string.super_no_agree));
            if (dInfo != null) {
                dInfo = new DetectionInfo();
                mOverlay.setDetectionInfo(dInfo);
            }
        }
    }

    /**
     * Lets the base class switch detection on and off through the same flag that gates frames and
     * engine results.
     */
    @Override
    public void onDetectChange(boolean isDetectStart) {
        super.onDetectChange(isDetectStart);
        this.startDetect = isDetectStart;
    }

    /**
     * While a flip is running, only records the request; otherwise it flips the current side's
     * thumbnail back to its placeholder image.
     */
    private void resetImageView() {
        if (resetImg) {
            needResetImg = true;
            return;
        }
        ImageView imageView = isScanningFront ? ivFront : ivBack;
        int resetImgId = R.drawable.udcredit_img_drive_licence_front;
        if (!isScanningFront) {
            resetImgId = R.drawable.udcredit_img_drive_licence_back;
        }
        imageView.setImageDrawable(null);
        resetImageAnimation(imageView, resetImgId);
    }

    /**
     * A two-stage Y-axis flip, each stage 300 ms: 0° to 90°, then a swap of the image while it is
     * edge-on, then 270° to 360°. At the end it re-enables detection, clears resetImg, and calls
     * rescan if needResetImg was set meanwhile.
     */
    private void resetImageAnimation(final ImageView icon, final int resetImgId) {
        final float centerX = icon.getWidth() / 2.0f;
        final float centerY = icon.getHeight() / 2.0f;
        resetImg = true;
        Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, centerX, centerY, 0, Rotate3dAnimation.ROTATE_Y_AXIS, false);
        rotation.setDuration(300);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                icon.setImageResource(resetImgId);
                Rotate3dAnimation rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 0, Rotate3dAnimation.ROTATE_Y_AXIS, true);
                rotation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        resetImg = false;
                        startDetect = true;
                        if (needResetImg) {
                            needResetImg = false;
                            rescan();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                rotation.setDuration(300);
                icon.startAnimation(rotation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        icon.startAnimation(rotation);
    }

    /**
     * Same geometry as showFrontAnimator but aimed at vBack's left edge; the vertical offset still
     * uses vFront's height.
     */
    private void showBackAnimator(final ImageView imageView) {
        float destScale = imageView.getHeight() * 1.f / ivFloat.getHeight();
        float tranX = vBack.getLeft() - ivFloat.getLeft() - ivFloat.getWidth() * (1 - destScale) / 2;
        float tranY = (vFloat.getHeight() + vFront.getHeight()) / 2;
        ViewPropertyAnimator animator = vFloat.animate().translationX(tranX).translationY(tranY).scaleX(destScale).scaleY(destScale);
        animator.setDuration(300);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                imageView.setImageBitmap(bmBack);
                ivFloat.destroyDrawingCache();
                vFloat.setVisibility(View.INVISIBLE);
                vFloat.setScaleX(1);
                vFloat.setScaleY(1);
                vFloat.setTranslationX(0);
                vFloat.setTranslationY(0);
                if (getActivity() != null && needResetImg) {
                    resetImageView();
                }
            }
        });
        animator.start();
    }

    /**
     * Switches to the back side: the flag goes first so rescan gives the engine type 1. It
     * restarts detection, arms the 10 s back-side tip, refocuses after 1 s, and starts a new log
     * session for the back.
     */
    private void switchBackCard() {
        isScanningFront = false;
        startDetect = true;
        rescan();
        showTipLongTimeBack();
        showTipFlip(getString(R.string.super_take_card, getString(R.string.super_ocr_drive_back)));
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
        LogEngine.summitOcr();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    /**
     * Puts the back capture in the floating view and marks the back as the current side before the
     * animation posted to run after layout.
     */
    private void showFloatBackPare() {
        ivFloat.setImageBitmap(bmBack);
        vFloat.setVisibility(View.VISIBLE);
        tvTipLongTime.setVisibility(View.GONE);
        isScanningFront = false;
        vFloat.post(new Runnable() {
            @Override
            public void run() {
                showBackAnimator(ivBack);
            }
        });
    }

    /**
     * Works only while detection is active, no manual capture is already opening, and the view
     * exists. The visible agreement checkbox must also be checked, or a toast is shown. The camera
     * is closed first because the manual capture screen opens its own camera.
     */
    private void photoBtnClick() {
        if (startDetect && !opCamera && getView() != null) {
            CheckBox checkbox = (CheckBox) this.getView().findViewById(R.id.udcredit_agree_check_box);
            if (checkbox != null && checkbox.getVisibility() == View.VISIBLE && checkbox.isChecked()) {
                opCamera = true;
                closeCamera();
                CameraPortraitActivity.setOnCameraPortraitCallback(callback);
                Intent intent = new Intent(getActivity(), CameraPortraitActivity.class);
                intent.putExtra("isFront", isScanningFront);
                intent.putExtra("camera_component", 10);
                intent.putExtra("camera_sub_title", getResources().getString(R.string.super_drive_photo_tip));
                intent.putExtra("camera_title", isScanningFront ? getResources().getString(R.string.super_drive_front) : getResources().getString(R.string.super_drive_back));
                startActivityForResult(intent, 99);
            } else {
                ToastUtil.show(mHost, getStringSafely(R.string.super_no_agree), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Receives the manual photo, sends it through picFront, schedules a refocus for when the
     * camera is back, and clears the static callback so it is used only once.
     */
    private OnCameraPortraitCallback callback = new OnCameraPortraitCallback() {

        @Override
        public void callBack(Bitmap bitmap) {
            if (null != bitmap) {
                byte[] bitmapBytes = Utils.bitmap2Bytes(bitmap);
                picFront(bitmapBytes);
            }
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
            LogEngine.summitManual();
            CameraPortraitActivity.cameraPortraitCallbackRelease();
        }
    };

    /**
     * Stops automatic detection and uploads the manual photo for the current side. For the front,
     * bmFront is a separate decode shown in the thumbnail, while bitmap is uploaded with a face
     * crop. For the back, any earlier back bitmap is recycled and replaced.
     */
    private void picFront(byte[] data) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            startDetect = false;
            isManual = true;
            LogEngine.addManualLog(LogBeanFactory.getBodyBean("manual_" + (isScanningFront ? "front" : "back"), LogEnum.LogLevel.I, "isFront", String.valueOf(isScanningFront)), 0);
            if (isScanningFront) {
                bmFront = BitmapFactory.decodeByteArray(data, 0, data.length);
                FaceUtil.init(getActivity());
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                ULog.i(TAG, "width " + width + " height " + height);
                // Faces are searched only in the right half of the photo; for a 1000x600 image the
                // rect is (500, 0, 1000, 600).
                Rect rect = new Rect(width / 2, 0, width, height);
                Bitmap bmfaceImg = FaceUtil.findFaceInBitmap1(bitmap, rect);
                // A face crop is kept only if a second search inside the crop also finds a face;
                // otherwise it is discarded.
                if (bmfaceImg != null) {
                    Bitmap bmTemp = FaceUtil.findFaceInBitmap1(bmfaceImg, new Rect(0, 0, bmfaceImg.getWidth(), bmfaceImg.getHeight()));
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead", "times", "2"), 0);
                    if (bmTemp == null) {
                        bmfaceImg = null;
                    }
                }

                // When the plain search fails, the same half is searched again with 180 passed to
                // the face search, and the same confirmation applies.
                if (bmfaceImg == null) {
                    bmfaceImg = FaceUtil.findFaceInBitmap1(bitmap, 180, rect);
                }
                if (bmfaceImg != null) {
                    Bitmap bmTemp = FaceUtil.findFaceInBitmap1(bmfaceImg, new Rect(0, 0, bmfaceImg.getWidth(), bmfaceImg.getHeight()));
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead", "times", "2"), 0);
                    if (bmTemp == null) {
                        bmfaceImg = null;
                    }
                }
                // When no confirmed face is found, the whole photo is uploaded in place of the
                // face crop.
                if (bmfaceImg == null) {
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead"), 0);
                    bmfaceImg = bitmap;
                }
                hideAgreeLayout(10);
                ivFront.setImageBitmap(bmFront);
                tvTipLongTime.setVisibility(View.GONE);
                drivePresenter.uploadFront(bitmap, bmfaceImg);
            } else {
                if (bmBack != null && !bmBack.isRecycled()) {
                    bmBack.recycle();
                }
                bmBack = bitmap;
                ivBack.setImageBitmap(bmBack);
                tvTipLongTime.setVisibility(View.GONE);
                isScanningFront = false;
                drivePresenter.uploadBack(bitmap);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on every accepted preview frame. It bumps frameIndex so the loop sees a newer frame,
     * and it reports portrait orientation on the first frame. temp is allocated from the first
     * frame's length and overwritten in place after that.
     */
    private void onPreviewBack(byte[] data) {
        frameIndex++;
        if (mFirstPreviewFrame) {
            mFirstPreviewFrame = false;
            mFrameOrientation = Configuration.ORIENTATION_PORTRAIT;
            if (scanCallBack != null) {
                scanCallBack.onFirstFrame(Configuration.ORIENTATION_PORTRAIT);
            }
        }
        synchronized (threadLock) {
            if (temp == null) {
                temp = new byte[data.length];
            }
            System.arraycopy(data, 0, temp, 0, data.length);
        }
    }

    /**
     * Used for a single-sided component: hides the preview, clears pending handler work, and
     * submits the front result alone.
     */
    private void scannerFinish() {
        tvTipLongTime.setVisibility(View.GONE);
        surfaceView.setVisibility(View.INVISIBLE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        drivePresenter.submitResult();
    }

    /**
     * Turns a frame by 180°, assuming a w·h luma plane followed by w·h/2 bytes of interleaved
     * chroma. Luma bytes are reversed one by one, and chroma pairs are reversed as pairs while
     * each pair keeps its byte order. For w=4, h=2 the output's chroma starts with data[10],
     * data[11], then data[8], data[9].
     */
    private static byte[] rotateYUV420Degree180(byte[] data, int w, int h) {
        final int ySize = w * h;
        final int uvSize = w * h / 2;
        byte[] yuv = new byte[ySize + uvSize];
        //旋转 y 色阶
        int index = 0;
        for (int i = ySize - 1; i >= 0; i--) {
            yuv[index] = data[i];
            index++;
        }
        //旋转 uv 色阶
        for (int i = ySize + uvSize - 1; i >= ySize; i = i - 2) {
            yuv[index] = data[i - 1];
            index++;
            yuv[index] = data[i];
            index++;
        }
        return yuv;
    }

    /**
     * Vibrator pattern: wait 0 ms, vibrate 70 ms, pause 10 ms, vibrate 40 ms; the -1 passed with
     * it means no repeat.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{0, 70, 10, 40};
    /**
     * Delayed after camera setup and side switches, and also used from the handler to start
     * camera.autoFocus.
     */
    private static final int MSG_AUTO_FOCUS = 1;
}
