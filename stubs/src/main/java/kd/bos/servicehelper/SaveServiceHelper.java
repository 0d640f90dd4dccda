/*
 * Stand-in for the platform's save helper, so the project runs here: the objects are written into
 * the in-memory entity store with new ids, so that later queries read them.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.EntityStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        EntityStore.save(objects);
        return objects;
    }
}
