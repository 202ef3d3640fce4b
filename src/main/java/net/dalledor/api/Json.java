/*
 * Reads typed fields from org.json objects, throwing a PROTOCOL_ERROR ApiException whenever a
 * field is absent or of the wrong type instead of converting or defaulting.
 */
package net.dalledor.api;

import org.json.JSONObject;

/** Strict JSON field access: constrained responses may not fill gaps with defaults. */
final class Json {
    private Json() {}

    static boolean blank(String text) {
        // Also true for the empty string, since allMatch over no code points is true.
        return text.codePoints().allMatch(Character::isWhitespace);
    }

    static ApiException invalid() {
        return new ApiException(ApiException.Result.PROTOCOL_ERROR);
    }

    static String string(JSONObject object, String name) {
        Object value = object.opt(name);
        // opt returns null for a missing key, which fails the pattern match as well.
        if (!(value instanceof String text)) {
            throw invalid();
        }
        return text;
    }

    static boolean bool(JSONObject object, String name) {
        Object value = object.opt(name);
        if (!(value instanceof Boolean flag)) {
            throw invalid();
        }
        return flag;
    }

    /**
     * Accepts only Integer or Long values from 0 to Integer.MAX_VALUE; 3.0, -1 and 2147483648 all
     * fail.
     */
    static int integer(JSONObject object, String name) {
        Object value = object.opt(name);
        if (!(value instanceof Integer || value instanceof Long)
                || ((Number) value).longValue() < 0
                || ((Number) value).longValue() > Integer.MAX_VALUE) {
            throw invalid();
        }
        return ((Number) value).intValue();
    }
}
