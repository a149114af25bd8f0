package net.cytatra.softphone_corp;

/**
 * Converts between "+57" E.164 numbers and the local dialing form shown to the user.
 */
public class E164Parse {

    public static final String CO_CC = "+57";
    public static final String CO_MOVIL_PREFIX = "03";
    public static final int CO_MOVIL_SIZE = 10;
    public static final int CO_PHONE_SIZE = 7;

    public static String getSubscriberNumber (String number) {
        String result = number;

        // It is remove +57
        if (result.startsWith(CO_CC)) {
            result = result.replace(CO_CC, "");
            // Examples: "+573001234567" leaves 10 digits and becomes "033001234567"; "+5716012345"
            // leaves 8 digits and keeps the last 7, "6012345".
            if (result.length() == CO_MOVIL_SIZE) {

                // It is to add 03 in mobile phones
                result = CO_MOVIL_PREFIX + result;
            } else if (result.length() > CO_PHONE_SIZE && result.length() < CO_MOVIL_SIZE) {

                // It is to keep the last 7 digits in phones
                result = result.substring(result.length() - CO_PHONE_SIZE);
            } else {

                // Any other length is returned unchanged
                result = number;
            }

            return result;
        }

        // It is to add 03 in mobile phones
        if (result.length() == CO_MOVIL_SIZE) {
            result = CO_MOVIL_PREFIX + result;
        }

        return result;
    }

    public static String getE164Number (String number) {
        String result = number;

        // This is the inverse mapping: "03..." becomes "+57" plus the rest, 10 digits get "+57",
        // and 7 digits get "+571", e.g. "6012345" -> "+5716012345".
        if (result.startsWith(CO_MOVIL_PREFIX)) {
            result = CO_CC + result.substring(2);
        } else if (number.length() == CO_MOVIL_SIZE) {
            result = CO_CC + result;
        } else if (number.length() == CO_PHONE_SIZE) {
            result = CO_CC + "1" + result;
        }

        return result;
    }
}
