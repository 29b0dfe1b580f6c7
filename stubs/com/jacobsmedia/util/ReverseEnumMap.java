// Stand-in for com.jacobsmedia.util.ReverseEnumMap (the maker's utility library, not served).
package com.jacobsmedia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks an enum constant up by its converted value.
 */
public class ReverseEnumMap<E extends Enum<E> & EnumConverter<V>, V> {
    private final Map<V, E> _map = new HashMap<>();

    public ReverseEnumMap(final Class<E> type) {
        for (E constant : type.getEnumConstants()) {
            _map.put(constant.convert(), constant);
        }
    }

    /**
     * @return the constant with that value, or null
     */
    public E get(final V value) {
        return _map.get(value);
    }
}
