// Stand-in for androidx.media3.datasource.DataSource (Media3). The stand-in player reads only the start
// of a source, so the factories keep no configuration but DefaultHttpDataSource's request headers.
package androidx.media3.datasource;

public interface DataSource {
    interface Factory {
    }
}
