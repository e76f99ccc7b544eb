// Stand-in for the host platform's file service: files kept under a temporary folder, addressed by path.
package host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Stores bytes as plain files under one temporary folder made on first use; put returns the path
 * with a leading slash, and get and delete also accept a URL, reading the part after path=.
 */
public final class Files {
    private static Path root;

    private Files() {
    }

    private static synchronized Path root() {
        if (root == null) {
            try {
                root = java.nio.file.Files.createTempDirectory("host-files");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return root;
    }

    /** Stores bytes under a path (made when null) and returns the path. */
    public static String put(String path, byte[] data) {
        String p = path == null ? UUID.randomUUID() + "/file" : path.replaceAll("^/+", "");
        Path f = root().resolve(p);
        try {
            java.nio.file.Files.createDirectories(f.getParent());
            java.nio.file.Files.write(f, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "/" + p;
    }

    public static InputStream get(String path) {
        String p = path;
        int q = p.indexOf("path=");
        if (q >= 0) {
            p = p.substring(q + 5);
        }
        Path f = root().resolve(p.replaceAll("^/+", ""));
        try {
            return new ByteArrayInputStream(java.nio.file.Files.readAllBytes(f));
        } catch (IOException e) {
            throw new UncheckedIOException("no file " + path, e);
        }
    }

    public static boolean delete(String path) {
        String p = path.indexOf("path=") >= 0 ? path.substring(path.indexOf("path=") + 5) : path; // a url, as get reads it
        try {
            return java.nio.file.Files.deleteIfExists(root().resolve(p.replaceAll("^/+", "")));
        } catch (IOException e) {
            return false;
        }
    }

    public static byte[] read(InputStream in) {
        try (InputStream s = in) {
            return s.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
