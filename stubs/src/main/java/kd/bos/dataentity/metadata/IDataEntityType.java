/*
 * Stand-in for the platform's entity type, so the project runs here: what a field belongs to.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
