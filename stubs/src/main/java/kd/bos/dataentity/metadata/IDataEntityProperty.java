/*
 * Stand-in for the platform's field metadata, so the project runs here. The implementing class's
 * name tells the kind of value (see stubs.EntityStore).
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    IDataEntityType getParent();
}
