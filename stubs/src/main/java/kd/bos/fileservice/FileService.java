// Stand-in for the host platform: the file service over host.Files.
package kd.bos.fileservice;

import java.io.InputStream;

import host.Files;

public class FileService {
    public String upload(FileItem item) {
        return Files.put(item.getPath(), Files.read(item.getInputStream()));
    }

    public InputStream getInputStream(String path) {
        return Files.get(path);
    }

    public void delete(String path) {
        Files.delete(path);
    }
}
