// Stand-in for androidx.media3.database.StandaloneDatabaseProvider (Media3): the database the
// cache keeps its index in; the stand-in cache keeps no index.
package androidx.media3.database;

import android.content.Context;

public final class StandaloneDatabaseProvider {
    public StandaloneDatabaseProvider(Context context) {
    }
}
