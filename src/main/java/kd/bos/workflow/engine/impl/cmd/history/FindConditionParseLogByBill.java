/*
 * Returns the condition parse logs of one entity whose bill number or business key equals the
 * given string.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.entity.ConditionParseLogEntity;

/**
 * 单据（单据编号或主键）的条件解析日志。
 */
public class FindConditionParseLogByBill implements Command<List<ConditionParseLogEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String billNumOrBizKey;

    public FindConditionParseLogByBill(String entityNumber, String billNumOrBizKey) {
        this.entityNumber = entityNumber;
        this.billNumOrBizKey = billNumOrBizKey;
    }

    @Override
    public List<ConditionParseLogEntity> execute(CommandContext commandContext) {
        // One string is matched against both billno and businesskey with OR, so the caller need
        // not know which kind of key it holds; a row matches if either column equals it.
        QFilter bill = new QFilter("billno", "=", billNumOrBizKey).or(new QFilter("businesskey", "=", billNumOrBizKey));
        // The entity number filter and the OR filter are separate array elements, so both must
        // hold for a row to be returned.
        return commandContext.getConditionParseLogManager()
            .findByQueryFilters(new QFilter[] { new QFilter("entitynumber", "=", entityNumber), bill });
    }
}
