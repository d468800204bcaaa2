/*
 * Reads from the workflow cache the business keys of the given entity number whose jobs are still
 * executing, and returns them as a list.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取缓存中该实体正在执行作业的业务主键。
 */
public class GetEndRunningJobCacheCmd implements Command<List<String>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;

    public GetEndRunningJobCacheCmd(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public List<String> execute(CommandContext commandContext) {
        String[] keys = WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumber);
        // A missing cache entry gives an empty list instead of null. The keys are copied into an
        // ArrayList because the list from Arrays.asList cannot grow, so callers can add to or
        // remove from the result.
        return keys == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(keys));
    }
}
