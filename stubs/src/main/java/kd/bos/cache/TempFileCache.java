// Stand-in for the host platform: temporary files, addressed by url.
package kd.bos.cache;

import java.io.InputStream;

import host.Files;

public class TempFileCache {
    /**
     * The timeout is ignored here, so the file never expires; the platform's temp file cache drops
     * it once that many seconds pass.
     */
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        return "tempfile/download.do?configKey=redis.serversConfig&path=" + Files.put("temp/" + java.util.UUID.randomUUID() + "/" + name, data).substring(1);
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return saveAsUrl(name, Files.read(in), timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        return Files.get(url);
    }
}
