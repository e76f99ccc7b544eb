// Stand-in for the host platform: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Default, Modal, NonModal, MainNewTabPage, NewTabPage, InContainer, InCurrentForm, Floating;

    public int getValue() {
        return ordinal();
    }
}
