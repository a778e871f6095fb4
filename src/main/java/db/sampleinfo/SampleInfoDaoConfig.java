/*
 * Implements the empty SampleInfoBaseDao and reports that no type converters are needed.
 */
package db.sampleinfo;

import java.util.Collections;
import java.util.List;

public final class SampleInfoDaoConfig implements SampleInfoBaseDao {
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
