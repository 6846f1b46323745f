// Stand-in for the host platform: entity types from the SRM entity metadata file (srm_metadata.json).
// An entity the file does not name has plain fields only.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class EntityMetadataCache {
    private static JSONObject metadata;

    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity, metadata().getJSONObject(entity));
    }

    private static synchronized JSONObject metadata() {
        if (metadata == null) {
            metadata = readJson("srm_metadata.json");
        }
        return metadata;
    }

    public static JSONObject readJson(String resource) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }
}
