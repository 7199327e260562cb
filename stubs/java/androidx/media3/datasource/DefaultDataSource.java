// Stand-in for androidx.media3.datasource.DefaultDataSource (Media3): local sources over an
// upstream source factory (see DataSource: nothing is read).
package androidx.media3.datasource;

import android.content.Context;

public final class DefaultDataSource {
    private DefaultDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        public Factory(Context context, DataSource.Factory upstream) {
        }
    }
}
