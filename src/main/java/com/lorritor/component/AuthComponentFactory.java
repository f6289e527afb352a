/*
 * Static factory for the authentication components. Each method builds a new instance with the
 * no-argument constructor on every call, so two calls never share an object or its settings. The
 * caller configures the returned component and then uses it.
 */
package com.lorritor.component;

/**
 * 业务对象工厂
 */
public class AuthComponentFactory
{
    /**
     * 身份证OCR组件
     */
    public static OCRComponent getOcrComponent()
    {
        return new OCRComponent();
    }

    /**
     * 活体认证组件
     */
    public static LivingComponent getLivingComponent()
    {
        return new LivingComponent();
    }
    /**
     * 验证身份组件
     */
    public static VerifyComponent getVerifyComponent()
    {
        return new VerifyComponent();
    }
    /**
     * 对比组件
     */
    public static CompareComponent getCompareComponent()
    {
        return new CompareComponent();
    }
    /**
     * 人脸对比组件
     */
    public static CompareFaceComponent getCompareFaceComponent()
    {
        return new CompareFaceComponent();
    }
    /**
     * 核验对比组件
     */
    public static VerifyCompareComponent getVerifyCompareComponent()
    {
        return new VerifyCompareComponent();
    }

    /**
     *
     * @return 驾驶证
     */
    public static OCRDriveComponent getOCRDriveComponent() {
        // Returns a new instance each time, like the other factory methods. Settings made on one
        // returned object never reach the next.
        return new OCRDriveComponent();
    }

    /**
     *
     * @return 行驶证
     */
    public static OCRVehicleComponent getOCRVehicleComponent() {
        return new OCRVehicleComponent();
    }

    // 银行卡ocr
    public static OCRBankComponent getOCRBankComponent() {
        return new OCRBankComponent();
    }
}
