package com.quavaren.wallaby.api;

/**
 * The analytics tracker: {"api_type": 1, "id": "UA-..."}.
 */
public class GoogleAnalytics extends Api {
    public String _id;
}
