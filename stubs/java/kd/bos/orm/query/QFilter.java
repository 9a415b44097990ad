// Stand-in for the host platform's data layer: one condition on a (possibly dotted) property.
package kd.bos.orm.query;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;

    /**
     * compare is one of "=", "in", ">", ">="; "in" takes an array, a collection or a single value.
     */
    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCompare() {
        return compare;
    }

    public Object getValue() {
        return value;
    }
}
