package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.internal.lang.Util;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Checks a licence file's signature. The "signature" property holds the Base64 SHA256withRSA
 * signature of all other properties, written as "name=value\n" lines sorted by name.
 */
public final class LicenseVerifier {

    private static final String SIGNATURE = "signature";

    private LicenseVerifier() {
    }

    /**
     * Returns the License filled from the properties, or null when the signature is missing, does
     * not match the key, or the properties do not make a licence.
     */
    public static License verify(PublicKey publicKey, Properties properties) {
        try {
            String signature = properties.getProperty(SIGNATURE);
            if (publicKey == null || Util.isEmpty(signature)) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            Record record = new Record();
            for (String name : new TreeSet<String>(properties.stringPropertyNames())) {
                if (!SIGNATURE.equals(name)) {
                    String value = properties.getProperty(name);
                    text.append(name).append('=').append(value).append('\n');
                    record.setField(name, value);
                }
            }
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(text.toString().getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(signature.trim()))) {
                return null;
            }
            return new License().populate(record);
        } catch (Throwable e) {
            DataEndpoint.log.error("Failed to verify license: " + e);
            return null;
        }
    }

}
