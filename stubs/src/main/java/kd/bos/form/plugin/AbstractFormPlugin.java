/* Stand-in for the host platform's form plug-in base. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    @Override
    public IFormView getView() { return view; }

    @Override
    public void setView(IFormView view) { this.view = view; }

    /** Told when a form shown with this plug-in's close call-back closes. */
    public void closedCallBack(ClosedCallBackEvent e) {
        // the base plug-in does not react; subclasses override
    }
}
