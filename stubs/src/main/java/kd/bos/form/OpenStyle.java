// Stand-in for the host platform: the open style of a form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Default;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    private StyleCss inlineStyleCss;

    public void setInlineStyleCss(StyleCss css) {
        this.inlineStyleCss = css;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
