// Stand-in for androidx.media3.datasource.DataSource (Media3). The stand-in player reads no media,
// so the data source factories here only take the configuration the app builds and keep none.
package androidx.media3.datasource;

public interface DataSource {
    interface Factory {
    }
}
