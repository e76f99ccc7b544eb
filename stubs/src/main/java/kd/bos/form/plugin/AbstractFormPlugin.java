// Stand-in for the host platform: base of form plug-ins; the engine (kd.bos.mvc.form.FormView) calls these events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener, kd.bos.form.control.events.SearchEnterListener {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Listens to the clicks of controls (a button stands for each control the metadata does not declare). */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            ((kd.bos.mvc.form.FormView) view).controlOrDefault(key, kd.bos.form.control.Button::new).addClickListener(this);
        }
    }

    /** Listens to the item clicks of toolbars (a toolbar stands for each one the metadata does not declare). */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            ((kd.bos.form.control.Toolbar) ((kd.bos.mvc.form.FormView) view).controlOrDefault(key, kd.bos.form.control.Toolbar::new))
                    .addItemClickListener(this);
        }
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public String getPluginName() {
        return getClass().getName();
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void pageRelease(EventObject e) {
    }

    public void search(kd.bos.form.control.events.SearchEnterEvent e) {
    }

    public void beforeImportData(kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e) {
    }

    public void queryImportBasedata(kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs e) {
    }

    public void afterImportData(kd.bos.entity.datamodel.events.ImportDataEventArgs e) {
    }
}
