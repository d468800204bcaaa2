/* Stand-in for the host platform's metadata: the common face of data entity types and properties. */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();

    String getAlias();
}
