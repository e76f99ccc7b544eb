package kd.scm.common.plugin;

import java.util.List;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Base of the mall's list plug-ins. Lists that also serve as a portal card filter
 * ({@code ICardCustomFilter}) get from it the card filter of a list that adds no condition of its
 * own; a list with its own card condition overrides these.
 */
public abstract class AbstractMalListPlugin extends AbstractListPlugin {

    /** The portal card's extra condition: none. */
    public QFilter getCustomFilter() {
        // Null, not an empty filter, stands for no extra condition.
        return null;
    }

    /** The portal card's extra conditions: none. */
    public List<QFilter> getCustomFilterList() {
        // Null rather than an empty list.
        return null;
    }
}
