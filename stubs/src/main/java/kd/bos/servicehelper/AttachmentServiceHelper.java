/* Stand-in for the host platform's attachment service: which files can be previewed, by extension. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class AttachmentServiceHelper {
    private static final List<String> PREVIEWABLE = Arrays.asList(
            System.getProperty("attachment.preview", "pdf,txt,png,jpg,jpeg,gif,bmp").split(","));

    private AttachmentServiceHelper() {
    }

    /** True when the "type" (extension) of the file is one that can be previewed. */
    public static Boolean ablePreView(Map<String, Object> param) {
        Object type = param == null ? null : param.get("type");
        return type != null && PREVIEWABLE.contains(type.toString().toLowerCase().replace(".", ""));
    }
}
