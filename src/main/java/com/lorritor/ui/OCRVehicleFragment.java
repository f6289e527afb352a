/*
 * Runs a camera scan of both sides of a vehicle licence, front first, then uploads each captured
 * image. The camera callback copies each preview frame into a shared buffer under a lock. A
 * background thread started in onCreate polls for newer frames, passes them to the static
 * detection engine, and posts messages to a main-thread Handler for overlay redraws, lighting and
 * invalid-card tips, and captures. When the engine listener reports a capture, the image is
 * uploaded through the uploader, whose listener callbacks move on to the back side, finish, or
 * rescan. A manual-photo path through a separate activity feeds the same upload calls, and flags
 * such as startDetect, detectTimeout, isScanningFront and the frame counters are shared across the
 * camera, detection and UI threads.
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
import android.text.SpannableString;
import android.text.Spanned;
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
import com.lorritor.VehicleLicenseUploader;
import com.lorritor.api.OnCameraPortraitCallback;
import com.lorritor.component.OCRVehicleComponent;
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
import com.lianlian.face.OCRVehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements Runnable so that run() can serve as the detection loop; initSdk hands the fragment
 * itself to a new Thread.
 */
public class OCRVehicleFragment extends BaseFragment implements Runnable {
    /**
     * Message codes posted from the engine listener to mHandler once a front or back image has
     * been captured; they share the handler's switch with MSG_AUTO_FOCUS and the 91–98 codes
     * below.
     */
    private static final int OCR_FRONT = 10002;
    private static final int OCR_BACK = 10003;
    /**
     * Threshold passed to cardDet on every processed frame.
     */
    private static final float MIN_FOCUS_SCORE = 29.5f;

    private static final String TAG = "OCRVehicleFragment";
    private ImageView ivFront, ivFloat, ivBack;
    private ImageButton mIbHelp;
    private ObjectAnimator rotateAnimator;
    private TextView photoBtn;

    private OCRVehicleComponent mOcrComponent;
    private SurfaceView surfaceView;
    private FrameLayout previewFrame;//包含Surfaceview 和TextView 和 OverlayView
    private TextView surfaceBackground;
    private TextView tvFrontAndBackTips, tvTakeCardTips;
    private View vFront, vBack, vTips, vDetecting, vBottom, vFloat, vDemo;
    /**
     * Kept so hideLongTimeDialog can dismiss the timeout dialog when an upload answer arrives
     * after the 15-second task has fired.
     */
    private AlertDialog timeoutDialog;
    private TextView tvRight, tvTipLongTime;
    /**
     * Draws the guide frame and the detected edges over the preview; it is fed through
     * setDetectionInfo and setGuideAndRotation.
     */
    private OverlayView mOverlay;
    /**
     * Set by openCamera and reset to null by closeCamera; callers such as the handler and
     * triggerAutoFocus check for null before using it.
     */
    private Camera camera;
    private CheckBox checkBox;

    // 识别引擎，使用前需要先初始化
    private static OCRVehicle mSdk;

    // 自动对焦属性
    private long focusStartedAt;
    /**
     * Built lazily on the first triggerAutoFocus call from cardCenterX and reused afterwards, so a
     * later change to cardCenterX does not move it.
     */
    private Rect focusRect;
    /**
     * Volatile because the autofocus callback sets it and the detection thread reads it in
     * triggerAutoFocus; it starts true so the first trigger is allowed.
     */
    private volatile boolean focusCompleted = true;

    // 检测结果
    private DetectionInfo dInfo;

    // 状态变量
    private volatile boolean startDetect = true;
    // 为 true 时不再处理预览帧
    private volatile boolean detectTimeout = false;
    /**
     * Chooses the engine type (0 front, 1 back), which thumbnail resetImageView flips, and which
     * tip texts are shown; it is set to false by switchBackCard, showFloatBackPare and the back
     * branch of picFront.
     */
    private boolean isScanningFront = true; // 当前是否使用正面
    /**
     * The first camera failure shows the permission dialog; any later failure ends the flow
     * through optionBack.
     */
    private boolean firstCameraFail = true;
    /**
     * needResetImg asks for a reset or rescan once a running float or flip animation ends;
     * resetImg is true while resetImageAnimation runs.
     */
    private boolean needResetImg = false;
    private boolean resetImg = false;
    private boolean mFirstPreviewFrame = true;

    /**
     * Captured images shown in the thumbnails; bmBack is recycled before it is replaced, and both
     * are recycled in onDestroyView.
     */
    private Bitmap bmFront, bmBack;

    // handler 消息常量
    private static final int MSG_AUTO_FOCUS = 1;

    /**
     * Created in onCreate and set to null in onDestroy; the detection loop returns as soon as it
     * sees null.
     */
    private Handler mHandler;

    private VehicleLicenseUploader vehiclePresenter;

    /**
     * Loop flag for run(); set true in initSdk and false in onDestroy, which then joins the
     * thread.
     */
    private volatile boolean isRunning = false;
    private Thread detectThread;

    /**
     * Vibration pattern in milliseconds: 0 delay, 70 on, 10 off, 40 on; it is played once because
     * the repeat index passed is -1.
     */
    private static final long[] VIBRATE_PATTERN = {
            0, 70, 10, 40
    };
    private Size cameraSize;
    private boolean isFirstTips = true;

    /**
     * Minimum gap between repeated detection tips; the first tip uses a 3000 ms gap instead.
     */
    private static final long TIP_SLIP_TIME = 4500;
    /**
     * Time of the last tip, or 0 when no tip timer has started yet.
     */
    private long tipsTime;
    /**
     * Latched true by onCardDetected once dInfo reports that side.
     */
    private boolean hasFront = false;
    private boolean hasBack = false;
    //----------------------------------------------------------------
    // 从主线程和相机线程传递数据到 cardDet 线程的共享变量
    private int cameraOrientation;

    /**
     * 是否手动上传
     */
    private boolean isManual = false;
    /**
     * Blocks a second launch of the manual photo activity; cleared in onResume and when the
     * agreement box is checked.
     */
    private boolean opCamera = false;

    //------------------------------------------
    private final int CardDetected = 98;
    /**
     * Handler codes for detection events; each is handled in the switch in initHandler.
     */
    private final int EdgeUpdate = 97;
    private final int ImageToDark = 96;
    private final int ImageToBright = 95;
    private final int InvalidCard = 91;


    /**
     * temp holds the latest frame written by the camera callback, and dataBuffer is the detection
     * thread's private copy; each is allocated once, at the size of the first frame.
     */
    private byte[] temp;
    private byte[] dataBuffer;
    /**
     * Guards temp and the handover of threadIndex, so a frame is never copied while it is being
     * overwritten.
     */
    private final Object threadLock = new Object();
    /**
     * frameIndex counts frames received and threadIndex the count already consumed; the thread
     * works only while threadIndex < frameIndex.
     */
    private int threadIndex;
    private int frameIndex;
    private int mFrameOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Counts openCamera calls that reach the permission step; only the first request includes the
     * phone-state permission.
     */
    private int permissionTimes;

    public OCRVehicleFragment() {
        threadIndex = 0;
        frameIndex = 0;
        permissionTimes = 0;
    }

    /**
     * The component travels as a Parcelable argument under "component", so it survives fragment
     * recreation; onCreate reads it back with the same key.
     */
    public static OCRVehicleFragment newInstance(OCRVehicleComponent component) {
        OCRVehicleFragment fragment = new OCRVehicleFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("component", component);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Order matters: the component and the uploader are needed later by initLayout, and the stored
     * camera config is read before queryConfig, whose answer arrives in onConfigBack and is
     * compared against it. initSdk starts the detection thread before initHandler runs, but the
     * thread cannot reach the handler until a preview frame exists.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOcrComponent = getArguments().getParcelable("component");
        vehiclePresenter = new VehicleLicenseUploader(mPresenterView, mHost);

        // The stored value is kept as a string; with nothing stored, the current default of -1 is
        // written back unchanged.
        cameraConfig = Integer.valueOf(Utils.getSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfig)));
        vehiclePresenter.queryConfig();

        initSdk();
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findView must run before initLayout, because initLayout adds children to previewFrame
        // and uses tvTakeCardTips, vBack and photoBtn.
        View view = inflater.inflate(R.layout.udcredit_fragment_ocr_vehicle, container, false);
        findView(view);
        initLayout();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is set to fit system windows and insets are re-requested so that the change
        // applies to an already created view.
        initTitle(view, getResources().getString(R.string.super_ocr_vehicle_title));
        view.findViewById(R.id.udcredit_toolbar_ocr_vehicle).setFitsSystemWindows(true);
        ViewCompat.requestApplyInsets(view.findViewById(R.id.udcredit_toolbar_ocr_vehicle));
        initAnimation();
    }

    /**
     * Builds a spin of the help button: one full turn every 800 ms, linear, restarting without end
     * until stopAnimation ends it.
     */
    private void initAnimation() {
        rotateAnimator = ObjectAnimator.ofFloat(mIbHelp, "rotation", 0f, 360f);
        rotateAnimator.setDuration(800);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
    }

    /**
     * 开始耗时动画
     */
    public void startAnimation() {
        // Swaps the help icon first, then starts the spin only if it is not already running, so
        // repeated calls do not restart it.
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help_a);
        if (rotateAnimator != null && !rotateAnimator.isRunning())
            rotateAnimator.start();
    }

    /**
     * 结束耗时动画
     */
    public void stopAnimation() {
        // end() jumps to the final angle of 360, which looks the same as 0, before cancel(), so
        // the icon does not stop at a tilt.
        if (rotateAnimator != null && rotateAnimator.isStarted()) {
            rotateAnimator.end();
            rotateAnimator.cancel();
        }
        mIbHelp.setImageResource(R.drawable.udcredit_ic_ocr_help);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the manual photo button work again after returning from the photo activity.
        opCamera = false;
        stopAnimation(); //避免旋转动画卡住
    }

    @Override
    public void onDestroy() {
        // Shutdown order: flush logs, stop the loop, wait for the detection thread, then release
        // the engine and clear the handler, so no cardDet call or message post can hit a released
        // object.
        ToastUtil.cancel();
        LogEngine.addOcrLog(LogBeanFactory.
                getBodyBean("finish", LogEnum.LogLevel.I, "msg",
                        "finish"), isScanningFront);
        LogEngine.summitOcr();
        // Ends both the inner sleep loop and the outer loop of run().
        isRunning = false;
        try {
            detectThread.join(); // 检测线程停下后再释放引擎与 Handler
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The engine is static; its listener is cleared first, and release runs only if
        // onInitCamera completed an init.
        if (mSdk != null) {
            mSdk.setOcrDetListener(null);
            if (isOcrInitialize) {
                mSdk.release();
                isOcrInitialize = false;
            }
            mSdk = null;
        }
        // Drops pending messages and runnables, including a scheduled long-wait task and delayed
        // autofocus messages, before the handler becomes null.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        vehiclePresenter.invalidateRequest();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Set by onInitCamera after the engine init; guards release in initSdk and onDestroy.
     */
    public boolean isOcrInitialize = false;
    public boolean isRecognition = false;

    /**
     * Detection loop on the worker thread: wait for a fresh frame, copy it out under the lock, run
     * cardDet, then post UI work through mHandler. It returns when isRunning turns false or when
     * the engine or the handler has been cleared.
     */
    @Override
    public void run() {
        boolean cardFound = false;
        while (isRunning) {
            // Polls every 10 ms until a frame newer than the last one consumed exists; temp is
            // null until the first preview frame.
            while (isRunning && (threadIndex >= frameIndex || temp == null)) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (isRunning) {
                // The copy happens under threadLock, so the camera callback cannot overwrite temp
                // halfway through it.
                synchronized (threadLock) {
                    if (null != temp && temp.length > 0) {
                        if (dataBuffer == null) {
                            dataBuffer = new byte[temp.length];
                        }
                        System.arraycopy(temp, 0, dataBuffer, 0, temp.length);
                    }
                    // Marks every frame so far as consumed. Frames that arrived during the last
                    // cardDet call are skipped: with threadIndex 4 and frameIndex 7, only the
                    // contents of frame 7 are processed.
                    threadIndex = frameIndex;
                }
            } else {
                return;
            }

            // onDestroy clears the static engine; this check ends the thread instead of calling
            // into a released engine.
            if (mSdk == null) {
                return;
            }
            byte[] bytes = dataBuffer;
            // For a sensor mounted at 270 degrees, the frame is turned 180 degrees so the engine
            // gets the same layout as for 90 (270 + 180 = 450, which is 90 mod 360).
            if (cameraOrientation == 270) {
                bytes = rotateYUV420Degree180(bytes, mPreviewWidth, mPreviewHeight);
            }
            // The result fields (edges, lightType, isNeedFocus, cardType) are read from dInfo
            // after the call; the boolean return drives only the invalid-card tip below.
            cardFound = mSdk.cardDet(bytes, mPreviewWidth, mPreviewHeight, dInfo, MIN_FOCUS_SCORE);

            if (mHandler == null) {
                return;
            }
            // scanCallBack is assigned at construction, so every processed frame posts an overlay
            // redraw to the main thread.
            if (null != scanCallBack) {
                mHandler.sendEmptyMessage(EdgeUpdate);
            }

            // Logs how many of the four edges were found; for example, top and left found gives
            // count 2.
            if (dInfo.topEdge || dInfo.bottomEdge || dInfo.rightEdge || dInfo.leftEdge) {
                int count = 0;
                if (dInfo.topEdge)
                    count++;
                if (dInfo.bottomEdge)
                    count++;
                if (dInfo.rightEdge)
                    count++;
                if (dInfo.leftEdge)
                    count++;
                LogEngine.addOcrLog(LogBeanFactory.
                        getBodyBean("hasEdge", LogEnum.LogLevel.I, "count", "" +
                                count), true, isScanningFront);
            }

            // Tips are considered only when dInfo reports a detection, which the log records as
            // allEdge.
            if (dInfo.detected()) {
                LogEngine.addOcrLog(LogBeanFactory.
                        getBodyBean("allEdge", LogEnum.LogLevel.I, "msg", "allEdge"), true, isScanningFront);
                LogEngine.summitOcr();
                //1 normal
                long tipInterval = TIP_SLIP_TIME;
                if (isFirstTips) {
                    tipInterval = 3 * 1000;
                }
                // lightType 1 means normal light and shows no tip; -1 or a focus request leads to
                // the dark-image tip.
                if (dInfo.lightType == 1) {
                    ULog.i("light is normal");
                } else if (dInfo.lightType == -1 || dInfo.isNeedFocus) {
                    if (tipsTime != 0 && System.currentTimeMillis() - tipsTime >= tipInterval) {
                        isFirstTips = false;
                        tipsTime = System.currentTimeMillis();
                        mHandler.sendEmptyMessage(ImageToDark);
                    } else if (tipsTime == 0) {
                        tipsTime = System.currentTimeMillis();
                    }
                } else if (!cardFound) {
                    // Once the timer is running, InvalidCard is sent at most once per interval and
                    // restarts the timer.
                    if (tipsTime != 0) {
                        if (System.currentTimeMillis() - tipsTime >= tipInterval) {
                            isFirstTips = false;
                            tipsTime = System.currentTimeMillis();
                            mHandler.sendEmptyMessage(InvalidCard);
                        } else if (tipsTime == 0) {
                            tipsTime = System.currentTimeMillis();
                        }
                    } else {
                        // With no timer running yet, the invalid-card tip is shown at once and the
                        // timer starts from now.
                        isFirstTips = false;
                        tipsTime = System.currentTimeMillis();
                        mHandler.sendEmptyMessage(InvalidCard);
                    }
                }

            }

            // The request is rate-limited inside triggerAutoFocus, so calling it on every frame is
            // harmless.
            if (dInfo.isNeedFocus) {
                triggerAutoFocus();
            }
        }
    }

    /**
     * 车辆扫描 旋转180度
     *
     * @param input  初始化 byte[] mPreview 数据
     * @param width
     * @param heigth
     * @return
     */
    private static byte[] rotateYUV420Degree180(byte[] input, int width, int heigth) {
        // The output has the same size as a 4:2:0 frame: a luma plane of width*height bytes
        // followed by half as many interleaved chroma bytes. A new array is allocated on each call
        // and the input is left untouched.
        byte[] output = new byte[width * heigth * 3 / 2];
        int i = 0;
        int count = 0;
        // Reverses the luma plane, so the last pixel becomes the first, which is a 180-degree turn
        // for a row-major image.
        for (i = width * heigth - 1; i >= 0; i--) {
            output[count] = input[i];
            count++;
        }

        // Walks the chroma pairs from the end, copying each pair in its original order so the two
        // channels are not swapped. Example for 4x2: luma ends at index 7, and output[8..11]
        // receives input[10], input[11], input[8], input[9].
        for (i = width * heigth * 3 / 2 - 1; i >= width * heigth; i -= 2) {
            output[count] = input[i - 1];
            output[count + 1] = input[i];
            count += 2;
        }
        return output;
    }

    // 交换回调
    interface ScanCallBack {
        /**
         * Bridges detection events to the UI; onEdgeUpdate is invoked from the handler, and
         * onFirstFrame from onPreviewBack on the camera callback.
         */
        void onFirstFrame(int orientation);

        void onCardDetected(DetectionInfo dInfo);

        void onEdgeUpdate(DetectionInfo dInfo);
    }

    /**
     * Engine callback for a completed capture. startDetect works as a one-shot latch: the first
     * success sets it false, so further callbacks are ignored until a reset animation,
     * switchBackCard or agreeChange turns it back on.
     */
    OCRVehicle.OcrDetListener ocrDetListener = new OCRVehicle.OcrDetListener() {

        @Override
        public boolean detSuccess(int type, Bitmap vehicleBitmap,
                                  Bitmap faceBitmap, float brightScore, float focusScore, float exposureValue) {
            // cardType 0 is the front side and 1 the back; any other value is ignored.
            switch (dInfo.cardType) {
                case 0:
                    if (startDetect) {
                        startDetect = false;
                        // Copies are taken with Bitmap.createBitmap before posting OCR_FRONT, and
                        // the UI work happens later on the main thread through the handler.
                        dInfo.frontBitmap = Bitmap.createBitmap(vehicleBitmap);
                        dInfo.frontFaceBitmap = Bitmap.createBitmap(faceBitmap);
                        bmFront = Bitmap.createBitmap(vehicleBitmap);
                        mHandler.sendEmptyMessage(OCR_FRONT);
                    }
                    break;
                case 1:
                    if (startDetect) {
                        startDetect = false;
                        // The previous back image is recycled before the reference is replaced.
                        if (bmBack != null && !bmBack.isRecycled()) {
                            bmBack.recycle();
                        }
                        bmBack = Bitmap.createBitmap(vehicleBitmap);
                        mHandler.sendEmptyMessage(OCR_BACK);
                    }
                    break;
            }
            return true;
        }

        @Override
        public void detSuccessScore(float brightScore, float focusScore, float exposureValue) {
        }
    };

    /**
     * Created on the thread that runs onCreate, so messages from the detection thread and the
     * listener are handled on that thread's looper.
     */
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // autoFocus can throw a RuntimeException; the failure is only printed and the
                    // scan goes on.
                    case MSG_AUTO_FOCUS:
                        if (camera != null) {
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
                    // EdgeUpdate redraws the overlay from the shared dInfo on the main thread.
                    case EdgeUpdate:
                        scanCallBack.onEdgeUpdate(dInfo);
                        break;
                    // The agreement area is hidden, the capture floats into the front thumbnail,
                    // and the engine's front bitmap is uploaded; isManual false marks the logs as
                    // automatic.
                    case OCR_FRONT:
                        hideAgreeLayout(11);
                        showFloatFront();
                        isManual = false;
                        vehiclePresenter.uploadFront(dInfo.frontBitmap);
                        break;
                    // Shows the floating back image and uploads bmBack; the answer arrives in
                    // onBackSend.
                    case OCR_BACK:
                        showFloatBackPare();
                        isManual = false;
                        vehiclePresenter.uploadBack(bmBack);
                        break;
                    // The lighting tip is suppressed while detection is paused, for example during
                    // an upload.
                    case ImageToDark:
                        // 提示图片略暗，调整光线
                        if (startDetect)
                            showTipMessage(getStringSafely(R.string.super_to_dark));
                        break;
                    case ImageToBright:
                        // 提示图片略亮
                        Log.e("OcrFragment", "ImageTo:图片过亮");
                        break;
                    // The tip text depends on which side is being scanned.
                    case InvalidCard:
                        //OCR_TIP
                        if (isScanningFront) {
                            showTipMessage(getStringSafely(R.string.super_ocr_vehicle_first));
                        } else {
                            showTipMessage(getStringSafely(R.string.super_ocr_vehicle_second));
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    // 初始化OCR
    private void initSdk() {
        // The engine is static, so an instance left from an earlier fragment is released here
        // before a new one is created.
        if (mSdk != null) {
            if (isOcrInitialize) {
                mSdk.release();
                isOcrInitialize = false;
            }
            mSdk = null;
        }

        // Display rotation is read once here; openCamera uses it to compute the preview display
        // orientation.
        rotation = getActivity()
                .getWindowManager()
                .getDefaultDisplay()
                .getRotation();
        // Only construction happens here; init and listener registration wait until onInitCamera,
        // after the camera opens.
        mSdk = new OCRVehicle();
        dInfo = new DetectionInfo();

        //初始化线程等待cards循环检测
        isRunning = true;
        // The worker waits in run() until the first preview frame arrives.
        detectThread = new Thread(this);
        detectThread.start();
        LogEngine.addOcrLog(LogBeanFactory.
                getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }



    private void findView(View view) {
        previewFrame = (FrameLayout) view.findViewById(R.id.udcredit_preview_vehicle);
        tvFrontAndBackTips = (TextView) view.findViewById(R.id.udcredit_tv_front_back_tips_vehicle);
        tvTakeCardTips = (TextView) view.findViewById(R.id.udcredit_tv_take_card_tips_vehicle);
        vFront = view.findViewById(R.id.udcredit_layout_front_vehicle);
        vBack = view.findViewById(R.id.udcredit_layout_back_vehicle);
        ivFront = (ImageView) view.findViewById(R.id.udcredit_image_front_vehicle);
        vTips = view.findViewById(R.id.udcredit_layout_tips_vehicle);
        vDetecting = view.findViewById(R.id.udcredit_layout_detecting_vehicle);
        vBottom = view.findViewById(R.id.udcredit_layout_bottom_vehicle);
        vFloat = view.findViewById(R.id.udcredit_layout_float_vehicle);
        tvTipLongTime = (TextView) view.findViewById(R.id.udcredit_tv_tip_long_time_vehicle);
        ivFloat = (ImageView) view.findViewById(R.id.udcredit_image_float_vehicle);
        ivBack = (ImageView) view.findViewById(R.id.udcredit_image_back_vehicle);
        vDemo = view.findViewById(R.id.udcredit_tv_demo_vehicle);
        tvRight = (TextView) view.findViewById(R.id.udcredit_toolbar_tv_right);

        checkBox = (CheckBox) view.findViewById(R.id.udcredit_agree_check_box);

        // A hardware layer keeps the constant rotation of the help button cheap to redraw;
        // onDestroyView removes it.
        mIbHelp = (ImageButton) view.findViewById(R.id.udcredit_toolbar_ib_right);
        mIbHelp.setVisibility(View.VISIBLE);
        mIbHelp.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mIbHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoHelp();
            }
        });

        photoBtn = (TextView) view.findViewById(R.id.udcredit_photo_btn_vehicle);
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoBtnClick();
            }
        });
        // Colours the text after the full-width question mark up to the end. If the mark is
        // missing, indexOf returns -1, the start becomes 0, and the whole text is coloured.
        int mColorLink = ActivityCompat.getColor(getActivity(), R.color.ocr_manual_buttonTitleColor);
        String tipStr = getResources().getString(R.string.super_emergency);
        SpannableString spannableString = new SpannableString(tipStr);
        spannableString.setSpan(new ForegroundColorSpan(mColorLink), tipStr.indexOf("？") + 1, tipStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        photoBtn.setText(spannableString);

        // Marks the agreement UI as shown and initialised on the host before showAgree builds it.
        mHost.setShowAgree(true);
        mHost.isInitAgree = true;
        tvTakeCardTips.setVisibility(View.INVISIBLE);

        showAgree(view);
    }

    private void gotoHelp() {
        // The current time in milliseconds is appended as a query value, so every help-page
        // request URL differs.
        String url = "https://static.help-center.example/id/ocrHelpCenter.html?time=" + new Date().getTime();
        startActivity(WebActivity.getIntent(getActivity(), url, getResources().getString(R.string.super_help_title)));
    }

    private void initLayout() {
        surfaceView = new SurfaceView(getActivity());
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Children are stacked in add order: the SurfaceView, then the grey text cover, then the
        // overlay on top.
        previewFrame.addView(surfaceView, surfaceView.getLayoutParams());

        surfaceBackground = new TextView(mHost);
        surfaceBackground.setTextColor(Color.WHITE);
        surfaceBackground.setGravity(Gravity.CENTER_HORIZONTAL);
        surfaceBackground.setBackgroundColor(Color.parseColor("#8a8a8a"));
        surfaceBackground.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        surfaceBackground.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The grey cover hides the preview and shows the not-agreed text until agreeChange hides
        // it.
        previewFrame.addView(surfaceBackground, surfaceBackground.getLayoutParams());

        mOverlay = new OverlayView(getActivity(), null);
        mOverlay.useBlackBackground();
        mOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewFrame.addView(mOverlay);
        // The camera opens only once the surface exists; surfaceCreated calls initCamera and
        // surfaceDestroyed closes it.
        surfaceView.getHolder().addCallback(mSurfaceCallback);

        showTipFlip(getString(R.string.super_take_card, getString(R.string.super_ocr_vehicle_front)));
        tvTakeCardTips.setVisibility(View.INVISIBLE);
        vBack.setVisibility(View.VISIBLE);
        // The manual-entry button and the photo button appear only when the component allows
        // manual OCR.
        if (mOcrComponent.isManualOCR()) {
            mHost.setRightButton(tvRight, getStringSafely(R.string.super_card_manual), 0, new SuperActivity.OnRightClickListener() {
                @Override
                public void click() {
                    //跳转到手动页面
                    mHost.showCardManual(vehiclePresenter.getResultText());
                }
            });
        } else {
            mHost.setRightButton(tvRight, "", 0, null);
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        photoBtn.setVisibility(mOcrComponent.isManualOCR() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Posted 15 s after onWaiting(true). If the upload has not answered by then, it resets the
     * request token, cancels the upload, and offers the rescan dialog.
     */
    private Runnable getLongTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (mHost != null) {
                    vehiclePresenter.setRequestToken(0);
                    vehiclePresenter.cancelUpload();
                    showLongTimeDialog(getStringSafely(R.string.super_long_time_tip));
                    startAnimation();
                }
            }
        };
    }

    /**
     * Re-enables the help button that onWaiting disabled. The dialog cannot be cancelled, so the
     * user must choose between rescan and leaving.
     */
    private void showLongTimeDialog(String title) {
        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);
        if (mHost == null) {
            return;
        }
        LogEngine.addOcrLog(LogBeanFactory.
                getBodyBean("timeout", LogEnum.LogLevel.I, "msg",
                        "time_out", "type", isManual ? "manual" : "ocr"), isScanningFront);
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setPositiveButton(getStringSafely(R.string.super_rescan), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rescan restores the tip panel, flips the current thumbnail back to its sample
                // image, and resets the engine type and tip timer.
                dialog.cancel();
                vDetecting.setVisibility(View.INVISIBLE);
                vTips.setVisibility(View.VISIBLE); //重扫时tip显示
                //重置loading图标
                resetImageView();
                rescan();
            }
        });
        builder.setNegativeButton(getStringSafely(R.string.super_do_next_time), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Choosing to do it later closes the host activity.
                mHost.finish();
            }
        });
        timeoutDialog = builder.show();
    }

    /**
     * Safe to call when no dialog was ever built or the dialog was already closed.
     */
    public void hideLongTimeDialog() {
        if (timeoutDialog != null && timeoutDialog.isShowing()) {
            timeoutDialog.dismiss();
        }
    }

    /**
     * The capture first appears full size in the float layer; post() waits for layout so that the
     * sizes read in showFrontAnimator are real.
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
     * Shrinks the float layer onto the front thumbnail over 300 ms. Example: a thumbnail 100 high
     * and a float 400 high give scale 0.25; with a float 600 wide, scaling about the centre pulls
     * each side in by 600*0.75/2 = 225, which the x offset subtracts so the left edges line up.
     */
    private void showFrontAnimator(final ImageView imageView) {
        float scale = imageView.getHeight() * 1.0f / ivFloat.getHeight();
        float transX = vFront.getLeft() - ivFloat.getLeft() - (ivFloat.getWidth() * (1.0f - scale) / 2.0f);
        // The two heights are added and halved in integer arithmetic before the float conversion.
        float transY = (vFloat.getHeight() + vFront.getHeight()) / 2;
        ViewPropertyAnimator animator = vFloat.animate().translationX(transX).translationY(transY).scaleX(scale).scaleY(scale);
        animator.setDuration(300);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // At the end the thumbnail gets the image, and the float layer is hidden and reset
                // to identity scale and translation, so its next use starts from full size.
                imageView.setImageBitmap(bmFront);

                ivFloat.destroyDrawingCache();
                vFloat.setVisibility(View.INVISIBLE);
                vFloat.setScaleX(1.0f);
                vFloat.setScaleY(1.0f);
                vFloat.setTranslationX(0.0f);
                vFloat.setTranslationY(0.0f);

                if (getActivity() == null) {
                    return;
                }
                // Start time for getExpendTime, taken only when the activity is still attached.
                expendTimeStart = new Date().getTime();

                // Applies a reset that was requested while this animation was running.
                if (needResetImg) {
                    resetImageView();
                }
            }
        });
        animator.start();
    }

    private long expendTimeStart = 0;

    private void showFloatBack() {
        tvTipLongTime.setVisibility(View.GONE);
        // Clears all handler messages, including a pending long-wait task, before the final
        // submit.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        vehiclePresenter.submitResult();
    }

    private void rescan() {
        // After a rescan, the next tip waits the full 4500 ms from now.
        isFirstTips = false;
        isRecognition = false;//重扫时isRecognition状态为false
        tipsTime = System.currentTimeMillis();
        // Tells the engine which side to look for; it does not re-enable startDetect.
        mSdk.setType(!isScanningFront ? 1 : 0);
    }

    /**
     * The field initializer runs before the constructor body, so the listener already exists when
     * onCreate hands it to the uploader.
     */
    private VehicleLicenseUploader.VehicleUploadListener mPresenterView = new VehicleLicenseUploader.VehicleUploadListener() {
        @Override
        public void onWaiting(boolean isWaiting) {
            mIbHelp.setEnabled(false);
            mIbHelp.setClickable(false);
            // While waiting, a 15 s timeout task is scheduled and the detecting panel replaces the
            // tips; when waiting ends, every handler message and callback is cleared, which also
            // drops pending autofocus messages.
            if (isWaiting) {
                Runnable longTask = getLongTask();
                mHandler.postDelayed(longTask, 15000);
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
                if (response != null)
                    LogEngine.addOcrLog(LogBeanFactory.
                            getBodyBean("uploadFailed", LogEnum.LogLevel.W, "msg", response.getRet_msg(), "ret_code", response.getRet_code()), isScanningFront);
                // A null response shows no tip. Code 900002 gets a generic network message; other
                // codes use their formatted message.
                if (response != null && response.getRet_code().equals("900002"))
                    showTipMessage(FormatMessage.getInstance().formatMessage("900002", getStringSafely(R.string.super_net_error)));//统一提示网络请求失败
                else if (response != null) {
                    showTipMessage(FormatMessage.getInstance().formatMessage(response));
                }
                vehiclePresenter.setRequestToken(0);
                // needResetImg makes the flip animation end with a rescan, because
                // resetImageAnimation checks it on completion.
                needResetImg = true;
                resetImageView();
            }
            // The help button is re-enabled even when the fragment is no longer added.
            mIbHelp.setEnabled(true);
            mIbHelp.setClickable(true);
            isRecognition=false;
            startAnimation();
        }

        @Override
        public void onFrontSend(BaseResponse response) {
            // Acts only while visible and still on the front side, so a late answer after the
            // switch to the back is ignored.
            if (isAdded() && isVisible() && isScanningFront) {
                try {
                    if (response.isSuccess()) {
                        vibratePhone();
                        mHost.cancelRightButton(tvRight);
                        // Single-side components finish after the front; others move on to the
                        // back side.
                        if (mOcrComponent.isSingle()) {
                            scannerFinish();
                        } else {
                            switchBackCard();
                        }
                    } else {
                        // Code 500003 is shown under a fixed code in the tip; any other code is
                        // shown as received. Both branches rescan.
                        if ("500003".equals(response.getRet_code())) {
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
                    }
                    // Failures are logged with the mode taken from isManual and flip the front
                    // thumbnail back to its sample.
                    if (!response.isSuccess()) {
                        LogEngine.addOcrLog(LogBeanFactory.
                                getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg",
                                        "identifyFailed", "retMsg", "identifyFailed",
                                        "ret_code", response.getRet_code(), "type", isManual ? "manual" : "ocr"), isScanningFront);
                    }

                    if (!response.isSuccess()) {
                        resetImageView();
                    }
                    // Any exception in handling is printed and swallowed; the help button is still
                    // re-enabled after the block.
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
            // On success the preview is hidden and the result is submitted.
            if (response.isSuccess()) {
                vibratePhone();
                surfaceView.setVisibility(View.INVISIBLE);
                showFloatBack();
            } else {
                startAnimation();
                resetImageView();
                // The failure count is checked before the response code, so a third failure shows
                // the dialog whatever the code is. Example: count 3 with 410006 opens the dialog,
                // while count 4 with 410006 shows the server message and rescans.
                if (vehiclePresenter.getBackCount() == 3) {
                    showTipsDialog(getStringSafely(R.string.super_ocr_vehicle_second_failed));
                } else if (vehiclePresenter.getBackCount() == 5) {
                    showTipMessage("410003:" + getStringSafely(R.string.super_detect_failed));
                    rescan();
                } else if (response.getRet_code().equals("410006")) {
                    //410006 重扫
                    showTipMessage(response.getRet_code() + ":" + response.getRet_msg());
                    rescan();
                }  else if ("500003".equals(response.getRet_code())) {
                    showTipMessage("410003:" + getStringSafely(R.string.super_detect_failed));
                    DebugLog.e(response.getRet_msg());
                    rescan();
                } else {
                    showTipMessage(response.getRet_code() + ":" + getStringSafely(R.string.super_detect_failed));
                    rescan();
                }
                // Every back failure is logged, whichever branch handled it.
                LogEngine.addOcrLog(LogBeanFactory.
                        getBodyBean("identifyFailed", LogEnum.LogLevel.E, "msg",
                                "identifyFailed", "retMsg", "identifyFailed",
                                "ret_code", response.getRet_code(), "type", isManual ? "manual" : "ocr"), isScanningFront);
            }
            hideLongTimeDialog();
        }

        // Milliseconds since the front float animation finished; it stays at the epoch offset if
        // that animation never completed.
        public long getExpendTime() {
            return new Date().getTime() - expendTimeStart;
        }

        @Override
        public void onConfigBack(BaseResponse response) {
            try {
                // A missing configValue or a non-numeric value throws and is swallowed, leaving
                // the current config in place.
                JSONObject jsonObject = new JSONObject(response.toJson());
                String configValue = jsonObject.getString("configValue");
                if (!TextUtils.isEmpty(configValue)) {
                    Integer cameraConfig = Integer.valueOf(configValue);

                    // The boxed Integer is unboxed against the int field, so this is a numeric
                    // comparison. Example: stored -1 and server value "2" differ, so the preview
                    // is rebuilt and "2" is saved.
                    if (cameraConfig != OCRVehicleFragment.this.cameraConfig) {
                        OCRVehicleFragment.this.cameraConfig = cameraConfig;
                        // Resets the preview frame's top margin before the camera is reopened.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
                        layoutParams.topMargin = 0;
                        previewFrame.setLayoutParams(layoutParams);
                        // The camera is reopened only if it was open, so a config answer that
                        // comes first does not open the camera early.
                        boolean reopen = camera != null;
                        closeCamera();
                        if (reopen) {
                            // 按新的相机配置重新打开相机
                            mSurfaceCallback.surfaceCreated(surfaceView.getHolder());
                        }
                        rescan();
                        // The value is saved for the next onCreate to read.
                        Utils.saveSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfig));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 提示重扫
     *
     * @param title
     */
    private void showTipsDialog(String title) {
        // Only runs while the fragment is attached, because the dialog needs mHost.
        if (isAdded()) {
            // detectTimeout makes the preview callback drop frames until the user confirms.
            detectTimeout = true;//初始化start
            AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setPositiveButton(getStringSafely(R.string.super_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // At 3 failures detection resumes with a rescan; at 5 the host activity
                    // closes.
                    if (vehiclePresenter.getBackCount() == 3) {
                        detectTimeout = false;//重扫start
                        dialog.cancel();
                        vDetecting.setVisibility(View.INVISIBLE);
                        vTips.setVisibility(View.VISIBLE); //重扫时tip显示
                        rescan();
                    } else if (vehiclePresenter.getBackCount() == 5) {
                        mHost.finish();
                    }
                }
            });
            builder.show();
        }
    }

    //----------------------------------------------------------------
    // SDK 扫描时候的交互回调
    //----------------------------------------------------------------
    private ScanCallBack scanCallBack = new ScanCallBack() {
        // Interaction callbacks; onFirstFrame has an empty body.
        @Override
        public void onFirstFrame(int orientation) {

        }

        @Override
        public void onEdgeUpdate(DetectionInfo dInfo) {
            dInfo.detected();
            mOverlay.setDetectionInfo(dInfo);
        }

        // Vibration errors, including a missing vibrate permission, are printed and ignored.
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

            // Each side flag latches once it is seen.
            if (!hasFront && dInfo.isHasFront) {
                hasFront = true;
            }

            if (!hasBack && dInfo.isHasBack) {
                hasBack = true;
            }
        }
    };

    /**
     * Ties the camera's lifetime to the preview surface.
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

    private int rotation;//当前旋转角度
    /**
     * Shared-preference key for the camera config read in onCreate and saved in onConfigBack.
     */
    private final String CAMERA_SIZE_CONFIG = "CAMERA_SIZE_CONFIG";
    private int cameraConfig = -1;
    private boolean demoMoved; // 样图已按取景框移过，重新打开相机时不再累加


    /**
     * Opens the camera, sizes the preview, then schedules a first autofocus after 1500 ms.
     */
    void initCamera(SurfaceHolder h) {
        try {
            openCamera(h);
            setCameraParameter(rotation);
            //延迟1500毫秒来触发自动对焦
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1500);
        } catch (Exception e) {
            // Any failure first releases a half-opened camera.
            closeCamera();
            LogEngine.addOcrLog(LogBeanFactory.
                    getBodyBean("cameraError", LogEnum.LogLevel.I, "msg",
                            e.getMessage(), "isFirst", String.valueOf(firstCameraFail)), 1, isScanningFront);
            e.printStackTrace();
            // The first failure is treated as a permission problem; a second one reports an
            // authority failure to the host through optionBack(-1, ...).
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
     * When requestPermission returns true, the camera is not opened; onPermissionSucceed later
     * calls initCamera again.
     */
    private void openCamera(SurfaceHolder holder) throws Exception {
        // 首次启动一并申请多个权限，此后不再申请读取手机状态权限
        if (permissionTimes == 0) {
            // Bumped before the request, so later calls skip the phone-state permission.
            permissionTimes++;
            //申请多个权限
            boolean readPhone = PermissionTool.requestPermission(this, new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
            if (readPhone) {
                return;
            }
        } else {
            //申请多个权限
            boolean ask = PermissionTool.requestPermission(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
            if (ask) {
                return;
            }
        }
        // Returns early if the camera is already open, so repeated surface or permission callbacks
        // do not open it twice.
        if (camera != null) {
            return;
        }

        // Keeps the screen on while this preview surface is shown.
        holder.setKeepScreenOn(true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The info object is filled for the chosen camera and supplies the sensor orientation used
        // below.
        camera = Utils.openCamera(false, info);

        // A null camera or a failed permission check throws, which sends initCamera into its
        // failure branch.
        if (camera != null && isHasPermission(camera)) {
            camera.setPreviewDisplay(holder);
        } else {
            throw new Exception("no camera");
        }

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

        int result;
        // Back-camera display formula. Example: sensor 90 gives 90 at ROTATION_0, 0 at
        // ROTATION_90, and (90 - 270 + 360) % 360 = 180 at ROTATION_270.
        result = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);

        Camera.Parameters cParam = camera.getParameters();
        // The preview uses the widest supported 4:3 size, falling back to the current size.
        Camera.Size optimalSize = getPreviewSize(cParam);

        cParam.setPreviewSize(optimalSize.width, optimalSize.height);
        // Continuous focus is the starting mode; triggerAutoFocus later switches to single AUTO
        // focus on the card area.
        cParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        cParam.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        cParam.setZoom(0);
        camera.setParameters(cParam);

        // These sizes are read by the detection thread for cardDet and the rotation, and by
        // setCameraParameter for the ROI.
        mPreviewWidth = optimalSize.width;
        mPreviewHeight = optimalSize.height;
        cameraSize = new Size(optimalSize.width, optimalSize.height);
        // Sensor orientation decides in run() whether frames are turned 180 degrees.
        cameraOrientation = info.orientation;

        // Frames reach mPreviewCallback on the camera callback, which copies them into temp.
        camera.setPreviewCallback(mPreviewCallback);
        Camera.Parameters bufParam = camera.getParameters();
        // Bits per pixel are divided by 8 in integer arithmetic. Example: for a 12-bit format,
        // 12/8 = 1, so 1280x960 gives 1280*960*1*3 = 3,686,400 bytes.
        int bufSize = optimalSize.width * optimalSize.height *
                (ImageFormat.getBitsPerPixel(bufParam.getPreviewFormat()) / 8) *
                3;
        camera.setParameters(bufParam);
        camera.addCallbackBuffer(new byte[bufSize]);
        // The engine is initialised and its listener set before startPreview, so it is ready
        // before the first frame.
        onInitCamera();
        camera.startPreview();
    }

    /**
     * Runs inside openCamera each time the camera opens; the type matches the side being scanned.
     */
    void onInitCamera() {
        mSdk.init(getActivity());
        mSdk.setOcrDetListener(ocrDetListener);
        mSdk.setType(!isScanningFront ? 1 : 0);
        isOcrInitialize = true;
    }

    void setCameraParameter(int orientation) {
        // Returns without changes when no camera size is known yet.
        if (cameraSize == null) {
            return;
        }
        FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // The preview is shown upright, so camera width maps to view height. Example: a view 1080
        // wide with a 1280x960 preview gives 1080*1280/960 = 1440.
        int previewHeight = surfaceView.getWidth() * cameraSize.width / cameraSize.height;
        surfaceParams.height = previewHeight;
        surfaceView.setLayoutParams(surfaceParams);
        surfaceBackground.setLayoutParams(surfaceParams);

        if (mOverlay != null) {
            // 调整ROI区域
            int roiTop = 120;
            // ROI in preview pixels: x 0, y 120, full preview height as width, three quarters of
            // it as length. Example: a height of 960 gives setRoi(0, 120, 960, 720).
            int roiLength = mPreviewHeight * 3 / 4;
            int roiLeft = 0;
            mSdk.setRoi(roiLeft, roiTop, mPreviewHeight, roiLength);

            // Converts the ROI length to view pixels: 720*1440/1280 = 810 in the example.
            int viewHei = roiLength * previewHeight / mPreviewWidth;
            int bt = vBottom.getTop();
            // The sample image is lifted by the overlap between the guide bottom and the bottom
            // panel; demoMoved applies this only once, so reopening the camera does not shift it
            // again.
            int demoOffset = viewHei - bt + roiTop;
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) vDemo.getLayoutParams();
            if (!demoMoved) {
                demoMoved = true;
                lParams.topMargin -= demoOffset;
            }
            vDemo.setLayoutParams(lParams);

            // Gives the overlay the preview bounds before the guide rectangle is computed.
            mOverlay.setCameraPreviewRect(new Rect(surfaceView.getLeft(),
                    surfaceView.getTop(),
                    surfaceView.getRight(),
                    surfaceView.getBottom()));
            Rect rect = new Rect();//sdk返回的一个矩形框
            // The engine fills rect with the guide frame in view coordinates for the given view
            // and preview sizes.
            mSdk.getFrame(previewHeight,
                    surfaceView.getWidth(),
                    mPreviewWidth,
                    mPreviewHeight,
                    mFrameOrientation, rect);

            // Maps the guide's vertical centre onto the -1000..1000 focus-area scale. Example:
            // centre 720 of 1440 gives 2000*720/1440 - 1000 = 0.
            cardCenterX = 2000 * rect.centerY() / previewHeight - 1000;
            mOverlay.setGuideAndRotation(rect, orientation);
            // The cover text starts 5/12 of the way down the guide.
            surfaceBackground.setPadding(0, rect.top + rect.height() * 5 / 12, 0, 0);
        }
        // Restarts the preview after the layout and ROI have been updated.
        camera.startPreview();

        //根据checkbox是否选中，设置识别按钮是否响应
        disagree(checkBox);
    }


    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Setting this true even when focus fails re-arms triggerAutoFocus.
            focusCompleted = true;
            // A successful focus cycle is cancelled right away; errors from cancelAutoFocus are
            // only printed.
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
     * X centre of the focus area on the -1000..1000 camera scale, set in setCameraParameter.
     */
    private int cardCenterX;

    // 触发自动对焦
    // 距上次对焦超过两秒时，对卡片中心区域重新对焦
    private boolean triggerAutoFocus() {
        // Called on the detection thread. Returns false when there is no camera, or when a focus
        // is running or started 2000 ms ago or less.
        if (camera == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (!focusCompleted || (now - focusStartedAt) <= 2000) {
            return false;
        }

        try {
            // Marks focus busy before any camera call, so a concurrent caller sees it in progress.
            focusCompleted = false;
            focusStartedAt = now;

            camera.cancelAutoFocus();
            Camera.Parameters p = camera.getParameters();
            // A 200-wide box around the card centre, clamped to the camera range. Example:
            // cardCenterX 950 gives left 850 and right clamp(1050) = 1000, with y from -100 to
            // 100.
            if (focusRect == null) {
                focusRect = new Rect();
                focusRect.left = clamp(cardCenterX - 100);
                focusRect.top = -100;
                focusRect.right = clamp(cardCenterX + 100);
                focusRect.bottom = 100;
            }

            // Focus areas are set only on cameras that support them; other cameras focus in AUTO
            // mode without an area.
            if (p.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                // A weight of 800 is within the Camera.Area range of 1 to 1000.
                areas.add(new Camera.Area(focusRect, 800));
                p.setFocusAreas(areas);
            }

            // Single AUTO focus is needed for autoFocus to run one cycle on the area; continuous
            // mode is not restored here.
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(p);
            camera.autoFocus(mAutoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
            // Clears the busy flag, so one failed attempt does not block all later triggers.
            focusCompleted = true;
        }

        // Returns true whenever an attempt was started, even one that then threw.
        return true;
    }

    /**
     * Callbacks are cleared and the preview stopped before release, so no frame or focus callback
     * arrives for a released camera.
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
            // If a step above threw before release, the camera is released here and the field is
            // cleared either way.
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }
    }

    //选取宽高比为4：3的预览尺寸中宽度最大的一个，没有时用相机当前的预览尺寸
    protected Camera.Size getPreviewSize(Camera.Parameters params) {
        // The list returned by the parameters is sorted in place, widest first.
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        Camera.Size optimalSize = null;

        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });

        for (Camera.Size size : sizes) {
            // Integer cross-multiplication checks 4:3 without division. Example: 1920x1080 gives
            // 5760 against 4320 and is skipped; 1280x960 gives 3840 against 3840 and is taken.
            if (size.width * 3 == size.height * 4) {//宽高比 4:3
                optimalSize = size;
                break;
            }
        }
        return optimalSize != null ? optimalSize : params.getPreviewSize();
    }

    // 相机预览帧回调
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        // Runs for each preview frame delivered by the camera.
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames are dropped while detection is paused (upload running, agreement unchecked)
            // or after the retry dialog set detectTimeout.
            if (startDetect && !detectTimeout) {
                try {
                    // Empty or one-byte frames are ignored; copy errors are printed so the
                    // callback keeps running.
                    if (data != null && data.length > 1) {
                        onPreviewBack(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Keeps focus-area coordinates inside the camera's -1000..1000 range.
     */
    private int clamp(int val) {
        if (val > 1000) {
            return 1000;
        }
        if (val < -1000) {
            return -1000;
        }
        return val;
    }

    /**
     * 显示识别结果
     *
     * @param msg
     */
    private void showTipMessage(final String msg) {
        // Re-enables the help button, then shows the text after a 1 ms post and hides it 1500 ms
        // later.
        mIbHelp.setEnabled(true);
        mIbHelp.setClickable(true);
        // Posting moves the view work onto the UI thread, after the current message.
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvTipLongTime.setText(msg);
                tvTipLongTime.setVisibility(View.VISIBLE);
                // 隐藏认证耗时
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
     * Scheduled when the back side starts. If after 10 s the back is still being scanned and no
     * other tip is showing, the long-time hint shows for 3 s.
     */
    private void showTipLongTimeBack() {
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isScanningFront && !tvTipLongTime.isShown()) {
                    tvTipLongTime.setText(R.string.super_tip_long_time);
                    tvTipLongTime.setVisibility(View.VISIBLE);
                    // 隐藏认证耗时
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

    /**
     * Changes only the text; visibility is handled by the callers.
     */
    private void showTipFlip(String tip) {
        tvTakeCardTips.setText(tip);
    }

    /**
     * Re-enters the camera setup once permissions are granted.
     */
    @Override
    public void onPermissionSucceed() {
        initCamera(surfaceView.getHolder());
    }

    /**
     * Without an attached activity, getActivity() is null and the resulting exception is caught
     * and printed.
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
        // Image views release their bitmaps before the recycle calls below, so no view draws a
        // recycled bitmap.
        ivFront.setImageBitmap(null);
        ivFloat.setImageBitmap(null);
        ivBack.setImageBitmap(null);
        mIbHelp.setLayerType(View.LAYER_TYPE_NONE, null);
        // Recycles the engine's bitmaps and nulls the fields, so a later null check skips them.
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

        // bmFront and bmBack are separate copies and are recycled on their own.
        if (null != bmFront) {
            bmFront.recycle();
            bmFront = null;
        }
        if (null != bmBack) {
            bmBack.recycle();
            bmBack = null;
        }
        super.onDestroyView();
    }

    @Override
    public void agreeChange(boolean isChecked) {
        checkBox.setChecked(isChecked);
        // Detection follows the checkbox; unchecking stops frame processing in the preview
        // callback.
        startDetect = isChecked;
        if (isChecked) {
            agreeCurrentTime = System.currentTimeMillis();  //同意开始计时
            opCamera = false;
            tvTakeCardTips.setVisibility(View.VISIBLE);
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            surfaceBackground.setVisibility(View.INVISIBLE);
            // The take-card tip is restored for the current side.
            if (isScanningFront)
                showTipFlip(getString(R.string.super_take_card, getString(R.string.super_ocr_vehicle_front)));   //防止隐藏弹框切换到前后
            else
                showTipFlip(getString(R.string.super_take_card, getString(R.string.super_ocr_vehicle_back)));   //防止隐藏弹框切换到前后
        } else {
            tvTakeCardTips.setVisibility(View.INVISIBLE);
            tvFrontAndBackTips.setVisibility(View.INVISIBLE);
            surfaceBackground.setVisibility(View.VISIBLE);
            surfaceBackground.setText(getResources().getString(R.string.super_no_agree));
            //清空人脸人体框
            if (dInfo != null) {
                // A fresh DetectionInfo clears the drawn edges from the overlay.
                dInfo = new DetectionInfo();
                mOverlay.setDetectionInfo(dInfo);
            }
        }
    }

    /**
     * Passes the base class's detection switch to the preview callback through startDetect.
     */
    @Override
    public void onDetectChange(boolean isDetecting) {
        super.onDetectChange(isDetecting);
        startDetect = isDetecting;
    }

    private void resetImageView() {
        // While a flip runs, a new request only sets needResetImg; when the running flip ends it
        // turns into a rescan instead of another flip.
        if (resetImg) {
            needResetImg = true;
            return;
        }
        // Flips the current side's thumbnail back to its sample picture.
        if (isScanningFront) {
            resetImageAnimation(ivFront, R.drawable.udcredit_img_vehicle_licence_front);
        } else {
            resetImageAnimation(ivBack, R.drawable.udcredit_img_vehicle_licence_back);
        }
    }

    private void resetImageAnimation(final ImageView animationView, final int resetImgId) {
        final float centerX = animationView.getWidth() / 2.0f;
        final float centerY = animationView.getHeight() / 2.0f;

        // resetImg stays true for both halves of the flip; the second half clears it.
        resetImg = true;
        // First half: 0 to 90 degrees about the Y axis over 300 ms, ending edge-on so the image
        // swap is not visible.
        Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, centerX, centerY, 0, Rotate3dAnimation.ROTATE_Y_AXIS, false);
        rotation.setDuration(300);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The sample image is swapped in at the edge-on point.
                animationView.setImageResource(resetImgId);

                // Second half: 270 to 360 degrees, so the view turns from edge-on back to face-on;
                // the whole flip takes 600 ms.
                Rotate3dAnimation rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 0, Rotate3dAnimation.ROTATE_Y_AXIS, true);
                rotation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        OCRVehicleFragment.this.resetImg = false;
                        // The end of the flip re-enables detection.
                        OCRVehicleFragment.this.startDetect = true;
                        // A pending request is cleared and turned into a rescan.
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
                animationView.startAnimation(rotation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationView.startAnimation(rotation);
    }

    private void showBackAnimator(final ImageView imageView) {
        // Same geometry as showFrontAnimator, but x targets the back thumbnail; y uses the front
        // layout's height.
        float scale = imageView.getHeight() * 1.0f / ivFloat.getHeight();
        float transX = vBack.getLeft() - ivFloat.getLeft() - (ivFloat.getWidth() * (1.0f - scale) / 2.0f);
        float transY = (vFloat.getHeight() + vFront.getHeight()) / 2;
        ViewPropertyAnimator animator = vFloat.animate().translationX(transX).translationY(transY).scaleX(scale).scaleY(scale);
        animator.setDuration(300);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                imageView.setImageBitmap(bmBack);

                ivFloat.destroyDrawingCache();
                vFloat.setVisibility(View.INVISIBLE);
                vFloat.setScaleX(1.0f);
                vFloat.setScaleY(1.0f);
                vFloat.setTranslationX(0.0f);
                vFloat.setTranslationY(0.0f);

                if (getActivity() == null) {
                    return;
                }
                if (needResetImg) {
                    resetImageView();
                }
            }
        });
        animator.start();
    }

    private void switchBackCard() {
        // The side is switched before rescan, so rescan sets engine type 1.
        isScanningFront = false;
        startDetect = true;
        rescan();
        showTipLongTimeBack();
        showTipFlip(getString(R.string.super_take_card, getString(R.string.super_ocr_vehicle_back)));
        // Starts an autofocus after 1 s for the new side; earlier logs are flushed and a new log
        // session begins.
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
        LogEngine.summitOcr();
        LogEngine.addOcrLog(LogBeanFactory.
                getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    private void showFloatBackPare() {
        ivFloat.setImageBitmap(bmBack);
        vFloat.setVisibility(View.VISIBLE);
        tvTipLongTime.setVisibility(View.GONE);
        // Marks the back side as the one being scanned before the upload answer arrives.
        isScanningFront = false;
        vFloat.post(new Runnable() {
            @Override
            public void run() {
                showBackAnimator(ivBack);
            }
        });
    }

    private void photoBtnClick() {
        // Acts only while detection is on and the photo activity is not already being opened.
        if (startDetect && !opCamera) {
            if (getView() == null) {
                return;
            }
            // The box is looked up again from the view, and it must be visible and checked.
            CheckBox checkBox = (CheckBox) getView().findViewById(R.id.udcredit_agree_check_box);
            if (checkBox != null && checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked()) {
                opCamera = true;
                // The preview camera is released before the photo activity starts; returning to
                // the fragment reopens it through the surface callback.
                closeCamera();
                // The static callback delivers the photo; the callback handler releases it after
                // use.
                CameraPortraitActivity.setOnCameraPortraitCallback(callback);
                Intent cameraIntent = new Intent(getActivity(), CameraPortraitActivity.class);
                cameraIntent.putExtra("isFront", isScanningFront);
                cameraIntent.putExtra("camera_component", 11);
                cameraIntent.putExtra("camera_sub_title", getResources().getString(R.string.super_vehicle_photo_tip));
                cameraIntent.putExtra("camera_title",
                        isScanningFront ? getResources().getString(R.string.super_vehicle_front) : getResources().getString(R.string.super_vehicle_back));
                // Extras tell the activity which side is needed and which titles to show; request
                // code 99.
                startActivityForResult(cameraIntent, 99);
            } else {
                ToastUtil.show(mHost, getStringSafely(R.string.super_no_agree), Toast.LENGTH_SHORT);
            }
        }
    }

    private OnCameraPortraitCallback callback = new OnCameraPortraitCallback() {
        @Override
        public void callBack(Bitmap bitmap) {
            if (bitmap != null) {
                // A null bitmap skips the upload, but autofocus is still scheduled and the manual
                // log is still submitted.
                byte[] data = Utils.bitmap2Bytes(bitmap);
                picFront(data);
            }
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
            LogEngine.summitManual();
            // Clears the static callback, so a later photo cannot reach this fragment by mistake.
            CameraPortraitActivity.cameraPortraitCallbackRelease();
        }
    };

    private void picFront(byte[] data) {
        try {
            // This decode is the one uploaded on both sides.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Pauses frame detection while the manual image uploads; isManual marks the logs as
            // manual.
            startDetect = false;
            isManual = true;
            LogEngine.addManualLog(LogBeanFactory.
                    getBodyBean("manual_" + (isScanningFront ? "front" : "back"), LogEnum.LogLevel.I, "isFront",
                            String.valueOf(isScanningFront)), 0);
            if (isScanningFront) {
                // The front is decoded a second time for display, so the thumbnail and the upload
                // use separate bitmaps.
                bmFront = BitmapFactory.decodeByteArray(data, 0, data.length);
                hideAgreeLayout(11);
                ivFront.setImageBitmap(bmFront);

                tvTipLongTime.setVisibility(View.GONE);
                vehiclePresenter.uploadFront(bitmap);
            } else {
                // The previous back image is recycled, and the new one is both shown and uploaded.
                if (null != bmBack && !bmBack.isRecycled()) {
                    bmBack.recycle();
                }
                bmBack = bitmap;
                ivBack.setImageBitmap(bmBack);
                tvTipLongTime.setVisibility(View.GONE);
                isScanningFront = false;
                vehiclePresenter.uploadBack(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the camera callback. The counter tells the detection thread that a new frame exists;
     * mFrameOrientation is fixed to portrait on the first frame.
     */
    private void onPreviewBack(byte[] data) {
        //标记第多少个数据准备送到线程里去验证
        ++frameIndex;
        // Only the first frame triggers onFirstFrame.
        if (mFirstPreviewFrame) {
            mFrameOrientation = Configuration.ORIENTATION_PORTRAIT;
            mFirstPreviewFrame = false;
            if (scanCallBack != null)
                scanCallBack.onFirstFrame(mFrameOrientation);
        }

        // temp is sized once from the first frame, and each later frame is copied over it under
        // threadLock.
        synchronized (threadLock) {
            if (temp == null) {
                temp = new byte[data.length];
            }
            System.arraycopy(data, 0, temp, 0, data.length);
        }
    }

    /**
     * End of the single-side path: the preview is hidden, pending handler work is cleared, and the
     * result is submitted.
     */
    private void scannerFinish() {
        surfaceView.setVisibility(View.INVISIBLE);
        tvTipLongTime.setVisibility(View.GONE);
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);

        vehiclePresenter.submitResult();
    }

}
