package com.calvodex.sdpod.v3api;

/**
 * The operations of the v3 API: add (POST), update (PUT) and list (GET).
 */
public enum EntityOperation {
    ADD, UPDATE, GET
}
