// Stand-in for the host platform: the editor of a base-data field, with its F7 picker, detail-view, after-pick and type-ahead listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7Listeners = new ArrayList<>();
    private final List<BasedataFuzzySearchListener> fuzzyListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7Listeners.add(listener);
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7Listeners;
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzyListeners.add(listener);
    }

    public List<BasedataFuzzySearchListener> getBasedataFuzzySearchListeners() {
        return fuzzyListeners;
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    public List<BeforeF7ViewDetailListener> getBeforeF7ViewDetailListeners() {
        return viewDetailListeners;
    }

    /** A filter the picker always applies. */
    public void setQFilter(QFilter filter) {
        this.qFilter = filter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public IDataEntityProperty getProperty() {
        return ((AbstractFormDataModel) view.getModel()).getProperty(key);
    }
}
