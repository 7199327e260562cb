/*
 * Relays peer signalling for one call over an authenticated WebSocket. start records the current
 * Firebase user, checks the call id, arms a 35-second timeout, fetches an ID token and opens the
 * socket. receive checks each incoming JSON message by action and forwards pairing and SDP/ICE
 * payloads to the listener, and send wraps outgoing payloads with the session and generation 1.
 * Socket events are handled on the main looper, and any invalid step closes the client and calls
 * onClosed once.
 */
package com.obtalor.riderchat;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

final class RiderP2pMediaLabClient implements AutoCloseable {
    interface Listener{void onPair(boolean initiator,boolean video);void onSignal(String action,JSONObject payload);void onClosed();}
    /**
     * A read timeout of 0 disables read timeouts on the long-lived socket, and redirects are
     * refused.
     */
    private static final OkHttpClient HTTP=RiderHttpClient.builder().connectTimeout(8,TimeUnit.SECONDS).readTimeout(0,TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
    private final Handler main=new Handler(Looper.getMainLooper());private final Runnable timeout=this::fail;private final String callId;private final BooleanSupplier currentSession;private final Listener listener;
    private WebSocket socket;private FirebaseUser owner;private String session;private boolean started,closed;
    RiderP2pMediaLabClient(String callId,BooleanSupplier currentSession,Listener listener){this.callId=callId;this.currentSession=currentSession;this.listener=listener;}
    /**
     * This requires the very FirebaseUser instance captured at start, so a sign-out or a change of
     * user ends the session.
     */
    private boolean current(){return !closed&&owner!=null&&owner==FirebaseAuth.getInstance().getCurrentUser()&&currentSession.getAsBoolean();}
    /**
     * The call id must be 36 characters of lowercase hex and hyphens.
     */
    void start(){if(started||closed)return;started=true;owner=FirebaseAuth.getInstance().getCurrentUser();if(!current()||callId==null||!callId.matches("[a-f0-9-]{36}")){fail();return;}
        // Only close removes this timeout, so the client closes itself 35 seconds after start at
        // the latest.
        main.postDelayed(timeout,35000L);
        owner.getIdToken(false).addOnCompleteListener(t->main.post(()->{if(!current()||!t.isSuccessful()||t.getResult()==null||t.getResult().getToken()==null){fail();return;}
            try{Request r=new Request.Builder().url("https://media-gateway.example/api/oracle/status/data".replace("https:","wss:")+"/p2p-media-lab?callId="+callId).header("Authorization",RiderSecurity.bearer(t.getResult().getToken())).build();
                socket=HTTP.newWebSocket(r,new WebSocketListener(){
                    // OkHttp calls these on its own threads. Each event is posted to main and
                    // checked against the current socket, so events from a cancelled socket are
                    // dropped.
                    @Override public void onMessage(WebSocket ws,String text){main.post(()->{if(ws==socket)receive(text);});}
                    @Override public void onFailure(WebSocket ws,Throwable error,Response response){main.post(()->{if(ws==socket)fail();});}
                    @Override public void onClosing(WebSocket ws,int code,String reason){main.post(()->{if(ws==socket)fail();});}
                    @Override public void onClosed(WebSocket ws,int code,String reason){main.post(()->{if(ws==socket)fail();});}
                });
            }catch(Exception ignored){fail();}}));
    }
    /**
     * The 64 KiB limit is measured in UTF-8 bytes, not characters.
     */
    private void receive(String text){if(!current()||text.getBytes(StandardCharsets.UTF_8).length>64*1024){fail();return;}
        try{JSONObject m=new JSONObject(text);String action=m.getString("action"),id=m.optString("session");
            // "waiting" is accepted only before pairing, with transport "sfu" and mediaAuthorized
            // explicitly false; a missing flag defaults to true and fails.
            switch(action){case "waiting":if(session!=null||!"sfu".equals(m.optString("transport"))||m.optBoolean("mediaAuthorized",true))fail();break;
                // Pairing happens once, with a session id of 1 to 64 characters and generation 1.
                case "pair":if(session!=null||id.isEmpty()||id.length()>64||m.optLong("generation")!=1||!"sfu".equals(m.optString("transport"))||m.optBoolean("mediaAuthorized",true)){fail();break;}
                    session=id;listener.onPair(m.getBoolean("offer"),m.getBoolean("videoAllowed"));break;
                // A missing "payload" object throws and is caught below as a failure.
                case "offer":case "answer":case "ice":if(session==null||!session.equals(id)||m.optLong("generation")!=1){fail();break;}listener.onSignal(action,m.getJSONObject("payload"));break;
                default:fail();
            }
        }catch(Exception ignored){fail();}
    }
    /**
     * Only the three signalling actions may be sent, and any rejection closes the client.
     */
    boolean send(String action,JSONObject payload){if(!current()||socket==null||session==null||payload==null||!java.util.Set.of("offer","answer","ice").contains(action)){fail();return false;}
        try{String s=new JSONObject().put("session",session).put("generation",1).put("action",action).put("payload",payload).toString();if(s.getBytes(StandardCharsets.UTF_8).length<=64*1024&&socket.send(s))return true;}catch(Exception ignored){}
        fail();return false;
    }
    private void fail(){if(closed)return;close();listener.onClosed();}
    /**
     * Clearing owner makes current() false from now on, even if another caller still holds this
     * client.
     */
    @Override public void close(){if(closed)return;closed=true;main.removeCallbacks(timeout);WebSocket s=socket;socket=null;if(s!=null)s.cancel();owner=null;session=null;}
}
