// Stand-in for the host platform's data layer: the rows of a query or of an entry entity.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
