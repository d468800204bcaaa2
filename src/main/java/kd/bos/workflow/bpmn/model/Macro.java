package kd.bos.workflow.bpmn.model;

/**
 * A macro usable in conditions and expressions: name, type, data type and the class that parses
 * it.
 */
public class Macro extends BaseElement {

    private static final long serialVersionUID = 332381325317847103L;

    private String dataType;
    private String description;
    private String parseClass;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParseClass() {
        return parseClass;
    }

    public void setParseClass(String parseClass) {
        this.parseClass = parseClass;
    }
}
