package com.calvodex.sdpod.v3api;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.text.MessageFormat;

import org.json.JSONObject;

/**
 * A refused API request: the key of its message in ApplicationResources, the message's arguments,
 * its status code and the field it concerns.
 */
public class SDPAPIException extends Exception {
    private final String messageKey;
    private final Object[] args;
    private final int code;
    private final String field;

    public SDPAPIException(String messageKey, int code) {
        this(messageKey, null, code, null);
    }

    public SDPAPIException(String messageKey, int code, String field) {
        this(messageKey, null, code, field);
    }

    /** A value of the field that is not valid. */
    public SDPAPIException(int code, String field) {
        this("sdp.api.invalid.input", null, code, field);
    }

    public SDPAPIException(String messageKey, Object[] args, int code, String field) {
        super(messageKey);
        this.messageKey = messageKey;
        this.args = args;
        this.code = code;
        this.field = field;
    }

    /** {status_code, message, field} with the text of the message. */
    public JSONObject getMessageJSON() {
        String text = ResourcesUtil.getInstance().getResourceBundle(SecurityUtil.getCurrentRequest()).getString(messageKey);
        return new JSONObject().put("status_code", code).put("message", args == null ? text : MessageFormat.format(text, args)).put("field", field);
    }
}
