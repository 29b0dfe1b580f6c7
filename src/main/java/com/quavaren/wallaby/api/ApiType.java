package com.quavaren.wallaby.api;

import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;
import com.quavaren.wallaby.PushManagerInterface;
import com.quavaren.wallaby.PushProvider;
import com.quavaren.wallaby.data.AppConfig;

/**
 * The api_type wire values of the config's apis.
 */
public enum ApiType implements EnumConverter<Integer> {
    UNKNOWN ( 0 ),
    GOOGLE_ANALYTICS ( 1 ),
    TWITTER ( 2 ),
    FACEBOOK ( 3 ),
    JACAPUSH ( 4 ),
    GIGYA ( 5 ),
    TRITON ( 6 );

    public static final ReverseEnumMap<ApiType, Integer> REVERSEMAP = new ReverseEnumMap<>(ApiType.class);

    private final int _value;

    ApiType(final int value) {
        _value = value;
    }

    @Override
    public Integer convert() {
        return _value;
    }

    /**
     * @return the config's first api of that type, or null. Push is not in the config: JACAPUSH
     * answers a plain Api when the push manager delivers through it.
     */
    public static Api getApiOfType(final ApiType type, final AppConfig appConfig, final PushManagerInterface pushManager) {
        if (type == JACAPUSH) {
            if (pushManager == null || pushManager.getPushMessagingProvider() != PushProvider.JACAPUSH) {
                return null;
            }
            final Api api = new Api();
            api._type = JACAPUSH;
            return api;
        }
        if (appConfig != null && appConfig._apis != null) {
            for (Api api : appConfig._apis) {
                if (api._type == type) {
                    return api;
                }
            }
        }
        return null;
    }
}
