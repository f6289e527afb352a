/*
 * Fixed step with op 1 that reports itself usable in every case.
 */
package com.lorritor.component;

/**
 * 验证身份组件（由身份服务完成，没有页面）
 */
public class VerifyComponent extends AuthComponent {

    @Override
    public int getAuthOp() {
        return 1;
    }

    @Override
    public boolean usable() {
        return true;
    }
}
