/* Stand-in for the host platform's metadata store: ids and numbers of forms (bos_formmeta, else id = number), designs from entity types. */
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class MetadataDao {
    private MetadataDao() {
    }

    private static DynamicObject form(String field, String value) {
        if (value == null || !EntityMetadataCache.exists("bos_formmeta")) {
            return null;
        }
        return ORM.create().queryOne("bos_formmeta", "id,number,bizappid", new QFilter[] {new QFilter(field, "=", value)});
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject f = form("number", number);
        if (f != null) {
            return f.getString("id");
        }
        return EntityMetadataCache.exists(number) ? number : null;
    }

    public static String getNumberById(String id) {
        DynamicObject f = form("id", id);
        if (f != null) {
            return f.getString("number");
        }
        return EntityMetadataCache.exists(id) ? id : null;
    }

    public static String getEntityNumberById(String id) {
        return getNumberById(id);
    }

    public static String getAppIdByFormId(String formId) {
        DynamicObject f = form("id", formId);
        if (f != null && f.getString("bizappid") != null) {
            return f.getString("bizappid");
        }
        String number = getNumberById(formId);
        return number == null ? null : EntityMetadataCache.getDataEntityType(number).getAppId();
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        String number = getNumberById(id);
        if (number == null) {
            return null;
        }
        return category == MetaCategory.Form ? new FormMetadata(id, EntityMetadataCache.getDataEntityType(number), false)
            : new EntityMetadata(id, EntityMetadataCache.getDataEntityType(number));
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }
}
