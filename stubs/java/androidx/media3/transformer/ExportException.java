// Stand-in for androidx.media3.transformer.ExportException (Media3): why an export failed.
package androidx.media3.transformer;

public final class ExportException extends Exception {
    ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
