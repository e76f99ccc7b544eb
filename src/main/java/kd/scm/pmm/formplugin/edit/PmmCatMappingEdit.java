/*
 * Declares the F7 hook for the category mapping edit page, but the hook is empty, so lookups open
 * unchanged.
 */
package kd.scm.pmm.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 *  商品分类mapping编辑页面表单插件
 *
 */
public class PmmCatMappingEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    public PmmCatMappingEdit() {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

}
