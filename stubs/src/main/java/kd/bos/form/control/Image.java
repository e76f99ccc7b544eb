// Stand-in for the host platform: an image; upload listeners hear console uploads.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class Image extends Control implements UploadControl {
    private String url;
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
