// Stand-in for the host platform: the log of an import.
package kd.bos.entity.plugin;

public class ImportLogger {
    /** One message of an import's log. */
    public static class ImportLog {
        private final String msg;

        public ImportLog(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }

        public String toString() {
            return msg;
        }
    }
}
