/*
 * Joins a host and a port into an http base URL ending in a slash, so callers append an endpoint
 * path without a leading slash of their own.
 */
package com.selnevel.app.utils;

/**
 * Builds the server's base address from the host and port that native-lib hands out. Screens add
 * the endpoint path to it.
 */
public class Base {
    /**
     * Host "127.0.0.1" and port "8000" give "http://127.0.0.1:8000/". Nothing is decoded: the parts
     * are used as given.
     */
    public static String base68(String host, String port) {
        return "http://" + host + ":" + port + "/";
    }
}
