/*
 * Stand-in for the platform's main entity type, so the project runs here: its display name and
 * every header and entry field, as stubs.EntityStore builds them from its rows.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType implements IDataEntityType {

    private final String name;
    private final String displayName;
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

    public MainEntityType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }
}
