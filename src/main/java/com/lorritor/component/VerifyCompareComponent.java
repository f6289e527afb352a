/*
 * Fixed step with op 6 that reports itself usable in every case.
 */
package com.lorritor.component;

/**
 * 核验对比组件（由身份服务完成，没有页面）
 */
public class VerifyCompareComponent extends AuthComponent {

    @Override
    public int getAuthOp() {
        return 6;
    }

    @Override
    public boolean usable() {
        return true;
    }
}
