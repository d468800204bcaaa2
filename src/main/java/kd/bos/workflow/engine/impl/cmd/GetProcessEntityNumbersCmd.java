/*
 * Gathers the distinct, non-empty entry bill numbers (entrabill) of process definitions. The
 * no-argument constructor excludes definitions of type BizFlow; passing true includes every type.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 有流程定义的单据实体编码；默认不含业务流。
 */
public class GetProcessEntityNumbersCmd implements Command<Set<String>>, Serializable {
    private static final long serialVersionUID = 1L;

    private boolean containBizFlow;

    public GetProcessEntityNumbersCmd() {
        this(false);
    }

    public GetProcessEntityNumbersCmd(boolean containBizFlow) {
        this.containBizFlow = containBizFlow;
    }

    @Override
    public Set<String> execute(CommandContext commandContext) {
        // An empty filter array queries every definition; otherwise only those whose type is not
        // "BizFlow".
        QFilter[] filters = containBizFlow ? new QFilter[0] : new QFilter[] { new QFilter("type", "!=", "BizFlow") };
        Set<String> numbers = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_processdefinition", "entrabill", filters)) {
            String number = row.getString("entrabill");
            // Null and empty numbers are skipped, and the HashSet keeps one entry when several
            // definitions point at the same bill.
            if (number != null && !number.isEmpty()) {
                numbers.add(number);
            }
        }
        return numbers;
    }
}
