/*
 * Runs an ID-card scanning screen that finds the front and then the back of a card in the camera
 * preview and uploads each capture through OcrPresenter. The camera preview callback copies each
 * frame into a buffer shared under threadLock, and a background thread (run) passes the newest
 * frame to the OCR engine's cardDet, which fills dInfo. That thread posts message codes to
 * mHandler on the UI thread for tips, overlay redraws and captures. When the engine reports a card
 * through ocrDetListener, OCR_FRONT or OCR_BACK hands the bitmaps to the presenter, and the
 * presenter's callbacks either switch to the back side or finish. onCreate starts the detection
 * thread, surface creation opens the camera and initialises the engine, and onDestroy stops and
 * joins the thread before it releases the engine and the handler.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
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
import com.lorritor.OcrPresenter;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.OnCameraPortraitCallback;
import com.lorritor.component.OCRComponent;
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
import com.lianlian.face.OCR;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Runnable here is the detection loop in run(), executed on detectThread, which initSdk starts
 * and onDestroy joins.
 */
public class OcrFragment extends BaseFragment implements Runnable {
    private static final String TAG = "OcrFragment";
    /**
     * Vibrator pattern of off/on durations in milliseconds: no delay, buzz 70, pause 10, buzz 40.
     * The repeat index -1 used with it plays the pattern once.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{0, 70, 10, 40};
    private static final String CONFIG_FOCUS_SCORE = "focus_score";
    private static final String INVALID_TIME = "invalid_time";
    /**
     * Minimum gap between two overexposure tips posted from the detection loop.
     */
    private static final long EXPOSURE_TIP_SLEEP_TIME = 3000;

    /**
     * Values of Message.what handled in initHandler. OCR_FRONT and OCR_BACK carry no payload; the
     * handler reads dInfo and bmBack, which the detection listener fills before it sends them.
     */
    private static final int CardDetected = 98;
    private static final int EdgeUpdate = 97;
    private static final int ImageToDark = 96;
    private static final int ImageToBright = 95;
    private static final int InvalidCard = 91;
    private static final int MSG_AUTO_FOCUS = 1;
    private static final int MSG_EXPOSURE_TIP = 99;
    private static final int MSG_UPDATE = 12;
    private static final int OCR_FRONT = 10002;
    private static final int OCR_BACK = 10003;

    /**
     * Focus-score thresholds passed to cardDet: 29.5 is the default, level 2 lowers it to 25,
     * level 1 raises it to 45, and at level 1 the front side can drop to 35 once
     * MAX_SCANNER_WAIT_TIME (10,000 ms) has passed.
     */
    private static final float CLARITY_LOW_LEVEL_VALUE = 25;
    private static final float CLARITY_NORMAL_LEVEL_VALUE = 29.5f;
    private static final float CLARITY_HEIGHT_LEVEL_VALUE = 45;
    private static final float CLARITY_HEIGHT_LEVEL_VALUE_NORMAL = 35;
    /**
     * Gap between repeated scanning tips after the first one; the first tip uses 3000 ms instead.
     */
    private static final long TIP_SLIP_TIME = 4500;
    private static final long MAX_SCANNER_WAIT_TIME = 10 * 1000;

    private ImageView ivFront, ivBack;
    private View vFloat, vFront, vBack, vTips, vDetecting, vBottom, vDemo;
    private ImageView ivFloat;
    private TextView tvTakeCardTips, tvTipLongTime, tvText, tvRight;
    private TextView tvFrontAndBackTips;
    private FrameLayout previewFrame;
    private SurfaceView surfaceView;
    private TextView surfaceBackground;
    private TextView photoBtn;
    private ImageButton mIbHelp;
    private CheckBox checkBox;
    private Camera camera;
    private int cameraOrientation;
    private ObjectAnimator rotateAnimator;
    private OCRComponent mOcrComponent;
    private OcrPresenter mPresenter;

    /**
     * Written by the UI thread and read by both the camera callback and the detection thread,
     * hence volatile. When false, preview frames are dropped and no capture message is posted.
     * detectTimeout stays true while the back-side tips dialog is showing.
     */
    private volatile boolean startDetect = true;
    private volatile boolean detectTimeout = false;
    private boolean isScanningFront = true;
    private boolean firstCameraFail = true;
    private OverlayView mOverlay;
    private boolean needResetImg = false;
    private boolean resetImg = false;
    private boolean mFirstPreviewFrame = true;
    /**
     * Condition of the detection loop. initSdk sets it true before starting the thread, and
     * onDestroy sets it false and then joins the thread.
     */
    private volatile boolean isRunning = false;
    private Thread detectThread;
    private boolean isFirstTips = true;

    private boolean hasFront = false;
    private boolean hasBack = false;
    private int mFrameOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Static, so one engine is shared across fragment instances; initSdk releases any earlier
     * engine before it creates a new one.
     */
    private static OCR mSdk;
    private Runnable longTimeTask;
    private Handler mHandler;
    private int cameraConfig = -1;
    private boolean demoMoved; // 样图已按取景框移过，重新打开相机时不再累加
    private int rotation;
    /**
     * Clarity level from the component: 1 is the high threshold, 2 the low one, and anything else
     * normal, as show() and resetFocusScore map it.
     */
    private int level;
    /**
     * frameIndex counts frames copied by the camera callback, and threadIndex records the count
     * the loop last consumed. The loop runs only while frameIndex is ahead, so frames that arrive
     * during one cardDet call merge into the single newest frame.
     */
    private int frameIndex = 0;
    private int threadIndex = 0;
    private int permissionTimes=0;

    /**
     * Mutable despite its constant-style name: onCreate, the level-1 downgrade in run() and
     * resetFocusScore all rewrite it. server_focus_score stays 0 until onModelConfig stores a
     * score.
     */
    private float MIN_FOCUS_SCORE = CLARITY_NORMAL_LEVEL_VALUE, server_focus_score = 0;
    /**
     * Exposure limit passed to cardDet and compared with dInfo.exposure: 0.6 when the component
     * enables exposure detection, otherwise 0.
     */
    private float targetExposure = 0.6f;
    private float frameExposure = 0;
    private float frameFocusScore = 0;
    private float frameBrightScore = 0;
    private Bitmap bmFront, bmBack;
    private boolean isManual = false;
    private boolean opCamera = false;
    /**
     * Time of the last posted overexposure tip; 0 means none has been posted yet, so the first
     * overexposed frame posts one at once.
     */
    private long exspsure_tip_time;
    private long tipsTime;
    /**
     * scannerStartTime is set on the first processed frame that shows any card edge. scannerTime
     * is the duration derived from it when a result is logged or a manual capture starts, and both
     * are then cleared.
     */
    private long scannerStartTime;
    private long scannerTime;

    private Size cameraSize;
    private Rect focusRect;
    private long expendTimeStart = 0;
    /**
     * Start of the level-1 downgrade window, set when all four edges are first seen while
     * detection is on. 0 means the window is not running; resetDInfo and onResume clear it.
     */
    private long scannerWaitTime = 0;
    private DetectionInfo dInfo;

    /**
     * temp holds the newest preview frame and is written by the camera callback under threadLock.
     * dataBuffer is the detection thread's own copy, so cardDet can run without holding the lock.
     * Both arrays are sized from the first frame received.
     */
    private byte[] temp = null;
    private byte[] dataBuffer = null;
    private final String CAMERA_SIZE_CONFIG = "CAMERA_SIZE_CONFIG";
    /**
     * Guards the copy into temp and the copy out of it, so the detection thread never reads a
     * half-written frame.
     */
    private final Object threadLock = new Object();

    public boolean isOcrInitialize = false;

    /**
     * Puts the component in the arguments Bundle under "component", which onCreate reads back, so
     * it is still there when the system recreates the fragment.
     */
    public static OcrFragment newInstance(OCRComponent ocrComponent) {
        OcrFragment fragment = new OcrFragment();
        Bundle args = new Bundle();
        args.putParcelable("component", ocrComponent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOcrComponent = getArguments().getParcelable("component");
        // A missing component gives level 0 and keeps exposure detection at the 0.6 default.
        level = mOcrComponent == null ? 0 : mOcrComponent.getClarityLevel();
        if (mOcrComponent != null) {
            targetExposure = mOcrComponent.isExposureDetection() ? 0.6f : 0f;
        }
        ULog.i(TAG, "targetExposure " + targetExposure);
        // Level 2 selects the low threshold of 25 and level 1 the high threshold of 45; any other
        // level keeps 29.5.
        if (level == 2) {
            MIN_FOCUS_SCORE = CLARITY_LOW_LEVEL_VALUE;
        }
        if (level == 1) {
            MIN_FOCUS_SCORE = CLARITY_HEIGHT_LEVEL_VALUE;
        }
        // The presenter reports back through mPresenterView, so every response arrives in the
        // callbacks defined near the end of this class.
        mPresenter = new OcrPresenter(mPresenterView, mHost, mOcrComponent);
        String cameraSize = Utils.getSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfig));
        long savedTime = Utils.getSharedPref(mHost, INVALID_TIME, 0l);
        // A cached camera config is reused only while it is non-empty and was saved less than 7
        // days ago (7*24*60*60*1000 = 604,800,000 ms, computed as a long). Otherwise the config is
        // requested again, and onConfigBack stores the reply together with a new timestamp.
        if (TextUtils.isEmpty(cameraSize)) {
            mPresenter.requestCameraConfig();
        } else if (System.currentTimeMillis() - savedTime > 7 * 24 * 60 * 60 * 1000l) {
            mPresenter.requestCameraConfig();
        } else {
            cameraConfig = Integer.valueOf(cameraSize);
        }
        // The model-config reply later overwrites MIN_FOCUS_SCORE through onModelConfig and
        // resetFocusScore.
        mPresenter.requestModelConfig();
        // The detection thread starts here, before any camera exists. It sleeps until the first
        // preview frame fills temp, and that frame comes only after the surface is created, by
        // which time initHandler has run.
        initSdk();
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.udcredit_fragment_idcard, container, false);
        // findView must run before initLayout, because initLayout uses previewFrame, photoBtn and
        // the tip views that findView looks up.
        findView(view);
        initLayout();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitle(view, getResources().getString(R.string.super_step_1));
        // Lets the toolbar pad itself for the status bar, and asks for insets to be sent again so
        // the change takes effect on a view that is already attached.
        view.findViewById(R.id.udcredit_toolbar_ocr_id).setFitsSystemWindows(true);
        ViewCompat.requestApplyInsets(view.findViewById(R.id.udcredit_toolbar_ocr_id));
        initAnimation();
    }

    /**
     * Builds an endless 800 ms linear spin of the help button. startAnimation and stopAnimation
     * start and stop it; it is not started here.
     */
    private void initAnimation() {
        rotateAnimator = ObjectAnimator.ofFloat(mIbHelp, "rotation", 0, 360);
        rotateAnimator.setDuration(800);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
    }


    /**
     * Switches the help icon to its highlighted drawable and starts the spin unless it is already
     * running. The null check covers calls made before onViewCreated has built the animator.
     */
    public void startAnimation() {
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help_a);
        if (rotateAnimator != null) {
            if (!rotateAnimator.isRunning()) {
                rotateAnimator.start();
            }
        }
    }

    /**
     * end() jumps the rotation to its final value so the icon is not left tilted, and cancel()
     * then stops further repeats. The plain icon is restored whether or not the spin had started.
     */
    public void stopAnimation() {
        if (rotateAnimator != null) {
            if (rotateAnimator.isStarted()) {
                rotateAnimator.end();
                rotateAnimator.cancel();
            }
        }
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help);
    }


    @Override
    public void onResume() {
        super.onResume();
        opCamera = false;
        scannerWaitTime = 0;
        stopAnimation();
    }

    @Override
    public void onDestroy() {
        ToastUtil.cancel();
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
        mPresenter.release();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void run() {
        while (isRunning) {
            // Nothing new since the last pass (threadIndex has caught up) or no frame yet, so
            // sleep and poll again.
            if (threadIndex >= frameIndex || temp == null) {
                try {
                    Thread.sleep(10);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Copies the shared frame and marks every frame counted so far as consumed. A frame
            // that arrives after this point raises frameIndex again and triggers the next pass.
            synchronized (threadLock) {
                if (temp != null && temp.length > 0) {
                    if (dataBuffer == null) {
                        dataBuffer = new byte[temp.length];
                    }
                    System.arraycopy(temp, 0, dataBuffer, 0, temp.length);
                }
                threadIndex = frameIndex;
            }
            if (mSdk == null) {
                return;
            }
            // With a sensor mounted at 270 degrees the frame is turned 180 degrees first, which
            // allocates a new array on each pass. cardDet fills dInfo with edges, scores and light
            // state for this frame and returns whether the card passed.
            boolean isValid = mSdk.cardDet(cameraOrientation == 270 ? rotateYUV420Degree180(dataBuffer, mPreviewWidth, mPreviewHeight) : dataBuffer, mPreviewWidth, mPreviewHeight, dInfo, MIN_FOCUS_SCORE, level, targetExposure);
            boolean isExposure = false;
            // A frame counts as overexposed when dInfo.exposure is above targetExposure. The tip
            // is posted only if none has been posted, or if more than 3000 ms have passed since
            // the last one.
            if (targetExposure > 0 || mOcrComponent.isExposureDetection()) {
                if (dInfo.exposure > targetExposure) {
                    if (exspsure_tip_time == 0 || System.currentTimeMillis() - exspsure_tip_time > EXPOSURE_TIP_SLEEP_TIME) {
                        mHandler.sendEmptyMessage(MSG_EXPOSURE_TIP);
                        exspsure_tip_time = System.currentTimeMillis();
                    }
                    isExposure = true;
                } else {
                    isExposure = false;
                }
            }
            long exposurePassTime = 0;
            //高清识别过曝大于10秒降级
            if (scannerWaitTime > 0) {
                // At level 1 each overexposed frame moves the window start to now.
                // exposurePassTime therefore measures time since the last overexposed frame, or
                // since all four edges were first seen if none has been overexposed.
                if (mOcrComponent.getClarityLevel() == 1) {
                    if (isExposure) {
                        scannerWaitTime = System.currentTimeMillis();
                    }
                }
                exposurePassTime = System.currentTimeMillis() - scannerWaitTime;
            }
            // The window opens only when all four edges are found in one frame and detection is
            // enabled.
            if (scannerWaitTime == 0 && dInfo.leftEdge && dInfo.topEdge && dInfo.rightEdge && dInfo.bottomEdge) {
                if (startDetect) {
                    scannerWaitTime = System.currentTimeMillis();
                }
            }
            // One-way downgrade at level 1: for example, with MIN_FOCUS_SCORE at 45, once
            // exposurePassTime reaches 10,000 ms on the front side while manual capture is not
            // open, the threshold drops to 35. The check against 35 stops it from repeating, and
            // only resetFocusScore raises it again.
            if (scannerWaitTime > 0 && exposurePassTime >= MAX_SCANNER_WAIT_TIME && mOcrComponent.getClarityLevel() == 1 && MIN_FOCUS_SCORE > CLARITY_HEIGHT_LEVEL_VALUE_NORMAL) {
                if (isScanningFront && !opCamera)
                    MIN_FOCUS_SCORE = CLARITY_HEIGHT_LEVEL_VALUE_NORMAL;
            }
            if (mHandler == null) {
                return;
            }
            // scanCallBack is set by a field initializer, so an overlay redraw is queued for every
            // processed frame.
            if (scanCallBack != null) {
                mHandler.sendEmptyMessage(EdgeUpdate);
            }
            // Logs how many of the four edges this frame found. The first frame with any edge also
            // starts the scan timer that addFocusScoreLog and photoBtnClick later read.
            if (dInfo.topEdge || dInfo.bottomEdge || dInfo.rightEdge || dInfo.leftEdge) {
                if (scannerStartTime == 0) {
                    scannerStartTime = System.currentTimeMillis();
                }
                int count = 0;
                if (dInfo.topEdge) {
                    count++;
                }
                if (dInfo.bottomEdge) {
                    count++;
                }
                if (dInfo.rightEdge) {
                    count++;
                }
                if (dInfo.leftEdge) {
                    count++;
                }
                LogEngine.addOcrLog(LogBeanFactory.getBodyBean("hasEdge", LogEnum.LogLevel.I, "count", "" + count), true, isScanningFront);
            }
            if (dInfo.detected()) {
                LogEngine.addOcrLog(LogBeanFactory.getBodyBean("allEdge", LogEnum.LogLevel.I, "msg", "allEdge"), true, isScanningFront);
                LogEngine.summitOcr();
                // The first tip may come after 3000 ms and later ones after 4500 ms; rescan sets
                // isFirstTips false, so after a rescan only 4500 ms applies.
                long tipInterval = isFirstTips ? 3000 : TIP_SLIP_TIME;
                // lightType 1 gives no tip. For -1 or a needed refocus, the first such frame only
                // starts the clock, and ImageToDark is posted once tipInterval has passed. For
                // example, with the clock started and isFirstTips true, the tip appears 3000 ms
                // later.
                if (dInfo.lightType == 1) {

                } else if (dInfo.lightType == -1 || dInfo.isNeedFocus) {
                    if (tipsTime != 0 && System.currentTimeMillis() - tipsTime >= tipInterval) {
                        isFirstTips = false;
                        tipsTime = System.currentTimeMillis();
                        mHandler.sendEmptyMessage(ImageToDark);
                    } else if (tipsTime == 0) {
                        tipsTime = System.currentTimeMillis();
                    }

                } else if (!isValid && !isExposure) {
                    if (tipsTime == 0 || System.currentTimeMillis() - tipsTime >= tipInterval) {
                        isFirstTips = false;
                        tipsTime = System.currentTimeMillis();
                        mHandler.sendEmptyMessage(InvalidCard);
                    } else if (tipsTime == 0) {
                        tipsTime = System.currentTimeMillis();
                    }

                }
            }
            // Asks the camera to focus on focusRect, which setCameraParameter centres on the guide
            // frame. isRelease, set by closeCamera, stops this after the camera has been released.
            if (dInfo.isNeedFocus && !isRelease) {
                focusOnRect(camera, focusRect);
            }
        }
    }

    /**
     * Turns a frame 180 degrees, assuming a luma plane of width*height bytes followed by
     * interleaved two-byte chroma pairs. The luma bytes are copied in reverse order. The chroma is
     * walked from the end one pair at a time and each pair is written in its own byte order, so
     * pairs are reversed but stay intact. Example for 4x2: luma bytes 7..0 are copied first, then
     * the chroma (bytes 8..11) comes out as 10, 11, 8, 9.
     */
    private static byte[] rotateYUV420Degree180(final byte[] data, final int imageWidth, final int imageHeight) {
        final byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int i = 0;
        int count = 0;
        for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
            yuv[count] = data[i];
            count++;
        }
        i = imageWidth * imageHeight * 3 / 2 - 1;
        while (i >= imageWidth * imageHeight) {
            yuv[count++] = data[i - 1];
            yuv[count++] = data[i];
            i -= 2;
        }
        return yuv;
    }


    @SuppressLint("HandlerLeak")
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Triggers one focus pass. Exceptions are swallowed because the camera may
                    // have been released or may be in a state where autoFocus throws.
                    case MSG_AUTO_FOCUS:
                        if (camera != null) {
                            try {
                                camera.autoFocus(mAutoFocusCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Animates the back image into its slot, uploads bmBack, and clears the edge
                    // flags and downgrade window so the frame just captured does not count for the
                    // next scan.
                    case OCR_BACK:
                        showFloatBackPare();
                        isManual = false;
                        mPresenter.sendBack(bmBack);
                        resetDInfo();
                        break;
                    case OCR_FRONT:
                        // Uploads the card and face crops that ocrDetListener stored in dInfo just
                        // before it posted this message.
                        hideAgreeLayout(0);
                        showFloatFront();
                        isManual = false;
                        mPresenter.sendFront(dInfo.frontBitmap, dInfo.frontFaceBitmap);
                        resetDInfo();
                        break;
                    case MSG_EXPOSURE_TIP:
                        showTipMessage(getStringSafely(R.string.super_id_scan_exposure));
                        break;
                    case InvalidCard:
                        if (isScanningFront) {
                            showTipMessage(getStringSafely(R.string.super_id_scan_front));
                        } else {
                            showTipMessage(getStringSafely(R.string.super_id_scan_back));
                        }
                        break;
                    case ImageToBright:
                        Log.e(TAG, "ImageTo:图片过亮");
                        break;
                    case ImageToDark:
                        // Dark or focus tips are dropped while detection is paused, for example
                        // while the user has not agreed.
                        if (startDetect)
                            showTipMessage(getStringSafely(R.string.super_to_dark));
                        break;
                    case MSG_UPDATE:
                        break;
                    case EdgeUpdate:
                        // Runs on the UI thread so the overlay can redraw from the dInfo the
                        // detection thread just filled.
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
     * Clears the four edge flags and the downgrade window; the other detection results in dInfo
     * are left as they are.
     */
    private void resetDInfo() {
        dInfo.bottomEdge = dInfo.rightEdge = dInfo.topEdge = dInfo.leftEdge = false;
        scannerWaitTime = 0;
    }

    /**
     * Releases any engine left in the static field, saves the display rotation that openCamera and
     * setCameraParameter use, and starts the detection thread. The engine's own init and listener
     * are set later in onInitCamera, once a camera is open.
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
        mSdk = new OCR();
        dInfo = new DetectionInfo();
        isRunning = true;
        detectThread = new Thread(this);
        detectThread.start();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    /**
     * Looks up the views, wires the help and manual-photo buttons, then colours the manual-photo
     * label from just after the full-width question mark to the end. If the text has no "？",
     * indexOf returns -1 and the colour covers the whole label.
     */
    private void findView(View view) {
        previewFrame = view.findViewById(R.id.udcredit_preview_id);
        tvFrontAndBackTips = view.findViewById(R.id.udcredit_tv_front_back_tips_id);
        tvTakeCardTips = view.findViewById(R.id.udcredit_tv_take_card_tips_id);
        vFront = view.findViewById(R.id.udcredit_layout_front_id);
        vBack = view.findViewById(R.id.udcredit_layout_back_id);
        ivFront = (ImageView) view.findViewById(R.id.udcredit_image_front_id);
        vTips = view.findViewById(R.id.udcredit_layout_tips_id);
        vDetecting = view.findViewById(R.id.udcredit_layout_detecting_id);
        vBottom = view.findViewById(R.id.udcredit_layout_bottom_id);
        vFloat = view.findViewById(R.id.udcredit_layout_float_id);
        tvTipLongTime = view.findViewById(R.id.udcredit_tv_tip_long_time_id);
        ivFloat = (ImageView) view.findViewById(R.id.udcredit_image_float_id);
        ivBack = (ImageView) view.findViewById(R.id.udcredit_image_back_id);
        vDemo = view.findViewById(R.id.udcredit_tv_demo_id);
        tvRight = (TextView) view.findViewById(R.id.udcredit_toolbar_tv_right);
        checkBox = view.findViewById(R.id.udcredit_agree_check_box);
        tvText = (TextView) view.findViewById(R.id.udcredit_tv_text_id);
        mIbHelp = view.findViewById(R.id.udcredit_toolbar_ib_right);
        mIbHelp.setVisibility(View.VISIBLE);
        mIbHelp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mIbHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoHelp();
            }
        });
        photoBtn = (TextView) view.findViewById(R.id.udcredit_photo_btn_id);
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoBtnClick(view);
            }
        });
        int orgColor = ActivityCompat.getColor(getActivity(), R.color.ocr_manual_buttonTitleColor);
        String content = getResources().getString(R.string.super_emergency);
        SpannableString ss = new SpannableString(content);
        ForegroundColorSpan span = new ForegroundColorSpan(orgColor);
        ss.setSpan(span, content.indexOf("？") + 1, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        photoBtn.setText(ss);

        showAgree(view);
    }

    private void gotoHelp() {
        // The current time is appended as a query value, so each opening requests a different URL.
        String url = "https://static.idhelp.example/id/idsafeHelpCenter.html?time=" + new Date().getTime();
        startActivity(WebActivity.getIntent(getActivity(), url, getResources().getString(R.string.super_help_title)));
    }


    /**
     * Stacks three full-size layers in previewFrame: the camera surface, a grey text cover that
     * agreeChange shows while the user has not agreed, and the guide overlay on top. Camera
     * opening and closing are driven by the surface callback added below.
     */
    private void initLayout() {
        surfaceView = new SurfaceView(getActivity());
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        previewFrame.addView(surfaceView, surfaceView.getLayoutParams());

        surfaceBackground = new TextView(mHost);
        surfaceBackground.setTextColor(Color.WHITE);
        surfaceBackground.setGravity(Gravity.CENTER_HORIZONTAL);
        surfaceBackground.setBackgroundColor(Color.parseColor("#8a8a8a"));
        surfaceBackground.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        surfaceBackground.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        previewFrame.addView(surfaceBackground, surfaceBackground.getLayoutParams());

        mOverlay = new OverlayView(getActivity(), null);
        mOverlay.useBlackBackground();
        mOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewFrame.addView(mOverlay);

        surfaceView.getHolder().addCallback(mSurfaceCallback);
        tvTakeCardTips.setText(getStringSafely(R.string.super_ocr_scanner_front_tip));
        tvTakeCardTips.setVisibility(View.INVISIBLE);
        vBack.setVisibility(View.VISIBLE);

        // Shows a manual-entry button only when the component allows it; otherwise the right
        // button is cleared with empty text and no listener.
        if (mOcrComponent.isHandable()) {
            mHost.setRightButton(tvRight, getStringSafely(R.string.super_card_manual), 0, new SuperActivity.OnRightClickListener() {
                @Override
                public void click() {
                    mHost.showCardManual(mPresenter.getCardManualData());
                }
            });
        } else {
            mHost.setRightButton(tvRight, "", 0, null);
        }
        photoBtn.setVisibility(AuthBuilder.IS_MANUAL_OCR ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Posted 15,000 ms after onWaiting(true). If it fires before the upload answers, it clears the
     * presenter's start time, cancels the request, shows the timeout dialog and spins the help
     * icon.
     */
    private Runnable getLongTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (mHost != null) {
                    mPresenter.setStartTime(0);
                    mPresenter.cancel();
                    showLongTimeDialog(getStringSafely(R.string.super_long_time_tip));
                    startAnimation();
                }

            }
        };
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Rescan restores the tips panel, flips
     * the placeholder image back and re-arms the engine; the other button closes the host
     * activity.
     */
    private void showLongTimeDialog(String tip) {
        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);
        if (mHost == null)
            return;
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("timeout", LogEnum.LogLevel.I, "msg", "time_out", "type", isManual ? "manual" : "ocr"), isScanningFront);
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(tip);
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
     * Kept so a response that arrives after the timeout dialog opened can close it through
     * hideLongTimeDialog.
     */
    private AlertDialog timeoutDialog;

    public void hideLongTimeDialog() {
        if (timeoutDialog != null && timeoutDialog.isShowing()) {
            timeoutDialog.dismiss();
        }
    }

    /**
     * The animation is posted so it runs after layout, when vFloat and ivFront have real sizes.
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
     * Shrinks the floating preview onto the front thumbnail. Because scaling is about the view's
     * centre, surPlusW1 removes the width lost on each side. Example: a 400x300 float and a
     * 150-high thumbnail give a scale of 0.5 and a surplus of 400*0.5/2 = 100. The y offset is
     * computed with integer division before it becomes a float.
     */
    private void showFrontAnimator(ImageView imageView) {
        float scale = imageView.getHeight() * 1.0f / ivFloat.getHeight();
        float surPlusW1 = ivFloat.getWidth() * (1 - scale) / 2;
        float x = vFront.getLeft() - ivFloat.getLeft() - surPlusW1;
        float y = (vFloat.getHeight() + vFront.getHeight()) / 2;
        ViewPropertyAnimator viewPropertyAnimator = vFloat.animate().translationX(x).translationY(y).scaleX(scale).scaleY(scale);
        viewPropertyAnimator.setDuration(300);
        viewPropertyAnimator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // At the end the float is hidden and reset to identity. expendTimeStart is stamped
                // for getExpendTime, and a reset queued during the flight runs now.
                imageView.setImageBitmap(bmFront);
                ivFloat.destroyDrawingCache();
                vFloat.setVisibility(View.INVISIBLE);
                vFloat.setScaleX(1);
                vFloat.setScaleY(1);
                vFloat.setTranslationX(0);
                vFloat.setTranslationY(0);
                if (getActivity() != null) {
                    expendTimeStart = new Date().getTime();
                    if (needResetImg) {
                        resetImageView();
                    }
                }
            }
        });
        viewPropertyAnimator.start();
    }

    /**
     * Clearing every queued message also cancels the pending timeout task and any focus or tip
     * messages before the presenter completes the flow.
     */
    private void showFloatBack() {
        tvTipLongTime.setVisibility(View.GONE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mPresenter.complete();
    }

    /**
     * Re-arms the engine for the current side (type 0 front, 1 back). Setting tipsTime to now with
     * isFirstTips false makes the next scanning tip wait the full 4500 ms.
     */
    private void rescan() {
        isFirstTips = false;
        tipsTime = System.currentTimeMillis();
        mSdk.setType(isScanningFront ? 0 : 1);
    }

    /**
     * A single-button, non-cancelable dialog whose OK closes the host activity.
     */
    private void showExitDialog(String tip) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(tip);

        builder.setPositiveButton(getStringSafely(R.string.super_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mHost.finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs only while attached. detectTimeout makes the preview callback drop frames; it is
     * cleared only on the path where the presenter's back count is 3, which also re-arms scanning.
     * At a count of 5 the activity closes.
     */
    private void showTipsDialog(String tip) {
        if (isAdded()) {
            detectTimeout = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
            builder.setCancelable(false);
            builder.setTitle(tip);

            builder.setPositiveButton(getStringSafely(R.string.super_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (mPresenter.getBackCount() == 3) {
                        detectTimeout = false;
                        dialog.cancel();
                        vDetecting.setVisibility(View.INVISIBLE);
                        vTips.setVisibility(View.VISIBLE);
                        rescan();
                    } else if (mPresenter.getBackCount() == 5) {
                        mHost.finish();
                    }
                }
            });
            builder.show();
        }

    }

    /**
     * After opening, the surface is sized and the guide laid out, and one focus pass is queued
     * after 1500 ms. A first failure shows the permission dialog. A later failure shows a toast
     * and returns an AUTHORITY_FAILD response through optionBack with code -1.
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
                BaseResponse baseResponse = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(-1, baseResponse.toJson());
            }

        }
    }

    // 打开摄像头
    private void openCamera(SurfaceHolder holder) throws Exception {
        if (permissionTimes==0) {
            permissionTimes++;
            if (PermissionTool.requestPermission(
                    this,
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CODE
            )) {
                return;
            }
        }else{
            if (PermissionTool.requestPermission(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CODE
            )) {
                return;
            }
        }
        // 如果已经初始化过了 就不能初始化
        if (camera != null) {
            return;
        }
        // 以下是 初始化
        holder.setKeepScreenOn(true);//屏幕常亮

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        camera = Utils.openCamera(false, camInfo);
        // A null camera or one failing isHasPermission throws, which sends initCamera into its
        // failure branch.
        if (camera != null && isHasPermission(camera)) {
            camera.setPreviewDisplay(holder);
            int result;
            // Converts the display rotation to degrees for the orientation formula below.
            switch (rotation) {
                case Surface.ROTATION_90:
                    result = 90;
                    break;
                case Surface.ROTATION_180:
                    result = 180;
                    break;
                case Surface.ROTATION_270:
                    result = 270;
                    break;
                case Surface.ROTATION_0:
                default:
                    result = 0;
                    break;
            }
            // Example: a sensor mounted at 90 on an unrotated display gives 90; a sensor at 270
            // with the display at 90 gives (270 - 90 + 360) % 360 = 180. Adding 360 keeps the
            // value non-negative before the modulo.
            result = (camInfo.orientation - result + 360) % 360; //根据屏幕方向计算角度

            camera.setDisplayOrientation(result);

            Camera.Parameters param = camera.getParameters();

            // Uses the widest 4:3 preview size with continuous focus, auto white balance and no
            // zoom.
            Camera.Size previewSize = getPreviewSize(param);
            param.setPreviewSize(previewSize.width, previewSize.height);
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); // 连续对焦
            param.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            param.setZoom(0);
            camera.setParameters(param);

            // The preview size is reused by cardDet, by the region of interest and by the
            // surface-height calculation, so it must match what the camera delivers.
            mPreviewWidth = previewSize.width;
            mPreviewHeight = previewSize.height;

            cameraSize = new Size(previewSize.width, previewSize.height);
            cameraOrientation = camInfo.orientation;

            camera.setPreviewCallback(mPreviewCallback);
            Camera.Parameters parameters = camera.getParameters();
            // Bytes per pixel use integer division, so a 12-bit format gives 1 and the buffer is
            // width*height*3; for 1280x960 that is 3,686,400 bytes.
            int bitPerPixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
            int bufferSize = previewSize.width * previewSize.height * bitPerPixel * 3;
            byte[] buffer = new byte[bufferSize];
            camera.setParameters(parameters);
            camera.addCallbackBuffer(buffer);
            // The engine and its listener are set up before startPreview, so they exist by the
            // time the first frame reaches the detection thread.
            onInitCamera(bufferSize);

            camera.startPreview();
        } else {
            throw new Exception("no camera");
        }
    }

    /**
     * Initialises the engine with the activity, installs the detection listener and selects the
     * side (0 front, 1 back). The flag marks that release is needed in onDestroy or initSdk.
     */
    void onInitCamera(int bufferSize) {
        mSdk.init(getActivity());
        mSdk.setOcrDetListener(ocrDetListener);
        mSdk.setType(isScanningFront ? 0 : 1);
        isOcrInitialize = true;
    }

    /**
     * The parameter is the display rotation saved by initSdk. The surface height follows the
     * preview aspect ratio: a width of 1080 with a 1280x960 preview gives 1080*1280/960 = 1440,
     * and the grey cover is given the same size.
     */
    void setCameraParameter(int type) {
        if (cameraSize == null)
            return;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.height = surfaceView.getWidth() * cameraSize.width / cameraSize.height;
        surfaceView.setLayoutParams(layoutParams);
        surfaceBackground.setLayoutParams(layoutParams);

        //设置显示轮廓
        if (mOverlay != null) {
            //设置roi区域
            int roiHeight = mPreviewHeight * 3 / 4;
            int roiX = 0;
            int roiY = roiHeight / 15;
            int roiWidth = mPreviewHeight;
            mSdk.setRoi(roiX, roiY, roiWidth, roiHeight);

            // Moves the sample image up by the overlay height plus roiHeight/12 (60 for a 720
            // ROI). demoMoved makes this happen once, so reopening the camera does not keep
            // shifting it.
            int top = vBottom.getTop();
            int bottom = roiHeight * layoutParams.height / mPreviewWidth;
            int overlayHeight = bottom - top;
            LinearLayout.LayoutParams vDemoLayoutParams = (LinearLayout.LayoutParams) vDemo.getLayoutParams();
            if (!demoMoved) {
                demoMoved = true;
                vDemoLayoutParams.topMargin = vDemoLayoutParams.topMargin - overlayHeight;
                vDemoLayoutParams.topMargin = vDemoLayoutParams.topMargin - roiHeight / 12;
            }
            vDemo.setLayoutParams(vDemoLayoutParams);

            Rect surfaceFrame = new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
            mOverlay.setCameraPreviewRect(surfaceFrame);

            Rect rect = new Rect();
            // The engine fills rect with the guide frame in view coordinates; the overlay draws it
            // and the grey cover's text is placed relative to it.
            mSdk.getFrame(layoutParams.height, surfaceView.getWidth(), mPreviewWidth, mPreviewHeight, mFrameOrientation, rect);

            mOverlay.setGuideAndRotation(rect, type);
            surfaceBackground.setPadding(0, rect.top + rect.height() * 5 / 12, 0, 0); //将提示文字放在身份证框高度的 5/12 处

            // Maps the guide centre into preview coordinates, scaling both axes by
            // previewHeight/surfaceWidth. Example: a centre x of 540 on a 1080-wide surface with a
            // 960 preview height gives 480, so the focus box spans 380 to 580.
            int x = rect.centerX() * mPreviewHeight / surfaceView.getWidth();
            int y = rect.centerY() * mPreviewHeight / surfaceView.getWidth();
            if (focusRect == null) {
                focusRect = new android.graphics.Rect();
            }
            focusRect.left = x - 100;
            focusRect.top = y - 100;
            focusRect.right = x + 100;
            focusRect.bottom = y + 100;
        }
        // Preview restarts after every reconfiguration, and the consent check box is passed to
        // disagree.
        camera.startPreview();
        disagree(checkBox);
    }

    /**
     * isRelease is set first so the detection loop stops asking for focus. The focus and preview
     * callbacks are detached before stopPreview and release. The finally block releases again if a
     * step threw, and always clears the reference.
     */
    void closeCamera() {
        try {
            isRelease = true;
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
     * Sorts the supported sizes widest first and takes the first exact 4:3 size (width*3 ==
     * height*4), for example 1280x960. If there is none, the camera's current preview size is
     * kept.
     */
    protected Camera.Size getPreviewSize(Camera.Parameters parameters) {
        Camera.Size resultSize = null;
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        Collections.sort(list, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return o2.width - o1.width;
            }
        });

        for (Camera.Size size : list) {
            if (size.width * 3 == size.height * 4) {
                resultSize = size;
                break;
            }
        }
        return resultSize != null ? resultSize : parameters.getPreviewSize();
    }

    /**
     * Re-enables the help button and posts the text through the view's handler, so it is safe to
     * call from any handler case. The tip shows for 1500 ms and then hides.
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
                }, 1500);
            }
        }, 1);

    }

    /**
     * If after 10,000 ms the user is still on the back side and no tip is showing, shows the
     * long-time hint for 4500 - 1500 = 3000 ms.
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
                }, TIP_SLIP_TIME - 1500);
            }
        }, 10000);
    }

    private void showTipFlip() {
        tvTakeCardTips.setText(getStringSafely(R.string.super_ocr_scanner_back_tip));
    }

    @Override
    public void onPermissionSucceed() {
        initCamera(surfaceView.getHolder());
    }

    /**
     * Plays the pattern once. Any failure, such as a missing service or permission, is only
     * logged.
     */
    private void vibratePhone() {
        try {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_PATTERN, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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

    @Override
    public void agreeChange(boolean isAgree) {
        ULog.i(TAG, "isAgree  " + isAgree);
        checkBox.setChecked(isAgree);
        this.startDetect = isAgree;
        if (isAgree) {
            agreeCurrentTime = System.currentTimeMillis();
            opCamera = false;
            tvTakeCardTips.setVisibility(View.VISIBLE);
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            surfaceBackground.setVisibility(View.INVISIBLE);
            if (!isScanningFront) {
                showTipFlip();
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

    @Override
    public void onDetectChange(boolean isDetect) {
        super.onDetectChange(isDetect);
        this.startDetect = isDetect;
    }

    /**
     * If a flip is already running, the reset is only marked pending; the running flip's end
     * handler then calls rescan instead of flipping again. Otherwise the current side's
     * placeholder is flipped back in.
     */
    private void resetImageView() {
        if (resetImg) {
            needResetImg = true;
            return;
        }
        ImageView view;
        int res;
        if (isScanningFront) {
            view = ivFront;
            res = R.drawable.udcredit_img_identity_front;
        } else {
            view = ivBack;
            res = R.drawable.udcredit_img_identity_back;
        }
        resetImageAnimation(view, res);
    }

    /**
     * Two 300 ms halves around the Y axis: 0 to 90 degrees hides the image, the resource is
     * swapped, and 270 to 360 shows it again. When the second half ends, the flip is marked done,
     * detection is re-enabled and any pending reset becomes a rescan.
     */
    private void resetImageAnimation(final ImageView imageView, final int res) {
        final float centerX = imageView.getWidth() / 2.0f;
        final float centerY = imageView.getHeight() / 2.0f;

        resetImg = true;
        final Rotate3dAnimation flipAnimation = new Rotate3dAnimation(0, 90, centerX, centerY, 0, Rotate3dAnimation.ROTATE_Y_AXIS, false);
        flipAnimation.setDuration(300);
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageResource(res);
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
                imageView.startAnimation(rotation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageView.startAnimation(flipAnimation);
    }

    /**
     * Same geometry as showFrontAnimator but aimed at vBack; the vertical offset still uses
     * vFront's height, and expendTimeStart is not stamped.
     */
    private void showBackAnimator(ImageView imageView) {
        float scale = imageView.getHeight() * 1.0f / ivFloat.getHeight();
        float surPlusW1 = ivFloat.getWidth() * (1 - scale) / 2;
        float x = vBack.getLeft() - ivFloat.getLeft() - surPlusW1;
        float y = (vFloat.getHeight() + vFront.getHeight()) / 2;
        ViewPropertyAnimator viewPropertyAnimator = vFloat.animate().translationX(x).translationY(y).scaleX(scale).scaleY(scale);
        viewPropertyAnimator.setDuration(300);
        viewPropertyAnimator.setListener(new AnimatorListenerAdapter() {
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
        viewPropertyAnimator.start();
    }

    /**
     * isScanningFront must turn false before rescan, so the engine is set to type 1 for the back.
     * The threshold is reset from the server score, which also undoes a front-side downgrade.
     * Front logs are flushed before the back-side "init" entry is added.
     */
    private void switchBackCard() {
        isScanningFront = false;
        startDetect = true;
        rescan();
        resetFocusScore(server_focus_score);
        showTipLongTimeBack();
        showTipFlip();
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000); // 重新对焦
        LogEngine.summitOcr();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    /**
     * Shows the captured back image in the float and switches to back mode before the slide
     * animation runs after layout.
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
     * Ignored while detection is paused or a manual capture is already open. The camera is closed
     * before the capture activity starts, because that activity needs the camera. The callback is
     * registered through a static setter and released again in its own callBack. The scan time so
     * far is kept in scannerTime.
     */
    private void photoBtnClick(View view) {
        if (!startDetect || opCamera)
            return;
        if (getView() != null) {
            CheckBox checkBox = (CheckBox) getView().findViewById(R.id.udcredit_agree_check_box);
            if (checkBox != null && checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked()) {
                opCamera = true;
                closeCamera();
                CameraPortraitActivity.setOnCameraPortraitCallback(callback);
                Intent intent = new Intent(getActivity(), CameraPortraitActivity.class);
                intent.putExtra("isFront", isScanningFront);
                intent.putExtra("camera_sub_title", isScanningFront ? getResources().getString(R.string.super_take_photo_front_tip) : getResources().getString(R.string.super_take_photo_back_tip));
                intent.putExtra("camera_component", 0);
                intent.putExtra("camera_title", isScanningFront ? getResources().getString(R.string.super_photo_front) : getResources().getString(R.string.super_photo_back));
                startActivityForResult(intent, 99);
                scannerTime = scannerStartTime == 0 ? 0 : System.currentTimeMillis() - scannerStartTime;
                scannerStartTime = 0;
            } else {
                ToastUtil.show(mHost, getStringSafely(R.string.super_no_agree), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Handles a manual photo. For the front it decodes the bytes twice: bm goes to face search and
     * upload, bmFront to display. A face is searched in the right half (a 1000x630 image gives
     * Rect(500, 0, 1000, 630)) and accepted only if a second search inside the crop also finds
     * one. Failing that, the search is repeated with a 180 argument, and if both fail the whole
     * image is used as the face.
     */
    private void picFront(byte[] data) {
        try {
            final Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            startDetect = false;
            isManual = true;
            LogEngine.addManualLog(LogBeanFactory.getBodyBean("manual_" + (isScanningFront ? "front" : "back"), LogEnum.LogLevel.I, "isFront", String.valueOf(isScanningFront)), 0);

            if (isScanningFront) {
                bmFront = BitmapFactory.decodeByteArray(data, 0, data.length);
                FaceUtil.init(getActivity());

                int imgWidth = bm.getWidth();
                int imgHeight = bm.getHeight();
                android.graphics.Rect rect = new android.graphics.Rect(imgWidth / 2, 0, imgWidth, imgHeight);
                Bitmap bmFace = FaceUtil.findFaceInBitmap1(bm, rect);
                if (bmFace != null) {
                    Bitmap bmFaceSec = FaceUtil.findFaceInBitmap1(bmFace, new android.graphics.Rect(0, 0, bmFace.getWidth(), bmFace.getHeight()));
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead", "times", "2"), 0);

                    if (bmFaceSec == null) {
                        bmFace = null;
                    }
                }
                if (bmFace == null) {
                    bmFace = FaceUtil.findFaceInBitmap1(bm, 180, rect);
                    if (bmFace != null) {
                        Bitmap bmFaceSec = FaceUtil.findFaceInBitmap1(bmFace, new android.graphics.Rect(0, 0, bmFace.getWidth(), bmFace.getHeight()));
                        LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead", "times", "2"), 0);
                        if (bmFaceSec == null)
                            bmFace = null;
                    }
                }

                if (bmFace == null) {
                    //如果bmFace=null,则发送原图
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead"), 0);
                    bmFace = bm;
                }
                hideAgreeLayout(0);
                ivFront.setImageBitmap(bmFront);
                tvTipLongTime.setVisibility(View.GONE);
                mPresenter.sendFront(bm, bmFace);
            } else {
                // The previous back bitmap is recycled before being replaced, so only the newest
                // capture is kept.
                if (bmBack != null && !bmBack.isRecycled()) {
                    bmBack.recycle();
                }
                bmBack = bm;
                ivBack.setImageBitmap(bmBack);
                tvTipLongTime.setVisibility(View.GONE);
                isScanningFront = false;
                mPresenter.sendBack(bm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs in the camera's preview callback. The counter is raised before the copy, but the
     * detection thread snapshots only under the same lock, so it sees either the old frame or the
     * whole new one. temp is sized from the first frame and reused afterwards.
     */
    private void onPreviewBack(final byte[] data) {
        frameIndex++;
        if (mFirstPreviewFrame) {
            mFirstPreviewFrame = false;
            mFrameOrientation = Configuration.ORIENTATION_PORTRAIT;
            if (scanCallBack != null) {
                scanCallBack.onFirstFrame(mFrameOrientation);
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
     * Picks the threshold for the current level. Levels 0 and 2 use a server score when it is
     * non-zero and otherwise fall back to 29.5 or 25. Any other level uses 45 for listed device
     * models and 29.5 for the rest when there is no score, raises a score of 29.5 or less to 29.5
     * (20 becomes 29.5), and keeps a higher score as it is (40 stays 40). A null component always
     * gives 29.5.
     */
    private void resetFocusScore(float score) {
        if (mOcrComponent == null) {
            MIN_FOCUS_SCORE = CLARITY_NORMAL_LEVEL_VALUE;
        } else if (mOcrComponent.getClarityLevel() == 0) {
            if (score == 0) {
                MIN_FOCUS_SCORE = CLARITY_NORMAL_LEVEL_VALUE;
            } else {
                MIN_FOCUS_SCORE = score;
            }
        } else if (mOcrComponent.getClarityLevel() == 2) {
            if (score == 0) {
                MIN_FOCUS_SCORE = CLARITY_LOW_LEVEL_VALUE;
            } else {
                MIN_FOCUS_SCORE = score;
            }
        } else {
            if (score == 0) {
                if (Arrays.asList(getResources().getStringArray(R.array.super_mobile_model)).contains(Build.MODEL)) {
                    MIN_FOCUS_SCORE = CLARITY_HEIGHT_LEVEL_VALUE;
                } else {
                    MIN_FOCUS_SCORE = CLARITY_NORMAL_LEVEL_VALUE;
                }
            } else if (score <= CLARITY_NORMAL_LEVEL_VALUE) {
                MIN_FOCUS_SCORE = CLARITY_NORMAL_LEVEL_VALUE;
            } else {
                MIN_FOCUS_SCORE = score;
            }
        }
    }

    /**
     * Fills tvText with the current thresholds, scores, exposure values and the time since
     * scannerWaitTime, for on-screen inspection.
     */
    private void show() {
        String levelDesc = "正常";
        if (level == 1) {
            levelDesc = "高阈值";
        }

        if (level == 2) {
            levelDesc = "低阈值";
        }

        StringBuilder text = new StringBuilder();
        text.append("阈值: ").append(MIN_FOCUS_SCORE).append("\n")
                .append("服务端阈值：").append(server_focus_score).append("\t\t")
                .append("清晰度: ").append(dInfo.focusScore).append("\n")
                .append("亮度: ").append(dInfo.brightScore).append("\t\t")
                .append("阈值模式: ").append(levelDesc).append("\n")
                .append("曝光阈值: ").append(targetExposure).append("\t\t")
                .append("曝光值: ").append(dInfo.exposure)
                .append("\n").append("时长：").append(System.currentTimeMillis() - scannerWaitTime);
        tvText.setVisibility(View.VISIBLE);
        tvText.setText(text);
    }

    /**
     * Sends one per-capture record. Manual captures report 0 scores and isScan 0, and scan
     * captures report the scores the listener saved. The scan duration is taken from the timer if
     * it is running, and both timers are cleared afterwards.
     */
    private void addFocusScoreLog(boolean isFront, boolean isSuccess) {
        if (scannerStartTime != 0)
            scannerTime = System.currentTimeMillis() - scannerStartTime;
        Map<String, Object> params = new HashMap<>();
        params.put("model", Build.MODEL);
        params.put("side", isFront ? "front" : "back");
        params.put("focus_score", isManual ? 0f : frameFocusScore);
        params.put("bright_score", !isManual ? frameBrightScore : 0);
        params.put("min_focus_score", MIN_FOCUS_SCORE);
        params.put("recognition_success", isSuccess);
        params.put("level", mOcrComponent.getClarityLevel());
        params.put("sdk_version", "V4.3.LL190509.20190509");
        params.put("scanner_time", scannerTime);
        params.put("isScan", !isManual ? 1 : 0);
        LogEngine.clockOCR(params);
        scannerTime = 0;
        scannerStartTime = 0;
    }

    /**
     * Logs the exposure of the accepted frame to six decimals (0.5 becomes "0.500000"), only for
     * automatic captures with exposure detection on.
     */
    private void addExposureLog() {
        if (mOcrComponent != null && mOcrComponent.isExposureDetection() && !isManual) {
            String s = String.format(Locale.getDefault(), "%.6f", frameExposure);
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("passExposureValue", LogEnum.LogLevel.I, "exposure", s), true);
            ULog.i(TAG, "passExposureValue " + s);
        }
    }

    /**
     * Hooks the detection loop uses to update the UI: edge redraws, card-seen bookkeeping and the
     * first preview frame.
     */
    interface ScanCallBack {
        void onEdgeUpdate(DetectionInfo detectionInfo);

        void onCardDetected(DetectionInfo detectionInfo);

        void onFirstFrame(int mFrameOrientation);
    }


    /**
     * Receives the engine's accepted card. The scores logged later are copied from dInfo rather
     * than from the arguments. The capture message is posted only while detection is enabled, and
     * startDetect is then cleared, so later hits do nothing until a flip or side switch enables it
     * again. cardType 0 is the front and 1 the back.
     */
    OCR.OcrDetListener ocrDetListener = new OCR.OcrDetListener() {

        @Override
        public boolean detSuccess(int result, Bitmap card, Bitmap face, float brightScore, float focusScore, float exposureValue) {
            switch (dInfo.cardType) {
                case 0:
                    frameExposure = dInfo.exposure;
                    frameFocusScore = dInfo.focusScore;
                    frameBrightScore = dInfo.brightScore;
                    dInfo.frontBitmap = card;
                    dInfo.frontFaceBitmap = face;
                    bmFront = card;
                    if (startDetect) {
                        mHandler.sendEmptyMessage(OCR_FRONT);
                    }
                    startDetect = false;
                    break;
                case 1:
                    frameExposure = dInfo.exposure;
                    frameFocusScore = dInfo.focusScore;
                    frameBrightScore = dInfo.brightScore;
                    if (bmBack != null && !bmBack.isRecycled()) {
                        bmBack.recycle();
                    }
                    bmBack = card;
                    if (startDetect) {
                        mHandler.sendEmptyMessage(OCR_BACK);
                    }
                    startDetect = false;
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void detSuccessScore(float brightScore, float focusScore, float exposureValue) {

        }
    };

    /**
     * A manual photo is turned back into bytes and decoded in picFront. A focus pass is queued
     * after 1000 ms, manual logs are sent, and the static registration made in photoBtnClick is
     * released.
     */
    private OnCameraPortraitCallback callback = new OnCameraPortraitCallback() {
        @Override
        public void callBack(Bitmap bitmap) {
            if (bitmap != null) {
                byte[] frame = Utils.bitmap2Bytes(bitmap);
                picFront(frame);
            }
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
            LogEngine.summitManual();
            CameraPortraitActivity.cameraPortraitCallbackRelease();
        }
    };

    /**
     * Receives upload and configuration results from OcrPresenter and turns them into UI changes
     * on this fragment.
     */
    private OcrPresenter.OcrPresenterCallback mPresenterView = new OcrPresenter.OcrPresenterCallback() {
        @Override
        public void onWaiting(boolean isShow) {
            mIbHelp.setEnabled(false);
            mIbHelp.setClickable(false);
            if (isShow) {
                longTimeTask = getLongTask();
                mHandler.postDelayed(longTimeTask, 15000);

                vTips.setVisibility(View.INVISIBLE);
                vDetecting.setVisibility(View.VISIBLE);
            } else {
                mHandler.removeCallbacksAndMessages(null);
                vTips.setVisibility(View.VISIBLE);
                vDetecting.setVisibility(View.INVISIBLE);
            }

        }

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
                mPresenter.setStartTime(0);
                needResetImg = true;
                resetImageView();
            }
            mIbHelp.setEnabled(true);
            mIbHelp.setClickable(true);
            startAnimation();
        }

        @Override
        public void onFrontSend(BaseResponse response) {
            if (isAdded() && isVisible() && isScanningFront) {
                try {
                    if (response.isSuccess()) {
                        vibratePhone();
                        mHost.cancelRightButton(tvRight);
                        addFocusScoreLog(true, true);
                        addExposureLog();
                        switchBackCard();
                        addAgreeLog(0);
                    } else if ("500003".equals(response.getRet_code())) {
                        showTipMessage("410004" + ":" + getStringSafely(R.string.super_detect_failed));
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
                        addFocusScoreLog(true, false);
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

        @Override
        public void onBackSend(BaseResponse response) {
            mIbHelp.setEnabled(true);
            mIbHelp.setClickable(true);
            if (response.isSuccess()) {
                vibratePhone();
                surfaceView.setVisibility(View.INVISIBLE);
                showFloatBack();
                addFocusScoreLog(false, true);
            } else {
                startAnimation();
                resetImageView();
                if (mPresenter.getBackCount() == 3) {
                    showTipsDialog(getStringSafely(R.string.super_scan_back_pls));
                } else if (mPresenter.getBackCount() == 5) {
                    showTipMessage("410003" + ":" + getStringSafely(R.string.super_detect_failed));
                    rescan();
                } else if (response.getRet_code().equals("410006")) {
                    showTipMessage(response.getRet_code() + ":" + response.getRet_msg());
                    rescan();
                } else if ("500003".equals(response.getRet_code())) {
                    showTipMessage("410003" + ":" + getStringSafely(R.string.super_detect_failed));
                    DebugLog.e(response.getRet_msg());
                    rescan();
                } else {
                    showTipMessage(response.getRet_code() + ":" + getStringSafely(R.string.super_detect_failed));
                    rescan();
                }

                if (response != null) {
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg", "identifyFailed", "ret_code", response.getRet_code(), "type", isManual ? "manual" : "ocr"), isScanningFront);
                }
                addFocusScoreLog(false, false);
            }

            hideLongTimeDialog();
        }

        @Override
        public long getExpendTime() {
            return new Date().getTime() - expendTimeStart;
        }

        @Override
        public void onConfigBack(BaseResponse result) {
            try {
                JSONObject jsonObject = new JSONObject(result.toJson());
                String config = jsonObject.optString("configValue");
                long clarityValue = jsonObject.optLong("clarityValue", 0);
                if (!TextUtils.isEmpty(config)) {
                    Integer newConfig = Integer.valueOf(config);
                    if (newConfig != cameraConfig) {
                        cameraConfig = newConfig;
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
                        layoutParams.topMargin = 0;
                        previewFrame.setLayoutParams(layoutParams);
                        boolean reopen = camera != null;
                        closeCamera();
                        if (reopen) {
                            // 按新的相机配置重新打开相机
                            mSurfaceCallback.surfaceCreated(surfaceView.getHolder());
                        }
                        rescan();
                        Utils.saveSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(newConfig));
                        Utils.saveSharedPref(mHost, INVALID_TIME, System.currentTimeMillis());
                    }
                } else {
                    Utils.saveSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfig));
                    Utils.saveSharedPref(mHost, INVALID_TIME, System.currentTimeMillis());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onModelConfig(BaseResponse response) {
            try {
                ULog.i(TAG, "onModelConfig response " + response.toString());
                if (response.isSuccess()) {
                    JSONObject jsonObject = new JSONObject(response.toJson());
                    float focusScore = (float) jsonObject.optDouble("score", 0);
                    server_focus_score = focusScore;
                    Utils.saveSharedPref(mHost, CONFIG_FOCUS_SCORE, server_focus_score);
                    resetFocusScore(focusScore);
                } else {
                    ULog.i(TAG, "onModelConfig response " + response.getRet_msg());
                    resetFocusScore(0);
                }

            } catch (Exception e) {
                e.printStackTrace();
                resetFocusScore(server_focus_score);
            }
        }
    };

    /**
     * Frames are dropped while detection is paused, while the back-side tips dialog is up, or when
     * the data is empty; only accepted frames advance frameIndex.
     */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            if (!startDetect || detectTimeout || data == null || data.length <= 1) {
                return;
            }
            try {
                onPreviewBack(data);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * isRelease is cleared before opening, so the detection loop may request focus again.
     * Destroying the surface closes the camera, and recreating it, or the call from onConfigBack,
     * opens it again.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            ULog.i(TAG, "surfaceCreated ");
            isRelease = false;
            initCamera(surfaceHolder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            ULog.i(TAG, "surfaceDestroyed ");
            closeCamera();
        }
    };

    /**
     * On a successful focus pass the focus lock is cancelled, so the continuous-picture mode set
     * in openCamera takes over again.
     */
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * onEdgeUpdate calls detected() and passes the info to the overlay for redrawing.
     * onCardDetected vibrates and records, once each, that a front or back has been seen.
     */
    ScanCallBack scanCallBack = new ScanCallBack() {
        @Override
        public void onEdgeUpdate(DetectionInfo detectionInfo) {
            detectionInfo.detected();
            mOverlay.setDetectionInfo(detectionInfo);
        }

        @Override
        public void onCardDetected(DetectionInfo detectionInfo) {
            try {
                Vibrator vibrator = (Vibrator) mHost.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATE_PATTERN, -1);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!hasFront && detectionInfo.isHasFront) {
                hasFront = true;
            }
            if (!hasBack && detectionInfo.isHasBack) {
                hasBack = true;
            }
        }

        @Override
        public void onFirstFrame(int orientation) {

        }
    };
}
