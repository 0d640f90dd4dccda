/*
 * Stand-in for the platform's collection of data objects, so the project runs here.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    /** Adds a new, empty entry row and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new LinkedHashMap<>());
        add(row);
        return row;
    }
}
