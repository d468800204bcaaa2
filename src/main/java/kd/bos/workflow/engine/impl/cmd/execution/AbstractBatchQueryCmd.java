/*
 * Runs one query per batch of keys and folds every returned row into a single result object. A
 * subclass supplies the result holder, the full key collection, and the SQL and parameters for
 * each batch. execute creates the result, slices the keys into consecutive sublists and queries
 * each one, handing every row to handleResult, then calls afterHandlerRet once before returning.
 * The same result object is passed to every batch, so handleResult must add to it rather than
 * replace it.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 分批查询：把全部查询键分成若干批（每批 count 个，默认 BATCH_SIZE），每批按子类给出的SQL与参数查询，逐行交给子类处理结果。
 * An empty routeKey queries the workflow route.
 */
public abstract class AbstractBatchQueryCmd<T> implements Command<T>, Serializable {
    private static final long serialVersionUID = 1L;
    protected static final int BATCH_SIZE = 1000;

    protected Log logger = LogFactory.getLog(getClass());

    protected String routeKey;

    /** The batch size; a subclass may set its own. */
    protected int count = BATCH_SIZE;

    @Override
    public T execute(CommandContext commandContext) {
        T ret = createRet();
        Collection<String> total = getTotal();
        // With a null or empty key collection no query runs, yet afterHandlerRet still receives
        // the freshly created result.
        if (total != null && !total.isEmpty()) {
            // Copied into a list so it can be sliced by index; the collection's iteration order
            // decides which keys share a batch.
            List<String> all = new ArrayList<>(total);
            DBRoute route = WfUtils.isEmpty(routeKey) ? DBRoute.workflow : DBRoute.of(routeKey);
            // A zero or negative count falls back to BATCH_SIZE, which also keeps the loop step
            // above zero.
            int size = count > 0 ? count : BATCH_SIZE;
            for (int i = 0; i < all.size(); i += size) {
                // Example: 2500 keys with size 1000 give the batches [0,1000), [1000,2000) and
                // [2000,2500); Math.min cuts the last one short.
                List<String> subList = all.subList(i, Math.min(all.size(), i + size));
                // The class's simple name tags the query, and try-with-resources closes each
                // DataSet before the next batch starts.
                try (DataSet ds = DB.queryDataSet(getClass().getSimpleName(), route, createSQL(subList),
                    createParameter(subList))) {
                    for (Row row : ds) {
                        handleResult(ret, row);
                    }
                }
            }
        }
        afterHandlerRet(ret);
        return ret;
    }

    /**
     * Called once with the whole result after every batch was handled.
     */
    protected void afterHandlerRet(T ret) {
        logger.debug(String.format("%s finished.", getClass().getSimpleName()));
    }

    protected abstract T createRet();

    protected abstract Collection<String> getTotal();

    protected abstract String createSQL(List<String> subList);

    protected abstract Object[] createParameter(List<String> subList);

    protected abstract void handleResult(T ret, Row row);
}
