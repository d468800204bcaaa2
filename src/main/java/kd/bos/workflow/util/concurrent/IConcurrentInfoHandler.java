package kd.bos.workflow.util.concurrent;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 并发数据更新：计算要写入的值并写库
 */
public interface IConcurrentInfoHandler {

    /**
     * 按当前数据计算要写入的值
     */
    String calculateValue(CommandContext commandContext);

    /**
     * 把计算结果写入数据库
     */
    void insertToDB(String value, CommandContext commandContext);
}
