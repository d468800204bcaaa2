/*
 * Works in three lookups. First come the ids of the historic process instances of the bill. Next
 * come the url id and content id of each attachment row in those instances. Last,
 * CoordinateRecordUtil.getApprovalAttachments supplies the attachment details. The content id
 * recorded for each url id becomes the group key. The result is a LinkedHashMap, so groups appear
 * in the order their first attachment comes back from getApprovalAttachments.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;

/**
 * The attachments uploaded in the processes of a bill (by people, not the system), newest first,
 * grouped by the comment they belong to (comment id as text).
 */
public class GetProcessAttachmentsInfoCmd implements Command<Map<String, List<ApprovalAttachmentInfo>>> {
    private final String entityNumber;
    private final String businessKey;

    public GetProcessAttachmentsInfoCmd(String entityNumber, String businessKey) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    @Override
    public Map<String, List<ApprovalAttachmentInfo>> execute(CommandContext commandContext) {
        Map<String, List<ApprovalAttachmentInfo>> result = new LinkedHashMap<>();
        List<Long> procInstIds = new ArrayList<>();
        QFilter procFilter = new QFilter("businesskey", "=", businessKey);
        // A null entity number matches the business key alone, across every entity type.
        if (entityNumber != null) {
            procFilter.and(new QFilter("entitynumber", "=", entityNumber));
        }
        for (DynamicObject proc : QueryServiceHelper.query("wf_hiprocinst", "id", new QFilter[] {procFilter})) {
            procInstIds.add(proc.getLong("id"));
        }
        // With no process for the bill, no attachment query runs and an empty map is returned.
        if (procInstIds.isEmpty()) {
            return result;
        }
        Map<String, String> commentOfAttachment = new HashMap<>();
        List<Long> attachmentIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_hiattachment", "urlid,contentid",
                new QFilter[] {new QFilter("processinstanceid", "in", procInstIds), new QFilter("userid", "!=", 1L)},
                "createdate desc")) {
            attachmentIds.add(row.getLong("urlid"));
            // Both key and value are stored as text. A missing contentid becomes the string "null"
            // through String.valueOf.
            commentOfAttachment.put(String.valueOf(row.getLong("urlid")), String.valueOf(row.get("contentid")));
        }
        if (attachmentIds.isEmpty()) {
            return result;
        }
        for (ApprovalAttachmentInfo attachment : CoordinateRecordUtil.getApprovalAttachments(attachmentIds)) {
            // An attachment whose id has no entry in the map gets a null key, which
            // computeIfAbsent accepts on a LinkedHashMap.
            String commentId = commentOfAttachment.get(attachment.getId());
            result.computeIfAbsent(commentId, k -> new ArrayList<>()).add(attachment);
        }
        return result;
    }
}
