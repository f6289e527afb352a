package com.lorritor.module;

/**
 * 活体检测的一次动作记录（提交时序列化为 action_history）
 */
public class Action {
}
