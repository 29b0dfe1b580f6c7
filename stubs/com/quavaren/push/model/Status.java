// Stand-in for the maker's push client (com.quavaren.push, not served): the state of the last
// exchange with the push server.
package com.quavaren.push.model;

public enum Status {
    LOADING,
    SUCCESS,
    ERROR
}
