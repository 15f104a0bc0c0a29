/*
 * Stand-in for the access manager's cookie: a cam_passport cookie value is the passport id,
 * optionally quoted; nothing (null or blank) gives a null id.
 */
package com.norbevia.ccl4j.bibus;

public class CAMCookie {

    private final String passportID;

    CAMCookie(String value) {
        String id = value == null ? null : value.trim();
        if (id != null && id.length() > 1 && id.startsWith("\"") && id.endsWith("\"")) {
            id = id.substring(1, id.length() - 1);
        }
        passportID = (id == null || id.isEmpty()) ? null : id;
    }

    public String getPassportID() {
        return passportID;
    }
}
