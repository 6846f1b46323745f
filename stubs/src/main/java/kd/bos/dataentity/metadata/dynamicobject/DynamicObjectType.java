// Stand-in for the host platform: an entity or entry type read from the SRM entity metadata file.
// A field listed with a string is a reference to that entity, one listed with an object is an entry
// (nested, same form); every other field is plain.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final JSONObject fields;

    public DynamicObjectType(String name, JSONObject fields) {
        this.name = name;
        this.fields = fields == null ? new JSONObject() : fields;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The declared property, or null when the field is not a reference or entry of this type. */
    public Object getProperty(String field) {
        return fields.containsKey(field) ? field : null;
    }

    public boolean isRef(String field) {
        return fields.get(field) instanceof String;
    }

    public String refEntity(String field) {
        return fields.getString(field);
    }

    public boolean isEntry(String field) {
        return fields.get(field) instanceof Map;
    }

    public DynamicObjectType entryType(String field) {
        return new DynamicObjectType(field, fields.getJSONObject(field));
    }

    /** The path of entry names from this type down to the entry named field, or null. */
    public String findEntryPath(String field) {
        for (String key : fields.keySet()) {
            if (isEntry(key)) {
                if (key.equals(field)) {
                    return key;
                }
                String sub = entryType(key).findEntryPath(field);
                if (sub != null) {
                    return key + "." + sub;
                }
            }
        }
        return null;
    }
}
