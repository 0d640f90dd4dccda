/*
 * Stand-in for the platform's database, so the project runs here: an in-memory entity store filled
 * from JSON of the form { "<entity number>": { "name": "<display name>", "rows": [ {...} ] } }.
 * In a row a list value is an entry (child rows), an object is a reference to base data with its
 * own "id", text in the form yyyy-MM-dd or yyyy-MM-dd HH:mm:ss is a date, and anything else is a
 * plain field. Rows and entry rows without an "id" get one.
 */
package stubs;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    private static final Map<String, String> NAMES = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, Object>>> ROWS = new LinkedHashMap<>();
    private static long lastId;

    private EntityStore() {
    }

    /** Replaces the store's content with the entities in the given JSON. */
    @SuppressWarnings("unchecked")
    public static synchronized void load(String json) {
        Map<String, Object> entities;
        try {
            entities = MAPPER.readValue(json, Map.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("entity store JSON: " + e.getMessage(), e);
        }
        NAMES.clear();
        ROWS.clear();
        lastId = 0;
        for (Map.Entry<String, Object> entity : entities.entrySet()) {
            Map<String, Object> body = (Map<String, Object>) entity.getValue();
            NAMES.put(entity.getKey(), String.valueOf(body.getOrDefault("name", entity.getKey())));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object row : (List<Object>) body.getOrDefault("rows", Collections.emptyList())) {
                rows.add((Map<String, Object>) normalize(row));
            }
            ROWS.put(entity.getKey(), rows);
        }
        for (List<Map<String, Object>> rows : ROWS.values()) {
            for (Map<String, Object> row : rows) {
                assignIds(row);
            }
        }
    }

    /**
     * Runs a query: one result row per row of the entry that the select list, the filters or the
     * order names (a header without entry rows gives one row whose entry values are null), or one
     * per header when no entry is named. Rows are keyed by the select list's names.
     */
    public static synchronized DynamicObjectCollection query(String entityName, String selectFields,
                                                             QFilter[] filters, String orderBys) {
        List<Map<String, Object>> heads = rowsOf(entityName);
        List<String> select = split(selectFields);
        List<String> orders = split(orderBys);
        QFilter[] conditions = filters == null ? new QFilter[0] : filters;
        // the select list and the order columns are read for each row; the filters' paths only name the entry
        List<String> columns = new ArrayList<>(select);
        for (String order : orders) {
            columns.add(order.split("\\s+")[0]);
        }
        List<String> paths = new ArrayList<>(columns);
        for (QFilter filter : conditions) {
            paths.addAll(filter.properties());
        }
        String entry = null;
        Set<String> entries = entryKeys(heads);
        for (String path : paths) {
            String first = path.split("\\.")[0];
            if (entries.contains(first)) {
                if (entry != null && !entry.equals(first)) {
                    throw new IllegalArgumentException("one query reads one entry: " + entry + ", " + first);
                }
                entry = first;
            }
        }

        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> head : heads) {
            List<?> lines = entry == null ? null : (List<?>) head.get(entry);
            for (Object line : lines == null || lines.isEmpty() ? Collections.singletonList(null) : lines) {
                String entryKey = entry;
                Function<String, Object> reader = path -> read(head, entryKey, line, path);
                boolean pass = true;
                for (QFilter filter : conditions) {
                    pass = pass && filter.test(reader);
                }
                if (pass) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String path : columns) {
                        values.put(path, reader.apply(path));
                    }
                    found.add(values);
                }
            }
        }
        Comparator<Map<String, Object>> byOrder = (a, b) -> 0;
        for (String order : orders) {
            String[] parts = order.split("\\s+");
            Comparator<Map<String, Object>> one = (a, b) -> compareForSort(a.get(parts[0]), b.get(parts[0]));
            byOrder = byOrder.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        found.sort(byOrder);

        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Map<String, Object> values : found) {
            values.keySet().retainAll(select);
            result.add(new DynamicObject(values));
        }
        return result;
    }

    /**
     * Writes the objects into the store as new rows, with new ids for them and their entry rows; the
     * objects get their row's id. An entity the store does not hold throws before anything is written.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            rowsOf(object.getEntityName());
        }
        for (DynamicObject object : objects) {
            Map<String, Object> row = (Map<String, Object>) normalize(object);
            assignIds(row);
            object.set("id", row.get("id"));
            ROWS.get(object.getEntityName()).add(row);
        }
    }

    /**
     * Builds an entity's type from its rows: each header field, and each entry's fields under an
     * EntryType named by the entry's key. The key "id" is the primary key, not a field.
     */
    @SuppressWarnings("unchecked")
    public static synchronized MainEntityType entityType(String entityName) {
        MainEntityType type = new MainEntityType(entityName, NAMES.get(entityName));
        Map<String, IDataEntityProperty> fields = type.getAllFields();
        for (Map<String, Object> head : rowsOf(entityName)) {
            for (Map.Entry<String, Object> field : head.entrySet()) {
                if (!(field.getValue() instanceof List)) {
                    addField(fields, field.getKey(), field.getKey(), field.getValue(), type);
                    continue;
                }
                EntryType entryType = new EntryType(field.getKey());
                for (Object line : (List<Object>) field.getValue()) {
                    for (Map.Entry<String, Object> lineField : ((Map<String, Object>) line).entrySet()) {
                        addField(fields, field.getKey() + "." + lineField.getKey(), lineField.getKey(),
                                lineField.getValue(), entryType);
                    }
                }
            }
        }
        return type;
    }

    private static void addField(Map<String, IDataEntityProperty> fields, String key, String name, Object value,
                                 IDataEntityType parent) {
        if ("id".equals(name) || value == null || fields.containsKey(key)) {
            return;
        }
        Field field = value instanceof Map ? new ReferenceField()
                : value instanceof Number ? new NumberField()
                : value instanceof Date ? new DateField()
                : value instanceof Boolean ? new BooleanField()
                : new TextField();
        field.name = name;
        field.parent = parent;
        fields.put(key, field);
    }

    private static List<Map<String, Object>> rowsOf(String entityName) {
        List<Map<String, Object>> rows = ROWS.get(entityName);
        if (rows == null) {
            throw new IllegalArgumentException("entity not found: " + entityName);
        }
        return rows;
    }

    private static Set<String> entryKeys(List<Map<String, Object>> heads) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map<String, Object> head : heads) {
            for (Map.Entry<String, Object> field : head.entrySet()) {
                if (field.getValue() instanceof List) {
                    keys.add(field.getKey());
                }
            }
        }
        return keys;
    }

    /** Reads a dotted path through the entry row and the references; a reference read whole gives its id. */
    @SuppressWarnings("unchecked")
    private static Object read(Map<String, Object> head, String entry, Object line, String path) {
        String[] parts = path.split("\\.");
        Object current = head;
        int i = 0;
        if (parts[0].equals(entry)) {
            current = line;
            i = 1;
        }
        for (; i < parts.length && current != null; i++) {
            current = current instanceof Map ? ((Map<String, Object>) current).get(parts[i]) : null;
        }
        return current instanceof Map ? ((Map<String, Object>) current).get("id") : current;
    }

    private static int compareForSort(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer order = QFilter.compare(a, b);
        return order != null ? order : a.toString().compareTo(b.toString());
    }

    private static List<String> split(String names) {
        List<String> list = new ArrayList<>();
        if (names != null) {
            for (String name : names.split(",")) {
                if (!name.trim().isEmpty()) {
                    list.add(name.trim());
                }
            }
        }
        return list;
    }

    /** Objects and keys become maps and text, whole numbers Long, dates Date, nested maps and lists alike. */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getValues();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> field : ((Map<Object, Object>) value).entrySet()) {
                map.put(String.valueOf(field.getKey()), normalize(field.getValue()));
            }
            Object id = map.get("id");
            if (id instanceof Long) {
                lastId = Math.max(lastId, (Long) id);
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(normalize(item));
            }
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            SimpleDateFormat format = new SimpleDateFormat(
                    ((String) value).length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
            format.setLenient(false);
            try {
                return format.parse((String) value);
            } catch (ParseException e) {
                return value;
            }
        }
        return value;
    }

    /** Gives a new id to a row, and to each of its entry rows, that has none. */
    @SuppressWarnings("unchecked")
    private static void assignIds(Map<String, Object> row) {
        row.putIfAbsent("id", ++lastId);
        for (Object value : row.values()) {
            if (value instanceof List) {
                for (Object line : (List<Object>) value) {
                    ((Map<String, Object>) line).putIfAbsent("id", ++lastId);
                }
            }
        }
    }

    /** A field of the type built by entityType; the subclass's name tells the kind of value. */
    public abstract static class Field implements IDataEntityProperty {
        private String name;
        private IDataEntityType parent;

        @Override
        public String getName() {
            return name;
        }

        @Override
        public IDataEntityType getParent() {
            return parent;
        }
    }

    public static class TextField extends Field {
    }

    public static class NumberField extends Field {
    }

    public static class DateField extends Field {
    }

    public static class BooleanField extends Field {
    }

    public static class ReferenceField extends Field {
    }
}
