// Stand-in for androidx.media3.common.Effect (Media3): a video effect handed to a transform.
package androidx.media3.common;

public interface Effect {
}
