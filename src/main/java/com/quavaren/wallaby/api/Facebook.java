package com.quavaren.wallaby.api;

/**
 * Facebook access: {"api_type": 3}.
 */
public class Facebook extends Api {
}
