// Stand-in for the host platform: the editor of a picture field.
package kd.bos.form.field;

public class PictureEdit extends FieldEdit {
}
