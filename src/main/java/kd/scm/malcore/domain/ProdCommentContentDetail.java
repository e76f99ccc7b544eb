package kd.scm.malcore.domain;

import java.io.Serializable;

/**
 * One item of a goods comment as the comment view shows it: its title, module type and value.
 */
public class ProdCommentContentDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is a Long and reads null until set.
     */
    private Long id;
    private String commentTitle;
    /**
     * The module type holds a module group number, as ProdCommentTypeEnum lists them ("C"
     * pictures, "D" labels).
     */
    private String moduleType;
    private String value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCommentTitle() {
        return commentTitle;
    }

    public void setCommentTitle(String commentTitle) {
        this.commentTitle = commentTitle;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
