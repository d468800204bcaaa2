/* Stand-in for the host platform's simple (single value) property. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    void setValue(Object dataEntity, Object value);

    /** The JDBC type (java.sql.Types) of the column. */
    int getDbType();
}
