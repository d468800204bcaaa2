package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;

/**
 * 单据卡片模板：按实体标识保存卡片各行的显示内容（按配置顺序），如 "编号：{billno}"、"{sum(entry.amount)}"
 */
public class BillCardTpl {

    /**
     * 模板类型，如 bpm_billrelation_cardtpl
     */
    private final String type;

    private final Map<String, List<String>> showContents = new HashMap<>(16);

    public BillCardTpl(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Adds one line of the entity's card. Without a show content the line shows the field, through
     * the aggregate function when one is set: field "amount" with "sum" gives "{sum(amount)}".
     */
    public void addBillCardTplConfig(String entityNumber, String field, String aggregateFunction, String showContent) {
        String content = showContent;
        if (WfUtils.isEmpty(content)) {
            if (WfUtils.isEmpty(field)) {
                return;
            }
            content = WfUtils.isEmpty(aggregateFunction) ? String.format("{%s}", field)
                    : String.format("{%s(%s)}", aggregateFunction, field);
        }
        showContents.computeIfAbsent(entityNumber, k -> new ArrayList<>()).add(content);
    }

    /**
     * The lines of the entity's card in order, or null when the entity has no template.
     */
    public List<String> getShowContents(String entityNumber) {
        return showContents.get(entityNumber);
    }
}
