/* Stand-in for the host platform's UI session: finds the open views by page id. */
package kd.bos.mvc;

import kd.bos.form.HostFormView;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return HostFormView.find(pageId);
    }
}
