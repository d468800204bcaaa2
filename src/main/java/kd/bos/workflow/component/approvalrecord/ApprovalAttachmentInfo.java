/*
 * Serializable record of one attachment on an approval record: its id, file name, size, and the
 * links used to download and preview it. All are plain fields with unchecked getters and setters.
 */
package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;

/**
 * 审批记录附件
 */
public class ApprovalAttachmentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String fileName;
    /**
     * Stored as an int, so no size above Integer.MAX_VALUE fits; this class fixes no unit.
     */
    private int fileSize;
    private String downloadUrl;
    private String previewUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }
}
