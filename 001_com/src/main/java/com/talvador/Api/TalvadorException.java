/*
 * Holds a code, a reason and a message, each set after construction and empty until then, and
 * getMessage joins them as "code message (reason)".
 */
package com.talvador.Api;

public class TalvadorException extends Exception {
    private String code = "";
    private String reason = "";
    private String message = "";

    public void setCode(String code) {
        this.code = code;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return code + " " + message + " (" + reason + ")";
    }
}
