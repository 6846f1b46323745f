// Stand-in for the host platform: the metadata of an entity or entry.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
