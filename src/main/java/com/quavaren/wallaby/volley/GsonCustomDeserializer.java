package com.quavaren.wallaby.volley;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A Gson deserializer that names the type it is registered for (see GsonAuthRequest).
 */
public interface GsonCustomDeserializer<T> extends JsonDeserializer<T> {
    Class<T> getType();

    T deserialize(JsonElement json, JsonDeserializationContext context) throws JsonParseException;

    @Override
    default T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return deserialize(json, context);
    }
}
