/* Stand-in for the host platform's message centre business notice. */
package kd.bos.message.utils.personalSetting;

public class MessageBussinessInfo {
    public enum Type {
        CORRECTAllQUANTITYSUMMARY("correctallquantitysummary");

        private final String number;

        Type(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    private String type;
    private Object data;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
