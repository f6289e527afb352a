package com.tencent.tauth;

/**
 * 替身（stand-in）：QQ互联开放SDK的错误信息，此处拿不到真SDK。
 */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
