// Stand-in for the host platform: how filter columns are built.
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {
    private boolean compatibleProductMode;

    public void setCompatibleProductMode(boolean mode) {
        this.compatibleProductMode = mode;
    }

    public boolean isCompatibleProductMode() {
        return compatibleProductMode;
    }
}
