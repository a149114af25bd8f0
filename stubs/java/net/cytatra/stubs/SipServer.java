package net.cytatra.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the carrier's SIP server, which cannot be had here: Debian's SIPp (package
 * sip-tester) on 127.0.0.1:5060, playing stubs/sipp/server.xml (registrar with digest check, and
 * callee of the app's calls with an RTP echo on 6000) and, on demand, stubs/sipp/caller.xml (a
 * call to the app). Its messages are logged in target/sipp/messages.log.
 */
public class SipServer implements AutoCloseable {

    public static final String DOMAIN = "ims.exampletel.example";
    private static final int CONTROL_PORT = 8888;

    private final Process process;
    private final File messages;

    /**
     * @param user the account's number, checked with the domain as the digest's username
     * @param hurry true: a call to the app is cancelled after 5 s without answer, not 40 s
     */
    public SipServer(String user, String password, boolean hurry) throws IOException, InterruptedException {
        File base = new File(System.getProperty("basedir", "."));
        File dir = new File(base, "target/sipp");
        dir.mkdirs();
        messages = new File(dir, "messages.log");
        messages.delete();
        File scenarios = new File(base, "stubs/sipp");
        ProcessBuilder builder = new ProcessBuilder("sipp",
                "-sf", new File(scenarios, "caller.xml").getAbsolutePath(),
                "-oocsf", new File(scenarios, "server.xml").getAbsolutePath(),
                "-i", AndroidHost.LOCALHOST, "-p", "5060",
                "-mi", AndroidHost.LOCALHOST, "-mp", "6000", "-rtp_echo",
                "-ci", AndroidHost.LOCALHOST, "-cp", String.valueOf(CONTROL_PORT),
                "-users", "0",
                "-set", "user", user + "@" + DOMAIN, "-set", "pw", password, "-set", "hurry", hurry ? "1" : "0",
                "-nostdin", "-trace_msg", "-message_file", messages.getPath(),
                "-trace_err", "-error_file", new File(dir, "errors.log").getPath(),
                AndroidHost.LOCALHOST + ":5060");
        builder.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "sipp.out"));
        process = builder.start();
        Thread.sleep(500);
        if (!process.isAlive()) {
            throw new IOException("sipp stopped: see " + new File(dir, "sipp.out"));
        }
    }

    /** Places one call to the app, at the address of its last REGISTER. */
    public void callApp() throws IOException {
        control("cset users 1");
        control("cset users 0");
    }

    private void control(String command) throws IOException {
        byte[] data = command.getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(AndroidHost.LOCALHOST), CONTROL_PORT));
        }
    }

    /** Everything that the server has sent and received so far. */
    public String messages() {
        try {
            return messages.exists() ? new String(Files.readAllBytes(messages.toPath()), StandardCharsets.ISO_8859_1) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
