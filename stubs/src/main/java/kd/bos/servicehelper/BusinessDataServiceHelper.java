/*
 * Stand-in for the platform's business data helper, so the project runs here: it reads the
 * in-memory entity store.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stubs.EntityStore;

public class BusinessDataServiceHelper {

    /** A new, empty object of the entity; saving it to an entity the store does not hold throws. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName, new LinkedHashMap<>());
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
