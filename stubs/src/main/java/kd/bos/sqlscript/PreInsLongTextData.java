/* Stand-in for the host platform's long-text script: the text of one column of one row. */
package kd.bos.sqlscript;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PreInsLongTextData {
    @XmlAttribute
    private String dbKey;
    @XmlAttribute
    private String table;
    @XmlAttribute
    private String colname;
    @XmlAttribute
    private String texttype;
    @XmlElement(name = "pkcol")
    private List<PKCol> pkCol;
    @XmlElement
    private String data;

    public void setDbKey(String dbKey) {
        this.dbKey = dbKey;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setColname(String colname) {
        this.colname = colname;
    }

    public void setTexttype(String texttype) {
        this.texttype = texttype;
    }

    public void setPkCol(List<PKCol> pkCol) {
        this.pkCol = pkCol;
    }

    public void setData(String data) {
        this.data = data;
    }
}
