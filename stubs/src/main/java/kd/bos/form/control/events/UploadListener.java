// Stand-in for the host platform: hears uploads to a control.
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(java.util.EventObject e) {
    }

    default void upload(UploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }
}
