// Stand-in for the host platform: stream helpers.
package kd.bos.algo.util.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // quietly
            }
        }
    }
}
