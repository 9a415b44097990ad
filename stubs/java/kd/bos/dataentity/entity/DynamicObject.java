// SKELETON - to be written
package kd.bos.dataentity.entity;

import java.util.Date;

public class DynamicObject {
    public Object get(String name) { throw new UnsupportedOperationException(); }
    public void set(String name, Object value) { throw new UnsupportedOperationException(); }
    public String getString(String name) { throw new UnsupportedOperationException(); }
    public long getLong(String name) { throw new UnsupportedOperationException(); }
    public int getInt(String name) { throw new UnsupportedOperationException(); }
    public boolean getBoolean(String name) { throw new UnsupportedOperationException(); }
    public Date getDate(String name) { throw new UnsupportedOperationException(); }
    public Object getPkValue() { throw new UnsupportedOperationException(); }
}
