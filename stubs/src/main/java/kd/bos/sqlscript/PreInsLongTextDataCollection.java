/* Stand-in for the host platform's long-text script: the rows of one script file. */
package kd.bos.sqlscript;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "longtexts")
@XmlAccessorType(XmlAccessType.FIELD)
public class PreInsLongTextDataCollection {
    @XmlElement(name = "longtext")
    private final List<PreInsLongTextData> items = new ArrayList<>();

    public void add(PreInsLongTextData data) {
        items.add(data);
    }

    public int size() {
        return items.size();
    }
}
