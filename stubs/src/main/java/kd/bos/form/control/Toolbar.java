// Stand-in for the host platform: a toolbar; item and upload listeners hear console clicks and uploads.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control implements UploadControl {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
