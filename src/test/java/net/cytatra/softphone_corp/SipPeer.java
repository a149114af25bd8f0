package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.cytatra.sip.SipRequestMessage;
import net.cytatra.sip.SipResponseMessage;
import net.cytatra.stubs.SipServer;

/**
 * The test's own SIP peer on 127.0.0.1:5060, for what the SIPp stand-in does not do: it sends
 * what the test writes and hands over what the app sends.
 */
public class SipPeer implements AutoCloseable {

    private final DatagramSocket socket;
    private SocketAddress app;

    public SipPeer() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5060));
        socket.setSoTimeout(15000);
    }

    public String receive() throws IOException {
        // Each datagram is read into 4096 bytes, and anything longer is cut off at that size.
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        app = packet.getSocketAddress();
        return new String(buffer, 0, packet.getLength());
    }

    public SipRequestMessage request(String method) throws IOException {
        SipRequestMessage request = new SipRequestMessage(receive().getBytes());
        assertEquals(method, request.getMethod());
        return request;
    }

    public SipResponseMessage response(int code) throws IOException {
        SipResponseMessage response = new SipResponseMessage(receive().getBytes());
        assertEquals(code, response.getCode());
        return response;
    }

    public void send(String message) throws IOException {
        // Test text uses \n, while SIP lines end in CRLF, so every newline is widened.
        byte[] data = message.replace("\n", "\r\n").getBytes();
        socket.send(new DatagramPacket(data, data.length, app));
    }

    /** A response to the request, with the extra header lines given. */
    public void reply(SipRequestMessage request, int code, String reason, String... headers) throws IOException {
        SipResponseMessage response = new SipResponseMessage(code, reason);
        for (String header : headers) {
            String[] parts = header.split(": ", 2);
            response.addHeader(parts[0], parts[1]);
        }
        // The app writes some names in its own case (Cseq, Call-id).
        for (String header : new String[]{"Via", "From", "To", "Call-ID", "CSeq"}) {
            if (response.getHeader(header) == null) {
                String value = request.getHeader(header);
                response.addHeader(header, value != null ? value : request.getHeader(header.charAt(0) + header.substring(1).toLowerCase()));
            }
        }
        byte[] data = response.toString().getBytes();
        socket.send(new DatagramPacket(data, data.length, app));
    }

    /** Challenges the app's REGISTER, then answers its digest with the code given. */
    public SipRequestMessage register(int code, String reason) throws IOException {
        reply(request("REGISTER"), 401, "Unauthorized",
                "WWW-Authenticate: Digest realm=\"" + SipServer.DOMAIN + "\",nonce=\"MTIzNDU2Nzg5MDEyMzQ1Ng==\",algorithm=MD5");
        SipRequestMessage register = request("REGISTER");
        String via = register.getHeader("Via");
        // The second REGISTER is answered with its Via extended by received and rport. The port
        // comes from the app's last datagram.
        reply(register, code, reason, "Via: " + via + ";received=127.0.0.1;rport=" + ((InetSocketAddress) app).getPort());
        return register;
    }

    public int appPort() {
        return ((InetSocketAddress) app).getPort();
    }

    @Override
    public void close() {
        socket.close();
    }
}
