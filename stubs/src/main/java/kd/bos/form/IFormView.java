/* Stand-in for the host platform's form view. */
package kd.bos.form;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void showMessage(String msg);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);
}
