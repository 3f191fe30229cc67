/*
 * Turns a comma-separated seed list into host:port entries and adds the default port where none is
 * given; for example, "a, b:6000" with 5000 gives "a:5000,b:6000".
 */
package com.pb.spectrum.common.repository.external;

/**
 * Format address list of comma separated server names into comma separate list of host:port seeds.
 */
public class SeedAddressFactory {

    public static String createSeedAddressString(String defaultSeeds, String defaultPort) {
        // Null or blank input throws IllegalStateException; an empty token, as in "a,,b", becomes
        // ":5000".
        if (defaultSeeds == null || defaultSeeds.trim().length() == 0) {
            throw new IllegalStateException("Must provide either repository seeds or default seeds");
        } else {
            StringBuilder seedsString = new StringBuilder();
            boolean first = true;
            String[] seedTokens = defaultSeeds.split("[,]");
            for (String token : seedTokens) {
                if (!first) {
                    seedsString.append(",");
                }
                first = false;
                seedsString.append(token.trim());
                // The colon test runs on the untrimmed token, so any colon, including one inside
                // an IPv6 address, suppresses the default port.
                if (!token.contains(":")) {
                    seedsString.append(":").append(defaultPort);
                }
            }
            return seedsString.toString();
        }
    }

}
