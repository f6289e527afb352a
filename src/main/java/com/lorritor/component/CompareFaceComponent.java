/*
 * Fixed step with op 5 that reports itself usable in every case.
 */
package com.lorritor.component;

/**
 * 人脸对比组件（由身份服务完成，没有页面）
 */
public class CompareFaceComponent extends AuthComponent {

    @Override
    public int getAuthOp() {
        return 5;
    }

    @Override
    public boolean usable() {
        return true;
    }
}
