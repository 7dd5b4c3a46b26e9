/*
 * Fixed pair of close status code and reason; toString prints both, the reason in single quotes,
 * e.g. CloseFrame{code=1001, reason='going away'}.
 */
package com.aliyun.core.ws.message;

/**
 * The status code and reason of a closed connection.
 */
public class CloseFrame {
    private final int code;
    private final String reason;

    public CloseFrame(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "CloseFrame{code=" + code + ", reason='" + reason + "'}";
    }
}
