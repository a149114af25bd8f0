/*
 * Turns a plain-text reply of key=value lines into an ordered map, and keeps the HTTP status code
 * and message beside it. Callers look values up by key.
 */
package net.cytatra.clarosip;

import java.util.LinkedHashMap;

public class ResponseClaroSIP {
    
    private int responseCode;
    private String responseMessage;
    
    private LinkedHashMap<String, String> respMap;

    public ResponseClaroSIP(String responseString, int responseCode, String responseMessage) {
        
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        
        respMap = new LinkedHashMap<String, String>();
        
        // Lines are split on '\n' and then trimmed, so "\r\n" endings and surrounding spaces are
        // dropped. Blank lines are skipped.
        String[] tokens = responseString.split("\n");
        String[] subTokens;
        
        for (String token : tokens) {
            
            token = token.trim();
            
            if(!token.isEmpty()){
                subTokens = token.split("=");             
                // Only an exact two-part split keeps a value. "Status=OK" maps Status to "OK".
                // "Flag", "Flag=" and "a=b=c" all map their first part to "". A repeated key takes
                // the later value but keeps its first position.
                if (subTokens.length == 2) {
                    respMap.put(subTokens[0], subTokens[1]);
                } else {
                    respMap.put(subTokens[0], "");
                }
            }
        }

    }

    public String getValueByProperty(String property) {
        // Returns null for a key absent from the reply.
        return respMap.get(property);
    }

    /**
     * Returns the live map, so changes made by callers are seen by getValueByProperty.
     */
    public LinkedHashMap<String, String> getRespMap() {
        return respMap;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
