// Stand-in replacement of the shared supply-chain library: JSON reading through jackson-databind.
package kd.scm.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonJsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T fromJSON(String json, Class<T> clazz) throws IOException {
        return MAPPER.readValue(json, clazz);
    }
}
