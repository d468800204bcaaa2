/* Stand-in for the host platform's operation log entry: an application log entry with operation key, keyword and status. */
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
    private String opKey;
    private String keyWord;
    private String status;

    public void setOpName(String opKey, String opName) {
        this.opKey = opKey;
        setOpName(opName);
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        setOpName(opKey, opName == null ? null : opName.loadKDString());
    }

    /** The bridge's text with the arguments put in (%s). */
    public void setOpDesc(MultiLangEnumBridge desc, String... args) {
        String text = desc == null ? null : desc.loadKDString();
        setOpDescription(text == null || args == null || args.length == 0 ? text : String.format(text, (Object[]) args));
    }

    public String getOpKey() { return opKey; }
    public String getKeyWord() { return keyWord; }
    public void setKeyWord(String keyWord) { this.keyWord = keyWord; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
