// Stand-in for livekit.org.webrtc.DataChannel (LiveKit's WebRTC): a channel of a peer connection.
// It opens once its connection links to another one of this process (see PeerConnection); then
// send() hands a copy of each message to the other end's observer, in order, and closing either end
// closes both. Each end tells its observer of its state changes.
package livekit.org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    private final String label;
    private State state = State.CONNECTING;
    private Observer observer;
    private DataChannel other;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    /** Joins the two ends and opens them. */
    void connect(DataChannel end) {
        other = end;
        end.other = this;
        state = State.OPEN;
        end.state = State.OPEN;
        if (observer != null) observer.onStateChange();
    }

    /** False unless open: the other end's observer gets the bytes that remain in the buffer. */
    public boolean send(Buffer buffer) {
        DataChannel end = other;
        if (state != State.OPEN || end == null) return false;
        java.nio.ByteBuffer copy = java.nio.ByteBuffer.allocate(buffer.data.remaining());
        copy.put(buffer.data.duplicate()).flip();
        Observer receiver = end.observer;
        if (receiver != null) receiver.onMessage(new Buffer(copy, buffer.binary));
        return true;
    }

    public long bufferedAmount() {
        return 0L;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public void close() {
        if (state == State.CLOSED) return;
        state = State.CLOSED;
        if (observer != null) observer.onStateChange();
        if (other != null) other.close();
    }

    public void dispose() {
        close();
    }
}
