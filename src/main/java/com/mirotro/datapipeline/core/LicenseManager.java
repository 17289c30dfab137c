/*
 * Decides once, during class initialization, whether a valid license is present, and keeps the
 * result in static fields that the getters read later. The static block loads a properties
 * resource and an RSA public key resource from the classpath and passes both to
 * LicenseVerifier.verify. A null at any of these steps means invalid, after logging a message for
 * that step. A verified license is still marked invalid when its remaining-day count is exactly 0.
 * The check never runs again, so time passing in a running process does not change isValid.
 */
package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.internal.lang.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LicenseManager {
	private static Logger log = DataEndpoint.log;
	
	private static final String LICENSE_FILE_NAME = "MiroTro-DataPipeline.license";
	private static final String KEY_FILE_NAME = "MiroTro-DataPipeline.bin";

	private static final String MISSING_LICENSE_FILE_MESSAGE = "No Data Pipeline license file (" + LICENSE_FILE_NAME + ") found in the classpath, please contact support@vendor.example to receive your free trial license.";
	private static final String MISSING_LICENSE_KEY_MESSAGE = "No Data Pipeline license key found in the classpath, please contact support@vendor.example to receive your free trial license.";
	private static final String EXPIRED_LICENSE_MESSAGE = "Your Data Pipeline license has expired.  Please contact support@vendor.example to extend your trial or purchase a commercial license.";
	private static final String INVALID_LICENSE_FILE_MESSAGE = "No valid Data Pipeline license file (" + LICENSE_FILE_NAME + ") found, please contact support@vendor.example to receive your free trial license.";
	
	private static boolean valid;
	private static String licenseName;
	
	static {
		final Properties properties = loadLicenseProperties();
		if (properties == null) {
			logError(MISSING_LICENSE_FILE_MESSAGE);
			valid = false;
			licenseName = null;
		} else {
			final PublicKey publicKey = loadPublicKey();
			if (publicKey == null) {
				logError(MISSING_LICENSE_KEY_MESSAGE);
				valid = false;
				licenseName = null;
			} else {
				final License license = LicenseVerifier.verify(publicKey, properties);
				if (license == null) {
					logError(INVALID_LICENSE_FILE_MESSAGE);
					valid = false;
					licenseName = null;
				} else {
					// Built from the edition and the lower-cased license type, so edition X with
					// type PERPETUAL gives "X perpetual license". It is set before the expiry
					// check, so an expired license still has a name.
					licenseName = license.getProductEdition() + " " + license.getLicenseType().toString().toLowerCase() + " license";
					// Only 0 fails here, so -1 (no expiry date) is treated as valid.
					if (license.getRemainingDays() == 0) {
						logError(EXPIRED_LICENSE_MESSAGE);
						valid = false;
					} else {
						valid = true;
					}
				}
			}
		}
	}
	
	/**
	 * Tries the thread's context class loader first, then the loader that loaded LicenseManager,
	 * and returns null when neither finds the resource.
	 */
	private static InputStream getResourceStream(String x) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream stream = loader != null ? loader.getResourceAsStream(x) : null;
		if (stream == null) {
			stream = LicenseManager.class.getClassLoader().getResourceAsStream(x);
		}
		return stream;
	}
	
	/**
	 * Returns null both when the resource is absent and when reading it throws IOException. The
	 * finally block closes the stream on the success path and the failure path.
	 */
	private static Properties loadLicenseProperties() {
		try {
			final InputStream inputStream = getResourceStream(LICENSE_FILE_NAME);
			try {
				if (inputStream != null) {
					final Properties properties = new Properties();
					properties.load(inputStream);
					return properties;
				}
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
		} catch (IOException e) {
			logFailure("Failed to read license file", e);
		}
		return null;
	}

	/**
	 * Catching Throwable turns any read or decode failure into null, which the static block then
	 * logs as a missing key.
	 */
	private static PublicKey loadPublicKey() {
		try {
			final InputStream inputStream = getResourceStream(KEY_FILE_NAME);
			if (inputStream == null) {
				return null;
			}
			return Util.getPublicKey("RSA", inputStream);
		} catch (Throwable e) {
			logFailure("Failed to read license key", e);
			return null;
		}
	}
	
	public static boolean isValid() {
		return valid;
	}
	
	private static String getLicenseName() {
		return licenseName;
	}
	
	/**
	 * Logs the exception's toString next to the description, without a stack trace.
	 */
	private static void logFailure(String description, Throwable error) {
		String msg = description + ": " + error;
		log.error(msg);
	}

	private static void logError(String error) {
		log.error(error);
	}

}
