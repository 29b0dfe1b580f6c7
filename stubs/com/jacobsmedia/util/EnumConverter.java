// Stand-in for com.jacobsmedia.util.EnumConverter (the maker's utility library, not served).
package com.jacobsmedia.util;

/**
 * An enum constant that converts to the value it is stored as (JSON, parcels).
 */
public interface EnumConverter<V> {
    V convert();
}
