// Stand-in for androidx.media3.datasource.DefaultHttpDataSource (Media3): the HTTP source factory
// (see DataSource), keeping the request headers the player sends with an http(s) source.
package androidx.media3.datasource;

import java.util.Map;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        public final Map<String, String> requestProperties = new java.util.LinkedHashMap<>();

        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            requestProperties.putAll(properties);
            return this;
        }
    }
}
