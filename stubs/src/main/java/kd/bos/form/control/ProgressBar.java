// Stand-in for the host platform: a progress bar; while started, each poll asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener l) {
        listeners.add(l);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    /** One poll of the client: the listeners set the progress. */
    public int poll() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        percent = e.getProgress();
        return percent;
    }
}
