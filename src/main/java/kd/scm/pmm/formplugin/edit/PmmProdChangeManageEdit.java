/*
 * Adjusts the edit form of a product change record after its data is bound, hiding buttons and
 * panels with nothing to show and moving rich-text changes out of the change-detail grid into
 * editors. On submit it warns when the change touches SPU data. After a successful confirm it
 * opens a modal confirmation page, and the result returned from that page decides whether the
 * agree or disagree operation runs, followed by a refresh. It also limits the org picker to
 * organizations the current user holds permission on, and closes without checking for unsaved
 * changes.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

/**
 * Registered as its own F7 listener, so beforeF7Select below receives the org field's lookup
 * events.
 */
public class PmmProdChangeManageEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The four view adjusters each read the bound model independently; only entryView touches
        // the model, and it restores the model's rows before returning.
        buttonView();
        entryView();
        pictureView();
        contentView();
    }

    private void buttonView() {
        String billStatus = (String) getModel().getValue("billstatus");
        String cfmStatus = (String) getModel().getValue("cfmstatus");
        String origin = (String) getModel().getValue("origin");
        // The confirm button stays visible only when all three hold together: audited bill status,
        // cfmstatus "A" and origin "1". Failing any one hides it.
        if (!BillStatusEnum.AUDIT.getVal().equals(billStatus) || !"A".equals(cfmStatus) || !"1".equals(origin)) {
            this.getView().setVisible(false, "bar_confirm");
        }
        // With origin "1" the check button is always hidden, so at most the confirm button is
        // shown for such records.
        if ("1".equals(origin)) {
            this.getView().setVisible(false, "bar_check");
        }
    }

    private void entryView() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);

        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
        Map<String, String> contentValue = new HashMap<>(8);
        Map<String, String> specificationValue = new HashMap<>(8);

        // The copy is taken before any removal, because the loop below removes rows from the live
        // collection and the full set must be restored afterwards.
        DynamicObjectCollection entryClone = (DynamicObjectCollection) entrys.clone();
        for (Iterator<DynamicObject> iterator = entrys.iterator(); iterator.hasNext(); ) {
            DynamicObject entry = iterator.next();
            // Attribute rows are dropped from the grid, since contentView shows attribute changes
            // in their own fields.
            if ("prodattributeentry".equals(entry.getString("entryname"))) {
                iterator.remove();
                continue;
            }

            if ("content_tag".equals(entry.getString("fieldname"))) {
                // If several rows carry this tag, each later row overwrites the earlier values, so
                // only the last row's old and new text reach the editor.
                contentValue.put("oldValue", entry.getString("oldvalue"));
                contentValue.put("newValue", entry.getString("newvalue"));
                iterator.remove();
                continue;
            }

            if ("specification_tag".equals(entry.getString("fieldname"))) {
                specificationValue.put("oldValue", entry.getString("oldvalue"));
                specificationValue.put("newValue", entry.getString("newvalue"));
                iterator.remove();
            }
        }

        // When every row was filtered out, the whole grid panel is hidden rather than showing an
        // empty grid.
        if (entrys.isEmpty()) {
            this.getView().setVisible(false, "advconap");
        }

        // 界面只展示过滤后的分录，数据模型仍保留全部分录
        this.getModel().getDataEntity(true).set("entryentity", entrys);
        this.getView().updateView("entryentity");
        this.getModel().getDataEntity(true).set("entryentity", entryClone);

        // An empty map means no row carried the tag, so the container is hidden and richTextView
        // is never called with missing values.
        if (contentValue.isEmpty()) {
            this.getView().setVisible(false, "contentcontainer");
        } else {
            richTextView("content", contentValue);
        }
        if (specificationValue.isEmpty()) {
            this.getView().setVisible(false, "specificationcontainer");
        } else {
            richTextView("specification", specificationValue);
        }
    }

    /**
     * Each picture field gets its own container, named by appending "container": for example,
     * "picture2" maps to "picture2container". The outer picture panel is hidden only when all five
     * pairs are blank.
     */
    private void pictureView() {
        boolean hasPictureChange = false;
        List<String> pictureList = Arrays.asList(
                "thumbnail",
                "picture1",
                "picture2",
                "picture3",
                "picture4");
        for (String picture : pictureList) {
            if (this.pictureValueIsBlank(picture)) {
                this.getView().setVisible(false, picture + "container");
                continue;
            }
            hasPictureChange = true;
        }
        if (!hasPictureChange) {
            this.getView().setVisible(false, "picturecontainer");
        }
    }

    /**
     * Reads the new value from the field itself and the old value from the same key prefixed with
     * "old", for example "thumbnail" and "oldthumbnail". It returns true only when both are blank,
     * so a picture that was added or removed still counts as a change.
     */
    private boolean pictureValueIsBlank(final String fieldName) {
        String newValue = (String) this.getModel().getValue(fieldName);
        String oldValue = (String) this.getModel().getValue("old" + fieldName);
        return StringUtils.isBlank(newValue) && StringUtils.isBlank(oldValue);
    }

    /**
     * Follows the same pattern as pictureView for the added, deleted and updated attribute text. A
     * single non-blank field keeps the outer attribute panel visible.
     */
    private void contentView() {
        boolean attributeHasChange = false;
        List<String> attributes = Arrays.asList("attributeadd", "attributedelete", "attributeupdate");
        for (String attribute : attributes) {
            String attributeValue = (String)this.getModel().getValue(attribute);
            if (StringUtils.isBlank(attributeValue)) {
                this.getView().setVisible(false, attribute + "container");
                continue;
            }
            attributeHasChange = true;
        }
        if (!attributeHasChange) {
            this.getView().setVisible(false, "attributecontainer");
        }
    }

    /**
     * Control keys are built from the field name: for example, "content" gives
     * "oldcontentrichtext" for the old text and "contentrichtext" for the new text.
     */
    private void richTextView(String fieldName, Map<String, String> textValue) {
        RichTextEditor oldRichText = this.getControl("old" + fieldName + "richtext");
        RichTextEditor newRichText = this.getControl(fieldName + "richtext");
        oldRichText.setText(textValue.get("oldValue"));
        newRichText.setText(textValue.get("newValue"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject prodChgDyn = this.getModel().getDataEntity(true);
        // The message is informational only. It offers just OK, has no callback, and the operation
        // is not cancelled, so the submit still goes ahead.
        if ("submit".equals(operateKey) && MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(prodChgDyn)) {
            getView().showConfirm(ResManager.loadKDString("变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。", "PmmProdChangeManageEdit_0", "scm-pmm-formplugin", new Object[0]),
                    MessageBoxOptions.OK
                    , null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The page opens only after a successful confirm; a failed confirm leaves the form as it
        // is.
        if ("confirm".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Map<String, Object> paramMap = new HashMap<>(8);
            List<Long> prodChgIds = new ArrayList<>(8);
            prodChgIds.add((Long) this.getModel().getValue("id"));
            paramMap.put("prodChgIds", prodChgIds);
            paramMap.put("origin", "pmm");
            // The callback id must match the one checked in closedCallBack; otherwise the dialog's
            // result would be ignored.
            OpenFormUtil.openDynamicPage(getView(), "pbd_goodschgcfm", ShowType.Modal, paramMap, new CloseCallBack(this, "callbackid"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            Map<String, String> paramMap = (Map<String, String>) closedCallBackEvent.getReturnData();
            // A null return means the page was closed without data. No agree or disagree operation
            // runs in that case, but the refresh below still does.
            if (paramMap != null && "confirm".equals(paramMap.get("opKey"))) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("opinion", paramMap.get("opinion"));
                // Only "B" leads to agree. Any other value, including a missing result, runs
                // disagree. The opinion text is passed along either way as an operation variable.
                if ("B".equals(paramMap.get("result"))) {
                    getView().invokeOperation("cfmagree", operateOption);
                } else {
                    getView().invokeOperation("cfmdisagree", operateOption);
                }
            }
            // The refresh runs after every close of this dialog, so the buttons and status shown
            // reflect whatever operation just ran.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        // The field name is compared without regard to case; other lookup fields keep their
        // default list.
        if ("org".equalsIgnoreCase(fieldKey)) {
            setOrgFilter(showParameter);
        }
    }

    private void setOrgFilter(ListShowParameter showParameter) {
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()), null, "pmm_prodchange_manage", "47156aff000000ac");
        // The existing filters are cleared first, so the list shows exactly the permitted
        // organizations instead of combining them with earlier conditions.
        showParameter.getListFilterParameter().getQFilters().clear();
        // 设置有权限组织的过滤条件
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs()));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the change check lets the form close without prompting about unsaved edits.
        e.setCheckDataChange(Boolean.FALSE);
    }

}
