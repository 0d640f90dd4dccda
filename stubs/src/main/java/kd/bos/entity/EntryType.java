/*
 * Stand-in for the platform's entry (child table) type, so the project runs here.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType implements IDataEntityType {

    private final String name;

    public EntryType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
