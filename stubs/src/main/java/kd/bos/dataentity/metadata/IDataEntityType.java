/* Stand-in for the host platform's data entity type: a named set of properties stored in one table. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    ISimpleProperty getPrimaryKey();

    LocaleString getDisplayName();

    Object createInstance();
}
