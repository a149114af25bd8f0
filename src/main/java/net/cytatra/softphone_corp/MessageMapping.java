/*
 * Holds a fixed lookup table from SIP response status codes, plus two server-specific codes, to
 * SystemMessage objects built from a text and two color ints. The table is filled once in the
 * static initializer when the class loads, and getSystemMessage is a plain map lookup, so a code
 * not listed here yields null rather than a default message. Entries within one status class share
 * the same color pair, with the single exception of 487.
 */
package net.cytatra.softphone_corp;

import android.graphics.Color;

import java.util.LinkedHashMap;

import net.cytatra.service.SystemMessage;

public class MessageMapping {
    /**
     * Only written in the static block; the LinkedHashMap keeps insertion order, which plays no
     * part in lookups by code.
     */
    private static LinkedHashMap<Integer, SystemMessage> mmapping = new LinkedHashMap<>();
    static{
        /** 1xx: provisional -- request received, continuing to process the request;*/
        mmapping.put(100, new SystemMessage("TRYING", Color.BLACK, 0));
        // Every 1xx entry pairs Color.BLACK with 0, and 0 is the fully transparent color int in
        // android.graphics.Color.
        mmapping.put(180, new SystemMessage("RINGING", Color.BLACK, 0));
        mmapping.put(181, new SystemMessage("Call is Being Forwarded", Color.BLACK, 0));
        mmapping.put(182, new SystemMessage("Queued", Color.BLACK, 0));
        mmapping.put(183, new SystemMessage("Session in Progress", Color.BLACK, 0));
        mmapping.put(199, new SystemMessage("Early Dialog Terminated", Color.BLACK, 0));

        /** 2xx: success -- action was successfully received, understood, and accepted;     */
        mmapping.put(200, new SystemMessage("OK", Color.BLACK, 0));
        // 2xx entries carry the same BLACK and 0 pair as the 1xx entries.
        mmapping.put(202, new SystemMessage("ACCEPTED", Color.BLACK, 0));
        mmapping.put(204, new SystemMessage("No Notification", Color.BLACK, 0));


        /** 3xx: redirection -- further action needs to be taken in order to complete the request; */
        mmapping.put(300, new SystemMessage("Multiple Choices", Color.BLUE, 0));
        // All 3xx entries pair Color.BLUE with 0.
        mmapping.put(301, new SystemMessage("Moved Permanently", Color.BLUE, 0));
        mmapping.put(302, new SystemMessage("Moved Temporarily", Color.BLUE, 0));
        mmapping.put(305, new SystemMessage("Use Proxy", Color.BLUE, 0));
        mmapping.put(380, new SystemMessage("Alternative Service", Color.BLUE, 0));

        /** 4xx: client error -- request contains bad syntax or cannot be fulfilled at this server */
        mmapping.put(400, new SystemMessage("ERROR INTERNO DE SERVIDOR", Color.WHITE, Color.RED));
        // The 4xx entries pair Color.WHITE with Color.RED, except 487 below.
        mmapping.put(401, new SystemMessage("NO AUTORIZADO", Color.WHITE, Color.RED));
        mmapping.put(402, new SystemMessage("Payment Required", Color.WHITE, Color.RED));
        mmapping.put(403, new SystemMessage("Forbidden", Color.WHITE, Color.RED));
        mmapping.put(404, new SystemMessage("NUMERO DE DESTINO NO PERMITIDO", Color.WHITE, Color.RED));
        mmapping.put(405, new SystemMessage("Method Not Allowed", Color.WHITE, Color.RED));
        mmapping.put(406, new SystemMessage("Not Acceptable", Color.WHITE, Color.RED));
        mmapping.put(407, new SystemMessage("Proxy Authentication Required", Color.WHITE, Color.RED));
        mmapping.put(408, new SystemMessage("Request Timeout", Color.WHITE, Color.RED));
        mmapping.put(409, new SystemMessage("Conflict", Color.WHITE, Color.RED));
        mmapping.put(410, new SystemMessage("Gone", Color.WHITE, Color.RED));
        mmapping.put(411, new SystemMessage("Length Required", Color.WHITE, Color.RED));
        mmapping.put(412, new SystemMessage("Conditional Request Failed", Color.WHITE, Color.RED));
        mmapping.put(413, new SystemMessage("Request Entity Too Large", Color.WHITE, Color.RED));
        mmapping.put(414, new SystemMessage("Request-URI Too Long", Color.WHITE, Color.RED));
        mmapping.put(415, new SystemMessage("Unsupported Media Type", Color.WHITE, Color.RED));
        mmapping.put(416, new SystemMessage("Unsupported URI Scheme", Color.WHITE, Color.RED));
        mmapping.put(417, new SystemMessage("Unknown Resource-Priority", Color.WHITE, Color.RED));
        mmapping.put(420, new SystemMessage("Bad Extension", Color.WHITE, Color.RED));
        mmapping.put(421, new SystemMessage("Extension Required", Color.WHITE, Color.RED));
        mmapping.put(422, new SystemMessage("Session Interval Too Small", Color.WHITE, Color.RED));
        mmapping.put(423, new SystemMessage("Interval Too Brief", Color.WHITE, Color.RED));
        mmapping.put(424, new SystemMessage("Bad Location Information", Color.WHITE, Color.RED));
        mmapping.put(428, new SystemMessage("Use Identity Header", Color.WHITE, Color.RED));
        mmapping.put(429, new SystemMessage("Provide Referrer Identity", Color.WHITE, Color.RED));
        mmapping.put(430, new SystemMessage("Flow Failed", Color.WHITE, Color.RED));
        mmapping.put(433, new SystemMessage("Anonymity Disallowed", Color.WHITE, Color.RED));
        mmapping.put(436, new SystemMessage("Bad Identity-Info", Color.WHITE, Color.RED));
        mmapping.put(437, new SystemMessage("Unsupported Certificate", Color.WHITE, Color.RED));
        mmapping.put(438, new SystemMessage("Invalid Identity Header", Color.WHITE, Color.RED));
        mmapping.put(439, new SystemMessage("First Hop Lacks Outbound Support", Color.WHITE, Color.RED));
        mmapping.put(440, new SystemMessage("Max-Breadth Exceeded", Color.WHITE, Color.RED));
        mmapping.put(469, new SystemMessage("Bad Info Package", Color.WHITE, Color.RED));
        mmapping.put(470, new SystemMessage("Consent Needed", Color.WHITE, Color.RED));
        mmapping.put(480, new SystemMessage("Temporarily Unavailable", Color.WHITE, Color.RED));
        mmapping.put(481, new SystemMessage("Call/Transaction Does Not Exist", Color.WHITE, Color.RED));
        mmapping.put(482, new SystemMessage("Loop Detected", Color.WHITE, Color.RED));
        mmapping.put(483, new SystemMessage("Too Many Hops", Color.WHITE, Color.RED));
        mmapping.put(484, new SystemMessage("Address Incomplete", Color.WHITE, Color.RED));
        mmapping.put(485, new SystemMessage("Ambiguous", Color.WHITE, Color.RED));
        mmapping.put(486, new SystemMessage("Busy Here", Color.WHITE, Color.RED));
        // 487 alone in the 4xx block keeps the BLACK and 0 pair of the 1xx and 2xx entries instead
        // of WHITE on RED.
        mmapping.put(487, new SystemMessage("PETICION TERMINDA", Color.BLACK, 0));
        mmapping.put(488, new SystemMessage("Not Acceptable Here", Color.WHITE, Color.RED));
        mmapping.put(489, new SystemMessage("Bad Event", Color.WHITE, Color.RED));
        mmapping.put(491, new SystemMessage("Request Pending", Color.WHITE, Color.RED));
        mmapping.put(493, new SystemMessage("Undecipherable", Color.WHITE, Color.RED));
        mmapping.put(494, new SystemMessage("Security Agreement Required", Color.WHITE, Color.RED));

        /** 5xx: server error -- server failed to fulfill an apparently valid request; */
        mmapping.put(500, new SystemMessage("ERROR INTERNO DE SERVIDOR", Color.WHITE, Color.RED));
        // 5xx entries use the WHITE and RED pair, like most 4xx entries.
        mmapping.put(501, new SystemMessage("No Implement", Color.WHITE, Color.RED));
        mmapping.put(502, new SystemMessage("Bad Gateway", Color.WHITE, Color.RED));
        mmapping.put(503, new SystemMessage("Service Unavailable", Color.WHITE, Color.RED));
        mmapping.put(504, new SystemMessage("Gateway Timeout", Color.WHITE, Color.RED));
        mmapping.put(505, new SystemMessage("Version Not Supported", Color.WHITE, Color.RED));
        mmapping.put(513, new SystemMessage("Message Too Large", Color.WHITE, Color.RED));
        mmapping.put(580, new SystemMessage("Precondition Failure", Color.WHITE, Color.RED));

        /** 6xx: global failure -- request cannot be fulfilled at any server;*/
        mmapping.put(600, new SystemMessage("Busy Everywhere", Color.WHITE, Color.YELLOW));
        // 6xx entries pair Color.WHITE with Color.YELLOW; 606 reuses the text of 406 but is a
        // separate entry with a different color pair.
        mmapping.put(603, new SystemMessage("Decline", Color.WHITE, Color.YELLOW));
        mmapping.put(604, new SystemMessage("Does Not Exist Anywhere", Color.WHITE, Color.YELLOW));
        mmapping.put(606, new SystemMessage("Not Acceptable", Color.WHITE, Color.YELLOW));
        mmapping.put(607, new SystemMessage("Unwanted", Color.WHITE, Color.YELLOW));

        /** Personalizados para o server. */
        mmapping.put(1404, new SystemMessage("NUMERO NO PERMITIDO", Color.WHITE, Color.RED));
        // Four-digit codes lie outside the three-digit SIP range, so they cannot collide with a
        // standard status; lookup is by exact int, so 1404 and 404 are separate entries with
        // different texts, and both custom codes use the RED pair.
        mmapping.put(1401, new SystemMessage("USUARIO NO REGISTRADO", Color.WHITE, Color.RED));

    }


    /**
     * Returns the entry for exactly this code, or null when absent: 180 finds RINGING, while 201
     * and 303 are not listed and give null, so callers must handle null before using the message.
     */
    public static SystemMessage getSystemMessage (int code) {
        return mmapping.get(code);
    }
}
