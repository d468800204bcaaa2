/* Stand-in for the host platform's stored form design: its XML text. */
package kd.bos.metadata.form;

public class DesignFormMeta {
    private String id;
    private String dataXml;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataXml() {
        return dataXml;
    }

    public void setDataXml(String dataXml) {
        this.dataXml = dataXml;
    }
}
