// Stand-in for the Cosmic host's DataEntityPropertyCollection: the properties of a type, found by name (case-insensitive).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private final Map<String, IDataEntityProperty> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    @Override
    public boolean add(IDataEntityProperty property) {
        byName.put(property.getName(), property);
        return super.add(property);
    }

    /** 另一个名字指向同一属性（元数据字段的 alias），不另占一列 */
    public void alias(String name, String target) {
        byName.put(name, byName.get(target));
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }
}
