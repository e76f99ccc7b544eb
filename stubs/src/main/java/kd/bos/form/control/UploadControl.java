// Stand-in for the host platform: what every control that takes uploads shares: its upload listeners.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.control.events.UploadListener;

public interface UploadControl {
    List<UploadListener> getUploadListeners();
}
