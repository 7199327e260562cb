// Stand-in for androidx.media3.datasource.DefaultHttpDataSource (Media3): the HTTP source factory
// (see DataSource: nothing is fetched).
package androidx.media3.datasource;

import java.util.Map;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        public Factory setDefaultRequestProperties(Map<String, String> properties) { return this; }
    }
}
