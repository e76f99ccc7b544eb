// Stand-in for the host platform: a column of a list.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    LocaleString getCaption();

    void setVisible(int visible);

    void setVisible(boolean visible);

    void setHyperlink(boolean hyperlink);
}
