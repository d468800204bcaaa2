/* Stand-in for the host platform's message centre menu setting. */
package kd.bos.message.menuconfig;

public class MessageMenuConfigObject {
    private String number;
    private String name;
    private String category;
    private Long msgtypeid;
    private boolean msgcentershow = true;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public Long getMsgtypeid() { return msgtypeid; }
    public boolean isMsgcentershow() { return msgcentershow; }
    public void setMsgcentershow(boolean msgcentershow) { this.msgcentershow = msgcentershow; }
}
