// Stand-in for the host platform: the button a user pressed; OK answers as Yes.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, None
}
