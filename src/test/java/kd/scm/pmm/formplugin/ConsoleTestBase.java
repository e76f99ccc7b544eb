/*
 * Base for the form plug-in tests: each test instance owns one Console, and the helpers forward to
 * it or to the static Store and Out. Scripts, loaded data, printed output and the top form's model
 * values are all reached through these short calls.
 */
package kd.scm.pmm.formplugin;

import java.util.List;

import host.Console;
import host.Out;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Drives the plug-ins through the console engine, on a fresh store holding stubs/data/base.json.
 */
public abstract class ConsoleTestBase {
    protected final Console console = new Console();

    protected void run(String script) {
        console.run(script);
    }

    protected void data(String json) {
        Store.loadJson(json);
    }

    protected boolean shown(String text) {
        return Out.has(text);
    }

    protected List<DynamicObject> records(String entity) {
        return Store.live(entity);
    }

    protected Object value(String field) {
        return console.top().getModel().getValue(field);
    }
}
