/*
 * Collects log entries for each stage of a flow (OCR front and back, live, manual review,
 * agreement) in static LogBean fields and uploads them in batches. Each add goes through
 * preSubmitLogBean, which uploads once a bean holds three bodies, or at once when the caller
 * forces it. Before upload the bean is copied through Gson, its static field is reset with
 * cleanData, and any bodies that failed earlier for the same stage are merged in. submit then
 * posts the copy on a new thread. When the server does not report success, the bodies are stored
 * in bodyCache for the next upload of that stage. onceMap, keyed by action, keeps "once" entries
 * from being recorded twice.
 */
package com.lorritor.ulog;

import android.text.TextUtils;

import com.lorritor.api.AuthBuilder;
import com.lorritor.DeviceUtil2;
import com.lorritor.HttpRequest;
import com.lorritor.NetworkClient;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.LogBean;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * All state is static, so every caller in the process shares the same pending beans, failure cache
 * and once-set.
 */
public class LogEngine {

    public static final boolean isDebug = false;
    /**
     * %s is filled with AuthBuilder.PUB_KEY when each request is built.
     */
    public static String URL_LOG = "https://log.service.example/front/las/4.0/log/post_log/processor/idsafe_front/platform/android/pub_key/%s";
    public static String URL_LOG_CLOCK = "https://log.service.example/front/las/4.0/log/clock/processor/clock/platform/android/pub_key/%s";
    private static LogBean agreementLogBean;
    public static LogBean ocrFLogBean, ocrBLogBean, liveLogBean, manualLogBean;

    /**
     * 当有请求失败时，缓存失败的记录，key为模块对应的枚举类{@link LogEnum.LogStage}
     */
    public static Map<String, List<LogBean.BodyBean>> bodyCache = Collections.synchronizedMap(new HashMap<String, List<LogBean.BodyBean>>());
    /**
     * One set shared by front, back and confirm logs: an action recorded once for the front side
     * also blocks the same action for the back side and for confirm logs. Recreated lazily if
     * recyle set it to null.
     */
    public static Map<String, Boolean> onceMap = new HashMap<>();

    /**
     * 上传LogBean
     *
     */
    public static void submit(final LogBean logBean) {
        // Runs on a new thread per call, so uploads never block the caller and their order is not
        // guaranteed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int i = 0;
                    // Retries the device id up to three times, 500 ms apart, so a header can wait
                    // about 1.5 s. An interrupted sleep does not count as a try, so the loop goes
                    // round again.
                    while (TextUtils.isEmpty(logBean.getHeader().getDevice_id()) && i < 3) {
                        try {
                            Thread.sleep(500);
                            logBean.getHeader().setDevice_id(DeviceUtil2.getDeviceId());
                            i += 1;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Stamped just before the request is built, so it records send time rather
                    // than the time the entries were added.
                    logBean.getHeader().setUpload_time(System.currentTimeMillis());
                    HttpRequest httpRequest = new HttpRequest(String.format(URL_LOG, AuthBuilder.PUB_KEY), new Gson().toJson(logBean));

                    BaseResponse response = NetworkClient.INSTANCE.send(httpRequest);
                    try {
                        JSONObject jsonObject = new JSONObject(response.toJson());

                        //行为日志上传失败的时候，需要一个全局缓存缓存Body的信息，等到下次条日志调用时，会先清除该缓存。
                        if (bodyCache != null) {
                            // Boolean.valueOf is true only for "true", ignoring case; any other
                            // value, including "false", counts as failure.
                            boolean success = Boolean.valueOf(
                                    jsonObject.getString("success"));
                            if (!success) {
                                // Keyed by stage and replaces any earlier failed list for that
                                // stage; preSubmitLogBean merges it into the next upload of that
                                // stage.
                                bodyCache.put(logBean.getHeader().getStage(), logBean.getBody());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 添加log，根据isFront筛选OCR的正反面 ， 添加body会进入缓存{@link LogEngine#ocrFLogBean}与{@link LogEngine#ocrBLogBean}
     *
     * @param bodyBean
     * @param isFront
     */
    public static void addOcrLog(LogBean.BodyBean bodyBean, boolean isFront) {
        // Adds to the front or back bean, which uploads on its own once it holds three bodies.
        if (isFront) {
            addOcrFLog(bodyBean);
        } else {
            addOcrBLog(bodyBean);
        }
    }
    /**
     * 添加log，根据isFront筛选OCR的正反面 ， 添加body会进入缓存{@link LogEngine#ocrFLogBean}与{@link LogEngine#ocrBLogBean}
     *
     * @param bodyBean
     * @param once     为true时同一action只记录一次
     * @param isFront
     */
    public static void addOcrLog(LogBean.BodyBean bodyBean, boolean once,boolean isFront) {
        if (isFront) {
            addOcrFLog(bodyBean, once);
        } else {
            addOcrBLog(bodyBean, once);
        }
    }

    public static void addOcrFLog(LogBean.BodyBean bodyBean) {
        if (null == ocrFLogBean) {
            ocrFLogBean = LogBeanFactory.getLogBean(LogEnum.LogStage.OCR_F);
        }
        ocrFLogBean.getBody().add(bodyBean);
        preSubmitLogBean(ocrFLogBean, true);
    }




    /**
     * 添加log，根据isFront筛选OCR的正反面, page为1时立即上传
     *
     * @param bean
     */
    public static void addOcrLog(LogBean.BodyBean bean, int page, boolean isFront) {
        // A page-1 add may already have uploaded and cleared the bean at three bodies; the forced
        // submit below then gets null and does nothing.
        if (isFront) {
            addOcrFLog(bean);
        } else {
            addOcrBLog(bean);
        }
        if (page == 1) {
            if (isFront) {
                preSubmitLogBean(ocrFLogBean, false);
            } else {
                preSubmitLogBean(ocrBLogBean, false);
            }
        }
    }


    public static void addOcrFLog(LogBean.BodyBean bodyBean, boolean once) {
        if (once) {
            String action = bodyBean.getAction();
            if (onceMap == null) {
                onceMap = new HashMap<>();
            }
            // The first body for an action is recorded and every later one is dropped until recyle
            // clears the set.
            if (!onceMap.containsKey(action)) {
                onceMap.put(action, true);
                addOcrFLog(bodyBean);
            }
        } else {
            addOcrFLog(bodyBean);
        }
    }

    public static void addOcrBLog(LogBean.BodyBean bodyBean) {
        if (null == ocrBLogBean) {
            ocrBLogBean = LogBeanFactory.getLogBean(LogEnum.LogStage.OCR_B);
        }
        ocrBLogBean.getBody().add(bodyBean);
        preSubmitLogBean(ocrBLogBean, true);
    }

    public static void addOcrBLog(LogBean.BodyBean bodyBean, boolean once) {
        // Any exception here, including a null bodyBean, is discarded without logging.
        try{
            if (once) {
                String action = bodyBean.getAction();
                if(onceMap == null){
                    onceMap = new HashMap<>();
                }
                if (!onceMap.containsKey(action)) {
                    onceMap.put(action, true);
                    addOcrBLog(bodyBean);
                }
            } else {
                addOcrBLog(bodyBean);
            }
        }catch (Exception e){

        }
    }

    public static void addLiveLog(LogBean.BodyBean bodyBean, int page) {
        if (null == liveLogBean) {
            liveLogBean = LogBeanFactory.getLogBean(LogEnum.LogStage.LIVE);
        }
        liveLogBean.getBody().add(bodyBean);
        // Page 1 uploads immediately; other pages wait until three bodies are queued.
        if (page == 1) {
            preSubmitLogBean(liveLogBean, false);
        } else {
            preSubmitLogBean(liveLogBean, true);
        }
    }

    /**
     * 添加进入人工审核流程的log
     *
     * @param bodyBean 正常日志
     * @param page     为1时立即上传
     */
    public static void addManualLog(LogBean.BodyBean bodyBean, int page) {
        if (null == manualLogBean) {
            manualLogBean = LogBeanFactory.getLogBean(LogEnum.LogStage.MANUAL);
        }
        manualLogBean.getBody().add(bodyBean);
        if (page == 1) {
            preSubmitLogBean(manualLogBean, false);
        } else {
            preSubmitLogBean(manualLogBean, true);
        }
    }

    public static void addAgreementLog(LogBean.BodyBean bodyBean, boolean isFinish) {
        if (null == agreementLogBean) {
            agreementLogBean = LogBeanFactory.getLogBean(LogEnum.LogStage.AGREEMENT);
        }
        agreementLogBean.getBody().add(bodyBean);
        if (isFinish) {
            preSubmitLogBean(agreementLogBean, false);
        } else {
            preSubmitLogBean(agreementLogBean, true);
        }
    }

    /**
     * @param logBean
     * @param isCache 是否需要判断当前缓存体大小小于3时，直接缓存
     */
    public static void preSubmitLogBean(LogBean logBean, boolean isCache) {
        try {
            // Uploads when forced (isCache false), or in cached mode once the bean holds three or
            // more bodies, e.g. the third addOcrFLog call triggers it. A null bean is skipped.
            if (logBean != null && (!isCache || (isCache && logBean.getBody().size() >= 3))) {
                //取出需要上传的数据后，清除掉本地数据
                String bodyJson = new Gson().toJson(logBean);
                // The Gson round trip gives a separate copy, so the upload thread works on it
                // while the stage field is reset and new adds start a fresh bean.
                LogBean tempLogBean = new Gson().fromJson(bodyJson, LogBean.class);

                String stage = tempLogBean.getHeader().getStage();

                // Nulls the static bean for this stage, so the next add creates a new one through
                // LogBeanFactory.
                cleanData(stage);

                //每次上传前去缓存中取出上次上传失败的body
                if (bodyCache != null && bodyCache.containsKey(stage)) {
                    // Failed bodies are appended after the current ones. clear() then also drops
                    // failed lists kept for other stages.
                    tempLogBean.getBody().addAll(bodyCache.remove(stage));
                    bodyCache.clear();
                }


                submit(tempLogBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stages with no static field here, such as OCR_C and ON_RESULT, match no branch and leave
     * everything unchanged.
     */
    public static void cleanData(String stage) {
        //清空对象
        if (LogEnum.LogStage.OCR_F.getValue().equals(stage)) {
            ocrFLogBean = null;
        } else if (LogEnum.LogStage.OCR_B.getValue().equals(stage)) {
            ocrBLogBean = null;
        } else if (LogEnum.LogStage.LIVE.getValue().equals(stage)) {
            liveLogBean = null;
        } else if (LogEnum.LogStage.MANUAL.getValue().equals(stage)) {
            manualLogBean = null;
        } else if (LogEnum.LogStage.AGREEMENT.getValue().equals(stage)) {
            agreementLogBean = null;
        }
    }

    public static void summitOcr() {
        preSubmitLogBean(ocrFLogBean, false);
        preSubmitLogBean(ocrBLogBean, false);
    }

    public static void summitLive() {
        preSubmitLogBean(liveLogBean, false);
    }

    public static void summitManual() {
        preSubmitLogBean(manualLogBean, false);
    }

    /**
     * Description:提交OCR、活体与人工审核阶段缓存的日志
     */
    public static void sumitAll() {
        // Forces each pending bean out no matter its size; beans already null are skipped. The
        // agreement bean is not flushed here.
        preSubmitLogBean(ocrFLogBean, false);
        preSubmitLogBean(ocrBLogBean, false);
        preSubmitLogBean(liveLogBean, false);
        preSubmitLogBean(manualLogBean, false);
    }

    /**
     * After this, failed uploads are no longer cached because submit and preSubmitLogBean check
     * for null. onceMap is rebuilt empty on the next "once" add, so earlier actions may be logged
     * again.
     */
    public static void recyle() {
        bodyCache = null;
        onceMap = null;
    }

    public static void addConfrimLog(LogBean.BodyBean bodyBean, boolean once) {
        try{
            if (once) {
                String action = bodyBean.getAction();
                if(onceMap == null){
                    onceMap = new HashMap<>();
                }
                if (onceMap.containsKey(action)) {
                    return;
                }
                onceMap.put(action, true);
            }
            // Confirm logs are not kept in a static field: each call builds its own OCR_C bean and
            // uploads it at once.
            LogBean logBean = LogBeanFactory.getLogBean(LogEnum.LogStage.OCR_C);
            logBean.getBody().add(bodyBean);
            preSubmitLogBean(logBean,false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void addOnResultLog(LogBean.BodyBean bodyBean){
        try{
        LogBean logBean = LogBeanFactory.getLogBean(LogEnum.LogStage.ON_RESULT);
        logBean.getBody().add(bodyBean);
        preSubmitLogBean(logBean,false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void clockOCR(Map<String,Object> params) {
        // Built on the calling thread, so params is read before the upload thread starts.
        final JSONObject data = new JSONObject(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest httpRequest = new HttpRequest(String.format(URL_LOG_CLOCK, AuthBuilder.PUB_KEY), data.toString());
                    // The response is ignored; only IOException is caught and printed.
                    NetworkClient.INSTANCE.send(httpRequest);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
