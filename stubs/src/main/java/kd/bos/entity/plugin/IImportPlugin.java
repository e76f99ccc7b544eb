// Stand-in for the host platform: an import plug-in: checks and completes each row before it is imported.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {
    /** false skips the row; the logs say why. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
        return true;
    }
}
