/*
 * Methods that HttpRequestUtil sends by name; only non-GET methods carry a body.
 */
package com.peltaro.assistbox.enums;

public enum HttpRequestMethodEnum {
    GET,
    POST,
    PUT
}
