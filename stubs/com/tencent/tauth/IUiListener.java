package com.tencent.tauth;

/**
 * 替身（stand-in）：QQ互联开放SDK的回调接口，此处拿不到真SDK。只有程序用到的成员。
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
