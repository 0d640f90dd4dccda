/*
 * Stand-in for the platform's metadata cache, so the project runs here: the type is built from
 * the in-memory entity store.
 */
package kd.bos.entity;

import stubs.EntityStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityStore.entityType(entityNumber);
    }
}
