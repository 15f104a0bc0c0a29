/* Stand-in for the access manager's cookie library: parses a cam_passport cookie value. */
package com.norbevia.ccl4j.bibus;

public class CAMCookieFactory {

    public static CAMCookie createCAMCookie(String value) {
        return new CAMCookie(value);
    }
}
