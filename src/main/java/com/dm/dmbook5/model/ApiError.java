/*
 * Error data from an API response: four alternative message strings, per-field messages, an
 * optional Captcha and a raw string, plus constants naming their keys.
 */
package com.dm.dmbook5.model;

import com.dm.dmbook5.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Error returned by the API; toString() gives the first non-empty message
 */
public class ApiError implements Serializable {

    public String raw;
    public String error;
    public String errors;
    public String detail;
    public String details;
    public HashMap<String, String> fieldErrors;
    public Captcha captcha;

    public static final String FIELD_ERROR = "error";
    public static final String FIELD_ERRORS = "errors";
    public static final String FIELD_DETAIL = "detail";
    public static final String FIELD_DETAILS = "details";
    public static final String FIELD_CAPTCHA = "captcha";
    public static final String FIELD_INVALID_FIELDS_ROOT = "field_errors";

    /**
     * Checks errors, details, error and detail in that order and returns the first that
     * Utils.isEmpty does not reject, or "" (never null) if none qualifies. Example: errors empty
     * and details "Bad" gives "Bad" even when error is set.
     */
    @Override
    public String toString() {
        String msg = "";
        if (!Utils.isEmpty(errors)) {
            msg = errors;
        } else if (!Utils.isEmpty(details)) {
            msg = details;
        } else if (!Utils.isEmpty(error)) {
            msg = error;
        } else if (!Utils.isEmpty(detail)) {
            msg = detail;
        }
        return msg;
    }

}
