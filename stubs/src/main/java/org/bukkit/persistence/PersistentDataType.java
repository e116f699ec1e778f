// Stand-in for the Bukkit API (Minecraft server): how a value is stored in persistent data.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<P> getPrimitiveType();
    P toPrimitive(C complex, PersistentDataAdapterContext context);
    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    /** A type stored as itself. */
    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        Primitive(Class<T> type) {
            this.type = type;
        }

        public Class<T> getPrimitiveType() { return type; }
        public T toPrimitive(T complex, PersistentDataAdapterContext context) { return complex; }
        public T fromPrimitive(T primitive, PersistentDataAdapterContext context) { return primitive; }
    }
}
