/*
 * Runs one call's audio over UDP. runCallSession opens the socket and both audio objects and
 * starts a sending thread and a receiving thread, which share the socket and the running flag.
 * stopCallSession clears the flag, closes the socket and waits for both threads before it releases
 * the audio objects. sendEvent hands DTMF samples to the sender through the volatile tone field.
 */
package net.cytatra.softphone_corp;

import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;

import net.cytatra.sip.CallSession;
import net.cytatra.voip.caller.ToneGeneratorBytes;

/**
 * The audio of one call, on the RTP port that the SDP offered: the microphone goes out as G.711
 * A-law (PCMA, payload type 8, the only codec that the app offers) in packets of 20 ms to the
 * remote media address, and the packets that come in are decoded to the voice-call stream.
 */
public class CallMediaManager {

    private static final String TAG = "CallMediaManager";
    /**
     * At 8 kHz, 160 samples are 20 ms, and each encodes to one A-law byte, so every payload is 160
     * bytes.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SAMPLES = 160;
    private static final int RTP_HEADER = 12;
    private static final int PAYLOAD_PCMA = 8;

    private final int localRtpPort;
    private final CallSession session;
    private DatagramSocket socket;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private volatile boolean running;
    private Thread sendThread;
    private Thread receiveThread;
    // A DTMF digit's samples, sent in place of the microphone until they run out.
    private volatile short[] tone;
    private int tonePosition;

    public CallMediaManager(int localRtpPort, CallSession session, Resources r) {
        this.localRtpPort = localRtpPort;
        this.session = session;
    }

    public void runCallSession() {
        try {
            // If the port is taken, the method returns with no threads started, and
            // stopCallSession later finds a null socket and does nothing.
            socket = new DatagramSocket(localRtpPort);
        } catch (SocketException e) {
            Log.e(TAG, "NO SE PUDO ABRIR EL PUERTO RTP " + localRtpPort, e);
            return;
        }
        // At least 320 bytes, one 20 ms frame of 16-bit samples, even when the platform minimum is
        // smaller.
        int recordBuffer = Math.max(FRAME_SAMPLES * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBuffer);
        int playBuffer = Math.max(FRAME_SAMPLES * 2, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, playBuffer, AudioTrack.MODE_STREAM);

        running = true;
        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendAudio();
            }
        }, "RtpSend");
        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveAudio();
            }
        }, "RtpReceive");
        sendThread.start();
        receiveThread.start();
        Log.d(TAG, "RTP " + localRtpPort + " -> " + session.getRtpIp() + ":" + session.getRtpPort());
    }

    public void stopCallSession() {
        running = false;
        // The socket is null when runCallSession never ran or could not bind, so there are no
        // threads or audio objects to release.
        if (socket == null) {
            return;
        }
        // Closing the socket ends the receive that the receiving thread is blocked in.
        socket.close();
        try {
            // Both threads are joined before release so that neither one touches an audio object
            // after it is freed.
            sendThread.join();
            receiveThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioRecord.release();
        audioTrack.release();
        Log.d(TAG, "RTP STOP");
    }

    /**
     * Sends a key's tone (DTMF_0 to DTMF_9, DTMF_S, DTMF_P) in band, in place of the microphone:
     * the SDP offers no telephone-event.
     */
    public void sendEvent(String event) {
        if (!running) {
            return;
        }
        // One second of tone: 8000 samples are exactly 50 frames of 160, so the sender's copies
        // never pass the array's end.
        short[] samples = new short[SAMPLE_RATE];
        ToneGeneratorBytes.generateTone(samples, 0, SAMPLE_RATE, 1, new ToneGeneratorBytes().getToneByString(event));
        // The position is reset before the volatile write of tone, so the sending thread that sees
        // the new tone also sees the position at 0.
        tonePosition = 0;
        tone = samples;
    }

    private void sendAudio() {
        InetAddress remote;
        try {
            remote = InetAddress.getByName(session.getRtpIp());
        } catch (IOException e) {
            Log.e(TAG, "DIRECCION RTP " + session.getRtpIp(), e);
            return;
        }
        short[] samples = new short[FRAME_SAMPLES];
        byte[] packet = new byte[RTP_HEADER + FRAME_SAMPLES];
        int ssrc = new Random().nextInt();
        int sequence = 0;
        int timestamp = 0;
        // Version 2 with no padding, extension or contributing sources; byte 1 is payload type 8
        // with the marker bit clear. The random SSRC stays fixed for the call.
        packet[0] = (byte) 0x80;
        packet[1] = (byte) PAYLOAD_PCMA;
        writeInt(packet, 8, ssrc);

        audioRecord.startRecording();
        while (running) {
            // The read blocks until a frame is recorded, which paces the loop at one packet every
            // 20 ms.
            audioRecord.read(samples, 0, FRAME_SAMPLES);
            // The volatile field is read once, so the copy and the end check use the same tone
            // even if sendEvent replaces it meanwhile.
            short[] dtmf = tone;
            if (dtmf != null) {
                System.arraycopy(dtmf, tonePosition, samples, 0, FRAME_SAMPLES);
                tonePosition += FRAME_SAMPLES;
                if (tonePosition >= dtmf.length) {
                    tone = null;
                }
            }
            // Bytes 2 and 3 hold the sequence number and bytes 4 to 7 the timestamp, both
            // big-endian; the buffer is reused, so only these fields and the payload change.
            packet[2] = (byte) (sequence >> 8);
            packet[3] = (byte) sequence;
            writeInt(packet, 4, timestamp);
            for (int i = 0; i < FRAME_SAMPLES; i++) {
                packet[RTP_HEADER + i] = linearToALaw(samples[i]);
            }
            try {
                socket.send(new DatagramPacket(packet, packet.length, remote, session.getRtpPort()));
            } catch (IOException e) {
                Log.d(TAG, "RTP SEND " + e.getMessage());
            }
            // The sequence wraps from 65535 to 0; the timestamp counts samples, 160 per packet,
            // and wraps like RTP's 32-bit field.
            sequence = (sequence + 1) & 0xFFFF;
            timestamp += FRAME_SAMPLES;
        }
        audioRecord.stop();
    }

    private void receiveAudio() {
        byte[] buffer = new byte[2048];
        audioTrack.play();
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                break;
            }
            // The header is 12 bytes and 4 more for each contributing source.
            int header = RTP_HEADER + 4 * (buffer[0] & 0x0F);
            int count = packet.getLength() - header;
            // The mask drops the marker bit; a packet with another payload type, or with nothing
            // after its header, is skipped.
            if ((buffer[1] & 0x7F) != PAYLOAD_PCMA || count <= 0) {
                continue;
            }
            byte[] pcm = new byte[count * 2];
            for (int i = 0; i < count; i++) {
                short sample = aLawToLinear(buffer[header + i]);
                // The low byte goes first, the byte order of the 16-bit PCM that the track plays.
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            audioTrack.write(pcm, 0, pcm.length);
        }
        audioTrack.stop();
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * G.711 A-law: the 13 high bits of the sample as sign, 3-bit segment and 4-bit step, with the
     * even bits inverted.
     */
    public static byte linearToALaw(short sample) {
        // Example: 1000 gives pcm 125, which reaches 32 and 64 but not 128, so the segment is 2;
        // the step is (125 >> 2) & 15 = 15, and (2 << 4 | 15) ^ 0xD5 = 0xFA.
        int pcm = sample >> 3;
        int mask = 0xD5;
        // A negative sample uses mask 0x55, which leaves the sign bit clear, and is folded to its
        // magnitude less one, so -1 encodes as 0x55.
        if (pcm < 0) {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int segment = 0;
        // pcm is at most 0xFFF, so the segment stops at 7.
        while (pcm >= (0x20 << segment)) {
            segment++;
        }
        // Segments 0 and 1 share one step size, so both shift by 1.
        int step = segment < 2 ? (pcm >> 1) & 0x0F : (pcm >> segment) & 0x0F;
        return (byte) (((segment << 4) | step) ^ mask);
    }

    public static short aLawToLinear(byte alaw) {
        // Undoes the even-bit inversion. Example: 0xFA becomes 0xAF, which is segment 2; the
        // sample is 15 << 4 plus 0x108 = 504, shifted once to 1008, and is positive because the
        // sign bit is set.
        int a = (alaw ^ 0x55) & 0xFF;
        int segment = (a & 0x70) >> 4;
        // Adding 8 or 0x108 puts the result in the middle of the step and, above segment 0,
        // restores the segment's leading bit.
        int sample = ((a & 0x0F) << 4) + (segment == 0 ? 8 : 0x108);
        if (segment > 1) {
            sample <<= segment - 1;
        }
        return (short) ((a & 0x80) != 0 ? sample : -sample);
    }
}
