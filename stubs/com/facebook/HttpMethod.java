package com.facebook;

/** Stand-in for the Facebook SDK's Graph request methods (see {@link FacebookSdk}). */
public enum HttpMethod {
    GET, POST, DELETE
}
