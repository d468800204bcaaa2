/*
 * Holds mail attachments as two parallel lists: the bytes at index i are named by the name at
 * index i. Both lists start empty.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 邮件附件：附件内容与对应的文件名，按序一一对应
 */
public class MessageAttachment implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<byte[]> attachments = new ArrayList<>();
    private List<String> attachmentNames = new ArrayList<>();

    public List<byte[]> getAttachments() {
        return attachments;
    }

    /**
     * The setters replace one list without checking its length against the other, so callers must
     * keep both lists the same size and in the same order.
     */
    public void setAttachments(List<byte[]> attachments) {
        this.attachments = attachments;
    }

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }
}
