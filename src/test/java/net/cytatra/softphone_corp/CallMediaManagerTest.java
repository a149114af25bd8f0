/*
 * Checks CallMediaManager's A-law conversion both ways: each sample must encode to its listed
 * code, and that code must decode to its listed value.
 */
package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** G.711 A-law, on values worked out by hand from the segment table. */
public class CallMediaManagerTest {

    @Test
    public void aLawEncodesAndDecodesKnownValues() {
        short[] samples = {0, -1, 1000, 32767, -32768};
        int[] codes = {0xD5, 0x55, 0xFA, 0xAA, 0x2A};
        // Decoding is lossy, so 0 comes back as 8 and 32767 as 32256.
        short[] decoded = {8, -8, 1008, 32256, -32256};
        for (int i = 0; i < samples.length; i++) {
            // The cast lets codes above 0x7F, held as int, be compared with the signed byte that
            // the encoder returns.
            assertEquals((byte) codes[i], CallMediaManager.linearToALaw(samples[i]));
            assertEquals(decoded[i], CallMediaManager.aLawToLinear((byte) codes[i]));
        }
    }
}
