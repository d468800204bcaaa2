/* Stand-in for the host platform's form plug-in. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    IFormView getView();

    void setView(IFormView view);
}
