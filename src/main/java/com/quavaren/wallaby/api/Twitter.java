package com.quavaren.wallaby.api;

/**
 * Twitter app credentials: {"api_type": 2, "consumer_key": ..., "consumer_secret": ...}.
 */
public class Twitter extends Api {
    public String _consumerKey;
    public String _consumerSecret;
}
