// Stand-in for the host platform: creates an object by its class name.
package kd.bos.dataentity;

import kd.bos.exception.KDException;

public class TypesContainer {
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("cannot create " + className + ": " + e);
        }
    }
}
