// Stand-in for the host platform's form engine: a view over a model, its plug-ins, controls, operations and boxes.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import host.Forms;
import host.Metadata;
import host.ModelListener;
import host.Operations;
import host.Out;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView, ModelListener {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
            "kd.bos.list.", "kd.bos.ext.form.control."};

    protected final FormShowParameter param;
    protected final Metadata meta;
    protected final FormView parent;
    protected final String pageId;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private Object returnData;

    public FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.meta = Metadata.form(param.getFormId());
        this.pageId = UUID.randomUUID().toString().replace("-", "");
        param.setPageId(pageId);
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
        this.model = newModel();
        this.model.setListener(this);
    }

    protected AbstractFormDataModel newModel() {
        switch (meta.kind) {
            case "bill":
                return new BillModel(meta.entity);
            case "base":
                return new BaseModel(meta.entity);
            default:
                return new FormDataModel(meta.entity);
        }
    }

    public Metadata getMetadata() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Hands an event to every plug-in of the view, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    // ---------------------------------------------------------------- identity

    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return meta.entity;
    }

    public String getFormId() {
        return param.getFormId();
    }

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return param;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return Forms.byPageId(pageId);
    }

    /**
     * Gives the same view as getView in this stub, plug-ins included, whereas the platform's
     * getViewNoPlugin returns the view without running its plug-ins.
     */
    public IFormView getViewNoPlugin(String pageId) {
        return Forms.byPageId(pageId);
    }

    public Object getReturnData() {
        return returnData;
    }

    /**
     * In this stub the data is only stored on this view, whereas the platform hands it to the
     * parent's close callback when this form closes.
     */
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    // ---------------------------------------------------------------- controls

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = makeControl(key);
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** The control of a key, or a new one of a plain kind when the metadata declares none. */
    public Control controlOrDefault(String key, java.util.function.Supplier<Control> kind) {
        Control c = getControl(key);
        if (c == null) {
            c = kind.get();
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return c;
    }

    protected Control makeControl(String key) {
        String cls = meta.controls.get(key);
        if (cls != null) {
            return instantiate(cls);
        }
        Metadata em = Metadata.entity(meta.entity);
        if (em.refOf(key) != null || em.entries.stream().anyMatch(e -> em.refOf(e + "." + key) != null)) {
            return new BasedataEdit();
        }
        if (em.isEntry(model.entryPath(key))) {
            return new EntryGrid();
        }
        return null;
    }

    private static Control instantiate(String cls) {
        List<String> names = new ArrayList<>();
        if (cls.contains(".")) {
            names.add(cls);
        } else {
            for (String p : CONTROL_PACKAGES) {
                names.add(p + cls);
            }
        }
        for (String n : names) {
            try {
                return (Control) Class.forName(n).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no control class " + cls);
    }

    /** The controls made so far. */
    public java.util.Collection<Control> getControls() {
        return new ArrayList<>(controls.values());
    }

    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, value);
        }
    }

    /** Whether a control is shown: true unless a plug-in hid it. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** Whether a control (or an entry cell, key#row) is enabled: true unless a plug-in locked it. */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public Map<String, Boolean> getVisibility() {
        return visible;
    }

    public Map<String, Boolean> getEnabling() {
        return enabled;
    }

    private boolean rebinding;

    /** Redraws the whole form: the bind events fire again (not from within themselves). */
    public void updateView() {
        if (!rebinding && model.getDataEntity() != null) {
            rebinding = true;
            try {
                fire(p -> p.beforeBindData(new EventObject(this)));
                fire(p -> p.afterBindData(new EventObject(this)));
            } finally {
                rebinding = false;
            }
        }
    }

    /**
     * Does nothing in this stub, whereas the platform pushes this control's current value to the
     * client.
     */
    public void updateView(String key) {
    }

    /**
     * Does nothing in this stub, whereas the platform refreshes this entry cell on the client.
     */
    public void updateView(String key, int row) {
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    // ---------------------------------------------------------------- forms

    public void showForm(FormShowParameter parameter) {
        Forms.open(parameter, this);
    }

    public void close() {
        Forms.close(this);
    }

    /**
     * Does nothing in this stub, whereas the platform caches the show parameter so that changes
     * made to it are kept for later requests.
     */
    public void cacheFormShowParameter() {
    }

    // ---------------------------------------------------------------- operations

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selection());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            if (before.getCancelMessage() != null) {
                Out.print("error", before.getCancelMessage());
            }
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = doOperation(operateKey, op.getOption());
        if (result != null) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                Out.print("error", info.getMessage());
            }
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
        return result;
    }

    protected ListSelectedRowCollection selection() {
        return new ListSelectedRowCollection();
    }

    /** The standard effect of an operation on the form's record. */
    protected OperationResult doOperation(String key, OperateOption option) {
        OperationResult result;
        DynamicObject data = model.getDataEntity();
        switch (key) {
            case "refresh":
                if (data != null && data.getPkValue() != null && host.Store.exists(meta.entity, data.getPkValue())) {
                    model.load(data.getPkValue());
                    fire(p -> p.afterLoadData(new EventObject(this)));
                    fire(p -> p.beforeBindData(new EventObject(this)));
                    fire(p -> p.afterBindData(new EventObject(this)));
                }
                Out.print("op", "refresh " + getFormId());
                return new OperationResult();
            case "close":
                close();
                return new OperationResult();
            case "newentry":
                model.createNewEntryRow(Metadata.entity(meta.entity).entries.get(0));
                return new OperationResult();
            case "deleteentry":
                String entry = Metadata.entity(meta.entity).entries.get(0);
                int[] rows = ((EntryGrid) getControl(entry)).getSelectRows();
                model.deleteEntryRows(entry, rows.length > 0 ? rows : new int[]{model.getEntryCurrentRowIndex(entry)});
                return new OperationResult();
            default:
                break;
        }
        String entry = meta.get("deleteentry." + key);
        if (entry != null) {
            // an operation of the delete-entry kind: the grid's selected rows go
            EntryGrid grid = getControl(entry);
            int[] rows = grid.getEntryState().getSelectedRows();
            model.deleteEntryRows(entry, rows.length > 0 ? rows : new int[]{model.getEntryCurrentRowIndex(entry)});
            return new OperationResult();
        }
        if ((!Metadata.entity(meta.entity).exists || "dynamic".equals(meta.kind)) && meta.opPlugins(key).isEmpty()) {
            // a form with no stored entity runs only the operation plug-ins it declares
            return new OperationResult();
        }
        if (("save".equals(key) || "submit".equals(key)) && !mustInputFilled()) {
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            return refused;
        }
        List<DynamicObject> objs = new ArrayList<>();
        objs.add(data);
        result = Operations.execute(key, meta.entity, objs, option);
        if (result.isSuccess() && ("save".equals(key) || "submit".equals(key) || "audit".equals(key) || "unaudit".equals(key))) {
            Out.print("saved", meta.entity + " " + data.getPkValue());
            model.setDataChanged(false);
        }
        return result;
    }

    private boolean uiChecks = true;

    /** An import saves without the form's on-screen required-field check. */
    public void setUiChecks(boolean uiChecks) {
        this.uiChecks = uiChecks;
    }

    /** The required-field check of save and submit: each field a plug-in made must-input needs a value. */
    private boolean mustInputFilled() {
        if (!uiChecks) {
            return true;
        }
        for (Map.Entry<String, Control> c : controls.entrySet()) {
            if (c.getValue() instanceof kd.bos.form.field.FieldEdit && ((kd.bos.form.field.FieldEdit) c.getValue()).isMustInput()) {
                Object v = model.getValue(c.getKey());
                if (v == null || "".equals(v) || v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty()) {
                    Out.print("error", "请填写“" + c.getKey() + "”。");
                    return false;
                }
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- boxes

    public void showTipNotification(String msg) {
        Out.print("tip", msg);
    }

    /**
     * The delay is ignored in this stub, whereas the platform uses it to set how long the tip
     * stays on screen.
     */
    public void showTipNotification(String msg, int delay) {
        Out.print("tip", msg);
    }

    public void showErrorNotification(String msg) {
        Out.print("error", msg);
    }

    public void showSuccessNotification(String msg) {
        Out.print("success", msg);
    }

    /**
     * The delay is ignored in this stub, as it is in the tip overload above.
     */
    public void showSuccessNotification(String msg, int delay) {
        Out.print("success", msg);
    }

    public void showMessage(String msg) {
        Out.print("message", msg);
    }

    public void showMessage(String msg, String detail, MessageTypes type) {
        Out.print("message", detail == null || detail.isEmpty() ? msg : msg + " | " + detail);
    }

    public void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(detail == null || detail.isEmpty() ? msg : msg + " | " + detail, options, listener);
    }

    public void showErrMessage(String msg, String detail) {
        Out.print("error", detail == null || detail.isEmpty() ? msg : msg + " | " + detail);
    }

    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            Out.print("success", result.getMessage() == null ? "ok" : result.getMessage());
        } else {
            Out.print("error", result.getMessage());
        }
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Out.print("confirm", msg + " (" + options + ")");
        Forms.pendConfirm(this, listener);
    }

    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, options, null);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(detail == null || detail.isEmpty() ? msg : msg + " | " + detail, options, listener);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
                            Map<Integer, String> btnNameMaps) {
        // The button captions in btnNameMaps are ignored in this stub, whereas the platform shows
        // them on the box's buttons.
        showConfirm(msg, options, listener);
    }

    public void openUrl(String url) {
        Out.print("url", url);
    }

    /**
     * The callback is only printed in this stub and never comes back to the plug-ins, whereas the
     * platform raises it on the form after the delay.
     */
    public void addClientCallBack(String name, int delay) {
        Out.print("callback", name);
    }

    public void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    /**
     * Does nothing in this stub, whereas the platform sends the given view's pending actions to
     * the client.
     */
    public void sendFormAction(IFormView view) {
    }

    // ---------------------------------------------------------------- model events

    public void propertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        fire(p -> p.beforeDeleteRow(e));
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        fire(p -> p.afterDeleteRow(e));
    }

    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        fire(p -> p.afterDeleteEntry(e));
    }

    public String toString() {
        return param.getFormId();
    }
}
