/*
 * Stand-in for the platform's query filter, so the project runs here. The in-memory entity store
 * tests each row with it: numbers compare by value, dates by time, and null matches nothing.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    /** The property paths this filter and its or-parts read. */
    public List<String> properties() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        for (QFilter filter : ors) {
            paths.addAll(filter.properties());
        }
        return paths;
    }

    /** Whether a row, read through the given path reader, passes this filter or one of its or-parts. */
    public boolean test(Function<String, Object> reader) {
        if (matches(reader.apply(property))) {
            return true;
        }
        for (QFilter filter : ors) {
            if (filter.test(reader)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        if (actual == null || value == null && !"in".equalsIgnoreCase(cp.trim())) {
            return false;
        }
        Integer order = compare(actual, value);
        switch (cp.trim().toLowerCase()) {
            case "=":
                return order != null ? order == 0 : actual.equals(value);
            case ">":
                return order != null && order > 0;
            case ">=":
                return order != null && order >= 0;
            case "<=":
                return order != null && order <= 0;
            case "in":
                for (Object item : (Collection<?>) value) {
                    Integer itemOrder = item == null ? null : compare(actual, item);
                    if (itemOrder != null ? itemOrder == 0 : actual.equals(item)) {
                        return true;
                    }
                }
                return false;
            case "like":
                StringBuilder regex = new StringBuilder();
                for (String part : value.toString().split("%", -1)) {
                    regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
                }
                return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    /** Orders two values of one kind (numbers by value, dates by time, text, booleans); null when they don't compare. */
    public static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return null;
    }
}
