/*
 * Reads the product version once from cmplst.txt under the install.dir system property and derives
 * a numeric tag from the version's CRC32 checksum. The one shared instance fills both values
 * lazily on first access, and synchronized init guards the load.
 */
package com.ibm.bi.webapp.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.CRC32;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionUtils {

	public static final String DEFAULT_VERSION = "11.1.6";
	private static final Logger LOGGER = LoggerFactory.getLogger(VersionUtils.class);
	private static final VersionUtils singleton = new VersionUtils();
	private String versionTag;
	private String version;
	
	public static final VersionUtils getInstance() {
		return singleton;
	}

	public synchronized void init() {
		// version doubles as the loaded flag and is never null after the first call, so later
		// calls return at once.
		if (version == null) {
			try (InputStream in = getCmpLstInputStream()) {
				Properties prop = new Properties();
				prop.load(in);
				version =  prop.getProperty("kit_version");
				if(StringUtils.isEmpty(version)){
					// fall back to the version embedded in the manifest name
					version = prop.getProperty("Manifest");
					if(StringUtils.isNotEmpty(version)){
						// For a Manifest value of manifest-11.1.7-x, the text after the last dash
						// is dropped, then the prefix, leaving 11.1.7.
						version = StringUtils.substringBeforeLast(version, "-");
						version = StringUtils.substringAfter(version, "manifest-");
					}
				}
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
			}
			if(StringUtils.isEmpty(version)){
				LOGGER.error("can't read version from cmplst.txt, using default version {}", DEFAULT_VERSION);
				version = DEFAULT_VERSION;
			}

			CRC32 crc = new CRC32();
			crc.update(version.getBytes());
			// The CRC32 value is unsigned, so the tag is always a non-negative decimal string.
			this.versionTag = Long.toString(crc.getValue());
		}
	}

	public String getVersionTag() {
		init();
		return versionTag;
	}

	public String getVersion() {
		init();
		return version;
	}
	protected InputStream getCmpLstInputStream() throws FileNotFoundException {
		return new FileInputStream(System.getProperty("install.dir") + "/cmplst.txt");
	}
	
}
