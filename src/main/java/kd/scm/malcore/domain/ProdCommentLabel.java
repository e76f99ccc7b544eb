/*
 * A serializable bean that carries a comment label's id, name and label type to the comment view.
 */
package kd.scm.malcore.domain;

import java.io.Serializable;

/**
 * A comment label (pmm_commentlabel) as the comment view shows it.
 */
public class ProdCommentLabel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset id reads 0 rather than null.
     */
    private long id;
    private String name;
    private String labelType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }
}
