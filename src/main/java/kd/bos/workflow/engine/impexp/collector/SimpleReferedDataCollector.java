/*
 * Shared helpers that each turn one kind of configuration value into BaseDataInfo entries, tagged
 * with the ContextInfo node, and add them to the ReferenceData container. Parameters typed Object
 * are checked with instanceof, and a value of the wrong kind adds nothing without raising an
 * error. The logger is the only field and is used only when a reference config fails to parse.
 */
package kd.bos.workflow.engine.impexp.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditComment;
import kd.bos.workflow.bpmn.model.AuditCommentModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.model.BaseDataInfo;
import kd.bos.workflow.engine.impexp.model.ReferenceData;

public class SimpleReferedDataCollector {
    private Log log = LogFactory.getLog(getClass());

    protected void collectReferencedOrg(ReferenceData data, ContextInfo context, Object value) {
        // Only a Long is accepted, so an id held as an Integer or a String is ignored.
        if (value instanceof Long) {
            BaseDataInfo orgInfo = new BaseDataInfo();
            orgInfo.setId(value);
            orgInfo.setType("bos_org");
            orgInfo.setNodeInfo(context);
            data.addReferencedBaseData(orgInfo);
        }
    }

    protected void collectReferencedUser(ReferenceData data, ContextInfo context, Object value) {
        if (value instanceof List) {
            // The list is cast unchecked, so an element that is not a Long throws
            // ClassCastException, and a null element still yields an entry with a null id.
            List<Long> ids = (List<Long>) value;
            for (Long id : ids) {
                BaseDataInfo userInfo = new BaseDataInfo();
                userInfo.setId(id);
                userInfo.setType("bos_user");
                userInfo.setNodeInfo(context);
                data.addReferencedBaseData(userInfo);
            }
        }
    }

    /**
     * 从基础数据引用类型的配置中收集其中引用的数据信息，目前引用基础数据配置信息中公共的属性有：<br>
     * selectType、parseInfo、entityNumber。当 selectType为 1时，parseInfo即为引用数据的id<br>
     * 
     * @param data         引用基础数据容器
     * @param context      上下文信息
     * @param referenceCfg 引用数据配置
     */
    protected void collectReferenceFromReferenceBaseData(ReferenceData data, ContextInfo context,
            String referenceCfg) {
        if (WfUtils.isEmpty(referenceCfg)) {
            return;
        }

        JSONObject config = null;
        try {
            // Text that fails to parse is logged and skipped, so one malformed config does not
            // stop the rest of the collection.
            config = JSON.parseObject(referenceCfg);
        } catch (Exception e) {
            // 非json格式不处理
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        if (config == null) {
            return;
        }

        String selectType = config.getString("selectType");
        String parseInfo = config.getString("parseInfo");
        String entityNumber = config.getString("entityNumber");
        // Only selectType "1" yields an entry, with parseInfo taken as the id. For
        // {"selectType":"1","parseInfo":"123","entityNumber":"bos_org"} the id is Long 123 if
        // bos_org has a long key, otherwise the string "123". Long.valueOf runs outside the try,
        // so a non-numeric parseInfo throws NumberFormatException to the caller.
        if ("1".equals(selectType)) {
            BaseDataInfo baseData = new BaseDataInfo();
            boolean isLong = context.isLongTypePk(entityNumber);
            if (isLong) {
                baseData.setId(Long.valueOf(parseInfo)); // id字段固定
            } else {
                baseData.setId(parseInfo);
            }

            baseData.setType(entityNumber);
            baseData.setNodeInfo(context);
            data.addReferencedBaseData(baseData);
        }
    }

    /**
     * 移动端汇总显示项所引用的基础数据汇总模板
     * 
     * @param data    引用基础数据容器
     * @param context 节点上下文信息
     * @param value   移动端汇总显示项模板编码字符串
     */
    protected void collectReferencedMobileBillSummary(ReferenceData data, ContextInfo context, String value) {
        BaseDataInfo summaryInfo = new BaseDataInfo();
        // Every "$" is stripped from the value, so "$abc$" is recorded as number abc, and a null
        // value throws NullPointerException.
        summaryInfo.setNumber(value.replace("$", ""));
        summaryInfo.setType("wf_mbillsummary_cfg");
        summaryInfo.setNodeInfo(context);
        data.addReferencedBaseData(summaryInfo);
    }

    /**
     * 收集审批意见中引用的常用审批意见
     * 
     * @param data    引用基础数据容器
     * @param context 节点上下文信息
     * @param value   审批意见信息
     */
    protected void collectReferencedAuditComment(ReferenceData data, ContextInfo context, Object value) {
        // Values that are not models, and models with no comments, add nothing; each common
        // comment is recorded by its number only.
        if (!(value instanceof AuditCommentModel)) {
            return;
        }

        AuditCommentModel model = (AuditCommentModel) value;
        List<AuditComment> comments = model.getAuditComments();
        if (comments == null || comments.isEmpty()) {
            return;
        }

        for (AuditComment comment : comments) {
            BaseDataInfo commentInfo = new BaseDataInfo();
            commentInfo.setNumber(comment.getNumber());
            commentInfo.setType("wf_commonauditcommenttree");
            commentInfo.setNodeInfo(context);
            data.addReferencedBaseData(commentInfo);
        }
    }

    /**
     * 引用的关键岗位配置
     * 
     * @param data    引用基础数据容器
     * @param context 节点上下文信息
     * @param value   关键岗位配置id集合
     */
    protected void collectReferencedKeyAuditor(ReferenceData data, ContextInfo context, Object value) {
        if (value instanceof List) {
            // Follows the same list rules as collectReferencedUser, with each entry recorded under
            // wf_keyauditor.
            List<Long> ids = (List<Long>) value;
            for (Long id : ids) {
                BaseDataInfo keyAuditor = new BaseDataInfo();
                keyAuditor.setId(id);
                keyAuditor.setType("wf_keyauditor");
                keyAuditor.setNodeInfo(context);
                data.addReferencedBaseData(keyAuditor);
            }
        }
    }
}
