// Stand-in for the host platform: a button.
package kd.bos.form.control;

public class Button extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
