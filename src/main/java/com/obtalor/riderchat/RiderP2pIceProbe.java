/*
 * Tests whether a WebRTC peer connection can reach ICE connectivity and open a data channel with
 * the peer chosen by the signalling client. The caller must call start() first. When the signal
 * client reports a pair, the probe builds a peer connection from the plan's ICE servers, and the
 * offerer also opens the data channel and an offer. SDP and ICE candidates then pass through the
 * signal client, with candidates buffered until the matching description is in place. Every
 * callback is posted to the main looper, so the shared flags are only changed on one thread. The
 * probe ends by running success or failure, and closes itself first in either case.
 */
package com.obtalor.riderchat;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import livekit.org.webrtc.DataChannel;
import livekit.org.webrtc.IceCandidate;
import livekit.org.webrtc.MediaConstraints;
import livekit.org.webrtc.MediaStream;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.SdpObserver;
import livekit.org.webrtc.SessionDescription;

import org.json.JSONArray;
import org.json.JSONObject;

final class RiderP2pIceProbe implements RiderP2pSignalClient.Listener, PeerConnection.Observer, AutoCloseable {
    private static final String CHANNEL="riderchat-ice-probe-v1";
    private final Handler main=new Handler(Looper.getMainLooper());
    private final PeerConnectionFactory factory;
    private final BooleanSupplier current;
    private final Runnable success,failure;
    private final RiderP2pSignalClient signal;
    /**
     * localIce buffers candidates gathered before our description is sent, and remoteIce buffers
     * candidates that arrive before the remote description is applied; the callers cap each at
     * 128.
     */
    private final List<IceCandidate> localIce=new ArrayList<>(),remoteIce=new ArrayList<>();
    /**
     * remotePending blocks a second remote description while one is still being set, and closed
     * makes the probe one-shot.
     */
    private PeerConnection rtc;private DataChannel data;private boolean offerer,localSent,remoteSet,remotePending,iceConnected,channelOpen,closed;
    RiderP2pIceProbe(PeerConnectionFactory factory,String callId,BooleanSupplier current,Runnable success,Runnable failure){
        this.factory=factory;this.current=current;this.success=success;this.failure=failure;signal=new RiderP2pSignalClient(callId,current,this);
    }
    void start(){if(active())signal.start();else fail();}
    private boolean active(){return !closed&&current.getAsBoolean();}
    /**
     * The identity check makes callbacks bound to a peer that has since been closed (rtc reset to
     * null) count as inactive.
     */
    private boolean active(PeerConnection p){return active()&&p!=null&&rtc==p;}
    // The plan must hold exactly two entries: STUN first, then TURN with credentials.
    private static List<PeerConnection.IceServer> iceServers(JSONObject plan)throws Exception{
        JSONArray servers=plan.getJSONArray("iceServers");if(servers.length()!=2)throw new IllegalArgumentException();
        List<PeerConnection.IceServer> result=new ArrayList<>();
        // Each URL becomes its own IceServer entry, so a STUN server with 2 URLs and a TURN server
        // with 1 URL yield 3 entries.
        for(int i=0;i<servers.length();i++){JSONObject server=servers.getJSONObject(i);JSONArray urls=server.getJSONArray("urls");if(urls.length()<1||urls.length()>4)throw new IllegalArgumentException();
            // Accepts forms such as "stun:host" or "stuns:host:3478", with no query allowed; TURN
            // URLs may also end in ?transport=udp or ?transport=tcp.
            for(int j=0;j<urls.length();j++){String url=urls.getString(j);if(i==0&&!url.matches("stuns?:[A-Za-z0-9.-]+(?::[0-9]{1,5})?"))throw new IllegalArgumentException();
                if(i==1&&!url.matches("turns?:[A-Za-z0-9.-]+(?::[0-9]{1,5})?(?:\\?transport=(?:udp|tcp))?"))throw new IllegalArgumentException();
                PeerConnection.IceServer.Builder builder=PeerConnection.IceServer.builder(url);
                // The username and credential are checked again for each TURN URL, and each must
                // be 1 to 256 characters long.
                if(i==1){String user=server.getString("username"),credential=server.getString("credential");if(user.isEmpty()||user.length()>256||credential.isEmpty()||credential.length()>256)throw new IllegalArgumentException();builder.setUsername(user).setPassword(credential);}
                result.add(builder.createIceServer());}}
        return result;
    }
    @Override public void onPair(boolean initiator,JSONObject plan){
        // Only one pair is accepted, because a second onPair finds rtc already set and fails.
        if(!active()||rtc!=null){fail();return;}offerer=initiator;
        try{PeerConnection.RTCConfiguration config=new PeerConnection.RTCConfiguration(iceServers(plan));config.sdpSemantics=PeerConnection.SdpSemantics.UNIFIED_PLAN;
            rtc=factory.createPeerConnection(config,this);if(rtc==null){fail();return;}
            // Only the offerer creates the channel, and the answerer gets it through
            // onDataChannel. active(rtc) is checked again because a rejected bind closes the probe
            // and clears rtc.
            if(offerer){DataChannel dc=rtc.createDataChannel(CHANNEL,new DataChannel.Init());if(dc==null){fail();return;}bind(dc);if(active(rtc))rtc.createOffer(localDescription("offer"),new MediaConstraints());}
        }catch(Exception ignored){fail();}
    }
    /**
     * This is the base SDP observer: creation or set failures post fail to the main thread, and
     * successes do nothing unless a subclass overrides them.
     */
    private class Sdp implements SdpObserver{
        public void onCreateSuccess(SessionDescription d){}
        public void onSetSuccess(){}
        public void onCreateFailure(String error){main.post(RiderP2pIceProbe.this::fail);}
        public void onSetFailure(String error){main.post(RiderP2pIceProbe.this::fail);}
    }
    /**
     * Chains create, post to main, setLocalDescription, post to main, and then send through the
     * signal client. localSent is set before buffered candidates are flushed. The copy is needed
     * because sendIce can fail, and close clears localIce during the loop. If send returns false,
     * the chain stops here.
     */
    private Sdp localDescription(String action){PeerConnection peer=rtc;return new Sdp(){
        public void onCreateSuccess(SessionDescription d){main.post(()->{if(!active(peer)){fail();return;}peer.setLocalDescription(new Sdp(){public void onSetSuccess(){main.post(()->{if(!active(peer)){fail();return;}try{if(!signal.send(action,new JSONObject().put("sdp",d.description)))return;localSent=true;
        for(IceCandidate c:new ArrayList<>(localIce)){if(!active(peer))break;sendIce(c);}localIce.clear();maybeReady();}catch(Exception ignored){fail();}});}},d);});}};}
    @Override public void onSignal(String action,JSONObject m){
        PeerConnection peer=rtc;if(!active(peer)){fail();return;}
        // Once the remote description is set, the candidate is added directly. Before that it is
        // buffered while fewer than 128 are held. A rejected add or a full buffer fails.
        try{if("ice".equals(action)){IceCandidate c=new IceCandidate(m.isNull("sdpMid")?null:m.getString("sdpMid"),m.getInt("sdpMLineIndex"),m.getString("candidate"));if(remoteSet?peer.addIceCandidate(c):remoteIce.size()<128&&remoteIce.add(c))return;fail();return;}
        // Roles must match: for example, an offerer (offerer=true) receiving "offer" gives
        // true==true and fails. An answer is accepted only after our own offer has been sent, and
        // only one remote description is ever applied.
        boolean offerFromRemote="offer".equals(action);if(remotePending||remoteSet||offerFromRemote==offerer||(!offerFromRemote&&!localSent)){fail();return;}remotePending=true;
        // After the remote description is set, buffered remote candidates are added, and only then
        // does the answerer create its answer.
        peer.setRemoteDescription(new Sdp(){public void onSetSuccess(){main.post(()->{if(!active(peer)){fail();return;}remoteSet=true;remotePending=false;for(IceCandidate c:new ArrayList<>(remoteIce))if(!peer.addIceCandidate(c)){fail();return;}remoteIce.clear();if(offerFromRemote)peer.createAnswer(localDescription("answer"),new MediaConstraints());maybeReady();});}},new SessionDescription(offerFromRemote?SessionDescription.Type.OFFER:SessionDescription.Type.ANSWER,m.getString("sdp")));
        }catch(Exception ignored){fail();}
    }
    private void sendIce(IceCandidate c){try{signal.send("ice",new JSONObject().put("candidate",c.sdp).put("sdpMid",c.sdpMid==null?JSONObject.NULL:c.sdpMid).put("sdpMLineIndex",c.sdpMLineIndex));}catch(Exception ignored){fail();}}
    /**
     * Candidates gathered before our description is sent are held so they follow the SDP. A 129th
     * pending candidate fails the probe.
     */
    @Override public void onIceCandidate(IceCandidate c){main.post(()->{if(!active(rtc))return;if(localSent)sendIce(c);else if(localIce.size()<128)localIce.add(c);else fail();});}
    /**
     * The flag is recomputed on every change, so it clears again if the state leaves CONNECTED or
     * COMPLETED. DISCONNECTED counts as failure, just like FAILED or CLOSED.
     */
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s){main.post(()->{if(!active(rtc))return;iceConnected=s==PeerConnection.IceConnectionState.CONNECTED||s==PeerConnection.IceConnectionState.COMPLETED;
        if(s==PeerConnection.IceConnectionState.FAILED||s==PeerConnection.IceConnectionState.CLOSED||s==PeerConnection.IceConnectionState.DISCONNECTED)fail();else maybeReady();});}
    /**
     * Rejects a second channel, a channel with a different label, or one arriving after the probe
     * is inactive, and disposes the rejected channel.
     */
    private void bind(DataChannel dc){if(!active(rtc)||data!=null||!CHANNEL.equals(dc.label())){dc.dispose();fail();return;}data=dc;dc.registerObserver(new DataChannel.Observer(){
        public void onBufferedAmountChange(long previousAmount){}
        public void onStateChange(){main.post(()->{if(!active(rtc)||data!=dc)return;channelOpen=dc.state()==DataChannel.State.OPEN;if(dc.state()==DataChannel.State.CLOSED)fail();else maybeReady();});}
        // The state is read right after registering because the channel may already be open, in
        // which case no later change event would report it.
        public void onMessage(DataChannel.Buffer buffer){}});channelOpen=dc.state()==DataChannel.State.OPEN;maybeReady();}
    @Override public void onDataChannel(DataChannel dc){main.post(()->bind(dc));}
    @Override public void onSignalingChange(PeerConnection.SignalingState state){}
    @Override public void onIceConnectionReceivingChange(boolean receiving){}
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state){}
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates){}
    @Override public void onAddStream(MediaStream stream){}
    @Override public void onRemoveStream(MediaStream stream){}
    @Override public void onRenegotiationNeeded(){}
    /**
     * This can call ready more than once after all flags hold, for example when ICE moves from
     * CONNECTED to COMPLETED.
     */
    private void maybeReady(){if(active(rtc)&&localSent&&remoteSet&&iceConnected&&channelOpen)signal.ready();}
    /**
     * Closing before success means any callbacks still queued see closed and do nothing.
     */
    @Override public void onProbeReady(){if(!active()){fail();return;}close();success.run();}
    @Override public void onFallback(){fail();}
    /**
     * The closed check lets failure run at most once, and never after success, since both paths
     * close first.
     */
    private void fail(){if(closed)return;close();failure.run();}
    @Override public void close(){
        // The observer is unregistered before the channel closes, and rtc is cleared before
        // disposal, so events posted afterwards fail their active checks.
        if(closed)return;closed=true;signal.close();localIce.clear();remoteIce.clear();DataChannel dc=data;data=null;if(dc!=null){dc.unregisterObserver();dc.close();dc.dispose();}
        PeerConnection peer=rtc;rtc=null;if(peer!=null){peer.close();peer.dispose();}
    }
}
