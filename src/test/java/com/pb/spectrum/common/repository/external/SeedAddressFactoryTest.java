/*
 * createSeedAddressString trims each comma-separated seed, adds the default port only where none
 * is given, and throws IllegalStateException on blank or null input.
 */
package com.pb.spectrum.common.repository.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SeedAddressFactoryTest {

    @Test
    void addsTheDefaultPortOnlyWhereNoneIsGiven() {
        // " a , b:7000" with default port 5000 gives "a:5000,b:7000".
        assertEquals("a:5000,b:7000", SeedAddressFactory.createSeedAddressString(" a , b:7000", "5000"));
    }

    @Test
    void blankOrNullSeedsThrow() {
        assertThrows(IllegalStateException.class, () -> SeedAddressFactory.createSeedAddressString(" ", "5000"));
        assertThrows(IllegalStateException.class, () -> SeedAddressFactory.createSeedAddressString(null, "5000"));
    }
}
