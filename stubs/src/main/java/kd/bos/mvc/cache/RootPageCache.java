/* Stand-in for the host platform's root page list: the pages open in this process. */
package kd.bos.mvc.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.HostFormView;

public class RootPageCache {
    public static List<String> getRootPageIds() {
        return new ArrayList<>(HostFormView.pageIds());
    }
}
