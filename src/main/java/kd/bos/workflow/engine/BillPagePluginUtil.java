package kd.bos.workflow.engine;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * Helpers for the bill pages that the approval pages open.
 */
public class BillPagePluginUtil {

    /**
     * Whether a form with this number is described in the metadata.
     */
    public static boolean isExistForFormId(String formId) {
        return WfUtils.isNotEmpty(formId) && WfUtils.isNotEmpty(MetadataDao.getIdByNumber(formId, MetaCategory.Form));
    }
}
