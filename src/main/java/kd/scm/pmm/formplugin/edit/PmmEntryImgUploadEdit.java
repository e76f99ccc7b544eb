/*
 * Handles a base-data form with three colour text fields (font_color, desc_color, tag_color).
 * Clicking any of them opens a modal pbd_color_picker form, and its close callback, keyed by the
 * field's name, writes the picked value back into that same field. Before save or submit, every
 * entry row's url is trimmed. A change to "range" copies the new value into "limit".
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;

public class PmmEntryImgUploadEdit extends AbstractBasePlugIn {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TextEdit fontColorEdit = this.getControl("font_color");
		// Each listener is added only when the control exists on the form, so a layout without
		// some colour fields does not fail.
		if(fontColorEdit != null){
			fontColorEdit.addClickListener(this);
		}
		TextEdit descColorEdit = this.getControl("desc_color");
		if(descColorEdit != null){
			descColorEdit.addClickListener(this);
		}
		TextEdit tagColorEdit = this.getControl("tag_color");
		if(tagColorEdit != null){
			tagColorEdit.addClickListener(this);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (evt.getSource() instanceof TextEdit) {
			String key = ((TextEdit) evt.getSource()).getKey();
			if ("font_color".equals(key) || "desc_color".equals(key) || "tag_color".equals(key)) {
				FormShowParameter fsp = new FormShowParameter();
				fsp.setFormId("pbd_color_picker");
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				// The field key is used as the callback action id, so closedCallBack can write the
				// picked colour straight into the field it came from.
				fsp.setCloseCallBack(new CloseCallBack(this, key));
				this.getView().showForm(fsp);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("font_color".equals(closedCallBackEvent.getActionId()) || "desc_color".equals(closedCallBackEvent.getActionId())
				|| "tag_color".equals(closedCallBackEvent.getActionId())) {
			Object returnData = closedCallBackEvent.getReturnData();
			// An empty return, such as closing the picker without choosing, leaves the field's
			// current value in place.
			if (!ObjectUtils.isEmpty(returnData)) {
				this.getModel().setValue(closedCallBackEvent.getActionId(), returnData);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();

		if ("save".equals(operateKey) || "submit".equals(operateKey)) {

			// Trimming runs before the operation executes, so the trimmed urls are the ones saved.
			// Blank urls are left untouched.
			int count = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < count; i++) {
				String url = (String)this.getModel().getValue("url", i);
				if (StringUtils.isNotBlank(url)) {
					this.getModel().setValue("url", StringUtils.trim(url), i);
				}
            }
		}

	}

	public void propertyChanged(PropertyChangedArgs e) {
		if ("range".equals(e.getProperty().getName())) {
			// Only the first entry of the change set is read, and its new value becomes the
			// "limit" value.
			this.getModel().setValue("limit", e.getChangeSet()[0].getNewValue());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

	}
}
