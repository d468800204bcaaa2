/* Stand-in for the host platform's reference property (a nested data entity). */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();

    void setValue(Object dataEntity, Object value);
}
