/*
 * Fixed step with op 3 that reports itself usable in every case.
 */
package com.lorritor.component;

/**
 * 对比组件（由身份服务完成，没有页面）
 */
public class CompareComponent extends AuthComponent {

    @Override
    public int getAuthOp() {
        return 3;
    }

    @Override
    public boolean usable() {
        return true;
    }
}
