/*
 * Implements a SIP user agent over UDP that registers with one gateway, places and holds calls,
 * cancels or hangs them up, and answers incoming requests with 100, 180, 200, 480 or 488
 * responses. Each message is built as text and sent to the single gateway address and port fixed
 * at construction. The receive loop in run() reads datagrams on the same socket, sorts them into
 * responses and requests, and passes them to the registered listeners. Shared state ties the
 * messages of one dialog together: the CSeq counter, the Via branch, the From tag, the REGISTER
 * and INVITE Call-IDs, the request URI and the To tag. Because of that, call order matters: invite
 * sets uri and callIdInvite, which ack, cancel and bye reuse, and ringing sets the toTag that the
 * 200 and byeFromInvite reuse.
 */
package net.cytatra.sip;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.LinkedList;

import net.cytatra.digest.DigestAuthentication;

/**
 * Runs as a Thread so that start() puts the blocking receive loop on its own thread, while the
 * send methods are called from other threads; many of those senders are synchronized on this
 * client.
 */
public class SIPClient extends Thread {

    /**
     * Digit table for tags and branches: each generated character is drawn with equal chance from
     * these 16.
     */
    char hexChars[] = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * Random source for the To and From tags and the Via branch.
     */
    private final SecureRandom random = new SecureRandom();
    private final String SIPGatewayHostname;
    private final int gatewayPort;
    private final String sipDomain;
    private final String gatewayPrefix;
    private final int localPort;
    private final String srcNumber;
    private final String authPassword;
    private final int localRTPPort;
    /**
     * CSeq counter, starting at 1. register raises it after building its message, while invite,
     * bye and byeFromInvite raise it before building theirs; ack and cancel reuse the current
     * value. Example: REGISTER goes out as "1 REGISTER" (counter becomes 2), then invite sends "3
     * INVITE", and ack or cancel send "3 ACK" or "3 CANCEL".
     */
    private int sequence;
    private int seqInvite;
    /**
     * Drawn once at construction. INVITE, ACK, CANCEL and bye(...) all carry this tag, while each
     * REGISTER draws a new one.
     */
    private String fromTag;
    /**
     * Volatile so that the receiving thread sees the value close() writes from another thread.
     */
    volatile boolean finish = false;
    /**
     * The one socket used for both sending and receiving, so replies the gateway sends to the
     * source port reach run().
     */
    DatagramSocket socket;
    InetAddress dstAddress;
    /**
     * Cached Via branch; see getBranch and resetBranch.
     */
    private String branch;
    LinkedList<SIPClientListener> listeners;
    /**
     * Call-ID for REGISTER requests, kept across a challenge retry.
     */
    private String callId;
    private static final String TAG = "SIPCLIENT";
    private String localIpAddress;
    /**
     * Request URI of the last REGISTER or INVITE; ack, cancel and both bye overloads put it in
     * their request line and digest.
     */
    private String uri;
    /**
     * Call-ID of the current outgoing call; cleared by invite(session, register) when the session
     * has no nonce.
     */
    private String callIdInvite;
    private String username = "anonymous";
    /**
     * To tag for incoming calls, set by ringing or setToTag and read by the 200 to an INVITE, bye
     * and byeFromInvite.
     */
    String toTag;
    /**
     * RTP payload number written in the m= and rtpmap lines, together with an 8000 Hz clock rate.
     */
    private static int MEDIA_TYPE_PCMA = 8;
    private static int CLOCK_RATE = 8000;
    private static String ENCODING_NAME = "telephone-event";
    private static String FORMAT = "101 0-16";
    private static int TELEPHONE_EVENT = 101;



    /**
     * Throws UnknownHostException if the gateway name can't be resolved and SocketException if no
     * UDP socket can be bound. Callers of this overload keep the username "anonymous".
     */
    public SIPClient(String SIPGatewayHostname, String sipDomain,
            int gatewayPort, String gatewayPrefix, int localRTPPort,
            String srcNumber, String authPassword)
            throws UnknownHostException, SocketException {

            this.sipDomain = sipDomain;
            this.SIPGatewayHostname = SIPGatewayHostname;
            this.gatewayPort = gatewayPort;
            this.gatewayPrefix = gatewayPrefix;
            this.localRTPPort = localRTPPort;
            this.srcNumber = srcNumber;
            this.authPassword = authPassword;
            sequence = 1;
            seqInvite = 1;
            // The branch field is still null here, so getBranch draws a new one.
            fromTag = getTag();
            branch = getBranch();
            // The no-argument DatagramSocket binds to any free port; that port then goes into Via,
            // Contact and From as localPort.
            socket = new DatagramSocket();
            localPort = socket.getLocalPort();
            // Resolved once; every later send goes to this address at gatewayPort.
            dstAddress = InetAddress.getByName(SIPGatewayHostname);
            // Initial REGISTER Call-ID from the clock; an unchallenged register() replaces it
            // anyway.
            callId = "" + System.currentTimeMillis();
            // Until setLocalIpAddress is called, Via, Contact and From carry the loopback address.
            localIpAddress = InetAddress.getByName("127.0.0.1")
                    .getHostAddress();
            listeners = new LinkedList<SIPClientListener>();

         }

	
	/**
	 * Same as the seven-argument constructor, but sets the user part used in Contact, From and To
	 * instead of "anonymous".
	 */
	public SIPClient(String SIPGatewayHostname, String sipDomain, int gatewayPort,
            String gatewayPrefix, int localRTPPort, String srcNumber, 
            String username, String authPassword ) throws UnknownHostException,
                    SocketException
	{
            this(SIPGatewayHostname, sipDomain, gatewayPort, gatewayPrefix, localRTPPort, srcNumber, authPassword);
            this.username = username;
	}

        private void incSequence(){
            sequence++;
        }

        private int getSequence(){
            return sequence;
        }

        public int getSeqInvite(){
            return seqInvite;
        }

        /**
         * Returns 20 random hex digits on each call without storing them, so callers that need the
         * same tag twice must keep it, as ringing does in toTag.
         */
        private String getTag()
        {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < 20; i++)
            {
                buffer.append(hexChars[random.nextInt(hexChars.length)]);
            }

            return buffer.toString();
        }

        /**
         * Lazily builds the branch as the fixed prefix followed by 20 random hex digits, then
         * returns the same value on every call until resetBranch clears it.
         */
        private String getBranch()
        {
            if(branch == null)
            {
                StringBuilder buffer = new StringBuilder("z9hG4bK");
                for (int i = 0; i < 20; i++)
                {
                    buffer.append(hexChars[random.nextInt(hexChars.length)]);
                }
                branch = buffer.toString();
                }
            return branch;
        }
        
        /**
         * Only getBranch, which the constructor and ack call, fills the field again; register,
         * invite, cancel and both bye overloads read the field as it stands.
         */
        public void resetBranch()
        {
            branch = null;
        }


        /**
         * Echoes Via, To, From, Call-ID and CSeq unchanged, so the 200 adds no To tag and carries
         * no body. Like every response here, it goes to the gateway rather than to the request's
         * source address.
         */
        public void sendResponseOK( SipRequestMessage request ) throws IOException
        {
            
            SipResponseMessage sipMessage = new SipResponseMessage(200,"OK");
            sipMessage.addHeader("Via", request.getHeader("Via"));
            sipMessage.addHeader("Contact", "<sip:" + username + "@" + this.localIpAddress +
							     ":" + this.localPort + ">");
            sipMessage.addHeader("To", request.getHeader("To"));
            sipMessage.addHeader("From", request.getHeader("From"));
            sipMessage.addHeader("Call-id", request.getHeader("Call-ID"));
            sipMessage.addHeader("CSeq", request.getHeader("CSeq"));
            System.out.println(sipMessage.toString());
            byte[] data = sipMessage.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket( data, data.length, this.dstAddress,
                                                                this.gatewayPort);
            this.socket.send(datagramPacket);
            
        }

        /**
         * 200 to an OPTIONS request: the To header gets a fresh tag on each call, which is not
         * kept, and the capability headers list what this agent accepts, allows and supports.
         */
        public void sendResponseOKOption( SipRequestMessage request ) throws IOException{
            SipResponseMessage response = new SipResponseMessage(200, "OK");
            response.addHeader("Via", request.getHeader("Via"));
            response.addHeader("Contact", "<sip:" + this.localIpAddress + ":" + this.localPort + ">");
            response.addHeader("To", request.getHeader("To")+";tag="+this.getTag());
            response.addHeader("From", request.getHeader("From"));
            response.addHeader("Call-ID", request.getHeader("Call-ID"));
            response.addHeader("CSeq", request.getHeader("CSeq"));
            response.addHeader("Accept", "application/sdp, application/sdp");
            response.addHeader("Accept-Language", "en");
            response.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, MESSAGE, OPTIONS, INFO, SUBSCRIBE");            
            response.addHeader("Supported", "replaces, norefersub, extended-refer, timer, outbound, path, X-cisco-serviceuri");
            response.addHeader("User-Agent", "Softphone");
            response.addHeader("Allow-Events", "presence, kpml, talk");

            byte[] data = response.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }
        
        /**
         * 200 to a NOTIFY request, with the same fresh unkept To tag but without the capability
         * headers.
         */
        public void sendResponseOKNotify( SipRequestMessage request ) throws IOException{
            SipResponseMessage response = new SipResponseMessage(200, "OK");
            response.addHeader("Via", request.getHeader("Via"));
            response.addHeader("Contact", "<sip:" + this.localIpAddress + ":" + this.localPort + ">");
            response.addHeader("To", request.getHeader("To")+";tag="+this.getTag());
            response.addHeader("From", request.getHeader("From"));
            response.addHeader("Call-ID", request.getHeader("Call-ID"));
            response.addHeader("CSeq", request.getHeader("CSeq"));
            response.addHeader("User-Agent", "Softphone");

            Log.d(this.TAG, response.toString());
            byte[] data = response.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }

        /**
         * 200 OK to an incoming INVITE. If To already has a tag, as in a re-INVITE, it is kept.
         * Otherwise it gets the tag that ringing stored in toTag, which bye and byeFromInvite later
         * reuse.
         */
        public void sendResponseOKInvite( SipRequestMessage request ,CallRegister register) throws IOException{
            SipResponseMessage response = new SipResponseMessage(200, "OK");
            response.addHeader("Via", request.getHeader("Via"));
            response.addHeader("Contact", "<sip:" + username + "@" + this.localIpAddress + ":" + this.localPort + ">");
            if(request.getHeader("To").contains(";tag=")){
                response.addHeader("To", request.getHeader("To"));
            }else{
                response.addHeader("To", request.getHeader("To")+";tag="+toTag);
            }
            response.addHeader("From", request.getHeader("From"));
            response.addHeader("Call-ID", request.getHeader("Call-ID"));
            response.addHeader("CSeq", request.getHeader("CSeq"));
            response.addHeader("Content-type", "application/sdp");
            response.addHeader("User-Agent", "Softphone");

            // The SDP answer puts the server-reported ipReceived in both the origin and connection
            // lines, so media is sent to that address at localRTPPort; it offers PCMA alone at
            // 8000 Hz, in both directions.
            String contenido = "v=0\r\no=Z 0 0 IN IP4 "+register.getIpReceived()+"\r\ns=Z\r\n" +
                                "c=IN IP4 "+register.getIpReceived()+"\r\nt=0 0\r\n" +
                                "m=audio "+this.localRTPPort+" RTP/AVP "+this.MEDIA_TYPE_PCMA+"\r\n" +
                                "a=rtpmap:"+this.MEDIA_TYPE_PCMA+" PCMA/"+this.CLOCK_RATE+"\r\n" +
                                "a=sendrecv\r\n";
            response.setSdpContent(contenido);
            Log.d(this.TAG, response.toString());
            byte[] data = response.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }

        /**
         * Provisional 100 with To copied as is, so no tag is added and no dialog is created; it
         * has no Contact header.
         */
        public synchronized void trying( SipRequestMessage request ) throws IOException{
            SipResponseMessage response = new SipResponseMessage(100, "Trying");
            response.addHeader("Via", request.getHeader("Via"));
            response.addHeader("To", request.getHeader("To"));
            response.addHeader("From", request.getHeader("From"));
            response.addHeader("Call-ID", request.getHeader("Call-ID"));
            response.addHeader("CSeq", request.getHeader("CSeq"));
            
            Log.d(this.TAG, response.toString());
            byte[] data = response.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }

        /**
         * Each call generates a fresh To tag and stores it in toTag, so the 200 carries the same.
         */
        public synchronized void ringing( SipRequestMessage request ) throws IOException{
            SipResponseMessage response = new SipResponseMessage(180, "Ringing");
            response.addHeader("Via", request.getHeader("Via"));
            response.addHeader("Contact", "<sip:" + username + "@" + this.localIpAddress + ":" + this.localPort + ">");
            this.toTag = this.getTag();
            response.addHeader("To", request.getHeader("To")+";tag="+this.toTag);
            response.addHeader("From", request.getHeader("From"));
            response.addHeader("Call-ID", request.getHeader("Call-ID"));
            response.addHeader("CSeq", request.getHeader("CSeq"));

            Log.d(this.TAG, response.toString());
            byte[] data = response.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }

        /**
         * 480 final response; the To tag is fresh and not stored in toTag, since no dialog
         * follows.
         */
        public synchronized void tempUnavailable( SipRequestMessage request ) throws IOException{
            SipResponseMessage response = new SipResponseMessage(480, "Temporarily Unavailable");
            response.addHeader("Via", request.getHeader("Via"));
            response.addHeader("To", request.getHeader("To")+";tag="+this.getTag());
            response.addHeader("From", request.getHeader("From"));
            response.addHeader("Call-ID", request.getHeader("Call-ID"));
            response.addHeader("CSeq", request.getHeader("CSeq"));

            byte[] data = response.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }

        /**
         * 488 final response, built the same way as the 480 with its own unkept tag.
         */
        public synchronized void notAcceptableHere( SipRequestMessage request ) throws IOException{
            SipResponseMessage response = new SipResponseMessage(488, "Not Acceptable Here");
            response.addHeader("Via", request.getHeader("Via"));
            response.addHeader("To", request.getHeader("To")+";tag="+this.getTag());
            response.addHeader("From", request.getHeader("From"));
            response.addHeader("Call-ID", request.getHeader("Call-ID"));
            response.addHeader("CSeq", request.getHeader("CSeq"));

            byte[] data = response.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }

        /**
         * ACK for an outgoing INVITE. To is copied from the response so that it carries the remote
         * tag, and CSeq reuses the counter without raising it, so it matches the INVITE. When the
         * INVITE was challenged, the digest is computed with method "INVITE" over the last
         * invite's uri.
         */
        public synchronized void ack( SipResponseMessage response, CallSession session ) throws IOException{
            SipRequestMessage request = new SipRequestMessage("ACK", uri);
            // Keeps the cached branch unless resetBranch ran, in which case a new one is drawn
            // here and stored.
            this.branch = this.getBranch();
            request.addHeader("Via", "SIP/2.0/UDP " + this.localIpAddress + ":" + this.localPort + ";branch=" + this.branch);
            request.addHeader("Max-forwards", "69");
            request.addHeader("Call-id", this.callIdInvite);
            request.addHeader("Cseq", this.getSequence() + " ACK");
            request.addHeader("From", "sip:"+username+"@" + this.localIpAddress + ":" + this.localPort + ";tag=" + this.fromTag);
            request.addHeader("To", response.getHeader("To"));
            if(session.getRealm() != null && session.getNonce() != null)
            {
                DigestAuthentication digest = new DigestAuthentication(srcNumber, session.getRealm(), this.authPassword, "INVITE", uri, session.getNonce());
                String opaque = "";
                if(session.getOpaque() != null){
                    opaque = ",opaque=\"" + session.getOpaque() + "\"";
                }
                request.addHeader("Authorization", "Digest username=\"" + srcNumber + "\",realm=\"" + session.getRealm() + "\",nonce=\"" + session.getNonce() + "\",uri=\"" + uri + "\",response=\"" + digest.getDigest() + "\",algorithm=" + session.getAlgorithm() + opaque);
            }
            // Empty body, so the ACK carries no SDP.
            request.setSdpContent("");
            byte[] data = request.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket( data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }
        /**
         * ACK without credentials, for calls whose INVITE was not challenged; the headers are
         * otherwise the same as in the overload above.
         */
        public synchronized void ack(SipResponseMessage response) throws IOException{
            SipRequestMessage request = new SipRequestMessage("ACK", uri);
            this.branch = this.getBranch();
            request.addHeader("Via", "SIP/2.0/UDP " + this.localIpAddress + ":" + this.localPort + ";branch=" + this.branch);
            request.addHeader("Max-forwards", "69");
            request.addHeader("To", response.getHeader("To"));
            request.addHeader("From", "sip:"+username+"@" + this.localIpAddress + ":" + this.localPort + ";tag=" + this.fromTag);
            request.addHeader("Call-id", this.callIdInvite);
            request.addHeader("Cseq", this.getSequence() + " ACK");
            request.setSdpContent("");
            Log.d(this.TAG, request.toString());
            byte[] data = request.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }

        /**
         * Cancels the INVITE stored in the session by copying its Via, To, From and Call-ID, so
         * the CANCEL matches that transaction; the CSeq keeps its number and only swaps the
         * method, e.g. "2 INVITE" becomes "2 CANCEL". The request URI is built from srcNumber.
         */
        public synchronized void cancelInvite(CallSession session) throws IOException{

            String uriCancel = "sip:"+this.srcNumber+"@"+this.sipDomain+":"+this.gatewayPort;
            SipRequestMessage request = new SipRequestMessage("CANCEL", uriCancel);
            request.addHeader("Via", session.getInviteRequest().getHeader("Via"));
            request.addHeader("Max-forwards", "63");
            request.addHeader("To", session.getInviteRequest().getHeader("To"));
            request.addHeader("From", session.getInviteRequest().getHeader("From"));
            request.addHeader("Call-id", session.getInviteRequest().getHeader("Call-ID"));
            request.addHeader("Cseq", session.getInviteRequest().getHeader("CSeq").replace("INVITE", "CANCEL"));
            // Q.850 cause 16, with the text given here.
            request.addHeader("Reason", "Q.850;cause=16;text=\"normal call clearing\"");
            if(session.getRealm() != null && session.getNonce() != null){
                DigestAuthentication digest = new DigestAuthentication(this.srcNumber, session.getRealm(), this.authPassword, "CANCEL", uriCancel, session.getNonce());
                String opaque = "";
                if( session.getOpaque() != null ){
                    opaque = ",opaque=\"" + session.getOpaque() + "\"";
                }
                request.addHeader("Authorization", "Digest username=\"" + srcNumber + "\",realm=\"" + session.getRealm() + "\",nonce=\"" + session.getNonce() + "\",uri=\"" + uriCancel + "\",response=\"" + digest.getDigest() + "\",algorithm=" + session.getAlgorithm() + opaque);
            }
            Log.d(this.TAG, request.toString());
            byte[] data = request.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }

        /**
         * Cancels the call placed by invite: it reuses that INVITE's branch, Call-ID, From tag and
         * current CSeq number without raising it. Example: after invite sent "3 INVITE", this
         * sends "3 CANCEL". Any request that raises the counter in between breaks that match.
         */
        public synchronized void cancel(CallSession session) throws IOException{
           
            SipRequestMessage request = new SipRequestMessage("CANCEL", uri);
            request.addHeader("Via", "SIP/2.0/UDP " + this.localIpAddress + ":" + this.localPort + ";branch=" + this.branch);
            request.addHeader("Max-forwards", "70");
            // To is rebuilt from the dialed number with no tag, as in the INVITE.
            request.addHeader("To", "sip:" + this.gatewayPrefix + session.getDtsNumber() +"@"+this.sipDomain+":"+this.gatewayPort);
            request.addHeader("From", "sip:" + username +"@"+this.sipDomain+":"+this.gatewayPort+";tag="+this.fromTag);
            request.addHeader("Call-id", this.callIdInvite);
            request.addHeader("Cseq", this.getSequence() + " CANCEL");
            if(session.getRealm() != null && session.getNonce() != null){
                DigestAuthentication digest = new DigestAuthentication(this.srcNumber, session.getRealm(), this.authPassword, "CANCEL", uri, session.getNonce());
                String opaque = "";
                if( session.getOpaque() != null ){
                    opaque = ",opaque=\"" + session.getOpaque() + "\"";
                }
                request.addHeader("Authorization", "Digest username=\"" + srcNumber + "\",realm=\"" + session.getRealm() + "\",nonce=\"" + session.getNonce() + "\",uri=\"" + uri + "\",response=\"" + digest.getDigest() + "\",algorithm=" + session.getAlgorithm() + opaque);
            }
            Log.d(this.TAG, request.toString());
            byte[] data = request.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }

        /**
         * Send register
         */
        public synchronized void register() throws IOException
        {
                // Sends an unchallenged REGISTER: with the nonce null it takes a new Call-ID and
                // carries no credentials.
                this.register(null, null, null, null, null);
        }

        /**
         * Answers a proxy challenge by putting the credentials in a Proxy-Authorization header.
         */
        public synchronized void registerProxy(String algorithm, String realm, String nonce, String opaque) throws IOException{
            
            this.register(algorithm, realm, nonce, opaque, "Proxy-Authorization");
        }

        /**
         * Answers a server challenge with the algorithm, realm, nonce and opaque stored in the
         * register object, under an Authorization header.
         */
        public synchronized void registerWWW(CallRegister register) throws IOException{
            this.register(register.getAlgorithm(), register.getRealm(), register.getNonce(), register.getOpaque(), "Authorization");
        }

        /**
         * Send register
         */
        public synchronized void register(String algorithm, String realm, String nonce, String opaque, String type) throws IOException
        {
                // Overwrites the shared uri, so ack, cancel and bye use this REGISTER URI until
                // the next invite replaces it.
                uri = "sip:" + this.sipDomain + ":" + this.gatewayPort+";transport=TCP";
                SipRequestMessage request = new SipRequestMessage("REGISTER", uri);
                request.addHeader("Via", "SIP/2.0/UDP " + this.localIpAddress + ":" + this.localPort + ";branch=" + this.branch);
                request.addHeader("Max-Forwards", "70");
                request.addHeader("Contact", "sip:"+username+"@"+ this.localIpAddress + ":" + this.localPort);
                request.addHeader("To", "sip:" +username+"@"+ this.sipDomain +":"+this.gatewayPort+";transport=TCP");
                // Each REGISTER gets a fresh From tag instead of fromTag.
                request.addHeader("From", "sip:" + username+"@"+this.sipDomain+":"+this.gatewayPort+";transport=TCP;tag="+this.getTag());
                // A null nonce marks a first attempt, which takes a new Call-ID; a challenged
                // retry reuses it. Example: register() sends Call-ID T with "1 REGISTER", then
                // registerWWW sends the same T with "2 REGISTER".
                if(nonce == null){
                    this.callId = "" + System.currentTimeMillis();
                    request.addHeader("Call-ID", this.callId);
                }else{
                    request.addHeader("Call-ID", this.callId);
                }
                request.addHeader("Cseq", this.getSequence() + " REGISTER");
                request.addHeader("Expires", "3600");
                request.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, MESSAGE, OPTIONS, INFO, SUBSCRIBE");
                request.addHeader("Supported", "replaces, norefersub, extended-refer, timer, X-cisco-serviceuri");

                if(realm != null && nonce != null)
                {   
                        // This default only sets the algorithm text in the header;
                        // DigestAuthentication is built without any algorithm argument.
                        if(algorithm == null){
                            algorithm = "MD5";
                        }
                        String opaque1 = "";
                        if(opaque != null){
                            opaque1 = ",opaque=\"" + opaque + "\"";
                        }
                        // The REGISTER digest username is srcNumber@sipDomain, while INVITE, ACK,
                        // CANCEL and BYE use srcNumber alone.
                        String usuario = this.srcNumber+"@"+this.sipDomain;
                        DigestAuthentication digest = new DigestAuthentication(usuario, realm, this.authPassword, "REGISTER", uri, nonce);
                        request.addHeader( type, "Digest username=\"" + usuario + "\",realm=\"" + realm + "\",nonce=\"" +
                                              nonce + "\",uri=\"" + uri + "\",response=\"" + digest.getDigest() +
                                              "\",algorithm=" + algorithm + opaque1 );
                }
                Log.d(this.TAG, request.toString());
                byte[] data = request.toString().getBytes();
                DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
                // Raised after the message text is built, so this REGISTER carries the old number.
                // The counter is already advanced even if send throws.
                incSequence();
                this.socket.send(datagramPacket);
        }

        /**
         * Takes the number and credentials from the session and the reported address from the
         * register object; opaque is not passed on.
         */
        public synchronized void bye(CallSession session, CallRegister register) throws IOException{
            this.bye(session.getDtsNumber(), session.getAlgorithm(),
                      session.getRealm(), session.getNonce(), register.getIpReceived(),
                       register.getRport());
        }

        /**
         * BYE for a call we placed. Via and Contact use the address and port the server reported
         * (ipReceived, rport), not the local ones. The Authorization header is added only when the
         * INVITE was challenged (realm and nonce set).
         */
        public synchronized void bye(String dtsNumber, String algorithm,
                          String realm, String nonce, String ipReceived,
                           String rport) throws IOException{

            // A new request in the dialog, so its CSeq number is above the INVITE's.
            this.incSequence();
            SipRequestMessage request = new SipRequestMessage("BYE",uri);
            request.addHeader("Via", "SIP/2.0/UDP "+ipReceived+":"+rport+";branch="+this.branch);
            request.addHeader("Max-Forwards", "70");
            request.addHeader("Contact", "sip:"+username+"@"+ipReceived+":"+rport);
            // The To tag is whatever ringing or setToTag last stored in toTag.
            request.addHeader("To", "sip:"+dtsNumber+"@"+this.sipDomain+":"+this.gatewayPort+";transport=UDP;tag="+this.toTag);
            request.addHeader("From", "sip:"+this.username+"@"+this.sipDomain+":"+this.gatewayPort+";transport=UDP;tag="+this.fromTag);
            request.addHeader("Call-ID", this.callIdInvite);
            request.addHeader("Cseq", this.getSequence() + " BYE");
            if(realm != null && nonce != null){
                // Digest over method "BYE" and the shared uri; unlike INVITE, the header carries
                // no opaque parameter.
                DigestAuthentication digest = new DigestAuthentication(this.srcNumber, realm, this.authPassword, "BYE", uri, nonce);
                request.addHeader("Authorization", "Digest username=\""+this.srcNumber+"\",realm=\""+realm+"\",nonce=\""+nonce+"\",uri=\""+uri+"\",response=\""+
                                                    digest.getDigest() + "\",algorithm=" + algorithm);
            }
            Log.d(this.TAG, request.toString());
            byte[] data = request.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }

        /**
         * Hangs up a call that was received. The INVITE's From becomes To and its To becomes From,
         * since this side now sends the request, and the INVITE's Call-ID is kept.
         */
        public synchronized void byeFromInvite(CallSession session) throws IOException{
            SipRequestMessage sipInvite = session.getInviteRequest();
            this.incSequence();
            // Request URI built from the session's dialed number, with user=phone and UDP
            // transport.
            String uriBye = "sip:"+session.getDtsNumber()+"@"+this.sipDomain+":"+this.gatewayPort+";user=phone;transport=udp";
            SipRequestMessage request = new SipRequestMessage("BYE", uriBye);
            request.addHeader("Via", "SIP/2.0/UDP "+this.localIpAddress+":"+this.localPort+";branch="+this.branch);
            request.addHeader("Max-Forwards", "70");
            request.addHeader("Contact", "<sip:"+this.username+"@"+this.localIpAddress+":"+this.localPort+">");
            request.addHeader("To", sipInvite.getHeader("From"));
            // If the INVITE's To had no tag, this appends the toTag given by ringing. That method
            // must have run first, or the tag is null.
            if(sipInvite.getHeader("To").contains(";tag=")){
                request.addHeader("From", sipInvite.getHeader("To"));
            }else{
                request.addHeader("From", sipInvite.getHeader("To")+";tag="+this.toTag);
            }
            request.addHeader("Call-ID", sipInvite.getHeader("Call-ID"));
            request.addHeader("CSeq", this.getSequence() + " BYE");
            request.addHeader("User-Agent", "Softphone");
            request.addHeader("Reason", "SIP;description=\"User Hung Up\"");

            System.out.println(request.toString());
            byte[] data = request.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }

        /**
         * Re-INVITE that holds or resumes a call. Null ipReceived, rport and algorithm are filled
         * in on the objects passed in, so later calls see these values. callIdInvite is not
         * cleared, so the Call-ID stays that of the call, while the CSeq rises through invite.
         */
        public void inviteHold(CallSession session, CallRegister register, boolean hold) throws IOException{

            if(register.getIpReceived() == null){
                register.setIpReceived(this.localIpAddress);
            }
            if(register.getRport() == null){
                register.setRport(String.valueOf(this.localPort));
            }
            if( session.getAlgorithm() == null ){
                session.setAlgorithm("MD5");
            }
            SDPContent sdp = new SDPContent();
            sdp.addParameter("v", "0");
            sdp.addParameter("o", "C 0 0 IN IP4 "+register.getIpReceived());
            sdp.addParameter("s", "C");

            if( hold == true)
            {
                 sdp.addParameter("c", "IN IP4 0.0.0.0");
            }else{
                 sdp.addParameter("c", "IN IP4 "+register.getIpReceived());
            }
            
            sdp.addParameter("t", "0 0");
            // The media port is localRTPPort, as in the first offer. It lists PCMA (8) plus
            // telephone-event (101) with events 0-15.
            sdp.addParameter("m", "audio "+this.localRTPPort+" RTP/AVP "+MEDIA_TYPE_PCMA+" "+TELEPHONE_EVENT);
            sdp.addParameter("a", "fmtp:"+TELEPHONE_EVENT+" 0-15");
            sdp.addParameter("a", "rtpmap:"+TELEPHONE_EVENT+" "+ENCODING_NAME+"/"+CLOCK_RATE);
            if( hold == true)
            {
                sdp.addParameter("a", "sendonly");
            }else{
                sdp.addParameter("a", "sendrecv");
            }
            this.invite(session.getDtsNumber(), session.getAlgorithm(), session.getRealm(),
                        session.getNonce(), register.getIpReceived(), register.getRport(),
                        session.getOpaque(), sdp);

        }

        /**
         * Initial INVITE for a call: it fills the same defaults into the session and register
         * objects before building the offer.
         */
        public void invite(CallSession session, CallRegister register) throws IOException{
            
            if(register.getIpReceived() == null){
                register.setIpReceived(this.localIpAddress);
            }
            if(register.getRport() == null){
                register.setRport(String.valueOf(this.localPort));
            }
            if(session.getAlgorithm() == null){
                session.setAlgorithm("MD5");
            }
            // A call not challenged yet is a new one: its INVITE takes a new Call-ID.
            if(session.getNonce() == null){
                this.callIdInvite = null;
            }
            // The first offer lists only PCMA at 8000 Hz in both directions, with no
            // telephone-event line, unlike the hold re-INVITE.
            SDPContent sdp = new SDPContent();
            sdp.addParameter("v", "0");
            sdp.addParameter("o", "C 0 0 IN IP4 "+register.getIpReceived());
            sdp.addParameter("s", "C");
            sdp.addParameter("c", "IN IP4 "+register.getIpReceived());
            sdp.addParameter("t", "0 0");
            sdp.addParameter("m", "audio "+this.localRTPPort+" RTP/AVP "+this.MEDIA_TYPE_PCMA);
            sdp.addParameter("a", "rtpmap:"+this.MEDIA_TYPE_PCMA+" PCMA/"+this.CLOCK_RATE);
            sdp.addParameter("a", "sendrecv");
            this.invite(session.getDtsNumber(), session.getAlgorithm(), session.getRealm(),
                        session.getNonce(), register.getIpReceived(), register.getRport(),
                        session.getOpaque(), sdp);
        }

        /**
         * Raises the counter before building, so each attempt, including a challenged retry,
         * carries a new CSeq: a counter at 2 gives "3 INVITE", and a retry gives "4 INVITE". It
         * also sets the shared uri; e.g. prefix "9" and number "555" give sip:9555@domain:port.
         */
        public synchronized void invite(String dtsNumber, String algorithm, String realm,
                            String nonce, String ipReceived, String rport,
                            String opaque, SDPContent sdp) throws IOException
        {
            this.incSequence();
            this.uri = "sip:" + this.gatewayPrefix + dtsNumber +"@"+this.sipDomain+":"+this.gatewayPort;
            SipRequestMessage request = new SipRequestMessage("INVITE", this.uri);
            request.addHeader("Via", "SIP/2.0/UDP " + this.localIpAddress + ":" + this.localPort + ";branch=" + this.branch);
            request.addHeader("Max-forwards", "70");
            request.addHeader("Contact", "sip:"+username+"@"+ipReceived+":"+rport);
            // A request with realm and nonce is a retry after a challenge. It reuses callIdInvite
            // so the server can tie it to the first attempt, as a re-INVITE (inviteHold) does to
            // stay in its call. A new call, whose callIdInvite was cleared, takes a new Call-ID
            // from the current time in milliseconds.
            if(realm != null && nonce != null){
                System.out.println("HAGOOO ESTOOOO");
                request.addHeader("To", "sip:" + this.gatewayPrefix + dtsNumber +"@"+this.sipDomain+":"+this.gatewayPort );
                request.addHeader("From", "sip:"+username+"@" + this.sipDomain + ":" + this.gatewayPort + ";tag=" + this.fromTag);
                request.addHeader("Call-id", this.callIdInvite);
            }else{
                System.out.println(">.>>>> HAGO ESTOO");
                request.addHeader("To", "sip:" + this.gatewayPrefix + dtsNumber+"@"+this.sipDomain+":"+this.gatewayPort);
                request.addHeader("From", "sip:"+username+"@" + this.sipDomain + ":" + this.gatewayPort + ";tag=" + this.fromTag);
                if(this.callIdInvite == null){
                    this.callIdInvite = "" + System.currentTimeMillis();
                }
                request.addHeader("Call-id", callIdInvite);
            }
            request.addHeader("Cseq", this.getSequence() + " INVITE");
            request.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, MESSAGE, OPTIONS, INFO, SUBSCRIBE");            
            request.addHeader("Supported", "replaces, norefersub, extended-refer, timer, X-cisco-serviceuri");
            request.addHeader("Content-type", "application/sdp");
            // Credentials use srcNumber as username and the INVITE's own uri; opaque is appended
            // only when it is given.
            if(realm != null && nonce != null )
            {
                DigestAuthentication digest = new DigestAuthentication( this.srcNumber, realm, this.authPassword, "INVITE", uri, nonce);
                String opaque1 = "";
                if(opaque != null){
                    opaque1 = ",opaque=\"" + opaque + "\"";
                }
                request.addHeader( "Authorization", "Digest username=\"" + this.srcNumber +
                                    "\",realm=\"" + realm + "\",nonce=\"" +
                                    nonce + "\",uri=\"" + this.uri + "\",response=\"" + digest.getDigest() +
                                    "\",algorithm=" + algorithm + opaque1 );
            }
            // The SDP text becomes the body; Content-type was set above as application/sdp.
            request.setSdpContent(sdp.toString());
            Log.d(this.TAG, request.toString());
            byte[] data = request.toString().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, this.dstAddress, this.gatewayPort);
            this.socket.send(datagramPacket);
        }

	@Override
	public void run() 
	{
		// The finish flag is checked only between packets; close() sets it and ends the receive()
		// that is blocked. An IOException is ignored and the loop goes on.
		while (!finish) 
		{
			// A fresh buffer on each pass leaves every byte past the datagram at zero, because the
			// parsers get the whole 2048-byte array, not packet.getLength(). receive truncates a
			// longer datagram to the buffer.
			byte[] buffer = new byte[2048];
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
                                // Decoded with the platform default charset, only to test the
                                // first bytes.
                                String str = new String( buffer );
                                // Responses begin with the "SIP/" version of the status line;
                                // requests begin with their method name.
                                if( str.startsWith( "SIP/" ) )
                                {
                                    SipResponseMessage sipResMessage = new SipResponseMessage(buffer);
                                    Log.d(this.TAG+"<", sipResMessage.toString().trim());
                                    notifyListeners( sipResMessage );
                                }else{
                                    SipRequestMessage sipReqMessage = new SipRequestMessage(buffer);
                                    Log.d(this.TAG+"<", sipReqMessage.toString().trim());
                                    notifyListeners( sipReqMessage );
                                }   
			} catch (IOException e) { }
		}
	}

	/**
	 * Ends run(): closing the socket ends the receive that it is blocked in.
	 */
	public void close()
	{
            // Set before closing, so that when receive fails the loop sees the flag and exits
            // instead of waiting again.
            finish = true;
            socket.close();
	}

	/**
	 * Listeners are called in the order they were added, on the thread running run().
	 */
	public void addListener(SIPClientListener l)
	{
            listeners.add(l);
	}

	public String getToTag() {
            return toTag;
	}

	/**
	 * Lets the caller supply the remote tag that bye puts in To, and the tag that the 200 and
	 * byeFromInvite use.
	 */
	public void setToTag(String toTag) {
            this.toTag = toTag;
	}

	private void notifyListeners(SipResponseMessage sipMessage) 
	{
            for (SIPClientListener listener : listeners) 
            {
                listener.recvSipResponseMessage(sipMessage);
            }
	}

	private void notifyListeners(SipRequestMessage sipMessage) 
	{
            for (SIPClientListener listener : listeners) 
            {
                listener.recvSipRequestMessage(sipMessage);
            }
	}

	/**
	 * Replaces the loopback address in Via, Contact and From, and the value invite uses when the
	 * register object has no ipReceived.
	 */
	public void setLocalIpAddress(String ip) 
	{
            this.localIpAddress = ip;
	}
}
