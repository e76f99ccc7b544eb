// Stand-in for the host platform: hears a base-data field's type-ahead search.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent e);
}
