/*
 * Base of a flow step: subclasses supply the op number and whether the step can run, and
 * getNotifyUrl returns null unless overridden.
 */
package com.lorritor.component;

/**
 * 认证流程的一步
 */
public abstract class AuthComponent {

    /**
     * 步骤编号，结果回调时的 op
     */
    public abstract int getAuthOp();

    /**
     * 这一步能否执行
     */
    public abstract boolean usable();

    /**
     * 接收结果通知的url
     */
    public String getNotifyUrl() {
        return null;
    }
}
