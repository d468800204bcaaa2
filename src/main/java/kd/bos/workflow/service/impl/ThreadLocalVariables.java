/*
 * Holds one string per thread, null until it is set; there is no remove method, so a value stays
 * on its thread until set again.
 */
package kd.bos.workflow.service.impl;

/**
 * 当前线程的流程类型标记（如无代码流程），查询时据此切换数据范围
 */
public class ThreadLocalVariables {

    private static final ThreadLocal<String> VALUE = new ThreadLocal<>();

    private ThreadLocalVariables() {
    }

    public static String get() {
        return VALUE.get();
    }

    public static void set(String value) {
        VALUE.set(value);
    }
}
