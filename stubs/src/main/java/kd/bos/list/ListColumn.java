// Stand-in for the host platform: a column of a list.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private LocaleString caption;
    private boolean visible = true;
    private boolean hyperlink;
    private boolean fixed;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
        this.caption = new LocaleString(listFieldKey);
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setVisible(int visible) {
        this.visible = visible != 0;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
