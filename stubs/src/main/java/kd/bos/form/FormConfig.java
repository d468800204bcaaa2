/* Stand-in for the host platform's form configuration: the app and model type of a form. */
package kd.bos.form;

public class FormConfig {
    private String appId;
    private String modelType;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
}
