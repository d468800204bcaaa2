/*
 * Gathers, for export, the base data referenced by the bill-subject models of the entities listed
 * in the shared context. Each model found is recorded as a reference itself, then its subject,
 * mobile subject and business trace number are scanned: plain text goes to the expression
 * collector, while JSON array subjects are split into custom-subject expressions and rule
 * conditions for the condition collector. The shared ContextInfo is rewritten before each model so
 * nested collectors attribute their findings to that model, and it is reset once the loop ends or
 * fails.
 */
package kd.bos.workflow.engine.impexp.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.model.BaseDataInfo;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;

public class BillSubjectModelReferedBaseDataCollector {
    protected Log logger = LogFactory.getLog(this.getClass());

    private ExpressionReferedBaseDataCollector expressionCollector = new ExpressionReferedBaseDataCollector();
    private ConditionReferedDataCollector conditionCollector = new ConditionReferedDataCollector();

    protected void collectReferencedBillSubjectModel(CommandContext commandContext, ContextInfo context,
        ReferenceData referenceData) {
        // A failure in one model is logged and swallowed, so the export continues with the remaining
        // bill-subject models. Entries added before the failure stay in referenceData.
        try {
            BillSubjectModelEntityManager billSubjectManager = commandContext.getBillSubjectModelEntityManager();
            // Selects every bill-subject model whose entity number appears in the context's entity
            // number list.
            QFilter[] filters = new QFilter[] {new QFilter("entitynumber", "in", context.getEntityNumbers())};
            // Only these columns are loaded, and they are exactly the ones the getters below read.
            String fields = "id,billname,entitynumber,billsubject,billsubjectmob,biztraceno";
            List<BillSubjectModelEntity> billSubjects = billSubjectManager.findByQueryFilters(filters, fields, null);
            for (BillSubjectModelEntity billSubject : billSubjects) {
                try {
                Long id = billSubject.getId();
                String entityNumber = billSubject.getEntityNumber();
                // The context must point at this model before any nested collection, because the
                // collectors read it to say which model references the data; the entity number
                // doubles as the model's number.
                context.setEntityNumber(entityNumber);
                context.setProcBaseDataId(id);
                context.setProcBaseDataNumber(entityNumber);
                context.setProcBaseDataName(String.valueOf(billSubject.getBillName()));
                context.setProcBaseDataType("wf_billsubjectmodel");
                BaseDataInfo billSubjectInfo = new BaseDataInfo();
                billSubjectInfo.setId(id);
                billSubjectInfo.setNumber(entityNumber);
                billSubjectInfo.setType("wf_billsubjectmodel");
                // The model itself is recorded even when none of its texts reference anything.
                referenceData.addReferencedBaseData(billSubjectInfo);
                ILocaleString subject = billSubject.getBillSubject();
                if (subject != null) {
                    collectReferencedFromBillSubject(context, referenceData, subject.getLocaleValue());
                }
                ILocaleString mobSubject = billSubject.getBillSubjectMob();
                if (mobSubject != null) {
                    collectReferencedFromBillSubject(context, referenceData, mobSubject.getLocaleValue());
                }
                String bizTraceNo = billSubject.getBizTraceNo();
                // An empty trace number is skipped; otherwise it is treated as a single
                // expression.
                if (WfUtils.isNotEmpty(bizTraceNo)) {
                    expressionCollector.collectReferencedBaseDatas(referenceData, context, bizTraceNo);
                }
                } catch (Exception e) {
                    logger.error("collect billSubjectModel error:", e);
                }
            }
        } catch (Exception e) {
            logger.error("collect billSubjectModel error:", e);
        } finally {
            // Clears the last model's attribution.
            context.reset();
        }
    }

    private void collectReferencedFromBillSubject(ContextInfo context, ReferenceData referenceData,
        String billSubject) {

        if (WfUtils.isEmpty(billSubject)) {
            return;
        }
        
        // A value that starts with "[" after trimming is read as a JSON array of subject entries;
        // anything else is handed on whole as one expression.
        if (billSubject.trim().startsWith("[")) {
            JSONArray subjects = JSON.parseArray(billSubject);
            for (Object obj : subjects) {
                // Each array element must be a JSON object; any other element throws, which the
                // per-model catch logs, abandoning the rest of that model.
                JSONObject subject = (JSONObject)obj;
                String rule = subject.getString("rule");
                // The custom subject is checked before the rule, and both are checked for every
                // entry, so an entry can contribute through either or both.
                collectReferencedFromCustomSubject(referenceData, context, subject);
                collectReferencedFromRule(context, referenceData, rule);
            }
        } else {
            expressionCollector.collectReferencedBaseDatas(referenceData, context, billSubject);
        }

    }
    
    private void collectReferencedFromCustomSubject(ReferenceData referenceData, ContextInfo context,
        JSONObject subject) {
        String type = subject.getString("type");
        // Only entries typed "expression" carry a custom subject worth scanning; entries of any
        // other type add nothing here.
        if ("expression".equals(type)) {
            String customSubject = subject.getString("customSubject");
            expressionCollector.collectReferencedBaseDatas(referenceData, context, customSubject);
        }
    }

    private void collectReferencedFromRule(ContextInfo context, ReferenceData referenceData, String rule) {
        if (WfUtils.isEmpty(rule)) {
            return;
        }
        // The rule is stored as a JSON string nested inside the entry, so it is parsed a second
        // time into an object before the condition collector walks it.
        JSONObject condRule = JSON.parseObject(rule);
        conditionCollector.collectReferencedBaseDatasForJsonCondition(referenceData, context, condRule);
    }
}
