package com.quavaren.wallaby.volley;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Maps a field named _fooBar or fooBar to the JSON name foo_bar.
 */
public class BenNamingStrategy implements FieldNamingStrategy {
    @Override
    public String translateName(Field f) {
        String name = f.getName();
        if (name.startsWith("_")) {
            name = name.substring(1);
        }
        return name.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.US);
    }
}
