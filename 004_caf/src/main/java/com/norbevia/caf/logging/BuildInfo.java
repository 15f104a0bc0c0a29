package com.norbevia.caf.logging;

import java.util.StringTokenizer;

public class BuildInfo {

    private static final String BUILD_DELIMITER  = ".";
    
    private static final String buildLabelToken = "8.4.2047.0";

    /**
     * Integer.MIN_VALUE marks "not parsed yet".
     */
    private static int          m_version        = Integer.MIN_VALUE;

    /**
     * This method retrieves the build number from the build label.
     * 
     * @return extracted version as an integer
     */
    public static synchronized int getVersion() {

        // Parsed once under the class lock; every later call returns the cached value.
        if (m_version == Integer.MIN_VALUE) {
            // Check for unparsed token and if that's the case just set version
            // to 0
            if (buildLabelToken.startsWith("@build_label_token")) {
                m_version = 0;
            } else {
                // Example: "8.4.2047.0" yields 2047. Fewer than three tokens or a non-numeric
                // third token throws, and the version falls back to 0.
                try {
                    // Tokenize, and retrieve third token.
                    StringTokenizer st = new StringTokenizer(buildLabelToken,
                            BUILD_DELIMITER);
                    st.nextToken(); // 8
                    st.nextToken(); // 4
                    String strVersion = st.nextToken(); // 2047
                    m_version = Integer.valueOf(strVersion);
                } catch (Exception anException) {
                    // If anything goes wrong just return 0
                    m_version = 0;
                }
            }
        }
        return m_version;
    }
}
