/*
 * Drives a bank-card scan screen. It shows a camera preview in a SurfaceView, hands the newest
 * preview frame to an OCRBank engine on a background detection thread, and turns the results into
 * overlay edges, timed tips and an upload through BankPresenter. Frames go from the camera
 * callback into the shared temp buffer under threadLock. The detection thread copies the latest
 * one into dataBuffer and posts Handler messages that the UI thread acts on. The engine's success
 * listener captures the card bitmap and posts OCR_FRONT, which animates a thumbnail and starts the
 * front upload; presenter callbacks then either rescan or finish by requesting camera config.
 * Setup order matters: onCreate starts the engine and thread, surfaceCreated opens the camera and
 * initialises the engine, and onDestroy stops the thread before releasing the engine and the
 * Handler.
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
import com.lorritor.api.OnCameraPortraitCallback;
import com.lorritor.component.OCRBankComponent;
import com.lorritor.BankPresenter;
import com.lorritor.module.BaseResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.DebugLog;
import com.lorritor.util.FormatMessage;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.Size;
import com.lorritor.util.ToastUtil;
import com.lorritor.util.ULog;
import com.lorritor.util.Utils;
import com.lianlian.face.DetectionInfo;
import com.lianlian.face.OCRBank;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements Runnable itself, so the detection loop in run() executes on detectThread, which
 * initSdk creates. That loop shares the fragment's fields with the UI thread and the camera
 * callback.
 */
public class OCRBankFragment extends BaseFragment implements Runnable{

    private static final String TAG = "OCRBankFragment";

    /**
     * Static, so it outlives a single fragment instance. initSdk releases any engine still held
     * from an earlier instance before it creates a new one. onDestroy clears the field, and the
     * detection thread then returns on its next processed frame.
     */
    private static OCRBank mSdk;
    /**
     * Gate read by the preview callback. While it is false, frames are dropped and nothing new
     * reaches the detection thread. A successful detection or a manual capture clears it;
     * resetImageView, agreeChange and onDetectChange set it again.
     */
    private volatile boolean startDetect = true;
    /**
     * Set while the back-side failure dialog is up. It also blocks frames in the preview callback,
     * and only that dialog's OK button clears it, when the back count is 3.
     */
    private volatile boolean detectTimeout = false;
    /**
     * True until showFloatBackPare switches to the back side. It selects tip texts, log flags and
     * the manual-capture title.
     */
    private boolean isScanningFront = true;

    /**
     * Only the first camera failure shows the permission dialog; a later one ends the flow with an
     * error response in initCamera.
     */
    private boolean firstCameraFail = true;

    /**
     * Marks a reset that is still owed. The thumbnail animations' end listeners and resetImageView
     * consume it.
     */
    private boolean needResetImg = false;
    private boolean resetImg = false;

    private boolean isOpenFlashLight;

    private ObjectAnimator rotateAnimator;

    private View vFront;
    private ImageView ivFront;
    private Bitmap bmFront;

    private ImageButton mFlashLight;

    private View vFloat;
    private ImageView ivFloat;

    private TextView tvTipLongTime;
    private Handler mHandler;

    private static final int MSG_AUTO_FOCUS = 1;


    private BankPresenter bankPresenter;
    private CheckBox checkBox;
    private View vDetecting;
    private View vTips;

    /**
     * Set when the manual capture activity is launched and cleared in onResume or when consent is
     * given; it blocks a second launch.
     */
    private boolean opCamera = false;

    private ImageButton mIbHelp;

    /**
     * Handler message codes sent by the detection thread. They only need to differ from
     * MSG_AUTO_FOCUS, OCR_FRONT and OCR_BACK, which share the same switch.
     */
    private final int CardDetected = 98;
    private final int EdgeUpdate = 97;
    private final int ImageToDark = 96;
    private final int ImageToBright = 95;
    private final int InvalidCard = 91;

    private Bitmap bmBack;
    private ImageView ivBack;
    private View vBack;

    private TextView photoBtn;

    /**
     * Vibrator pattern: wait 0 ms, vibrate 70 ms, pause 10 ms, vibrate 40 ms. It is used with
     * repeat index -1, so it plays once.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{0,70,10,40};

    /**
     * True while the current upload came from the manual photo path. Timeout and failure logs
     * record it as the type, and handling OCR_FRONT or OCR_BACK resets it.
     */
    private boolean isManual = false;

    /**
     * Handler codes for the detected-card flow. The engine listener posts OCR_FRONT; OCR_BACK
     * moves the UI to the back side.
     */
    private static final int OCR_FRONT = 10002;
    private static final int OCR_BACK = 10003;

    // 这个是底部背景布局
    private View vBottom;

    // 这个是控制层
    private OverlayView mOverlay;

    private View vDemo;
    private FrameLayout previewFrame;
    private TextView tvRight;

    /**
     * Shared-preferences key that holds cameraConfig as a string. onCreate reads it, and
     * onConfigBack rewrites it when the server value changes.
     */
    private static final String CAMERA_SIZE_CONFIG = "CAMERA_SIZE_CONFIG";

    private TextView tvFrontAndBackTips;
    private TextView tvTakeCardTips;

    /**
     * Stores the component in the arguments bundle under "component", which onCreate reads back. A
     * fragment created any other way has null arguments there.
     */
    public static OCRBankFragment newInstance (OCRBankComponent mOcrComponent) {
        OCRBankFragment mFragment = new OCRBankFragment();
        Bundle mBundle = new Bundle();
        mBundle.putParcelable("component", mOcrComponent);
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    private OCRBankComponent mOcrComponent;

    /**
     * Order matters here. The presenter must exist before initLog. initSdk starts the detection
     * thread before initHandler creates mHandler, which is harmless because the thread does
     * nothing until camera frames arrive. When no preference is stored, cameraConfig stays -1
     * through String.valueOf(cameraConfig).
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOcrComponent = getArguments().getParcelable("component");

        bankPresenter = new BankPresenter(mPresenterView, mHost);
        cameraConfig = Integer.valueOf(Utils.getSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfig)));
        /**
         * Log Init
         */
        bankPresenter.initLog();

        initSdk();
        initHandler();

    }

    /**
     * findView must run before initLayout, because initLayout adds views into previewFrame and
     * uses views that findView looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.udcredit_fragment_ocr_bank, container, false);
        findView(view);
        initLayout();
        return view;
    }

    /**
     * Marks the toolbar to fit system windows and requests insets again, so padding is recomputed
     * after the flag changes. The help-icon animator is built here because mIbHelp exists only
     * after findView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitle(view, getResources().getString(R.string.super_ocr_bank_title));
        view.findViewById(R.id.udcredit_toolbar_ocr_bank).setFitsSystemWindows(true);
        ViewCompat.requestApplyInsets(view.findViewById(R.id.udcredit_toolbar_ocr_bank));
        initAnimation();
    }

    /**
     * Builds an endless, linear 0-to-360 spin of the help button at one turn per 800 ms. Only
     * startAnimation starts it.
     */
    private void initAnimation () {
        rotateAnimator = ObjectAnimator.ofFloat(mIbHelp, "rotation", 0, 360);
        rotateAnimator.setDuration(800);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(Animation.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
    }

    /**
     * Swaps the help icon to its alternate drawable and spins it. The isRunning check keeps a
     * second call from restarting a spin midway.
     */
    public void startAnimation () {
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help_a);
        if (rotateAnimator != null && !rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }

    /**
     * end() jumps the rotation to 360 degrees, which looks the same as 0, before cancel(). The
     * normal icon is restored even when no spin was running.
     */
    public void stopAnimation () {
        if (rotateAnimator != null && rotateAnimator.isStarted()) {
            rotateAnimator.end();
            rotateAnimator.cancel();
        }
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help);
    }

    /**
     * Clears opCamera so the manual photo button works again after returning from
     * CameraPortraitActivity, and stops any help-icon spin.
     */
    @Override
    public void onResume() {
        super.onResume();
        opCamera = false;
        stopAnimation();
    }


    /**
     * Teardown order: turn the loop flag off and join detectThread so no cardDet call is in
     * flight. Then detach the listener and release the engine, but only if onInitCamera
     * initialised it. Only after that is the Handler dropped, so the thread can no longer post to
     * it.
     */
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
        // Clears delayed autofocus, the 15 s long-wait task and any queued detection messages
        // before the Handler reference is dropped.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        bankPresenter.destroy();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Focus threshold passed to cardDet on every frame.
     */
    private static final float MIN_FOCUS_SCORE = 29.5f;
    /**
     * Gap between repeated tips; the first tip uses 3000 ms instead.
     */
    private static final long TIP_SLIP_TIME = 4500L;
    private int cameraOrientation;
    private Size cameraSize;
    private Rect focusRect;
    private volatile boolean isRunning = false;
    private Thread detectThread;
    /**
     * Filled by cardDet on the detection thread and read on the UI thread by the overlay and the
     * upload. agreeChange swaps in a fresh instance.
     */
    private DetectionInfo dInfo;
    /**
     * Time of the last tip, or of the start of the tip timer; 0 means not started. rescan sets it
     * to now, so the next tip waits a full interval.
     */
    private long tipsTime;
    private byte[] temp;
    /**
     * frameIndex counts frames that the preview callback copied into temp. threadIndex holds the
     * count the detection thread last consumed, so threadIndex < frameIndex means a newer frame is
     * waiting.
     */
    private int frameIndex;
    private int threadIndex;
    /**
     * The detection thread's own copy of the latest frame, allocated once at the first frame's
     * length. The engine reads this copy rather than temp, which the preview callback keeps
     * overwriting.
     */
    private byte[] dataBuffer;
    /**
     * Guards copies into and out of temp between the camera callback and the detection thread.
     */
    private final Object threadLock = new Object();

    /**
     * Stays portrait in this class; it is passed to getFrame and reported to onFirstFrame.
     */
    private int mFrameOrientation = Configuration.ORIENTATION_PORTRAIT;

    private Camera camera;
    private SurfaceView surfaceView;
    private TextView surfaceBackground;

    private boolean isFirstTips = true;


    /**
     * Latched true by onCardDetected once the engine reports the front or back side.
     */
    private boolean hasFront = false;
    private boolean hasBack = false;

    /**
     * -1 until a stored preference or a server value replaces it. onConfigBack compares against it
     * to decide whether the camera must be closed.
     */
    private int cameraConfig = -1;
    private boolean demoMoved; // 样图已按取景框移过，重新打开相机时不再累加

    // 检测线程：取最新的预览帧做银行卡检测
    @Override
    public void run() {
        // Polls every 10 ms while idle and processes a frame as soon as frameIndex moves ahead of
        // threadIndex. The loop ends when isRunning turns false, or early when the engine or
        // Handler has been cleared.
        while (isRunning) {
            // Only the newest frame is processed. If frames 5, 6 and 7 arrive while frame 4 is
            // being detected, the next pass copies whatever temp holds (frame 7's bytes) and sets
            // threadIndex to 7, so frames 5 and 6 are skipped.
            if (threadIndex < frameIndex && temp != null) {
                synchronized (threadLock) {
                    if (temp != null && temp.length > 0) {
                        // dataBuffer is sized once from the first frame, so frames are expected to
                        // keep that length for the rest of the session.
                        if (dataBuffer == null) {
                            dataBuffer = new byte[temp.length];
                        }
                        System.arraycopy(temp, 0, dataBuffer, 0, temp.length);
                    }
                    threadIndex = frameIndex;
                }
                // mSdk and mHandler are read into locals once per frame, so onDestroy can null the
                // fields without breaking a frame midway. A null in either one ends the thread by
                // returning from run().
                OCRBank sdk = mSdk;
                if (sdk == null) {
                    return;
                }
                // Frames from a sensor at 270 degrees are turned 180 degrees before detection.
                // Other orientations pass dataBuffer unchanged.
                byte[] frame = cameraOrientation == 270
                        ? rotateYUV420Degree180(dataBuffer, mPreviewWidth, mPreviewHeight) : dataBuffer;
                // cardDet updates dInfo, which the code below reads for edges, light type, focus
                // need and the detected flag. Its boolean result is used only for the invalid-card
                // tip.
                boolean cardDet = sdk.cardDet(frame, mPreviewWidth, mPreviewHeight, dInfo, MIN_FOCUS_SCORE);
                Handler handler = mHandler;
                if (handler == null) {
                    return;
                }
                // EdgeUpdate is posted for every processed frame, so the overlay redraws the
                // current dInfo on the UI thread.
                if (scanCallBack != null) {
                    handler.sendEmptyMessage(EdgeUpdate);
                }
                // Counts the edges found, only for logging. For example, top and left alone give a
                // count of 2.
                if (dInfo.topEdge || dInfo.bottomEdge || dInfo.rightEdge || dInfo.leftEdge) {
                    int edgeCount = 0;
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
                    // Tip throttling: the first tip may come 3000 ms after the timer starts, later
                    // ones 4500 ms apart.
                    long tipInterval = isFirstTips ? 3000L : TIP_SLIP_TIME;
                    // Light type 1 only logs. Any other known light type with no focus need shows
                    // the invalid-card tip, when cardDet returned false and the interval has
                    // passed. Otherwise (light type -1, or focus needed), the first pass only
                    // starts the timer and a later pass past the interval posts the too-dark tip.
                    if (dInfo.lightType == 1) {
                        ULog.i("light is normal ");
                    } else if (dInfo.lightType != -1 && !dInfo.isNeedFocus) {
                        if (!cardDet) {
                            // Example: with tipsTime 0 the tip fires at once. With tipsTime set
                            // 2000 ms ago and isFirstTips false, 2000 < 4500, so nothing is sent.
                            if (tipsTime == 0L || System.currentTimeMillis() - tipsTime >= tipInterval) {
                                isFirstTips = false;
                                tipsTime = System.currentTimeMillis();
                                handler.sendEmptyMessage(InvalidCard);
                            } else if (tipsTime == 0L) {
                                tipsTime = System.currentTimeMillis();
                            }
                        }
                    } else if (tipsTime != 0L && System.currentTimeMillis() - tipsTime >= tipInterval) {
                        isFirstTips = false;
                        tipsTime = System.currentTimeMillis();
                        handler.sendEmptyMessage(ImageToDark);
                    } else if (tipsTime == 0L) {
                        tipsTime = System.currentTimeMillis();
                    }
                }
                // Asks for focus on the square computed in setCameraParameter whenever the engine
                // flags that focus is needed.
                if (dInfo.isNeedFocus) {
                    focusOnRect(camera, focusRect);
                }
                // Skips the sleep so the next frame is checked straight away; the 10 ms sleep only
                // runs when no new frame is waiting.
                continue;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 前置摄像头画面旋转 180 度（NV21）
    private static byte[] rotateYUV420Degree180(byte[] data, int width, int height) {
        // NV21 holds width*height luma bytes followed by width*height/2 interleaved chroma bytes.
        // A 180-degree turn reverses the luma bytes and reverses the order of the chroma pairs,
        // keeping the byte order inside each pair. Example with width 4 and height 2: frameSize 8,
        // total 12. Luma bytes 7..0 fill out[0..7], then pair (10,11) goes to out[8..9] and pair
        // (8,9) to out[10..11]. A new array is allocated on each call.
        int frameSize = width * height;
        int total = frameSize * 3 / 2;
        byte[] out = new byte[total];
        int index = 0;
        for (int i = frameSize - 1; i >= 0; i--) {
            out[index++] = data[i];
        }
        for (int i = total - 1; i >= frameSize; i -= 2) {
            out[index++] = data[i - 1];
            out[index++] = data[i];
        }
        return out;
    }

    /**
     * Releases and drops any engine still held in the static field, then creates a new engine and
     * DetectionInfo and starts the detection thread. The display rotation read here is the only
     * value of the rotation field, later used to orient the camera. The engine's init call waits
     * for onInitCamera.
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
        mSdk = new OCRBank();
        dInfo = new DetectionInfo();
        isRunning = true;
        detectThread = new Thread(this);
        detectThread.start();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    /**
     * Receives the photo from CameraPortraitActivity. A non-null bitmap is turned into bytes and
     * passed to picFront. In every case autofocus is queued 1 s later, the manual log batch is
     * submitted and the activity's static callback is released.
     */
    private OnCameraPortraitCallback callback = new OnCameraPortraitCallback() {
        @Override
        public void callBack(Bitmap bitmap) {
            if(bitmap != null){
                byte[] datas = Utils.bitmap2Bytes(bitmap);
                picFront(datas);
            }
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
            LogEngine.summitManual();
            CameraPortraitActivity.cameraPortraitCallbackRelease();
        }
    };

    private int rotation;

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // The no-argument Handler binds to the looper of the creating thread, which is the main
        // thread in onCreate. Detection-thread messages therefore become UI work here.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Queued 1500 ms after the camera opens and 1000 ms after a manual capture.
                    // Exceptions from autoFocus are printed and ignored.
                    case MSG_AUTO_FOCUS:
                        if(camera!=null) {
                            try {
                                camera.autoFocus(mAutoFocusCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case CardDetected:
                        scanCallBack.onCardDetected(dInfo);
                        break;
                    case EdgeUpdate:
                        scanCallBack.onEdgeUpdate(dInfo);
                        break;
                    case ImageToBright:
                        Log.e("OcrFragment", "ImageTo:图片过亮");
                        break;
                    // The too-dark tip shows only while detection is active, so a message queued
                    // just before detection paused does not appear.
                    case ImageToDark:
                        if (startDetect) {
                            showTipMessage(getStringSafely(R.string.super_to_dark));
                        }
                        break;
                    case InvalidCard:
                        if (isScanningFront) {
                            showTipMessage(getStringSafely(R.string.super_ocr_bank_first));
                        } else {
                            showTipMessage(getStringSafely(R.string.super_ocr_bank_second));
                        }
                        break;
                    // Sent by detSuccess once per recognition. It hides the consent layout,
                    // animates the captured front into its thumbnail and uploads the bitmap kept
                    // in dInfo.frontBitmap.
                    case OCR_FRONT:
                        hideAgreeLayout(12);
                        showFloatFront();
                        isManual = false;
                        bankPresenter.uploadFront(dInfo.frontBitmap);
                        break;
                    // Switches the screen to back-side scanning and animates bmBack into its slot.
                    case OCR_BACK:
                        showFloatBackPare();
                        isManual = false;
                        break;
                }
            }
        };
    }

    /**
     * True only between onInitCamera and a release, so release() is never called on an engine
     * whose init did not run.
     */
    public boolean isOcrInitialize = false;

    /**
     * Shows bmBack in the floating view and sets isScanningFront to false. It then posts the move
     * into the back thumbnail, so the animation runs after this message, once the visibility
     * change has been handled.
     */
    private void showFloatBackPare () {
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
     * Makes detSuccess capture only the first hit per upload. The upload result callbacks clear
     * it.
     */
    public boolean isRecognition = false;

    OCRBank.OcrDetListener ocrDetListener = new OCRBank.OcrDetListener() {
        // Called by the engine with the detected card image. Detection stops at once. Two bitmaps
        // are made with Bitmap.createBitmap, one uploaded through dInfo and one shown on screen,
        // and OCR_FRONT moves the rest onto the UI thread. The engine always receives true.
        @Override
        public boolean detSuccess(Bitmap bitmap, float brightScore, float focusScore, float exposureValue) {
            startDetect = false;
            if (!isRecognition) {
                isRecognition = true;
                dInfo.frontBitmap = Bitmap.createBitmap(bitmap);
                bmFront = Bitmap.createBitmap(bitmap);
                mHandler.sendEmptyMessage(OCR_FRONT);
            }
            return true;
        }

        @Override
        public void detSuccessScore(float brightScore, float focusScore, float exposureValue) {

        }
    };



    /**
     * Looks up every view the rest of the class uses, wires the help, manual-photo and flashlight
     * buttons, and builds the manual button's label. It must run before initLayout and
     * initAnimation, which use previewFrame and mIbHelp.
     */
    private void findView(View view) {
        previewFrame = (FrameLayout) view.findViewById(R.id.udcredit_preview_bank);



        tvFrontAndBackTips = (TextView) view.findViewById(R.id.udcredit_tv_front_back_tips_bank);
        tvTakeCardTips = (TextView) view.findViewById(R.id.udcredit_tv_take_card_tips_bank);

        vFront = view.findViewById(R.id.udcredit_layout_front_bank);
        vBack = view.findViewById(R.id.udcredit_layout_back_bank);

        ivFront = (ImageView) view.findViewById(R.id.udcredit_image_front_bank);


        vTips = view.findViewById(R.id.udcredit_layout_tips_bank);
        vDetecting = view.findViewById(R.id.udcredit_layout_detecting_bank);


        vBottom = view.findViewById(R.id.udcredit_layout_bottom_bank);

        vFloat = view.findViewById(R.id.udcredit_layout_float_bank);

        tvTipLongTime = (TextView) view.findViewById(R.id.udcredit_tv_tip_long_time_bank);
        ivFloat = (ImageView) view.findViewById(R.id.udcredit_image_float_bank);
        ivBack = (ImageView) view.findViewById(R.id.udcredit_image_back_bank);

        vDemo = view.findViewById(R.id.udcredit_tv_demo_bank);
        tvRight = (TextView) view.findViewById(R.id.udcredit_toolbar_tv_right);

        checkBox = (CheckBox) view.findViewById(R.id.udcredit_agree_check_box);
        mIbHelp = (ImageButton) view.findViewById(R.id.udcredit_toolbar_ib_right);

        mIbHelp.setVisibility(View.VISIBLE);
        // The hardware layer lets the spin animation be drawn from a cached layer; onDestroyView
        // sets it back to none.
        mIbHelp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mIbHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHelp();
            }
        });

        photoBtn = (TextView) view.findViewById(R.id.udcredit_photo_btn_bank);
        photoBtn.setOnClickListener((v) ->
                photoBtnClick(v)
        );


        mFlashLight = (ImageButton) view.findViewById(R.id.udcredit_ib_flash_light_bank);
        mFlashLight.setOnClickListener((v) ->
                openFlashLight()
        );
        int color = ActivityCompat.getColor(getActivity(), R.color.ocr_manual_buttonTitleColor);
        String strEmergency = getResources().getString(R.string.super_emergency);
        SpannableString spanEmergency = new SpannableString(strEmergency);
        // Colours the label from just after the first full-width question mark to the end. With no
        // such mark, indexOf returns -1, so the span starts at 0 and covers the whole string.
        spanEmergency.setSpan(new ForegroundColorSpan(color), strEmergency.indexOf("？") + 1, strEmergency.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        photoBtn.setText(spanEmergency);
        // Tells the host that the consent layout is shown and initialised before showAgree builds
        // it.
        mHost.setShowAgree(true);
        mHost.isInitAgree = true;
        showAgree(view);
    }

    /**
     * Toggles the stored flag and the icon first, even when no camera is open, so the button state
     * persists. The camera switches to torch or off only when that mode is listed as supported.
     * closeCamera relies on this toggle to turn the torch off.
     */
    private void openFlashLight () {
        isOpenFlashLight = !isOpenFlashLight;
        mFlashLight.setImageResource(isOpenFlashLight ? R.drawable.udcredit_ic_flashlight_on : R.drawable.udcredit_ic_flashlight_off);
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        ULog.i(TAG, "flashModes " + flashModes);
        if (flashModes == null) {
            return;
        }

        if (isOpenFlashLight) {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            }

        } else {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        }

    }

    /**
     * Appends the current epoch milliseconds as a query value, so each opened help URL differs,
     * and shows the page in WebActivity with the help title.
     */
    private void gotoHelp () {
        String urlHelp = "https://static.ocrhelp.example/help/ocrHelpCenter.html?time=" + new Date().getTime();
        startActivity(WebActivity.getIntent(getActivity(), urlHelp, getResources().getString(R.string.super_help_title)));
    }

    /**
     * Camera lifetime follows the surface: creation opens and configures the camera, destruction
     * closes it, and size changes are ignored.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            initCamera(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            closeCamera();
        }
    };


    /**
     * Stacks three full-size children in previewFrame: the camera SurfaceView, a grey text view
     * used as the no-consent cover, and the OverlayView that draws the guide and edges. Because
     * the surface callback is added here, the camera opens only once the surface exists. The
     * manual-entry right button and the photo button appear only when the component enables manual
     * OCR.
     */
    private void initLayout() {
        surfaceView = new SurfaceView(getActivity());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(lp);
        previewFrame.addView(surfaceView, surfaceView.getLayoutParams());

        surfaceBackground = new TextView(mHost);
        surfaceBackground.setTextColor(Color.WHITE);
        surfaceBackground.setGravity(Gravity.CENTER_HORIZONTAL);
        surfaceBackground.setBackgroundColor(Color.parseColor("#8a8a8a"));
        surfaceBackground.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceBackground.setLayoutParams(lp);
        previewFrame.addView(surfaceBackground, surfaceBackground.getLayoutParams());

        mOverlay = new OverlayView(getActivity(), null);
        mOverlay.useBlackBackground();
        mOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewFrame.addView(mOverlay);

        surfaceView.getHolder().addCallback(mSurfaceCallback);
        showTipFlip(getString(R.string.super_take_card, getString(R.string.super_ocr_bank_front)));

        tvTakeCardTips.setVisibility(View.INVISIBLE);
        vBack.setVisibility(View.VISIBLE);


        if (mOcrComponent.isManualOCR()) {
            mHost.setRightButton(tvRight, getStringSafely(R.string.super_card_manual), 0, new SuperActivity.OnRightClickListener() {
                @Override
                public void click() {
                    mHost.showCardManual(bankPresenter.getCardManualData());
                }
            });
        } else {
            mHost.setRightButton(tvRight, "", 0, null);
        }

        photoBtn.setVisibility(mOcrComponent.isManualOCR() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Builds the task that onWaiting schedules 15 s into an upload. It resets the presenter start
     * time, cancels the request, shows the timeout dialog and spins the help icon. The mHost check
     * skips all of this once the host is gone.
     */
    private Runnable getLongTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (mHost != null) {
                    bankPresenter.setStartTime(0);
                    bankPresenter.cancelRequest();
                    showLongTimeDialog(getStringSafely(R.string.super_long_time_tip));
                    startAnimation();
                }
            }
        };
    }

    private AlertDialog timeoutDialog;

    /**
     * Shows a non-cancelable dialog with two ways out: rescan resumes detection and restarts the
     * tip timer, and the other finishes the host activity. The help button is re-enabled before
     * the host check, so it works even when no dialog can be shown.
     */
    private void showLongTimeDialog(String message) {
        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);
        if (mHost == null) {
            return;
        }
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("timeout", LogEnum.LogLevel.I, "msg", "time_out", "type", isManual ? "manual" : "ocr"), isScanningFront);
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(message);

        builder.setPositiveButton(getStringSafely(R.string.super_rescan),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        vDetecting.setVisibility(View.INVISIBLE);
                        vTips.setVisibility(View.VISIBLE);
                        resetImageView();
                        rescan();
                    }
                });

        builder.setNegativeButton(getStringSafely(R.string.super_do_next_time),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        mHost.finish();
                    }
                });
        timeoutDialog = builder.show();
    }

    public void hideLongTimeDialog() {
        if (timeoutDialog != null) {
            if (timeoutDialog.isShowing()) {
                timeoutDialog.dismiss();
            }
        }
    }

    /**
     * Loads bmFront into the hidden floating view and posts the shrink-and-move into the front
     * thumbnail.
     */
    private void showFloatFront() {
        vFloat.setVisibility(View.INVISIBLE);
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
     * Scale is the target height over the floating image height. Because scaling happens around
     * the view centre, the X shift subtracts half the width lost. Example: a 600 by 400 floating
     * image and a 100-high target give scale 0.25, so transX = vFront.left - ivFloat.left -
     * 600*0.75/2, which subtracts 225. transY is integer-divided before it becomes a float.
     */
    private void showFrontAnimator(final ImageView iv) {
        float scaleValue = iv.getHeight() * 1.0f / ivFloat.getHeight();
        float transX = vFront.getLeft() - ivFloat.getLeft() - ivFloat.getWidth() * (1.0f - scaleValue) / 2;
        float transY = (vFloat.getHeight() + vFront.getHeight()) / 2;
        ViewPropertyAnimator animator = vFloat.animate().translationX(transX).translationY(transY).scaleX(scaleValue).scaleY(scaleValue);
        animator.setDuration(300);
        // On end, the thumbnail takes the bitmap, and the floating view is hidden and reset to
        // identity so the next capture starts from its laid-out place. expendTimeStart is stamped
        // for getExpendTime, and a deferred reset now runs.
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                iv.setImageBitmap(bmFront);
                ivFloat.destroyDrawingCache();
                vFloat.setVisibility(View.INVISIBLE);
                vFloat.setScaleX(1.0f);
                vFloat.setScaleY(1.0f);
                vFloat.setTranslationX(0.0f);
                vFloat.setTranslationY(0.0f);
                if (getActivity() != null) {
                    expendTimeStart = new Date().getTime();
                    if (needResetImg) {
                        resetImageView();
                    }
                }
            }
        });
        animator.start();
    }


    /**
     * Stays 0 until the first front animation ends, so getExpendTime called before then returns
     * the current epoch milliseconds.
     */
    private long expendTimeStart = 0;
    /**
     * Counts openCamera permission requests; only the first one includes READ_PHONE_STATE.
     */
    private int permissionTimes = 0;


    /**
     * Clears all pending Handler work, including autofocus and the long-wait task, then asks the
     * presenter for camera config; the answer arrives in onConfigBack.
     */
    private void showFloatBack() {
        tvTipLongTime.setVisibility(View.GONE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        bankPresenter.configCameraRequest();
    }

    /**
     * Restarts the tip timer and treats later tips as repeats, so the next tip needs a full 4500
     * ms from now.
     */
    private void rescan() {
        isFirstTips = false;
        tipsTime = System.currentTimeMillis();
    }

    /**
     * Shown only while the fragment is attached. Setting detectTimeout drops preview frames until
     * OK is pressed. On OK, a back count of 3 clears the flag and rescans, a count of 5 finishes
     * the host, and any other count leaves detection blocked.
     */
    private void showTipsDialog(String message) {
        if (isAdded()) {
            detectTimeout = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
            builder.setCancelable(false);
            builder.setTitle(message);
            builder.setPositiveButton(getStringSafely(R.string.super_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (bankPresenter.getBackCount() == 3) {
                                detectTimeout = false;
                                dialog.cancel();
                                vDetecting.setVisibility(View.INVISIBLE);
                                vTips.setVisibility(View.VISIBLE);
                                rescan();
                            } else if (bankPresenter.getBackCount() == 5) {
                                mHost.finish();
                            }
                        }
                    });
            builder.show();
        }
    }

    /**
     * Opens and configures the camera, then queues the first autofocus 1500 ms later. Any
     * exception closes the camera and is logged. The first failure asks for the camera permission
     * again; a later one shows a failure toast and returns an AUTHORITY_FAILD response to the
     * host.
     */
    void initCamera(SurfaceHolder holder) {
        try {
            openCamera(holder);
            setCameraParameter(rotation);
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1500);

        } catch (Exception e) {
            closeCamera();
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("cameraError", LogEnum.LogLevel.I, "msg", e.getMessage(),
                    "isFirst", String.valueOf(firstCameraFail)), 1, isScanningFront);
            e.printStackTrace();
            if (firstCameraFail) {
                firstCameraFail = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                ToastUtil.show(getActivity(), "启动相机失败，请重启手机再试", Toast.LENGTH_SHORT);
                BaseResponse responseBack = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(-1, responseBack.toJson());
            }
        }
    }


    /**
     * Requests the needed permissions first and stops when the helper returns true;
     * onPermissionSucceed then re-enters initCamera. A camera that is already open is left as it
     * is.
     */
    private void openCamera(SurfaceHolder holder) throws Exception{
        boolean rst;
        if(permissionTimes == 0) {
            permissionTimes++;
            rst = PermissionTool.requestPermission(this, new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            }, PERMISSION_REQUEST_CODE);
        } else {
            rst = PermissionTool.requestPermission(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            }, PERMISSION_REQUEST_CODE);
        }
        if(rst){
            return;
        }
        if (camera == null) {
            holder.setKeepScreenOn(true);
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            camera = Utils.openCamera(false, cameraInfo);

            // A null camera or a failed isHasPermission check becomes an exception, so
            // initCamera's failure path handles it.
            if (camera != null && isHasPermission(camera)) {
            } else {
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
            // Display orientation is the sensor orientation minus the display rotation, wrapped
            // into 0..359. Example: sensor 90 with ROTATION_90 gives (90 - 90 + 360) % 360 = 0;
            // with ROTATION_0 it gives 90. This local shadows the rotation field.
            final int rotation = (cameraInfo.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(rotation);

            Camera.Parameters parameters = camera.getParameters();
            // Uses the largest 4:3 preview size, continuous-picture focus, auto white balance and
            // no zoom.
            Camera.Size previewSize = getPreviewSize(parameters);
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            parameters.setZoom(0);
            camera.setParameters(parameters);

            // Preview dimensions are in sensor (landscape) terms; setCameraParameter and the
            // detection thread read them.
            mPreviewWidth = previewSize.width;
            mPreviewHeight = previewSize.height;
            cameraSize = new Size(previewSize.width, previewSize.height);
            cameraOrientation = cameraInfo.orientation;

            camera.setPreviewCallback(mPreviewCallback);
            parameters = camera.getParameters();
            int previewFormat = parameters.getPreviewFormat();
            // Bytes per pixel come from integer division, so a 12-bit format such as NV21 yields 1
            // and the buffer is width*height*3 bytes. For example, 1280 by 960 gives 3,686,400
            // bytes.
            int bpp = ImageFormat.getBitsPerPixel(previewFormat) / 8;
            byte[] buffer = new byte[previewSize.width * previewSize.height * bpp * 3];

            camera.setParameters(parameters);
            camera.addCallbackBuffer(buffer);
            // The engine gets its init and listener before the preview starts, so no frame reaches
            // cardDet before init.
            onInitCamera();
            camera.startPreview();

        }
    }

    /**
     * Initialises the engine with the activity, attaches the detection listener and records that a
     * release is now needed.
     */
    void onInitCamera() {
        mSdk.init(getActivity());
        mSdk.setOcrDetListener(ocrDetListener);
        isOcrInitialize = true;
    }


    /**
     * Returns at once when openCamera did not finish, for example while a permission request is
     * pending. Otherwise it sizes the preview from the surface width: width 1080 with a 1280 by
     * 960 preview gives 1080*1280/960 = 1440. It then sets the detection region, shifts the sample
     * image once, derives the guide frame and a 200-pixel focus square, and restarts the preview.
     */
    void setCameraParameter(int rotation) {
        if (cameraSize == null) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        lp.height = (surfaceView.getWidth() * cameraSize.width / cameraSize.height);
        surfaceView.setLayoutParams(lp);
        surfaceBackground.setLayoutParams(lp);

        if (mOverlay != null) {
            // Region in preview pixels. With a 960-high preview, roiY = 48 + 70 = 118, the width
            // is 960 and the height is 624.
            int roiY = (int) (mPreviewHeight * 0.05) + 70;
            int roiX = 0;
            int roiWidth = mPreviewHeight;
            int roiHeight = (int) (mPreviewHeight * 0.65);
            mSdk.setRoi(roiX, roiY, roiWidth, roiHeight);


            int cameraLayoutHeight =lp.height;


            // Three quarters down the preview, mapped into layout pixels and made relative to the
            // bottom panel. With bottom 720, layout height 1440 and preview width 1280,
            // 720*1440/1280 = 810; then vBottom.getTop() is subtracted and 70 added.
            int bottom = mPreviewHeight * 3 /  4;


            int refreshTop = (int) (bottom * cameraLayoutHeight / mPreviewWidth - vBottom.getTop());


            refreshTop += 70;
            LinearLayout.LayoutParams demoParams = (LinearLayout.LayoutParams) vDemo.getLayoutParams();
            // demoMoved keeps the margin from shrinking again each time the camera reopens.
            if (!demoMoved) {
                demoMoved = true;
                demoParams.topMargin = demoParams.topMargin - refreshTop;
            }
            vDemo.setLayoutParams(demoParams);


            mOverlay.setCameraPreviewRect(new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom()));
            Rect rect = new Rect();

            // getFrame fills rect with the guide frame in view pixels for this layout.
            mSdk.getFrame(cameraLayoutHeight, surfaceView.getWidth(), mPreviewWidth, mPreviewHeight, mFrameOrientation, rect);
            if (focusRect == null) {
                focusRect = new Rect();
            }
            // The frame centre is scaled by previewHeight over the view width into preview pixels,
            // and a 200 by 200 square around it becomes the focus area. Example: centre (540, 700)
            // with 960/1080 gives (480, 622) and a square from (380, 522) to (580, 722).
            int left = rect.centerX() * mPreviewHeight / surfaceView.getWidth();
            int top = rect.centerY() * mPreviewHeight / surfaceView.getWidth();
            focusRect.left = left - 100;
            focusRect.top = top - 100;
            focusRect.right = left + 100;
            focusRect.bottom = top + 100;
            mOverlay.setGuideAndRotation(rect, rotation);
            // Pushes the no-consent text about five twelfths of the way down the guide frame.
            surfaceBackground.setPadding(0, rect.top + rect.height() * 5 / 12, 0, 0);
        }
        camera.startPreview();

        disagree(checkBox);
    }


    /**
     * Runs for each preview frame. Frames are dropped while detection is paused or the
     * back-failure dialog is up. Copy errors are printed and ignored, so one bad frame does not
     * stop later ones.
     */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            if (startDetect && !detectTimeout) {
                if (bytes != null && bytes.length > 1) {
                    try {
                        onPreviewBack(bytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * After a successful focus the focus run is cancelled, handing control back to the continuous
     * focus mode set in openCamera.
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
     * Turns the torch off through openFlashLight, so the stored flag and icon also reset, then
     * clears the callbacks, stops the preview and releases the camera. The finally block releases
     * and nulls the camera even if an earlier call threw, so openCamera finds null and opens a new
     * one.
     */
    void closeCamera() {

        try {
            if (camera != null) {

                //闪光灯灯灭
                if (isOpenFlashLight) {
                    openFlashLight();
                }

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
     * Sorts supported sizes widest first and returns the first exact 4:3 size (width*3 ==
     * height*4). Example: 1920x1080 fails (5760 vs 4320) and 1280x960 passes (3840 vs 3840). With
     * no match, the camera's current preview size is used. The sort reorders the list returned by
     * the parameters.
     */
    protected Camera.Size getPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return o2.width - o1.width;
            }
        });
        for (Camera.Size size : sizes) {
            if (size.width * 3 == size.height * 4) {
                return size;
            }
        }
        return parameters.getPreviewSize();
    }

    /**
     * Re-enables help, then posts the text into the tip view after 1 ms and hides it again 1500 ms
     * after it appears.
     */
    private void showTipMessage(String tipText) {
        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);

        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvTipLongTime.setText(tipText);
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
     * After 10 s, shows the long-time hint for 3 s, but only if the back side is being scanned and
     * no tip is visible at that moment.
     */
    private void showTipLongTimeBack() {
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isScanningFront && !tvTipLongTime.isShown()) {
                    tvTipLongTime.setText(R.string.super_tip_long_time);
                    tvTipLongTime.setVisibility(View.VISIBLE);
                    tvTipLongTime.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvTipLongTime.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
            }
        }, 10000);
    }

    private void showTipFlip(String msg) {
        tvTakeCardTips.setText(msg);
    }

    /**
     * Re-runs the full camera setup once permissions are granted.
     */
    @Override
    public void onPermissionSucceed() {
        initCamera(surfaceView.getHolder());
    }

    /**
     * Plays VIBRATE_PATTERN once. Any failure, such as a SecurityException, is printed and
     * ignored.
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
     * Detaches bitmaps from the image views before recycling them, so no view is left drawing a
     * recycled bitmap. Every held bitmap is then recycled and nulled before the view hierarchy
     * goes away.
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
     * Mirrors the consent state onto the checkbox and the detection gate. Agreeing records the
     * time, allows the photo button again and reveals the live preview with its hint. Withdrawing
     * covers the preview with the no-consent text and swaps in a fresh DetectionInfo, so the
     * overlay stops drawing old edges.
     */
    @Override
    public void agreeChange(boolean flag) {
        checkBox.setChecked(flag);
        this.startDetect = flag;

        if (flag) {
            agreeCurrentTime = System.currentTimeMillis();
            opCamera = false;
            tvTakeCardTips.setVisibility(View.VISIBLE);
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            surfaceBackground.setVisibility(View.INVISIBLE);
            if (isScanningFront) {
                showTipFlip(getString(R.string.super_take_card, getString(R.string.super_ocr_bank_front)));
            } else {
                showTipFlip(getString(R.string.super_take_card,getString(R.string.super_ocr_bank_front)));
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
     * Receives Handler messages on the UI thread. Edge updates go to the overlay, and a detected
     * card vibrates and latches which sides were seen.
     */
    private ScanCallBack scanCallBack = new ScanCallBack() {

        @Override
        public void onFirstFrame(int orientation) {

        }

        @Override
        public void onEdgeUpdate(DetectionInfo dInfo) {
            mOverlay.setDetectionInfo(dInfo);
        }

        @Override
        public void onCardDetected(DetectionInfo dInfo) {

            try {
                Vibrator vibrator = (Vibrator) mHost.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATE_PATTERN, -1);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!hasFront && dInfo.isHasFront ) {
                hasFront = true;
            }
            if (!hasBack && dInfo.isHasBack ) {
                hasBack = true;
            }
        }
    };

    /**
     * Runs on the camera callback thread. It bumps frameIndex, reports the first frame once, and
     * copies the frame into temp under threadLock. temp is allocated on the first frame and
     * reused, and because both sides copy under the lock, the detection thread reads one complete
     * frame.
     */
    private void onPreviewBack(byte[] data) {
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
     * While resetImg is set, the reset is only remembered in needResetImg. Otherwise detection
     * resumes, and a remembered reset also restarts the tip timer.
     */
    private void resetImageView() {
        if (resetImg) {
            needResetImg = true;
            return;
        }
        startDetect = true;
        if (needResetImg) {
            needResetImg = false;
            rescan();
        }
    }

    private boolean mFirstPreviewFrame = true;

    /**
     * Lets the base fragment pause or resume detection directly.
     */
    @Override
    public void onDetectChange(boolean isStartDetect) {
        super.onDetectChange(isStartDetect);
        this.startDetect = isStartDetect;
    }

    /**
     * Presenter callbacks. The upload results clear isRecognition and re-enable the help button,
     * so the next detection can be captured.
     */
    private BankPresenter.PresenterView mPresenterView = new BankPresenter.PresenterView() {
        // Showing the waiting state schedules the 15 s long-wait task on mHandler. Hiding it
        // clears every callback and message on mHandler, which cancels that task and also any
        // queued autofocus or tip message.
        @Override
        public void onWaiting(boolean isShow) {
            mIbHelp.setEnabled(false);
            mIbHelp.setClickable(false);
            if (isShow) {
                Runnable task = getLongTask();
                mHandler.postDelayed(task, 15 * 1000);
                vTips.setVisibility(View.INVISIBLE);
                vDetecting.setVisibility(View.VISIBLE);
            } else {
                mHandler.removeCallbacksAndMessages(null);
                vTips.setVisibility(View.VISIBLE);
                vDetecting.setVisibility(View.INVISIBLE);
            }
        }

        // Code 900002 is formatted with the super_net_error text; any other response is formatted
        // as it is, and a null response shows no tip. Detection then resumes through the
        // needResetImg path, which also restarts the tip timer.
        @Override
        public void onUploadFailed(BaseResponse response) {
            if (isAdded()) {
                if (response != null)
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("uploadFailed", LogEnum.LogLevel.W, "msg", response.getRet_msg(), "ret_code", response.getRet_code()), isScanningFront);
                if (response != null && response.getRet_code().equals("900002")) {
                    showTipMessage(FormatMessage.getInstance().formatMessage("900002", getStringSafely(R.string.super_net_error)));
                } else if (response != null) {
                    showTipMessage(FormatMessage.getInstance().formatMessage(response));
                }

                bankPresenter.setStartTime(0);
                needResetImg = true;
                resetImageView();
            }
            isRecognition = false;
            mIbHelp.setEnabled(true);
            mIbHelp.setClickable(true);
            startAnimation();
        }

        // Acts only while the fragment is added, visible and still on the front side. Success
        // vibrates, removes the right button and ends through finishOCR. A failure shows a coded
        // tip (500003 is shown as 410004), spins the help icon, restarts the tip timer, logs and
        // resumes detection.
        @Override
        public void onFrontSend(BaseResponse response) {
            //判断当前fragment是否被add && visible
            if (isAdded() && isVisible()) {
                try {
                    if (isScanningFront) {
                        if (response.isSuccess()) {
                            vibratePhone();
                            mHost.cancelRightButton(tvRight);
                            finishOCR();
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
                        // The timeout dialog is hidden whatever the result.
                        hideLongTimeDialog();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared even when the fragment is not visible, so a later detection is not held
            // back.
            isRecognition = false;
            mIbHelp.setEnabled(true);
            mIbHelp.setClickable(true);
        }

        // Success hides the preview and asks for camera config. Failure resumes detection and
        // picks one tip: back count 3 opens the blocking dialog and 5 shows a fixed 410003 tip.
        // Otherwise 410006 shows the server message, 500003 maps to 410003, and other codes show
        // their own code.
        @Override
        public void onBackSend(BaseResponse response) {
            isRecognition = false;
            mIbHelp.setEnabled(true);
            mIbHelp.setClickable(true);
            if (response.isSuccess()) {
                vibratePhone();
                surfaceView.setVisibility(View.INVISIBLE);
                showFloatBack();
            } else {
                startAnimation();
                resetImageView();

                if (bankPresenter.getBackCount() == 3) {
                    showTipsDialog(getStringSafely(R.string.super_ocr_bank_second_failed));
                } else if (bankPresenter.getBackCount() == 5) {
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

        // Milliseconds since the front thumbnail animation last ended.
        @Override
        public long getExpendTime() {
            return new Date().getTime() - expendTimeStart;
        }

        // Reads configValue from the response JSON. An empty value changes nothing, and a missing
        // key or non-numeric value throws and is ignored. A different value resets the preview's
        // top margin, closes the camera, restarts the tip timer and is saved for the next
        // onCreate. Example: stored -1 and a response of "2" closes the camera; a second "2" does
        // nothing.
        @Override
        public void onConfigBack(BaseResponse response) {
            try {
                JSONObject obj = new JSONObject(response.toJson());
                String value = obj.getString("configValue");
                if(!TextUtils.isEmpty(value)){
                    Integer newConfig = Integer.valueOf(value);
                    // The Integer is unboxed against the int field, so this compares numbers.
                    if(newConfig != cameraConfig){
                        cameraConfig = newConfig;

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
                        params.topMargin = 0;
                        previewFrame.setLayoutParams(params);

                        closeCamera();
                        rescan();
                        Utils.saveSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(newConfig));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Uses the same geometry as showFrontAnimator but targets vBack's slot, with vFront's height
     * for the vertical move. On end only a deferred reset runs; expendTimeStart is left alone.
     */
    private void showBackAnimator(final ImageView iv) {
        float scaleValue = iv.getHeight() * 1.0f / ivFloat.getHeight();
        float transX = vBack.getLeft() - ivFloat.getLeft() - ivFloat.getWidth() * (1.0f - scaleValue) / 2;
        float transY = (vFloat.getHeight() + vFront.getHeight()) / 2;
        ViewPropertyAnimator animator = vFloat.animate().translationX(transX).translationY(transY).scaleX(scaleValue).scaleY(scaleValue);
        animator.setDuration(300);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                iv.setImageBitmap(bmBack);
                ivFloat.destroyDrawingCache();
                vFloat.setVisibility(View.INVISIBLE);
                vFloat.setScaleX(1.0f);
                vFloat.setScaleY(1.0f);
                vFloat.setTranslationX(0.0f);
                vFloat.setTranslationY(0.0f);
                if (getActivity() != null && needResetImg) {
                    resetImageView();
                }
            }
        });
        animator.start();
    }

    /**
     * Guards: detection must be active, no manual capture may be in progress and the view must
     * exist. The consent checkbox must also be visible and checked, or a toast is shown. opCamera
     * blocks repeated taps until onResume clears it. The live camera is closed before launch,
     * since this Camera API lets only one client hold a camera, and the photo comes back through
     * the static callback.
     */
    private void photoBtnClick(View v){
        if(!startDetect || opCamera || getView() == null){
            return;
        }
        CheckBox box = (CheckBox)getView().findViewById(R.id.udcredit_agree_check_box);
        if(box == null || box.getVisibility() != View.VISIBLE || !box.isChecked()){
            ToastUtil.show(mHost, getStringSafely(R.string.super_no_agree), Toast.LENGTH_SHORT);
            return;
        }
        opCamera = true;
        closeCamera();
        CameraPortraitActivity.setOnCameraPortraitCallback(callback);
        Intent intent = new Intent(getActivity(), CameraPortraitActivity.class);
        intent.putExtra("isFront",isScanningFront);
        intent.putExtra("camera_component", 12);
        intent.putExtra("camera_sub_title", getResources().getString(R.string.super_bank_photo_tip));
        intent.putExtra("camera_title", isScanningFront?getResources().getString(R.string.super_bank_front):getResources().getString(R.string.super_bank_back));
        startActivityForResult(intent,99);
    }

    /**
     * Decodes the bytes twice: b goes to the upload and bmFront to the thumbnail. Detection stops
     * and the manual flag and log are set for either side, but only the front side updates the UI
     * and uploads. Exceptions are printed and ignored.
     */
    private void picFront(byte[] bytes){
        try {
            Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            startDetect = false;
            isManual = true;
            LogEngine.addManualLog(LogBeanFactory.getBodyBean("manual_"+ (isScanningFront?"front":"back"), LogEnum.LogLevel.I,"isFront", String.valueOf(isScanningFront)), 0);
            if(isScanningFront){
                //显示正面
                bmFront = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                hideAgreeLayout(12);
                ivFront.setImageBitmap(bmFront);
                tvTipLongTime.setVisibility(View.GONE);
                //上传正面
                bankPresenter.uploadFront(b);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Ends front scanning: hides the preview, clears pending Handler work and asks for camera
     * config, which is answered in onConfigBack.
     */
    private void finishOCR(){
        surfaceView.setVisibility(View.INVISIBLE);
        tvTipLongTime.setVisibility(View.GONE);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // 调用 presenter 中的 configCameraRequest，来获取config
        bankPresenter.configCameraRequest();
    }

    /**
     * onFirstFrame is called from the camera callback thread in onPreviewBack; the edge and card
     * callbacks arrive through Handler messages on the UI thread.
     */
    interface ScanCallBack {
        void onFirstFrame(int orientation);

        void onEdgeUpdate(DetectionInfo dInfo);

        void onCardDetected(DetectionInfo dInfo);
    }

}
