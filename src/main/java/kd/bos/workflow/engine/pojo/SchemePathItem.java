package kd.bos.workflow.engine.pojo;

import java.util.List;

import javax.el.ELContext;

import com.google.common.base.Joiner;

import de.odysseus.el.context.WFElContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

/**
 * 方案路径项: one dynamic configuration scheme that addressing tried for a process, with its
 * condition, how the condition was worked out and whether it held.
 */
public class SchemePathItem {

    private Long schemeId;
    private String number;
    private ILocaleString name;
    private boolean acquiescence;
    private String conditionExpression;
    private ConditionalRuleEntity showText;
    private String parsedCondition;
    private boolean conditionStatus;

    public SchemePathItem(DynamicConfigSchemeEntity scheme) {
        this.schemeId = scheme.getSchemeId();
        this.number = scheme.getNumber();
        this.name = scheme.getName();
        this.acquiescence = scheme.isAcquiescence();
        this.conditionExpression = scheme.getConditionExpression();
        if (WfUtils.isNotEmpty(scheme.getConditionId())) {
            this.showText = Context.getCommandContext().getConditionRuleEntityManager().findById(scheme.getConditionId());
        }
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public String getNumber() {
        return number;
    }

    public ILocaleString getName() {
        return name;
    }

    public boolean isAcquiescence() {
        return acquiescence;
    }

    public String getConditionExpression() {
        return conditionExpression;
    }

    /**
     * The scheme's condition rule, whose show text describes the condition; none for a scheme
     * without a condition.
     */
    public ConditionalRuleEntity getShowText() {
        return showText;
    }

    public String getParsedCondition() {
        return parsedCondition;
    }

    /**
     * Keeps the lines the expression context logged while it worked the condition out; a scope
     * without such lines leaves the value as it is.
     */
    public void setParsedCondition(VariableScope scope) {
        if (!(scope instanceof BusinessModelVariableScope)) {
            return;
        }
        ELContext elContext = ((BusinessModelVariableScope) scope).getCachedElContext();
        if (!(elContext instanceof WFElContext)) {
            return;
        }
        List<String> logMsg = ((WFElContext) elContext).getLogMsg();
        if (logMsg != null && !logMsg.isEmpty()) {
            parsedCondition = Joiner.on("\n").join(logMsg);
        }
    }

    public boolean isConditionStatus() {
        return conditionStatus;
    }

    public void setConditionStatus(boolean conditionStatus) {
        this.conditionStatus = conditionStatus;
    }
}
