/*
 * Api is the common base of the services listed in the app config, and ApiDeserializer turns one
 * JSON object into the right subclass. It reads the integer api_type and maps it to an ApiType. It
 * then hands the same JSON back to Gson's context to fill the matching subclass, and stamps the
 * resolved type on the result.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

/**
 * One outside service configured in the app config: {"api_type": n, ...its fields in snake_case}.
 */
public class Api {
    /**
     * Filled in only by ApiDeserializer after the object is built, so a subclass's own field
     * parsing never decides it.
     */
    public ApiType _type = ApiType.UNKNOWN;

    /**
     * Picks the subclass by api_type. An unknown type gives a plain Api of type UNKNOWN.
     */
    public static class ApiDeserializer implements GsonCustomDeserializer<Api> {
        @Override
        public Class<Api> getType() {
            return Api.class;
        }

        @Override
        public Api deserialize(JsonElement json, JsonDeserializationContext context) throws JsonParseException {
            // When the number matches no ApiType constant, type is null and every branch below
            // fails, leading to the plain Api.
            ApiType type = ApiType.REVERSEMAP.get(Feature.getSettingInt(json.getAsJsonObject(), "api_type"));
            final Api api;
            if (type == ApiType.GOOGLE_ANALYTICS) {
                api = context.deserialize(json, GoogleAnalytics.class);
            } else if (type == ApiType.TWITTER) {
                api = context.deserialize(json, Twitter.class);
            } else if (type == ApiType.FACEBOOK) {
                api = context.deserialize(json, Facebook.class);
            } else if (type == ApiType.GIGYA) {
                api = context.deserialize(json, Gigya.class);
            } else if (type == ApiType.TRITON) {
                api = context.deserialize(json, Triton.class);
            } else {
                api = new Api();
            }
            // This is set after deserialization. JACAPUSH (4) has no branch, so api_type 4 yields
            // a plain Api whose _type is JACAPUSH, not UNKNOWN.
            api._type = type == null ? ApiType.UNKNOWN : type;
            return api;
        }
    }
}
