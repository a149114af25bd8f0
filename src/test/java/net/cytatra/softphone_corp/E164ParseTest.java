/*
 * Checks E164Parse in both directions on pairs of international and subscriber numbers, and then
 * two cases that only go one way.
 */
package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The conversions that the contact dialog shows and dials: subscriber form and back. */
public class E164ParseTest {

    @Test
    public void mobileAndFixedNumbersRoundTrip() {
        // In the mobile pair, 03 goes before the ten digits that follow +57. In the fixed pair,
        // +57 and the 1 after it are dropped.
        String[][] pairs = {{"+573001234567", "033001234567"}, {"+5716012345", "6012345"}};
        for (String[] pair : pairs) {
            assertEquals(pair[1], E164Parse.getSubscriberNumber(pair[0]));
            assertEquals(pair[0], E164Parse.getE164Number(pair[1]));
        }
        // Ten digits without the country code are a mobile number too.
        assertEquals("033001234567", E164Parse.getSubscriberNumber("3001234567"));
        // Other lengths after +57 are kept as they are.
        assertEquals("+57123", E164Parse.getSubscriberNumber("+57123"));
    }
}
