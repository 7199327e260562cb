// Stand-in for androidx.media3.transformer.ExportResult (Media3): what an export wrote.
package androidx.media3.transformer;

public final class ExportResult {
    /** Bytes written to the output, or 0 when the export failed. */
    public final long fileSizeBytes;

    ExportResult(long fileSizeBytes) {
        this.fileSizeBytes = fileSizeBytes;
    }
}
