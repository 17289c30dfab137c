/*
 * Holds the fields of one license, filled from a Record by populate, and works out how many days
 * it has left against the time from Clock. Dates are held as java.util.Date and move through
 * records as epoch milliseconds, and a null field or null value gives a null date. isValidFor
 * combines a product match with the remaining-day count, and a trial license needs a finite
 * positive count. Cloning is a shallow Object.clone copy, so the copy and the original share the
 * same Date objects.
 */
package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.internal.clock.Clock;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.Date;

import org.apache.log4j.Logger;

public final class License implements Cloneable {
	private static Logger log = DataEndpoint.log;



	/**
	 * Milliseconds in a 24-hour day: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static long MILLIS_PER_DAY = 86400000L;

	private String email;


	public final String getEmail() {
		return email;
	}

	private License setEmail(String email) {
		this.email = email;
		return this;
	}

	private String license;


	public final String getLicense() {
		return license;
	}

	private License setLicense(String license) {
		this.license = license;
		return this;
	}

	private LicenseType licenseType;


	public final LicenseType getLicenseType() {
		return licenseType;
	}

	private License setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
		return this;
	}

	private String product;


	public final String getProduct() {
		return product;
	}

	private License setProduct(String product) {
		this.product = product;
		return this;
	}

	private String productEdition;


	public final String getProductEdition() {
		return productEdition;
	}

	private License setProductEdition(String productEdition) {
		this.productEdition = productEdition;
		return this;
	}

	private String getFullProductName() {
		return product + " " + productEdition;
	}

	private String productVersion;


	private String getProductVersion() {
		return productVersion;
	}

	@SuppressWarnings("unused")
	private License setProductVersion(String productVersion) {
		this.productVersion = productVersion;
		return this;
	}

	private boolean isPerpetual() {
		return licenseType == LicenseType.PERPETUAL;
	}

	private boolean isSubscription() {
		return licenseType == LicenseType.SUBSCRIPTION;
	}

	private boolean trial;


	private boolean isTrial() {
		return trial;
	}

	private License setTrial(boolean trial) {
		this.trial = trial;
		return this;
	}

	private Date effectiveOn;


	public final Date getEffectiveOn() {
		return effectiveOn;
	}

	private License setEffectiveOn(Date effectiveOn) {
		this.effectiveOn = effectiveOn;
		return this;
	}

	private Date expireOn;


	public final Date getExpireOn() {
		return expireOn;
	}

	@SuppressWarnings("unused")
	private License setExpireOn(Date expireOn) {
		this.expireOn = expireOn;
		return this;
	}

	/**
	 * Reads each field by name. Strings and the boolean come straight from the record, licenseType
	 * goes through LicenseType.fromString, and both dates go through toDate.
	 */
	public final License populate(Record record) {
		setEmail(record.getField("email").getValueAsString());
		setLicense(record.getField("license").getValueAsString());
		setLicenseType(LicenseType.fromString(record.getField("licenseType").getValueAsString()));
		setProduct(record.getField("product").getValueAsString());
		setProductEdition(record.getField("productEdition").getValueAsString());
		setProductVersion(record.getField("productVersion").getValueAsString());
		setTrial(record.getField("trial").getValueAsBoolean());
		setEffectiveOn(toDate(record.getField("effectiveOn")));
		setExpireOn(toDate(record.getField("expireOn")));
		return this;
	}

	/**
	 * Treats the long value as milliseconds since the epoch, so a missing or null field gives null
	 * rather than a date at time zero.
	 */
	private static Date toDate(Field field) {
		if (field == null || field.isNull()) {
			return null;
		}
		final long value = field.getValueAsLong();
		return new Date(value);
	}

	@SuppressWarnings("unused")
	private Record toRecord(Record record) {
		record.setField("email", email);
		record.setField("license", license);
		record.setField("licenseType", licenseType == null ? null : licenseType.toString());
		record.setField("product", product);
		record.setField("productEdition", productEdition);
		record.setField("productVersion", productVersion);
		record.setField("trial", trial);
		record.setField("effectiveOn", effectiveOn == null ? null : Long.valueOf(effectiveOn.getTime()));
		record.setField("expireOn", expireOn == null ? null : Long.valueOf(expireOn.getTime()));
		return record;
	}

	private License setEffectivePeriod(Date effectiveOn, int effectiveDays) {
		setEffectiveOn(effectiveOn);
		// Multiplying by the long MILLIS_PER_DAY widens effectiveDays to long, so large counts do
		// not overflow int; 30 days adds 2,592,000,000 ms. effectiveOn must be non-null, since it
		// is dereferenced here.
		setExpireOn(new Date(this.effectiveOn.getTime() + effectiveDays * MILLIS_PER_DAY));
		return this;
	}

	@SuppressWarnings("unused")
	private License setExpireAfterDays(int expireDays) {
		// Counts from the current effectiveOn, which must already be set, or this throws a
		// NullPointerException.
		setExpireOn(new Date(effectiveOn.getTime() + expireDays * MILLIS_PER_DAY));
		return this;
	}

	/**
	 * Returns the days left, counting a partial day as a whole one;
	 * 0 when not yet effective or expired, -1 when there is no expiry date.
	 */
	public final long getRemainingDays() {
		if (effectiveOn == null) {
			return 0;
		}
		final Date now = Clock.get().now();
		// The license counts as effective from one day minus 1 ms before effectiveOn. With
		// effectiveOn at T, a now of T minus 12 hours is not before T - 86,400,000 + 1, so the
		// count goes ahead.
		if (now.before(new Date(effectiveOn.getTime() - MILLIS_PER_DAY + 1))) {
			return 0;
		}
		if (expireOn == null) {
			return -1;
		}
		// An expiry earlier than the start gives 0 rather than a computed count.
		if (expireOn.before(effectiveOn)) {
			return 0;
		}
		// Adding a day minus 1 ms before the integer division rounds up. With 1 ms left, (1 +
		// 86,399,999) / 86,400,000 = 1. Exactly one day left also gives 1, and one day plus 1 ms
		// gives 2.
		long remainingMillis = expireOn.getTime() - now.getTime() + MILLIS_PER_DAY - 1;
		return remainingMillis / MILLIS_PER_DAY;
	}

	/**
	 * First the product must match productSuite through Util.matches. Then a positive count
	 * passes, 0 fails, and -1 (no expiry date) passes only when trial is false, so a trial with no
	 * expiry date is rejected.
	 */
	private boolean isValidFor(String productSuite) {
		if (!Util.matches(this.product, productSuite, true, false)) {
			return false;
		}
		final long remainingDays = getRemainingDays();
		if (remainingDays <= 0 && (remainingDays != -1 || this.trial)) {
			return false;
		}
		return true;
	}

	/**
	 * Null fields print as "null", and the dates print through Date.toString.
	 */
	public final String toString() {
		final StringBuilder string = new StringBuilder();
		string.append("License[").append(email).append(", ").append(license).append(", ").append(licenseType).append(", ").append(product).append(", ")
		.append(productEdition).append(", ").append(productVersion).append(", ").append(trial).append(", ").append(effectiveOn).append(", ")
		.append(expireOn).append("]");
		return string.toString();
	}

	/**
	 * Any failure from Object.clone is rethrown through DataException.wrap. Because copy declares
	 * no checked exception, clone() never actually throws CloneNotSupportedException from this
	 * path.
	 */
	private License copy() {
		try {
			final License copy = (License) super.clone();
			return copy;
		} catch (Throwable t) {
			throw DataException.wrap(t);
		}
	}

	public final Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
}
