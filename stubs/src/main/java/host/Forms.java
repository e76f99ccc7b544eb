// Stand-in for the host platform's client: the open forms (a stack), their opening and closing, and the confirm box waiting.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Forms {
    private static final List<FormView> STACK = new ArrayList<>();
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;

    private Forms() {
    }

    public static synchronized void reset() {
        STACK.clear();
        confirmView = null;
        confirmListener = null;
    }

    /** The form on top: the one console commands act on (a form shown inside another's container is part of that one). */
    public static FormView top() {
        for (int i = STACK.size() - 1; i >= 0; i--) {
            if (!inContainer(STACK.get(i))) {
                return STACK.get(i);
            }
        }
        return null;
    }

    private static boolean inContainer(FormView v) {
        return v.getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer && v.getParentView() != null;
    }

    public static List<FormView> all() {
        return new ArrayList<>(STACK);
    }

    public static FormView byPageId(String pageId) {
        for (FormView v : STACK) {
            if (v.getPageId().equals(pageId)) {
                return v;
            }
        }
        return null;
    }

    /** Opens a form as a user would: preOpenForm (a cancel refuses it), then the opening events. */
    public static FormView open(FormShowParameter p, FormView parent) {
        return open(p, parent, null);
    }

    /** Opens a bill form as above; copyOf: the stored record the new data copies (the platform's copy), or null. */
    public static FormView open(FormShowParameter p, FormView parent, Object copyOf) {
        return open(p, parent, copyOf, null);
    }

    /** As above; presets: the values new data starts with (a tree list's New sets its tree field to the focused node). */
    public static FormView open(FormShowParameter p, FormView parent, Object copyOf, Map<String, Object> presets) {
        FormView v = create(p, parent);
        if (!v.getMetadata().exists) {
            return v;
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        v.fire(pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            STACK.remove(v);
            Out.print("refused", p.getFormId() + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return null;
        }
        return start(v, copyOf, presets);
    }

    /** Makes the view of a form with its plug-ins, and fires no event. A form with no metadata is shown as opened. */
    public static FormView create(FormShowParameter p, FormView parent) {
        if (p instanceof ListShowParameter && "bos_list".equals(p.getFormId()) && ((ListShowParameter) p).getBillFormId() != null) {
            p.setFormId(((ListShowParameter) p).getBillFormId());
        }
        Metadata m = Metadata.form(p.getFormId());
        FormView v = p instanceof ListShowParameter && m.exists ? new ListView((ListShowParameter) p, parent) : new FormView(p, parent);
        STACK.removeIf(o -> inContainer(o) && inContainer(v) && o.getParentView() == parent
                && java.util.Objects.equals(o.getFormShowParameter().getOpenStyle().getTargetKey(), p.getOpenStyle().getTargetKey()));
        STACK.add(v);
        if (!m.exists) {
            Out.print("open", p.getFormId() + " " + Json.describe(p));
            return v;
        }
        for (AbstractFormPlugin plugin : Plugins.create(v instanceof ListView ? m.listPlugins : m.plugins, AbstractFormPlugin.class)) {
            plugin.setView(v);
            v.getPlugins().add(plugin);
        }
        return v;
    }

    /** Fires the opening events after preOpenForm: initialize, registerListener, new or load, bind. */
    public static FormView start(FormView v) {
        return start(v, null);
    }

    /** As start; a copy fires afterCopyData where new data fires afterCreateNewData. */
    public static FormView start(FormView v, Object copyOf) {
        return start(v, copyOf, null);
    }

    /** As start, with the values new data starts with, or null. */
    public static FormView start(FormView v, Object copyOf, Map<String, Object> presets) {
        FormShowParameter p = v.getFormShowParameter();
        Out.print("open", p.getFormId());
        EventObject e = new EventObject(v);
        v.fire(AbstractFormPlugin::initialize);
        v.fire(pl -> pl.registerListener(e));
        if (v instanceof ListView) {
            v.getModel().createNewData();
            ((ListView) v).initializeTree();
            v.fire(pl -> pl.afterCreateNewData(e));
            ((ListView) v).open();
        } else if (p.getPkIdForOpen() != null && !Values.isEmptyId(p.getPkIdForOpen())) {
            v.getModel().load(p.getPkIdForOpen());
            v.fire(pl -> pl.afterLoadData(e));
        } else if (copyOf != null) {
            ((kd.bos.entity.datamodel.AbstractFormDataModel) v.getModel()).copyData(Store.get(v.getEntityId(), copyOf));
            v.fire(pl -> pl.afterCopyData(e));
        } else {
            v.getModel().createNewData();
            if (!v.getMetadata().number.equals(v.getEntityId())) {
                // a second form of an entity (entity=) sets its own defaults on new data
                ((kd.bos.entity.datamodel.AbstractFormDataModel) v.getModel()).setDefaults(v.getMetadata().get("defaults"));
            }
            if (presets != null) {
                presets.forEach(v.getModel().getDataEntity()::set);
            }
            v.fire(pl -> pl.afterCreateNewData(e));
        }
        v.fire(pl -> pl.beforeBindData(e));
        v.fire(pl -> pl.afterBindData(e));
        return v;
    }

    /** Closes a form: beforeClosed (a cancel keeps it), then the parent's closedCallBack with the returned data. */
    public static boolean close(FormView v) {
        if (!STACK.contains(v)) {
            return false;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(v);
        v.fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            Out.print("refused", "close " + v.getFormId());
            return false;
        }
        STACK.remove(v);
        Out.print("close", v.getFormId());
        if (pkOf(v) != null) {
            Locks.releaseOwn(v.getEntityId(), pkOf(v), "modify");
        }
        v.fire(p -> p.pageRelease(new EventObject(v)));
        FormView parent = (FormView) v.getParentView();
        CloseCallBack cb = v.getFormShowParameter().getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), v.getReturnData());
            parent.fire(p -> p.closedCallBack(e));
        }
        return true;
    }

    /** The record a bill form shows (its edit lock is released when it closes). */
    private static Object pkOf(FormView v) {
        return v.getFormShowParameter() instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) v.getFormShowParameter()).getPkId() : null;
    }

    public static void pendConfirm(FormView v, ConfirmCallBackListener listener) {
        confirmView = v;
        confirmListener = listener;
    }

    /** Answers the confirm box waiting: every plug-in of its view hears the answer. */
    public static void answer(MessageBoxResult result) {
        FormView v = confirmView;
        ConfirmCallBackListener l = confirmListener;
        confirmView = null;
        confirmListener = null;
        if (v == null) {
            Out.print("error", "no confirm box is waiting");
            return;
        }
        if (l != null) {
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, l.getCallBackId(), result);
            v.fire(p -> p.confirmCallBack(e));
        }
    }
}
