/* Stand-in for the host platform's form view. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IDataModel getModel();

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void showMessage(String msg);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);
}
