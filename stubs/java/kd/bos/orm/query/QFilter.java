// SKELETON - to be written
package kd.bos.orm.query;

public class QFilter {
    public QFilter(String property, String compare, Object value) { }
}
