/*
 * Serializable mapping of a platform user to that user's identity on a messaging channel. The
 * four-argument constructor delegates to the five-argument one with a null encrypted account, and
 * the cipher flag is set only through its setter, so it starts false with every constructor. The
 * no-argument constructor leaves all fields at their defaults for setter-based filling.
 */
package kd.bos.workflow.engine.msg.model.yzj;

import java.io.Serializable;

/**
 * 消息接收人在渠道中的身份：用户、渠道账号（明文或加密）、名称与所属企业（eid）
 */
public class MessageUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String openId;
    private String userName;
    private String eid;
    private String encryOpenId;
    private boolean cipher;

    public MessageUser() {
    }

    public MessageUser(Long userId, String openId, String userName, String eid) {
        // Passing null keeps encryOpenId unset, the same as leaving it out with the no-argument
        // constructor.
        this(userId, openId, userName, eid, null);
    }

    public MessageUser(Long userId, String openId, String userName, String eid, String encryOpenId) {
        this.userId = userId;
        this.openId = openId;
        this.userName = userName;
        this.eid = eid;
        this.encryOpenId = encryOpenId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getEncryOpenId() {
        return encryOpenId;
    }

    public void setEncryOpenId(String encryOpenId) {
        this.encryOpenId = encryOpenId;
    }

    public boolean isCipher() {
        return cipher;
    }

    public void setCipher(boolean cipher) {
        this.cipher = cipher;
    }

    @Override
    public String toString() {
        // Prints only userId, openId and eid; userName, encryOpenId and cipher are left out.
        return String.format("MessageUser[userId=%s, openId=%s, eid=%s]", userId, openId, eid);
    }
}
