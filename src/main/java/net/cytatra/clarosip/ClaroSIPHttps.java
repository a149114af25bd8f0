/*
 * Posts a username and password as a form to a fixed HTTPS address and wraps the reply in a
 * ResponseClaroSIP. The method blocks on network I/O, so it must not run on a UI thread.
 */
package net.cytatra.clarosip;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class ClaroSIPHttps {
    
    public static String CLARO_URL = "https://sip.acme.example/";
    
    public static ResponseClaroSIP getResponseClaroSIP(String username, String password) throws IOException {
            
        URL url = new URL(CLARO_URL);
        // String.valueOf turns a null argument into the text "null" before encoding. The body
        // starts with '&' and sends DisplayName and AuthorizationUser empty.
        String urlParameters = "&DisplayName=&Username=" + URLEncoder.encode(String.valueOf(username), "UTF-8")
                + "&AuthorizationUser=&Password=" + URLEncoder.encode(String.valueOf(password), "UTF-8");

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("POST");

        connection.setRequestProperty("User-Agent", "Globex release 1105a stamp 62180");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The value is a character count. URLEncoder output is ASCII and writeBytes writes one
        // byte per char, so it matches the number of bytes sent.
        connection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));

        // Thirty seconds applies to reads only. The connect phase uses the platform default
        // timeout.
        connection.setReadTimeout(30 * 1000);
        connection.setDoOutput(true);
        connection.setDoInput(true);

        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
        dataOutputStream.writeBytes(urlParameters);
        dataOutputStream.close();

        // Each byte becomes one char, so the body is read as single-byte text. For a 4xx or 5xx
        // status, getInputStream throws IOException and no response object is built.
        DataInputStream dataInputStream = new DataInputStream(connection.getInputStream());
        int read;
        StringBuilder buffer = new StringBuilder();

        while ((read = dataInputStream.read()) != -1) {
            buffer.append((char) read);
        }
        
        dataInputStream.close();
        
        return new ResponseClaroSIP(buffer.toString(), connection.getResponseCode(), connection.getResponseMessage());
    }

}
