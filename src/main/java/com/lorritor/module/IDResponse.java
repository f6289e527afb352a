/*
 * Gson target for the recognition reply; any other fields of that JSON are dropped.
 */
package com.lorritor.module;

import java.io.Serializable;

/**
 * 身份证识别结果（确认页用）
 */
public class IDResponse implements Serializable {
    public String id_name;
    public String id_number;
}
