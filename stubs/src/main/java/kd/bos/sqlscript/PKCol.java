/* Stand-in for the host platform's long-text script: one primary-key column of the row. */
package kd.bos.sqlscript;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class PKCol {
    @XmlAttribute
    private String name;
    @XmlAttribute
    private int type;
    @XmlAttribute
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
