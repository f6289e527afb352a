/*
 * Runs bank card recognition on top of CardPresenter. The single face goes up as "bank_front", and
 * the stored front answer fills the manual form. The camera config answer is first passed to the
 * view by the base class, then it ends the step.
 */
package com.lorritor;

import android.graphics.Bitmap;
import android.os.Build;

import com.lorritor.component.OCRBankComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.ui.SuperActivity;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;

/**
 * 银行卡识别：只有一面，卡号与银行由身份服务读出；读出后取相机配置，再把结果交给调用方
 */
public class BankPresenter extends CardPresenter {

    public interface PresenterView extends CardView {
    }

    public BankPresenter(PresenterView view, SuperActivity host) {
        super(view, host);
    }

    /**
     * 识别日志从机型开始
     */
    public void initLog() {
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("bankInit", LogEnum.LogLevel.I, "model", Build.MODEL), true);
    }

    public void uploadFront(Bitmap card) {
        upload("bank_front", image("front", card), FRONT);
    }

    /**
     * 手动填写时的初值：已识别的卡号与银行
     */
    public String getCardManualData() {
        return manualData("bank_card_no", "bank_name");
    }

    public void cancelRequest() {
        cancel();
    }

    public void destroy() {
        release();
    }

    /**
     * 银行卡已读出：取相机配置，回答到后结束这一步
     */
    public void configCameraRequest() {
        requestCameraConfig();
    }

    @Override
    void answered(int what, BaseResponse response) {
        super.answered(what, response);
        // Only the camera config answer reaches here, because FRONT and BACK answers go to
        // uploaded(). The step therefore ends with front's JSON whatever the config answer held,
        // so front must already be set.
        host.optionBack(new OCRBankComponent().getAuthOp(), front.toJson());
    }
}
