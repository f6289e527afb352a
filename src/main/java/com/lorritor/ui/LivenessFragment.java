/*
 * Runs a timed face liveness check on the front camera. Preview frames are copied into one shared
 * buffer under a lock that the face SDK's init and release also use. A detection thread (this
 * Runnable) and a smile thread read the latest frame and post message codes to a Handler. That
 * Handler steps through a randomized list of actions. Before any action is judged, the detection
 * thread must collect CHECK_FIRST_IMAGE_COUNT sharp face crops, and it keeps the sharpest one as
 * bestBitmap. Each completed action uploads its frame; after the last one, the best frame is
 * uploaded and its file name is submitted with the action photos, timings and failure count. Calls
 * run in this order: surface creation opens the camera, which starts the SDK and picks the
 * actions, and the start button sets isStart so that frames are processed.
 */
package com.lorritor.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;

import com.lorritor.R;
import com.lorritor.NetworkClient;
import com.lorritor.TaskManager;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.LivingComponent;
import com.lorritor.module.Action;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.SendFileResponse;
import com.lorritor.module.SuperBean;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.BitmapUtil;
import com.lorritor.util.DebugLog;
import com.lorritor.util.DeviceUtil;
import com.lorritor.util.FVSdk;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.Size;
import com.lorritor.util.ToastUtil;
import com.lorritor.util.ULog;
import com.lorritor.widget.CircleSurfaceView;
import com.lorritor.widget.CircleSurfaceViewOver;
import com.google.gson.Gson;
import com.lianlian.face.FaceAr;
import com.lianlian.face.FaceInfo;
import com.lianlian.face.ImageUtil;
import com.lianlian.face.LLBitmap;
import com.lianlian.face.LLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LivenessFragment extends BaseFragment implements Runnable{
    private static final String TAG = "LivenessFragment";
    private FrameLayout tipLayout;
    private TextView tvIdentifyStep;
    private LinearLayout layout_agree_tip;
    private CheckBox checkBox;
    private ImageView iv_identify;
    /**
     * Face size limits as a fraction of preview height, checked in run(). For a 480-pixel-high
     * preview, a face side above 288 counts as too close and one below 192 counts as too far.
     */
    public static float MAX_FACE_SIZE_PERCENT = 0.6f;
    public static float MIN_FACE_SIZE_PERCENT = 0.4f;
    private View maskBackground;
    private TextView tv_tip_start;

    private CircleSurfaceView surfaceView;
    private CircleSurfaceViewOver surfaceViewOver;
    /**
     * The first failure in openCamera shows the permission dialog and clears this flag. Every
     * later failure reports AUTHORITY_FAILD to the host instead.
     */
    private boolean firstCameraFail = true;

    /**
     * Zero until the first preview frame after start arrives. That frame is dropped and the field
     * is set, so each later frame reaches onPreview.
     */
    private long nextTime = 0;
    private long expendTimeStart = 0;
    /**
     * Incremented once per failed action in onEndLiving and submitted as fail_times by superReal.
     */
    private int mLiveTimes; //识别失败次数
    /**
     * Maps each uploaded action's face value to the file name the server returned. sendBitmap
     * stops adding once it holds more than five entries. onEndLiving replaces it with an empty
     * object when an attempt fails.
     */
    private JSONObject jsonBitmap = new JSONObject();
    /**
     * Message codes handled by handler. FACE_ERROR, FACE_TIMEOUT and FACE_OUT also serve as exit
     * types in arg1 of a FACE_EXIT message.
     */
    private final static int FACE_SUCCESS = 10001;
    private final static int FACE_ERROR = 10002;
    private final static int FACE_NEXT = 10003;
    private final static int FACE_START = 10004;
    private final static int FACE_BEST = 10005;
    private final static int FACE_TIMEOUT = 10006;
    private final static int FACE_OUT = 10007;
    private final static int FACE_EXIT = 10009;
    private final static int FACE_BEST_FAIL = 10011;
    private final static int FACE_GET_FAIL = 10012;

    private final static int FACE_MAX_OUT = 10014;
    private final static int FACE_MIN_OUT = 10015;
    private boolean mIsStarted;
    /**
     * One flag per entry of livingTypeArray, kept the same size by resetLivingAction and
     * setCustomLivingTypes. Only the change from false to true at an index sends FACE_SUCCESS, so
     * a pose that is held reports once.
     */
    private ArrayList<Boolean> poses;
    private boolean isRunning = false;
    private Thread detectThread; // 最新启动的检测线程，旧的随之退出
    private TextView tvStart, tv_save;
    /**
     * Clarity thresholds for first-image crops. A best score of at least 15 counts at once. A
     * score from 10 up to 15 is counted in hasFirstNormalImage and only merged in after three
     * seconds.
     */
    private static final float HEIGHT_CLARITY_VALUE = 15.0f;
    private static final float NORMAL_CLARITY_VALUE = 10.0f;
    private long cameraTimeBefore;
    /**
     * Ring buffers of the last 20 gaps between frames, in milliseconds: camera arrivals here,
     * detection passes in useTime. Each average divides by all 20 slots, so twenty 33 ms gaps give
     * 33. Slots not yet filled still count as zero.
     */
    private int[] cameraUseTime = new int[20];
    private long timeBefore;
    private int[] useTime = new int[20];
    private int useTimeIndex = 0;
    /**
     * One reusable copy of the latest NV21 frame, sized from the first frame. It is overwritten
     * only under lockObject, and the detection and smile threads read it under the same lock.
     */
    private byte[] data;
    /**
     * Counts frames copied in onPreview. run() processes only when threadIndex is behind it and
     * then jumps threadIndex to it, so frames that arrive during a detection pass are skipped and
     * only the newest is analysed.
     */
    private int frameIndex;
    private ArrayList<Action> mActions = new ArrayList<>();
    private FaceInfo faceInfo;
    private int mPosition;
    private LivingComponent mLivingComponent;

    /**
     * Set only after FaceAr.init returns, so releaseSdk calls release only on an SDK that finished
     * initialising.
     */
    private static boolean isFaceInitialize;

    private long mLiveBegin;
    private Camera mCamera;
    private boolean isActionActive = true;
    private boolean isLiveSucceed = false;

    /**
     * Otherwise holds the ordinal of the action being prompted. Value 11 makes showLongTimeTip
     * return at once, and value 10 starts its three-second hide countdown.
     */
    private int mLiveType = 11;// 当前动作类型序号，10、11 为耗时提示状态
    private boolean isFirst = true;
    private StringBuilder mAction = new StringBuilder();
    private StringBuilder mActionTime = new StringBuilder();
    private boolean isCameraOpen = false;
    private boolean isStart = false;
    private boolean isRestart = false;
    private long actionStartTime;
    private long beforeAutoFocusTime;
    private ImageView imageLive;
    /**
     * Counters raised on FACE_TIMEOUT and FACE_OUT. They are reset when an action succeeds and
     * when start() runs.
     */
    public static int timeOutTimes;
    public static int faceOutTimes;

    /**
     * Shared by every fragment instance. It is created in initSdkOnly and nulled in releaseSdk,
     * both under syncObject, so a thread holding that lock sees either a fully initialised SDK or
     * null.
     */
    private static FaceAr mSdk;
    private final static Object syncObject = new Object();
    private FaceAr.FaceChangeListener faceChangeListener = new FaceAr.FaceChangeListener() {
        @Override
        public void onDetFace(boolean isHasFace) {
        }

        @Override
        public void onLoseFace() {

            // A lost face ends the current action only while it is running: the check has started,
            // detection is armed, the first images are collected, and no timeout or restart is
            // pending. Setting isRestarting blocks repeats until FACE_START clears it.
            if (!isStart) {
                return;
            }
            if (!isDetecting) {
                return;
            }


            if (isActionTimeout) {
                return;
            }
            if (isRestarting) {
                return;
            }

            if (hasFirstImage >= CHECK_FIRST_IMAGE_COUNT) {

                isRestarting = true;
                handler.sendEmptyMessage(FACE_OUT);
            }
        }
    };

    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Once liveness has succeeded, a recreated surface does not reopen the camera.
            if (isLiveSucceed) {
                return;
            }
            holder.setKeepScreenOn(true);
            // Any camera still held is released first, so openCamera's isCameraOpen and mCamera
            // guards do not skip opening on a fresh surface.
            releaseCamera();
            ULog.i(TAG, "surfaceCreated ");
            openCamera(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            ULog.i(TAG, "surfaceDestroyed ");
            // Releasing the camera also clears isRunning and isSmileRunning, which ends both
            // worker loops.
            releaseCamera();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FACE_SUCCESS:
                    faceOutTimes = 0;
                    timeOutTimes = 0;
                    // The bounds check guards against mPosition having moved, or the list having
                    // been replaced, between the post and its handling.
                    if (livingTypeArray != null && livingTypeArray.size() > mPosition) {
                        onEndLiving(livingTypeArray.get(mPosition), true, 0);
                    }
                    break;
                case FACE_ERROR:
                    // Only the first error while detecting ends the action. Clearing isDetecting
                    // absorbs later error messages until FACE_START arms detection again.
                    // Resetting hasFirstImage makes run() collect five sharp crops again before
                    // the next action can be judged.
                    if (isDetecting) {
                        isDetecting = false;
                        isRestarting = true;
                        hasFirstImage = 0;
                        int failType = msg.arg1;
                        // arg1 is 0 for plain sendEmptyMessage posts and is reported as fail type
                        // 1. Timeouts arrive as 2 and lost faces as 3. onEndLiving resets the
                        // position to 0, so the FACE_NEXT one second later replays the first
                        // action of a new list.
                        onEndLiving(livingTypeArray.get(mPosition), false, failType == 0 ? 1 : failType);
                        handler.sendEmptyMessageDelayed(FACE_NEXT, 1000);
                    }
                    // faceInfo.errorString is rewritten by run() on each frame: the many-faces
                    // text, or empty.
                    ULog.i(TAG, "error message " + faceInfo.errorString);
                    if (!TextUtils.isEmpty(faceInfo.errorString)) {
                        ToastUtil.show(mHost, faceInfo.errorString, Toast.LENGTH_SHORT);
                    }
                    break;
                case FACE_NEXT:
                    // actionStartTime is set after the prompt is shown, so the 10-second timeout
                    // in run() counts from the prompt.
                    if (mPosition <= livingTypeArray.size() - 1) {
                        actionStartTime = System.currentTimeMillis();
                        playActionTips(livingTypeArray.get(mPosition));
                        actionStartTime = System.currentTimeMillis();
                    }
                    break;
                case FACE_START:
                    // Cancels the pending no-face and too-far prompts and arms detection. It also
                    // clears the timeout and restart guards that run() and onLoseFace set.
                    handler.removeMessages(FACE_GET_FAIL);
                    handler.removeMessages(FACE_MIN_OUT);
                    isDetecting = true;
                    isRestarting = false;
                    isActionTimeout = false;
                    break;
                case FACE_BEST:
                    handler.removeMessages(FACE_GET_FAIL);
                    handler.removeMessages(FACE_MIN_OUT);
                    // isFirst is cleared by showTip on the first prompt. Later FACE_BEST messages
                    // from run() therefore never restart the action sequence.
                    if (isFirst) {
                        try {
                            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("startLive", LogEnum.LogLevel.I, "score", "" + bestBitmap.score), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(FACE_NEXT);
                    }
                    break;
                // Turns the timeout into an action failure of type 2. run() has already set
                // isActionTimeout so that only one timeout is posted.
                case FACE_TIMEOUT: {
                    timeOutTimes++;
                    Message errorMessage = handler.obtainMessage(FACE_ERROR);
                    errorMessage.arg1 = 2;
                    handler.sendMessage(errorMessage);
                    ToastUtil.show(mHost, getStringSafely(R.string.super_live_action_timeout), Toast.LENGTH_SHORT);
                    break;
                }
                case FACE_OUT: {
                    faceOutTimes++;
                    Message errorMessage = handler.obtainMessage(FACE_ERROR);
                    errorMessage.arg1 = 3;
                    handler.sendMessage(errorMessage);
                    break;
                }
                case FACE_EXIT: {
                    handler.removeMessages(FACE_GET_FAIL);
                    handler.removeMessages(FACE_MIN_OUT);
                    // Maps the exit type to an error response whose ret_code goes into the log.
                    // Any other exit type leaves response null, and nothing is reported.
                    int exitType = msg.arg1;
                    BaseResponse response = null;
                    if (exitType == FACE_ERROR) {
                        response = new BaseResponse(BaseResponse.ResponseError.LIVE_OVER_TIMES);
                    } else if (exitType == FACE_TIMEOUT) {
                        response = new BaseResponse(BaseResponse.ResponseError.LIVE_TIME_OUT);
                    } else if (exitType == FACE_OUT) {
                        response = new BaseResponse(BaseResponse.ResponseError.LIVE_FACE_OUT);
                    }
                    if (response != null) {
                        onFail(new BaseResponse(BaseResponse.ResponseError.LIVE_TIME_OUT).toJson());
                        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("liveException", LogEnum.LogLevel.E, "msg", "face_exit", "ret_code", response.getRet_code()), 1);
                    }
                    break;
                }
                case FACE_BEST_FAIL:
                    ToastUtil.show(mHost, "有点模糊\n调整角度试一下,不要背光哦", Toast.LENGTH_SHORT);
                    LogEngine.addLiveLog(LogBeanFactory.getBodyBean("face_best_fail", LogEnum.LogLevel.E, "msg", "fail"), 1);
                    break;
                case FACE_GET_FAIL:
                    if (isActionActive) {
                        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("face_get_fail", LogEnum.LogLevel.E, "msg", "fail"), 1);
                        ToastUtil.show(mHost, "没有检测到脸\n请保持光线充足，脸部对准框框哦", Toast.LENGTH_SHORT);
                    }
                    // Reposts itself every five seconds, so the no-face prompt repeats until
                    // FACE_START, FACE_BEST or FACE_EXIT removes it. The toast is shown only while
                    // the fragment is resumed.
                    handler.sendEmptyMessageDelayed(FACE_GET_FAIL, 5000);
                    break;
                case FACE_MAX_OUT:
                    showDistanceTip(getStringSafely(R.string.super_live_too_close_camera));
                    break;
                case FACE_MIN_OUT:
                    ToastUtil.show(getActivity(), getStringSafely(R.string.super_live_too_fast_camera));
                    break;
                default:
                    break;
            }
        }
    };

    private long mTimeLiveBegin;
    private Size previewSize;
    private int surfaceHeight;
    private int surfaceWidth;
    /**
     * The actions for this attempt, prompted in order by mPosition. The list is replaced, not
     * edited, by setCustomLivingTypes, which is why the smile thread checks the index against its
     * current size.
     */
    private ArrayList<FVSdk.FVLivingType> livingTypeArray;
    private boolean isActionTimeout = false;
    private boolean isDetecting = false; // 是否正在检测动作
    private boolean isRestarting = false;
    /**
     * A copy of the frame in which each action index was detected. onEndLiving removes it for
     * upload when that action succeeds. It is cleared when an attempt fails and on destroy.
     */
    private Map<Integer, byte[]> faceByteList = new HashMap<>();
    private String best_live_path = "";
    private String best_live_check_path = "";
    /**
     * The last five preview arrays by age, with key 0 the oldest. resetBestLiveBitmap reads key 0.
     * The callback's arrays are stored as given, not copied.
     */
    private SparseArray<byte[]> sparseArray = new SparseArray<>();
    /**
     * The sharpest face crop so far. sendLiving hands it to the host as the final living photo,
     * and checkBestLive may replace it.
     */
    private LLBitmap bestBitmap;

    private int threadIndex = 0;
    private int cameraUseTimeIndex = 0;
    /**
     * Counts sharp first-image crops. run() asks the SDK to judge actions only once this reaches
     * CHECK_FIRST_IMAGE_COUNT. FACE_ERROR sets it back to zero.
     */
    private int hasFirstImage = 0; // 存在图片
    private int hasFirstNormalImage = 0;
    private static final long TIME_OUT = 10000; //超时时间

    private int CHECK_FIRST_IMAGE_COUNT = 5;
    /**
     * Start of the current three-second best-image window. Zero means the next qualifying frame
     * restarts the window.
     */
    private long actionFaceStartTime;
    private static final long BEST_FAILED_TIME_OUT = 3000;
    /**
     * Too-close frames counted toward FACE_MAX_OUT. The warning goes out on every 15th such frame,
     * and the count then resets.
     */
    private int max_face_count = 0;  //人脸过大计数
    /**
     * Start of the period without a qualifying face. run() uses it to space the blur and distance
     * prompts at least 1.5 seconds apart.
     */
    private long actionFaceStartRestTime = 0;

    private boolean isSmileRunning;
    private SmileRunnable mSmileRunnable;

    /**
     * Polls the SDK for a smile about every 5 ms while the current action is a smile, and sleeps
     * 100 ms otherwise. It stops when isSmileRunning clears or when startSmileDetect installs a
     * newer SmileRunnable.
     */
    private class SmileRunnable implements Runnable {

        @Override
        public void run() {
            while (isSmileRunning && mSmileRunnable == this) {
                try {
                    // Reads mPosition once, so the type check, the poses update and the saved
                    // frame all refer to the same action even if the main thread moves on
                    // meanwhile.
                    int position = mPosition;
                    if (position >= 0 && position < livingTypeArray.size()) {
                        FVSdk.FVLivingType livingType = livingTypeArray.get(position);

                        if (livingType != FVSdk.FVLivingType.FVLivingSmile) {
                            Thread.sleep(100);
                            continue;
                        }
                        Thread.sleep(5);
                        // 与检测线程同一把锁：SDK 不会被同时释放，动作只记一次，帧不会在拷贝中被改写
                        synchronized (lockObject) {
                            if (mSdk != null) {
                                int smile = mSdk.detectFaceSmile();
                                // The size is checked again because setCustomLivingTypes may have
                                // replaced the list while this thread slept.
                                if (smile == 1 && position < livingTypeArray.size()) {

                                    ULog.i(TAG, "detect smile is " + smile);

                                    boolean lastValue = poses.get(position);
                                    poses.set(position, true);
                                    if (lastValue != poses.get(position)) {

                                        actionStartTime = System.currentTimeMillis();

                                        if (handler != null) {

                                            // The frame is copied because onPreview overwrites
                                            // data in place on the next frame.
                                            byte[] bytes = new byte[data.length];
                                            System.arraycopy(data, 0, bytes, 0, data.length);
                                            faceByteList.put(position, bytes);
                                            handler.sendEmptyMessage(FACE_SUCCESS);

                                            ULog.i(TAG, "detect smile success sendMessage ");
                                        }

                                    }

                                }
                            }
                        }

                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.udcredit_fragment_live, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initComponent();
        initLayout(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActionActive = true;
        // The callback is added again here because openCamera depends on surfaceCreated.
        // onPermissionSucceed also routes through this method after a permission grant.
        surfaceView.getHolder().addCallback(callback);

        if (!mIsStarted) {
            mIsStarted = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing isActionActive mutes the FACE_GET_FAIL toast, which keeps rescheduling itself
        // while the fragment is paused.
        isActionActive = false;
        isSmileRunning = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isSmileRunning = false;
        isStart = false;
        ToastUtil.cancel();
        LLog.clearLogCache();
        // The SDK is released under syncObject before the camera. A detection pass that takes the
        // lock afterwards finds mSdk null and ends its thread.
        releaseSdk();
        releaseCamera();
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("originalPixel", LogEnum.LogLevel.I, "size", mPreviewWidth + "x" + mPreviewHeight), 1);
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("closed", LogEnum.LogLevel.W, "msg", "closed"), 1);
        faceByteList.clear();
        // 已交给宿主（上传中或作为结果）的最优帧不回收
        if (bestBitmap != null && bestBitmap.bitmap != null && bestBitmap.bitmap != mHost.mLivingBmp) {
            bestBitmap.bitmap.recycle();
            bestBitmap.bitmap = null;
            bestBitmap = null;
        }
    }

    public static LivenessFragment newInstance(LivingComponent component) {
        LivenessFragment fragment = new LivenessFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("component", component);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initComponent() {
        // A missing component argument falls back to a default LivingComponent.
        mLivingComponent = getArguments().getParcelable("component");
        if (mLivingComponent == null) {
            mLivingComponent = new LivingComponent();
        }
    }

    private void initLayout(View view) {
        imageLive = view.findViewById(R.id.udcredit_image_live);
        layout_agree_tip = (LinearLayout) view.findViewById(R.id.udcredit_agree_layout_tip);
        layout_agree_tip.setVisibility(View.GONE);
        tvStart = (TextView) view.findViewById(R.id.udcredit_tv_start_live);
        tv_tip_start = (TextView) view.findViewById(R.id.udcredit_tv_tip_start_live);
        tvLongTimeTip = (TextView) view.findViewById(R.id.udcredit_tv_tip_long_live);
        checkBox = (CheckBox) view.findViewById(R.id.udcredit_agree_check_box);
        tv_save = (TextView) view.findViewById(R.id.udcredit_tv_save_live);
        surfaceView = (CircleSurfaceView) view.findViewById(R.id.udcredit_surfaceView_live);
        surfaceViewOver = (CircleSurfaceViewOver) view.findViewById(R.id.udcredit_surfaceViewOver_live);
        tipLayout = (FrameLayout) view.findViewById(R.id.udcredit_layout_tip_live);
        tvIdentifyStep = (TextView) view.findViewById(R.id.udcredit_tv_identify_live);
        iv_identify = (ImageView) view.findViewById(R.id.udcredit_image_identify_live);
        maskBackground = view.findViewById(R.id.udcredit_mask_live);

        surfaceView.getHolder().addCallback(callback);
        surfaceViewOver.setAnimatorDuration(600);

        initTitle(view, getStringSafely(R.string.super_step_3));
        View topLayout = view.findViewById(R.id.udcredit_top_layout_live);
        topLayout.setFitsSystemWindows(true);
        ViewCompat.requestApplyInsets(view.findViewById(R.id.udcredit_top_layout_live));
        // The agreement row starts hidden and is shown again only when the host asks for it.
        showAgree(view);
        if (mHost.isShowAgree()) {
            layout_agree_tip.setVisibility(View.VISIBLE);
        }
        init();
        initListener();
        if (mHost != null) {
            // Cleared at setup. sendLiving later stores the best bitmap here, and onDestroy skips
            // recycling any bitmap the host holds.
            mHost.mLivingBmp = null;
        }

        maskBackground.setVisibility(View.VISIBLE);
        tv_tip_start.setVisibility(View.VISIBLE);
        maskBackground.setBackgroundResource(R.drawable.udcredit_shape_mask_background_gary);

    }

    private void initListener() {
        tvStart.setVisibility(View.VISIBLE);

        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start();
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVideo();
            }
        });

    }

    private void saveVideo() {

        // Writes the SDK's recording to a folder for today's date under external storage, creating
        // the folder if needed. The file name is prefixed with the current date and time.
        if (mSdk == null) {
            Log.w(TAG, "onClick: sdk 未初始化");
            return;
        }
        String date = DateFormat.format("yyyyMMdd HHmmss", new Date()).toString();
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LLface/" + DateFormat.format("yyyy-MM-dd", new Date()).toString();
        File file = new File(filePath);
        if (!file.exists()) {
            boolean newFile = file.mkdirs();
            Log.i(TAG, "onClick: mkdirs " + newFile);
        }
        mSdk.saveVideo(filePath + "/" + date + "_ll_live");
        ToastUtil.show(getActivity(), "save success");

    }

    private void init() {
        tipLayout.setVisibility(View.VISIBLE);
        tvIdentifyStep.setText(getStringSafely(R.string.super_prepare_live));
    }

    /**
     * Resets the failure counters and the action and window timers, hides the start overlay, and
     * sets isStart so preview frames begin to be processed.
     */
    private void start() {
        faceOutTimes = 0;
        timeOutTimes = 0;

        tv_tip_start.setVisibility(View.GONE);
        tvStart.setVisibility(View.GONE);
        maskBackground.setVisibility(View.GONE);
        mLiveBegin = System.currentTimeMillis();
        actionStartTime = System.currentTimeMillis();
        actionFaceStartTime = System.currentTimeMillis();
        isStart = true;
        hideAgreeLayout(2);
        // If five sharp crops were already collected, actions begin at once. Otherwise run() posts
        // FACE_BEST once it reaches that count.
        realStartLive();
        if (!mHost.isInitAgree) {
            agreeCurrentTime = System.currentTimeMillis();
        }
    }

    private void startDetThread() {
        // Assigning a new detectThread makes any older loop exit on its next check, because run()
        // compares the current thread with this field.
        isRunning = true;
        detectThread = new Thread(this);
        detectThread.setName("NativeFaceThread");
        detectThread.start();
    }

    @Override
    public void onPermissionSucceed() {
        // Called after the permissions are granted. It opens the camera and runs onResume again to
        // re-register the surface callback.
        openCamera(surfaceView.getHolder());
        onResume();
    }

    private void initSdkOnly() {
        // Any earlier SDK is released first. The new instance is created and initialised inside
        // one syncObject block, so the detection thread cannot use it half-built.
        releaseSdk();
        synchronized (syncObject) {
            mSdk = new FaceAr();
            try {
                mSdk.init(mHost, faceChangeListener, createClipRect());
                isFaceInitialize = true;
            } catch (Exception e) {
                // After one failed init, a garbage collection is requested and init is tried once
                // more. A second exception propagates to openCamera's catch.
                Runtime.getRuntime().gc();
                mSdk.init(mHost, faceChangeListener, createClipRect());
                isFaceInitialize = true;
            }
        }
    }

    /**
     * Maps the view area to preview pixels, assuming the landscape preview width runs along the
     * portrait view height. It keeps the full width and the middle two-thirds of the height. With
     * preview width 640, surfaceHeight 1280 and surfaceWidth 960, the scale is 0.5 and the rect is
     * (0, 106, 480, 533). openCamera must set the surface and preview sizes before this runs.
     */
    private Rect createClipRect() {
        ULog.i(TAG, " clip rect surface width " + surfaceWidth + " surface height " + surfaceHeight);
        ULog.i(TAG, " clip rect previewSize width " + previewSize.width + " previewSize height " + previewSize.height);

        Rect clipRect = new Rect();

        {
            double sfMulSize = previewSize.width / (surfaceHeight * 1.0);
            int leftBorder = 0;
            int rightBorder = (int) (surfaceWidth * sfMulSize);
            int topBorder = (int) ((surfaceHeight / 6) * sfMulSize);
            int bottomBorder = (int) ((surfaceHeight * 5 / 6) * sfMulSize);
            clipRect = new Rect(leftBorder, topBorder, rightBorder, bottomBorder);
        }

        ULog.i(TAG, " clip rect " + clipRect.toString());

        return clipRect;
    }

    private void initSdk() {
        initSdkOnly();
        // The path must be set before run() can save the best frame to best_live_path.
        initBestLivePath();

        // The action list and poses are built here, before the preview callback and detection
        // thread are started.
        setCustomLivingTypes();
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1);
    }

    private void initBestLivePath() {
        // Uses the app's private files directory, so no storage permission is needed for these
        // paths.
        String filepath = getActivity().getFilesDir().getAbsolutePath() + "/live";
        File file = new File(filepath);
        if (!file.exists()) {
            boolean isMkdirs = file.mkdirs();
            ULog.i(TAG, "file dir mkdirs " + isMkdirs);

        }

        best_live_path = file.getAbsolutePath() + "/best_live.png";
        best_live_check_path = file.getAbsolutePath() + "/best_check_live.png";
    }

    private void playActionTips(FVSdk.FVLivingType livingType) {
        if (!isAdded()) {
            return;
        }

        // The ordinal feeds showLongTimeTip and is appended to mAction as the action log.
        mLiveType = livingType.ordinal();
        mTimeLiveBegin = System.currentTimeMillis();

        iv_identify.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);

        mAction.append(livingType.ordinal());


        if (livingType == FVSdk.FVLivingType.FVLivingBlink) {
            showTip(getStringSafely(R.string.super_face_blink));
        } else if (livingType == FVSdk.FVLivingType.FVLivingSmile) {
            showTip(getStringSafely(R.string.super_face_smile));
        } else if (livingType == FVSdk.FVLivingType.FVLivingShake) {
            showTip(getStringSafely(R.string.super_shake));
        } else if (livingType == FVSdk.FVLivingType.FVLivingFaceToLeft) {
            showTip(getStringSafely(R.string.super_face_left), ActivityCompat.getDrawable(mHost, R.drawable.udcredit_ic_live_left), null);
        } else if (livingType == FVSdk.FVLivingType.FVLivingFaceToRight) {
            showTip(getStringSafely(R.string.super_face_right), null, ActivityCompat.getDrawable(mHost, R.drawable.udcredit_ic_live_right));
        }

        // FACE_START is queued before the SDK is told the new type, and it arms detection for that
        // type.
        handler.sendEmptyMessage(FACE_START);
        if (mSdk != null) {
            mSdk.setType(livingType.valueOf());
        }
    }

    /**
     * The drawable bounds are set by hand because setCompoundDrawables draws each drawable with
     * the bounds it already has. Passing null for the other sides removes the arrow left over from
     * an earlier turn prompt.
     */
    private void showTip(String tip, Drawable left, Drawable right) {
        if (isFirst) {
            isFirst = false;
            tipLayout.setVisibility(View.VISIBLE);
        }
        if (left != null) {
            left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
            tvIdentifyStep.setCompoundDrawables(left, null, null, null);
        } else if (right != null) {
            right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
            tvIdentifyStep.setCompoundDrawables(null, null, right, null);
        } else {
            tvIdentifyStep.setCompoundDrawables(null, null, null, null);
        }
        tvIdentifyStep.setText(tip);
    }

    private void showTip(String tip) {
        showTip(tip, null, null);
    }

    /**
     * 重置动作列表
     */
    private void resetLivingAction() {
        if (livingTypeArray == null) {
            livingTypeArray = new ArrayList<>();
        }
        livingTypeArray.clear();

        livingTypeArray.add(FVSdk.FVLivingType.FVLivingSmile);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingSmile);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingSmile);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingSmile);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingFaceToRight);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingBlink);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingBlink);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingSmile);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingSmile);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingFaceToLeft);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingFaceToRight);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingFaceToLeft);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingFaceToRight);
        livingTypeArray.add(FVSdk.FVLivingType.FVLivingFaceToLeft);
        Collections.shuffle(livingTypeArray);
        int count = livingTypeArray.size();
        if (poses == null) {
            poses = new ArrayList<>();
        }
        poses.clear();

        for (int index = 0; index < count; index++) {
            poses.add(false);
        }

    }

    private void setCustomLivingTypes() {
        // With a component list and a positive count, Blink, if offered, always comes first, and
        // the remaining slots are drawn from the other types without repeats. The count may not
        // exceed the types available, or one fewer than that when Blink is drawn separately;
        // otherwise the remaining size reaches zero and the modulo throws.
        if (mLivingComponent != null && mLivingComponent.getLivingTypeArray() != null && mLivingComponent.getLivingCount() > 0) {
            livingTypeArray = new ArrayList<>();

            ArrayList<FVSdk.FVLivingType> cloneProcessorTypeArray = (ArrayList<FVSdk.FVLivingType>) mLivingComponent.getLivingTypeArray().clone();
            if (cloneProcessorTypeArray.contains(FVSdk.FVLivingType.FVLivingBlink)) {
                livingTypeArray.add(FVSdk.FVLivingType.FVLivingBlink);
                cloneProcessorTypeArray.remove(FVSdk.FVLivingType.FVLivingBlink);
                for (int index = mLivingComponent.getLivingCount() - 1; index > 0; index--) {
                    int size = cloneProcessorTypeArray.size();
                    // Math.random()*100 truncates to 0 through 99, and the modulo picks an index.
                    // With three types left, 47 % 3 picks index 2.
                    int position = (int) (Math.random() * 100) % size;
                    livingTypeArray.add(cloneProcessorTypeArray.remove(position));
                }
            } else {
                for (int index = mLivingComponent.getLivingCount(); index > 0; index--) {
                    int size = cloneProcessorTypeArray.size();
                    int position = (int) (Math.random() * 100) % size;
                    livingTypeArray.add(cloneProcessorTypeArray.remove(position));
                }

            }

            Collections.shuffle(livingTypeArray);
        } else if (mLivingComponent != null && mLivingComponent.isSingle()) {
            livingTypeArray = new ArrayList<>(1);
            livingTypeArray.add(FVSdk.FVLivingType.FVLivingBlink);
        } else {
            // By default the list holds one blink plus two different actions from left, right and
            // smile. If the first draw takes index 1 (right), the remaining list is [left, smile].
            // A second draw of 0 then gives [blink, right, left] before shuffling.
            ArrayList<FVSdk.FVLivingType> livingTypeListCache = new ArrayList<>(5);
            Random random = new Random();
            livingTypeArray = new ArrayList<>(3);
            livingTypeArray.add(FVSdk.FVLivingType.FVLivingBlink);
            livingTypeListCache.add(FVSdk.FVLivingType.FVLivingFaceToLeft);
            livingTypeListCache.add(FVSdk.FVLivingType.FVLivingFaceToRight);
            livingTypeListCache.add(FVSdk.FVLivingType.FVLivingSmile);
            int size = livingTypeListCache.size();
            int position = random.nextInt(size);
            livingTypeArray.add(livingTypeListCache.remove(position));
            position = random.nextInt(2);
            livingTypeArray.add(livingTypeListCache.get(position));
            Collections.shuffle(livingTypeArray);
        }

        int count = livingTypeArray.size();
        // poses is rebuilt here, so every caller gets one false flag per new action.
        poses = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            poses.add(false);
        }
    }

    /**
     * 已取得足够的首帧时，直接开始动作检测
     */
    private void realStartLive() {
        if (hasFirstImage >= CHECK_FIRST_IMAGE_COUNT) {
            handler.sendEmptyMessage(FACE_BEST);
        }
    }

    /**
     * 释放摄像头资源
     */
    private void releaseCamera() {
        // Both worker loops are stopped first. The finally block nulls mCamera even if stopping or
        // releasing throws, so openCamera can try again.
        isCameraOpen = false;
        isRunning = false;
        isSmileRunning = false;
        try {
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCamera = null;
        }
    }

    private void setStep(int position) {
        // Passing -1 restarts an attempt: position 0, any pending FACE_NEXT cancelled, and a new
        // action list. Any other value is stored unchanged.
        mPosition = position;
        if (mPosition == -1) {
            mPosition = 0;
            handler.removeMessages(FACE_NEXT);
            setCustomLivingTypes(); // 重新获取活体检测类型
        }
    }

    /**
     * 打开摄像头
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void openCamera(SurfaceHolder holder) {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        //动态权限申请(检查存储权限)
        if (PermissionTool.requestPermission(this, permissions, PERMISSION_REQUEST_CODE)) {
            return;
        }
        //摄像头已经打开
        if (isCameraOpen) {
            return;
        }
        //摄像头已经实例化，直接返回，不用再实例化
        if (mCamera != null) {
            return;
        }
        //摄像头初始化
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();

            // The first front-facing camera is preferred, with a fallback to camera 0. The front
            // camera's display is rotated by 360 minus the sensor orientation, so a sensor at 270
            // gives 90.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(i);
                    break;
                }
            }
            if (mCamera == null) {
                mCamera = Camera.open(0);

                mCamera.setDisplayOrientation(info.orientation);
                if (mCamera != null && isHasPermission(mCamera)) {
                } else {
                    mCamera = null;
                    throw new Exception("no camera");
                }
            } else {
                if (mCamera != null && isHasPermission(mCamera)) {

                    mCamera.setDisplayOrientation(360 - info.orientation);
                } else {
                    mCamera = null;
                    throw new Exception("no camera");
                }
            }
            mCamera.setPreviewDisplay(holder);

            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> listPreviewSize = parameters.getSupportedPreviewSizes();
            // Sizes are sorted by width ascending, so the first 4:3 size at least 640 wide is the
            // smallest such size. From 320x240, 640x480 and 1280x720, it picks 640x480.
            Collections.sort(listPreviewSize, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size o1, Camera.Size o2) {
                    return o1.width - o2.width;
                }
            });

            for (Camera.Size size : listPreviewSize) {
                int width = size.width;
                int height = size.height;

                if (width >= 640) {
                    if (width * 3 == height * 4) {
                        previewSize = new Size(width, height);
                        break;
                    }
                }
            }

            // If no 4:3 size qualifies, the camera's current preview size is kept.
            if (previewSize == null) {
                Camera.Size size = parameters.getPreviewSize();
                previewSize = new Size(size.width, size.height);
            }

            mPreviewWidth = previewSize.width;
            mPreviewHeight = previewSize.height;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            // Compares the preview shape, as height over width because the view is portrait, with
            // the view's width over height. It then stretches one side so the image is not
            // distorted. A 640x480 preview gives 0.75; a 1080x1200 view gives 0.9, so the height
            // becomes 1080 × 640/480 = 1440.
            if ((previewSize.height / (previewSize.width * 1.0)) > (surfaceView.getWidth() / (surfaceView.getHeight() * 1.0))) {
                layoutParams.width = (int) (surfaceView.getHeight() * (previewSize.height / (previewSize.width * 1.0)));
            } else {
                layoutParams.height = (int) (surfaceView.getWidth() * (previewSize.width / (previewSize.height * 1.0)));
            }

            surfaceHeight = layoutParams.height;
            surfaceWidth = layoutParams.width;
            surfaceView.setLayoutParams(layoutParams);
            parameters.setPreviewSize(previewSize.width, previewSize.height); //设置预览大小
            // NV21 is the byte layout that faceDet and the ImageUtil decoders receive from
            // onPreview.
            parameters.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(parameters);
            // 设置自动聚焦模式
            try {
                Camera.Parameters optionParams = mCamera.getParameters();
                optionParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(optionParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCamera.startPreview();      //开启预览
            isCameraOpen = true;
            // The SDK is built after the preview sizes and surface size are known, because
            // createClipRect reads them. It must exist before startDetThread, since run() ends as
            // soon as it finds mSdk null.
            initSdk();

            mCamera.setPreviewCallback(previewCallback);
            startDetThread();
            disagree(checkBox);

        } catch (Exception e) {
            e.printStackTrace();
            // A camera that opened but failed later is released, so the next openCamera does not
            // stop at the mCamera guard.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("cameraError", LogEnum.LogLevel.I, "msg", e.getMessage(), "isFirst", String.valueOf(firstCameraFail)), 1);
            if (firstCameraFail) {
                firstCameraFail = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);

            } else {
                BaseResponse response = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(-1, response.toJson());
            }
            return;
        }
        // Start of the SDK timing that superReal reports as sdk_expend_time in milliseconds.
        expendTimeStart = new Date().getTime();

    }

    /**
     * 预览回调
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            if (!isStart) {
                return;
            }
            if (nextTime == 0) {
                nextTime = System.currentTimeMillis() + 3000;
                return;
            }
            try {
                if (isRestart) {
                    isRestart = false;
                }
                onPreview(bytes);
            } catch (Exception e) {
                DebugLog.e("onPreviewFrame：ERROR ");
                e.printStackTrace();
            }

            showLongTimeTip();
        }
    };

    /**
     * 预览
     */
    private void onPreview(byte[] bytes) {
        long currentTime = System.currentTimeMillis();
        cameraUseTime[cameraUseTimeIndex % cameraUseTime.length] = (int) (currentTime - cameraTimeBefore);
        cameraTimeBefore = currentTime;
        cameraUseTimeIndex++;
        int count = 0;
        for (int usetime : cameraUseTime) {
            count += usetime;
        }

        if (faceInfo == null) {
            faceInfo = new FaceInfo();
        }
        faceInfo.cameraTime = count * 1.0f / cameraUseTime.length;
        // Both counters go back to zero together before frameIndex can overflow, which keeps the
        // threadIndex < frameIndex test valid.
        if (frameIndex == Integer.MAX_VALUE) {
            frameIndex = 0;
            threadIndex = 0;
        }
        if (data == null) {
            data = new byte[bytes.length];
        }
        synchronized (lockObject) {
            frameIndex++;
            System.arraycopy(bytes, 0, data, 0, bytes.length);
            copyPreViewData(bytes);
        }
    }

    /**
     * Until five arrays are held, each new one goes under the next free key. After that every
     * entry moves down one key and the newest goes under key 4. With frames f1 to f5 stored, f6
     * leaves f2 at key 0 and f6 at key 4.
     */
    private void copyPreViewData(byte[] bytes) {
        if (sparseArray.size() < 5) {
            sparseArray.put(sparseArray.size(), bytes);
        } else {

            for (int i = 0; i < sparseArray.size(); i++) {
                if (i < sparseArray.size() - 1) {
                    sparseArray.put(i, sparseArray.get(i + 1));
                } else {
                    sparseArray.put(i, bytes);
                }

            }
        }
    }

    /**
     * This is the static syncObject, so the lock is shared by every fragment instance and by
     * releaseSdk.
     */
    private final Object lockObject = syncObject; // 与 SDK 的初始化、释放同一把锁

    @Override
    public void run() {
        // The smile thread is started by each new detection thread, and it replaces any earlier
        // smile thread.
        startSmileDetect();
        while (isRunning && Thread.currentThread() == detectThread) {
            if (threadIndex < frameIndex && data != null) {
                long currentTime = System.currentTimeMillis();
                useTime[useTimeIndex % useTime.length] = (int) (currentTime - timeBefore);
                timeBefore = currentTime;
                useTimeIndex++;
                int count = 0;
                for (int usetime : useTime) {
                    count += usetime;
                }
                // faceInfo is non-null here because frameIndex above zero means onPreview has
                // already created it.
                faceInfo.frameTime = count * 1.0f / useTime.length;
                threadIndex = frameIndex;
                synchronized (lockObject) {
                    if (mSdk == null) {
                        return;
                    }
                    // The SDK judges the current action only once the check has started, detection
                    // is armed and five sharp crops exist. Before then faceDet only locates the
                    // face.
                    boolean checkAction = isStart && isDetecting && hasFirstImage >= CHECK_FIRST_IMAGE_COUNT;
                    int type = mSdk.faceDet(data, mPreviewWidth, mPreviewHeight, faceInfo, checkAction);

                    // Focus aims at the face box inset by 10 pixels on each side. focusOnRect
                    // limits itself to once every 1.5 seconds.
                    focusOnRect(new Rect(faceInfo.faceX + 10, faceInfo.faceY + 10, faceInfo.faceX + faceInfo.faceSize - 10, faceInfo.faceY + faceInfo.faceSize - 10));

                    ULog.i(TAG, "检测人脸：" + faceInfo.faceCount);
                    faceInfo.errorString = "";
                    // Each frame with several faces adds one, and every fifth such frame posts
                    // FACE_ERROR. The count is not reset by single-face frames, so the five need
                    // not be consecutive.
                    if (faceInfo.faceCount > 1) {
                        ULog.i(TAG, "检测到多人脸");
                        faceInfo.errorString = getStringSafely(R.string.super_live_max_faces);
                        mutilFaceIndex++;
                        if (mutilFaceIndex == 5) {
                            mutilFaceIndex = 0;
                            handler.sendEmptyMessage(FACE_ERROR);
                        }

                    } else {


                        // 如果距离过进出提示框范围
                        if (faceInfo.hasFace && (faceInfo.faceSize / (mPreviewHeight * 1.0f)) > MAX_FACE_SIZE_PERCENT) {
                            max_face_count++;
                            if (max_face_count >= 15) {
                                handler.sendEmptyMessage(FACE_MAX_OUT);
                                max_face_count = 0;
                            }
                        }

                        // Sharp first images are collected only while fewer than five exist, after
                        // the first five frames, and while a face is present and facing the
                        // screen.
                        if (hasFirstImage < CHECK_FIRST_IMAGE_COUNT && frameIndex > 5 && faceInfo.hasFace
                                && faceInfo.isFaceToScreen) {
                            // The face box is padded by 100 pixels vertically and 10 horizontally.
                            // The crop is used only if its bottom is below previewWidth + 60: with
                            // faceY 200, size 250 and width 640, the bottom is 550 < 700, so it is
                            // used.
                            int top = faceInfo.faceY - 100;
                            int bottom = faceInfo.faceY + faceInfo.faceSize + 100;
                            int left = faceInfo.faceX - 10;
                            int right = faceInfo.faceX + faceInfo.faceSize + 10;
                            // 如果旋转 mPreviewWidth 应该为 mPreviewHeight
                            Rect rect = new Rect(left, top, right, bottom);
                            if (rect.bottom < mPreviewWidth + 60) {
                                LLBitmap llBitmap = new LLBitmap();
                                clipBestRect = rect;
                                ImageUtil.byte2BitmapByCheck(llBitmap, data, mPreviewWidth, mPreviewHeight,
                                        rect, NORMAL_CLARITY_VALUE, Bitmap.Config.ARGB_8888);
                                long bestTime = System.currentTimeMillis() - actionFaceStartTime;

                                // 0 代表清晰度固定可直接舍弃
                                if (llBitmap.score != 0) {

                                    // The thresholds below test bestBitmap.score, the best so far,
                                    // not this frame. Once one crop reaches 15, each later
                                    // qualifying frame within the window adds one.
                                    if (bestBitmap == null || llBitmap.score > bestBitmap.score) {
                                        bestBitmap = llBitmap;
                                    }

                                    if (bestTime < BEST_FAILED_TIME_OUT) {
                                        if (bestBitmap.score >= HEIGHT_CLARITY_VALUE) {
                                            hasFirstImage += 1;
                                            actionStartTime = System.currentTimeMillis();
                                        }

                                        if (bestBitmap.score >= NORMAL_CLARITY_VALUE && bestBitmap.score < HEIGHT_CLARITY_VALUE) {
                                            hasFirstNormalImage += 1;
                                        }
                                    } else {
                                        // 超过 3s 后，只判断 达到清晰度值的次数和达到高清值次数之和
                                        if (bestBitmap.score >= NORMAL_CLARITY_VALUE) {
                                            hasFirstImage = hasFirstImage + hasFirstNormalImage;
                                            hasFirstNormalImage = 0;
                                            hasFirstImage += 1;
                                            actionStartTime = System.currentTimeMillis();
                                        }
                                    }
                                    // Reaching the count saves the best crop to best_live_path and
                                    // posts FACE_BEST. The hasFirstImage < CHECK_FIRST_IMAGE_COUNT
                                    // test above keeps this from repeating.
                                    if (hasFirstImage >= CHECK_FIRST_IMAGE_COUNT) {
                                        ImageUtil.saveBitmap(best_live_path, bestBitmap.bitmap);
                                        handler.sendEmptyMessage(FACE_BEST);
                                    }
                                }

                                if (actionFaceStartTime < 1) {
                                    actionFaceStartTime = System.currentTimeMillis();
                                } else {
                                    // After 3.5 seconds without enough crops, the window restarts.
                                    // With no best crop, the user is told they are too far or the
                                    // image is blurry; with one, actions start anyway through
                                    // FACE_BEST.
                                    if (bestTime > BEST_FAILED_TIME_OUT + 500) {
                                        actionFaceStartTime = 0;
                                        actionFaceStartRestTime = 0;
                                        if (bestBitmap == null) {
                                            if ((faceInfo.faceSize / (mPreviewHeight * 1.0f)) < MIN_FACE_SIZE_PERCENT) {
                                                // 如果距离过进出提示框范围
                                                handler.sendEmptyMessage(FACE_MIN_OUT);
                                            } else {
                                                handler.sendEmptyMessage(FACE_BEST_FAIL);
                                            }
                                        } else {
                                            handler.sendEmptyMessage(FACE_BEST);
                                        }

                                    }
                                }
                            }

                        } else {

                            // A frame without a usable face ends the window. The no-face prompts
                            // need no best crop, at least four seconds since actionStartTime, and
                            // 1.5 seconds since the last prompt, and they fire only if some face
                            // was found.
                            actionFaceStartTime = 0;
                            if (actionFaceStartRestTime < 1) {
                                actionFaceStartRestTime = System.currentTimeMillis();
                            }
                            if (bestBitmap == null) {
                                long checkRestTime = System.currentTimeMillis() - actionStartTime;
                                if (checkRestTime > 4000 && (System.currentTimeMillis() - actionFaceStartRestTime) > 1500) {

                                    if (faceInfo.hasFace) {
                                        if ((faceInfo.faceSize / (mPreviewHeight * 1.0f)) < MIN_FACE_SIZE_PERCENT) {
                                            // 如果距离过进出提示框范围
                                            handler.sendEmptyMessage(FACE_MIN_OUT);
                                        } else {
                                            handler.sendEmptyMessage(FACE_BEST_FAIL);
                                        }

                                        actionFaceStartRestTime = 0;
                                    }
                                }
                            }
                        }
                    }

                    // Ten seconds without progress while detecting posts one FACE_TIMEOUT.
                    // isRestarting also stops pose updates until FACE_START. The continue leaves
                    // the synchronized block before the next loop pass.
                    if (isDetecting && actionStartTime > 0 && (System.currentTimeMillis() - actionStartTime) > TIME_OUT) {

                        if (isActionTimeout) {
                            continue;
                        }
                        actionStartTime = System.currentTimeMillis();
                        isActionTimeout = true;
                        isRestarting = true;
                        handler.sendEmptyMessage(FACE_TIMEOUT);

                    } else {

                        if (isDetecting && hasFirstImage >= CHECK_FIRST_IMAGE_COUNT) {
                            // A faceDet result of -1 fails the action. A result of 1 marks the
                            // current pose done, and only the change to true saves a frame copy
                            // and posts FACE_SUCCESS.
                            if (type == -1) {
                                handler.sendEmptyMessage(FACE_ERROR);
                            } else {
                                if (isRestarting) {
                                    continue;
                                }

                                if (mPosition >= 0 && mPosition < poses.size()) {
                                    try {
                                        boolean lastValue = poses.get(mPosition);
                                        poses.set(mPosition, lastValue || type == 1);

                                        if (lastValue != poses.get(mPosition)) {

                                            actionStartTime = System.currentTimeMillis();

                                            if (handler != null) {

                                                byte[] bytes = new byte[data.length];
                                                System.arraycopy(data, 0, bytes, 0, data.length);
                                                faceByteList.put(mPosition, bytes);
                                                handler.sendEmptyMessage(FACE_SUCCESS);
                                            }

                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }

                    }

                }
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    private int mutilFaceIndex = 0;

    /**
     * The crop rect of the last accepted first-image frame, which resetBestLiveBitmap uses again.
     */
    private Rect clipBestRect;

    /**
     * Maps preview coordinates to the camera's -1000 to 1000 area range with the axes swapped for
     * the portrait view. Top and bottom scale by previewWidth, and left and right by
     * previewHeight. With a 640x480 preview, a top of 160 gives 160×2000/640 − 1000 = -500. The
     * area is built from the clamped values in the order top, right, bottom, left.
     */
    protected void focusOnRect(Rect rect) {

        long currentTime = System.currentTimeMillis();
        if (currentTime - beforeAutoFocusTime <= 1500) {
            return;
        }
        beforeAutoFocusTime = currentTime;
        mAutoFocusStartedAt = currentTime;
        //Rect(left, top, right, bottom)
        int focusTop = (rect.top * 2000) / mPreviewWidth - 1000;
        int focusRight = (rect.right * 2000) / mPreviewHeight - 1000;

        int focusBottom = (rect.bottom * 2000) / mPreviewWidth - 1000;
        int focusLeft = (rect.left * 2000) / mPreviewHeight - 1000;

        int top = clamp(focusTop);
        int left = clamp(focusRight);
        int right = clamp(focusBottom);
        int bottom = clamp(focusLeft);

        try {
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);

                // A metering area is set only on cameras that report support for at least one. The
                // focus mode change is applied either way.
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> areas = new ArrayList<>();
                    areas.add(new Camera.Area(new Rect(top, left, right, bottom), 1000));
                    parameters.setMeteringAreas(areas);
                }
                mCamera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a value inside the camera area range of -1000 to 1000.
     */
    private int clamp(int x) {
        if (x > 1000) {
            return 1000;
        }
        if (x < -1000) {
            return -1000;
        }
        return x;
    }

    /**
     * 完成一个动作
     */
    public synchronized void onEndLiving(final FVSdk.FVLivingType type, boolean success, final int failReson) {
        DebugLog.e("onEndLiving:" + type.toString() + " succeed : " + success);

        if (mActionTime.length() != 0) {
            mActionTime.append(",");
        }
        mActionTime.append(System.currentTimeMillis() - mTimeLiveBegin);
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("liveActions", LogEnum.LogLevel.I, "takes", (System.currentTimeMillis() - mTimeLiveBegin) + "", "type", type.getFaceValue() + "", "success", success ? "1" : "0", "failType", failReson + ""), 0);
        tvLongTimeTip.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvLongTimeTip.setVisibility(View.GONE);
                mLiveType = 11;
            }
        }, 1500);
        tipLayout.setVisibility(View.GONE);
        iv_identify.setVisibility(View.VISIBLE);
        if (success) {

            // This must run before mPosition advances, because it checks the type of the action
            // just completed.
            checkBestLive();

            faceOutTimes = 0;
            timeOutTimes = 0;

            setStep(mPosition);

            iv_identify.setImageResource(R.drawable.udcredit_ic_identify_success);
            sendBitmap(type, faceByteList.remove(mPosition));
            // The last action stops both worker loops and clears isStart before sendLiving uploads
            // the best crop.
            if (mPosition == livingTypeArray.size() - 1) {
                isLiveSucceed = true;
                isRunning = false;
                isSmileRunning = false;
                isStart = false;
                surfaceViewOver.startAnimator();
                sendLiving();
                addAgreeLog(2);
                LogEngine.addLiveLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "msg", "finish"), 0);

            } else {
                mPosition++;
                handler.sendEmptyMessageDelayed(FACE_NEXT, 500);
            }

        } else {
            if (!isLiveSucceed) {
                mLiveTimes++;
                iv_identify.setImageResource(R.drawable.udcredit_ic_identify_failed);
                jsonBitmap = new JSONObject();
                faceByteList.clear();
                setStep(-1);
                mPosition = 0;
            }
        }
    }

    /**
     * Writes the bitmap as a PNG at quality 100 under external storage, in a file named with the
     * current time in milliseconds.
     */
    private void saveBitmap(Bitmap bitmap) {

        File appDir = new File(Environment.getExternalStorageDirectory(), "LLFace_Live");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void restart() {
        mHost.finish();

        ToastUtil.show(mHost, "动作全部完成");
    }


    /**
     * Runs only after a blink. If the best crop looks less than 0.9 like the current frame, it is
     * rebuilt from the oldest buffered frame. A confidence of 0 is logged when no best crop
     * exists.
     */
    private void checkBestLive() {
        if (livingTypeArray.get(mPosition) == FVSdk.FVLivingType.FVLivingBlink) {
            float confidence = 0;

            if (bestBitmap != null) {
                confidence = ImageUtil.detectSame(bestBitmap.bitmap, data, mPreviewWidth, mPreviewHeight);
                if (confidence < 0.9) {
                    resetBestLiveBitmap();

                }
            }

            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("live_action_compare", LogEnum.LogLevel.I, "score", String.valueOf(confidence)), 1);
        }
    }

    /**
     * Decodes the oldest of the last five frames inside clipBestRect with a clarity threshold of
     * 0, and replaces bestBitmap with the result.
     */
    private void resetBestLiveBitmap() {
        LLBitmap llBitmap = new LLBitmap();
        ImageUtil.byte2BitmapByCheck(llBitmap, sparseArray.get(0), mPreviewWidth, mPreviewHeight, clipBestRect, 0, Bitmap.Config.ARGB_8888);
        bestBitmap = llBitmap;
    }

    /**
     * 耗时提示
     */
    private void showLongTimeTip() {
        if (mLiveType == 11) {
            return;
        }
        if (mLiveType == 10 && System.currentTimeMillis() - mTimeLiveBegin > 13000) {
            tvLongTimeTip.setVisibility(View.GONE);
            mLiveType = 11;
        } else if (System.currentTimeMillis() - mTimeLiveBegin > 10000) {
            if (tvLongTimeTip.isShown()) {
                return;
            }
            if (mLiveType == FVSdk.FVLivingType.FVLivingSmile.ordinal()) {
                mLiveType = 10;
            } else if (mLiveType == 10) {
            } else {
                mLiveType = 10;
            }
        }
    }


    private TextView tvLongTimeTip;


    /**
     * 发送原始图片
     */
    @SuppressLint("StaticFieldLeak")
    public void sendBitmap(final FVSdk.FVLivingType type, final byte[] dateImg) {
        // Uploads are skipped once more than five names exist, or when this type is already
        // uploaded. Of two smile actions in one attempt, only the first is sent.
        if (jsonBitmap.length() > 5 || jsonBitmap.has(String.valueOf(type.getFaceValue()))) {
            return;
        }
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                Map<String, String> maps = new HashMap<>();
                // The raw NV21 frame is decoded at preview size and encoded off the main thread.
                // The bitmap is recycled once its bytes are taken.
                Bitmap bitmap = ImageUtil.byte2Bitmap(dateImg, previewSize.width, previewSize.height);

                byte[] bytes = BitmapUtil.bitmap2Bytes(bitmap);
                bitmap.recycle();

                JSONObject jsonHeader = new JSONObject();
                try {
                    jsonHeader.put("sign_time", AuthBuilder.SIGN_TIME);
                    jsonHeader.put("sign", AuthBuilder.SIGN);
                    jsonHeader.put("partner_order_id", AuthBuilder.PARTNER_ORDER_NUMBER);
                    jsonHeader.put("session_id", AuthBuilder.PACKAGE_SESSION_ID);
                    jsonHeader.put("notify_url", AuthBuilder.URL_NOTIFY);
                    jsonHeader.put("fp_info", DeviceUtil.INSTANCE.putParams(mHost));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                maps.put("header", jsonHeader.toString());
                return NetworkClient.INSTANCE.upload(bytes, maps);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                // A failed frame upload is ignored. Only successful ones add their file name to
                // jsonBitmap for superReal.
                if (!response.isSuccess()) {
                    return;
                }
                SendFileResponse sendFileResponse = new Gson().fromJson(response.toJson(), SendFileResponse.class);
                try {
                    jsonBitmap.put(String.valueOf(type.getFaceValue()), sendFileResponse.filename);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * 发送活体最优图
     */
    @SuppressLint("StaticFieldLeak")
    public void sendLiving() {
        // The host takes the best bitmap before the upload, so onDestroy will not recycle it.
        mHost.mLivingBmp = bestBitmap.bitmap;
        mHost.toggleLoading(true);
        mHost.setProgress(getStringSafely(R.string.live_progress_title));
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                byte[] bytes;
                // With no best crop, an empty byte array is uploaded.
                if (bestBitmap == null || bestBitmap.bitmap == null) {
                    bytes = new byte[0];
                } else {
                    LLog.clearLogCache();

                    bytes = BitmapUtil.bitmap2Bytes(bestBitmap.bitmap);
                }
                Map<String, String> maps = new HashMap<>();

                JSONObject jsonHeader = new JSONObject();
                try {
                    jsonHeader.put("sign_time", AuthBuilder.SIGN_TIME);
                    jsonHeader.put("sign", AuthBuilder.SIGN);
                    jsonHeader.put("partner_order_id", AuthBuilder.PARTNER_ORDER_NUMBER);
                    jsonHeader.put("session_id", AuthBuilder.PACKAGE_SESSION_ID);
                    jsonHeader.put("notify_url", AuthBuilder.URL_NOTIFY);
                    jsonHeader.put("fp_info", DeviceUtil.INSTANCE.putParams(mHost));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                maps.put("header", jsonHeader.toString());
                return NetworkClient.INSTANCE.upload(bytes, maps);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                // A failed upload clears the progress display and reports the error to the host. A
                // successful one chains to superReal with the returned file name.
                if (!response.isSuccess()) {
                    mHost.setProgress("");
                    mHost.toggleLoading(false);
                    onFail(response.toJson());
                    return;
                }
                SendFileResponse sendFileResponse = new Gson().fromJson(response.toJson(), SendFileResponse.class);
                superReal(sendFileResponse.filename);
            }
        }.execute();
    }

    /**
     * 发送识别请求
     */
    @SuppressLint("StaticFieldLeak")
    public void superReal(final String filename) {
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                SuperBean superBean = new SuperBean();
                superBean.body.living_photo = filename;
                superBean.body.action_history = new Gson().toJson(mActions);
                superBean.body.action_photo = jsonBitmap.toString();
                // sdk_expend_time is in milliseconds since the camera opened. expend_time is whole
                // seconds since start(), so 42,300 ms is reported as 42.
                long expend = (new Date().getTime() - expendTimeStart);
                superBean.body.sdk_expend_time = String.valueOf(expend);
                int time = (int) ((System.currentTimeMillis() - mLiveBegin) / 1000);
                superBean.body.expend_time = String.valueOf(time);
                superBean.body.fail_times = String.valueOf(mLiveTimes);
                return NetworkClient.INSTANCE.submit(mHost, toJson(superBean));
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                mHost.toggleLoading(false);
                mHost.hideProgress();
                mActions.clear();
                // The host receives code 2 with the server's response whether it succeeds or not.
                if (response.isSuccess()) {
                    isLiveSucceed = true;
                    mHost.optionBack(2, response.toJson());
                } else {
                    mHost.optionBack(2, response.toJson());
                }
            }
        }.execute();
    }

    private String toJson(SuperBean bean) {
        return new Gson().toJson(bean);
    }

    private void onFail(String obj) {
        mHost.optionBack(-1, obj);
    }

    /**
     * Static, so it also clears an SDK left by another instance. Holding syncObject keeps it from
     * running during a detection or smile pass.
     */
    public static void releaseSdk() {
        synchronized (syncObject) {
            if (mSdk != null) {

                if (isFaceInitialize) {
                    mSdk.release();
                    isFaceInitialize = false;
                }

                mSdk = null;
            }
        }
    }

    @Override
    public void agreeChange(boolean b) {
        super.agreeChange(b);

        checkBox.setChecked(b);
        // Agreeing enables the start button and starts the detection thread if none is running.
        // Disagreeing disables the button and shows the agreement row.
        if (b) {
            tv_tip_start.setText("");
            tvStart.setEnabled(true);
            enableStartButton();
            maskBackground.setBackgroundResource(R.drawable.udcredit_shape_mask_background_gary);
            layout_agree_tip.setVisibility(View.INVISIBLE);
            agreeCurrentTime = System.currentTimeMillis();
            if (!isRunning) {
                startDetThread();
            }

        } else {
            tv_tip_start.setText("");
            tvStart.setEnabled(false);
            disableStartButton();
            maskBackground.setBackgroundResource(R.drawable.udcredit_shape_mask_background);
            layout_agree_tip.setVisibility(View.VISIBLE);
        }

    }

    private void enableStartButton() {
        tvStart.setBackgroundResource(R.drawable.udcredit_shape_face_start);
        tvStart.setTextColor(ActivityCompat.getColor(getActivity(), R.color.ocr_simple_startButtonTitleColor));
    }

    private void disableStartButton() {
        tvStart.setBackgroundResource(R.drawable.udcredit_shape_face_start_gray);
        tvStart.setTextColor(ActivityCompat.getColor(getActivity(), R.color.ocr_simple_startButtonTitleColor));
    }

    /**
     * Shows the distance warning for 1.5 seconds. It is called from handler, so the new Handler
     * posts on that thread.
     */
    private void showDistanceTip(String tips) {
        tvLongTimeTip.setVisibility(View.VISIBLE);
        tvLongTimeTip.setText(tips);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvLongTimeTip.setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * Replacing mSmileRunnable ends the old loop through its identity check, even if it reads
     * isSmileRunning after it is set back to true.
     */
    private void startSmileDetect() {
        if (mSmileRunnable != null) {
            isSmileRunning = false;
            mSmileRunnable = null;
        }
        isSmileRunning = true;
        mSmileRunnable = new SmileRunnable();
        new Thread(mSmileRunnable).start();
    }


}
