package com.calvodex.sdpod.v3api.message;

/**
 * The final status of an API request.
 */
public enum MessageType {
    SUCCESS, FAILED
}
