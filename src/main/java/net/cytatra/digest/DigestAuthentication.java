/*
 * Computes the digest response from the six values fixed at construction: getDigest hashes the
 * credentials and the request line separately, then hashes both results with the nonce, and md5
 * renders each hash as 32 lowercase hex characters.
 */
package net.cytatra.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HTTP digest response of RFC 2617 without qop, as SIP uses it:
 * MD5(MD5(username:realm:password):nonce:MD5(method:uri)), in lowercase hex.
 */
public class DigestAuthentication {

    private String username;
    private String realm;
    private String password;
    private String method;
    private String uri;
    private String nonce;

    public DigestAuthentication(String username, String realm, String password, String method, String uri, String nonce) {
        this.username = username;
        this.realm = realm;
        this.password = password;
        this.method = method;
        this.uri = uri;
        this.nonce = nonce;
    }

    public String getDigest() {
        // A null field enters the hash as the four letters null instead of failing.
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        return md5(ha1 + ":" + nonce + ":" + ha2);
    }

    private static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // The mask stops negative bytes from sign-extending, and %02x pads to two digits,
                // so 16 bytes always give 32 characters; for example, 0x0a gives 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected; it is rethrown
            // unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
