/*
 * Holds the display data of one transfer-history entry: who handed the task over, who received it,
 * both avatars, a message and the time. It is a plain bean with no logic, filled and read through
 * its getters and setters.
 */
package kd.bos.workflow.engine.pojo;

/**
 * 转办履历项
 *
 */
public class TransferLogItem {

    /**
     * 操作人名称
     */
    private String transferOwnerName;
    /**
     * 接收人名称
     */
    private String transferReceiveName;

    /**
     * 操作人头像
     */
    private String transferOwnerAvatar;
    /**
     * 接收人头像
     */
    private String transferReceiveAvatar;

    /**
     * 操作信息
     */
    private String message;

    /**
     * 操作时间
     */
    private String transferTime;

    public String getTransferOwnerName() {
        return transferOwnerName;
    }

    public void setTransferOwnerName(String transferOwnerName) {
        this.transferOwnerName = transferOwnerName;
    }

    public String getTransferReceiveName() {
        return transferReceiveName;
    }

    public void setTransferReceiveName(String transferReceiveName) {
        this.transferReceiveName = transferReceiveName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The time is kept as a String, so it is stored and returned exactly as the caller formatted
     * it, without parsing or validation.
     */
    public String getTransferTime() {
        return transferTime;
    }

    public void setTransferTime(String transferTime) {
        this.transferTime = transferTime;
    }

    /**
     * Avatar values are opaque strings here, and nothing in this class checks or resolves them.
     */
    public String getTransferOwnerAvatar() {
        return transferOwnerAvatar;
    }

    public void setTransferOwnerAvatar(String transferOwnerAvatar) {
        this.transferOwnerAvatar = transferOwnerAvatar;
    }

    public String getTransferReceiveAvatar() {
        return transferReceiveAvatar;
    }

    public void setTransferReceiveAvatar(String transferReceiveAvatar) {
        this.transferReceiveAvatar = transferReceiveAvatar;
    }

}
