package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;

/**
 * The attachments of one approval record item (one comment): their ids and their details.
 */
public class RecordItemAttachmentInfo {
    private List<Long> attachmentIds = new ArrayList<>();
    private List<ApprovalAttachmentInfo> attachments = new ArrayList<>();

    public List<Long> getAttachmentIds() {
        return attachmentIds;
    }

    public List<ApprovalAttachmentInfo> getAttachments() {
        return attachments;
    }

    /**
     * The attachment ids joined with commas, e.g. "12,13".
     */
    public String getStringIds() {
        return attachmentIds.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
