/*
 * Shows a read-only preview of a product comment record and routes its abandon operation to a
 * separate page. After data binding, the entry rows are converted into comment detail objects,
 * with one picture entry appended, and label objects. Both lists are serialized to JSON and passed
 * to pbd_prodcomment, which is embedded in the "commentcontainer" control. The "abandon" operation
 * opens pbd_commentabandon as a modal with the bill id. Closing it with action id "callbackid"
 * refreshes this page.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.malcore.domain.ProdCommentContentDetail;
import kd.scm.malcore.domain.ProdCommentLabel;
import kd.scm.malcore.enums.ProdCommentTypeEnum;

/**
 * 评语列表编辑
 */
public final class PmmCommentManageEdit extends AbstractBillPlugIn implements UploadListener {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showCommentView();
    }

    /**
     * 显示评语预览加载预览界面
     */
    private void showCommentView(){
        // Both lists are rebuilt from the current model on every bind, so the preview always
        // reflects the loaded record.
        List<ProdCommentContentDetail> commentDetails=getCommentDetail();
        List<ProdCommentLabel> prodCommentLabels=getProdCommentLabels();

        FormShowParameter fsp = new FormShowParameter();
        //评语视图
        fsp.setFormId("pbd_prodcomment");
        //给评语视图页面传参，有些参数为了去掉一些按钮，有些是为了展示效果
        fsp.setCustomParam("openStyle","view");
        // Custom parameters carry the domain objects as JSON strings, and the preview form reads
        // them back under these keys.
        fsp.setCustomParam("commentDetails",SerializationUtils.toJsonString(commentDetails));
        fsp.setCustomParam("prodCommentLabels",SerializationUtils.toJsonString(prodCommentLabels));
        // The preview is rendered inside this page's commentcontainer control rather than in a new
        // window.
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("commentcontainer");

        this.getView().showForm(fsp);
    }

    /**
     * 获取评论内容
     * @return
     */
    private List<ProdCommentContentDetail> getCommentDetail(){
        //获取商家评价明细项
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Each entry row becomes one detail carrying its id, title, module type number and raw
        // content.
        List<ProdCommentContentDetail> prodCommentContentDetails=new ArrayList<>(entryEntity.size());
        //将动态对象集合转换成领域模型对象
        for(DynamicObject entry:entryEntity){
            ProdCommentContentDetail prodCommentContentDetail=new ProdCommentContentDetail();
            prodCommentContentDetail.setId(entry.getLong("id"));
            // commenttitle is a multi-language value, and only its default-language text is passed
            // on.
            prodCommentContentDetail.setCommentTitle((String) ((ILocaleString) entry.get("commenttitle")).getDefaultItem());
            prodCommentContentDetail.setModuleType(entry.getDynamicObject("moduletype").getString("number"));
            prodCommentContentDetail.setValue(entry.getString("content"));
            prodCommentContentDetails.add(prodCommentContentDetail);
        }
        //增加图片路径传值
        ProdCommentContentDetail prodCommentContentDetail=new ProdCommentContentDetail();
        String pictureUrl=(String) this.getModel().getValue("pictureurl_tag");
        // A picture detail is always appended last and uses the bill's own id, so three entry rows
        // yield four details. Its value is whatever pictureurl_tag holds, including null.
        prodCommentContentDetail.setId((Long)this.getModel().getValue("id"));
        prodCommentContentDetail.setModuleType(ProdCommentTypeEnum.PICTURE.getVal());
        prodCommentContentDetail.setValue(pictureUrl);
        prodCommentContentDetails.add(prodCommentContentDetail);
        return prodCommentContentDetails;
    }

    /**
     * Label entries store the label id as text in content. Each one must parse as a long, because
     * Long.valueOf is applied to it.
     */
    private List<ProdCommentLabel> getProdCommentLabels(){
        //获取商家评价明细项
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        //获取标签模块类型
        List<Long> labelIds=entryEntity.stream()
                .filter(k->ProdCommentTypeEnum.LABEL.getVal().equals(k.getDynamicObject("moduletype").getString("number")))
                .map(k->Long.valueOf(k.getString("content")))
                .collect(Collectors.toList());
        List<ProdCommentLabel> prodCommentLabels=new ArrayList<>(labelIds.size());
        // Labels are loaded from pmm_commentlabel with an "in" filter and ordered by id, not by
        // entry order. For example, contents "12" and "5" produce labels 5 and then 12.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getPluginName(), "pmm_commentlabel",
                "id,name,labeltype", new QFilter[] { new QFilter("id", "in",labelIds)},
                "id")) {
            dataSet.forEach(row -> {
                ProdCommentLabel prodCommentLabel=new ProdCommentLabel();
                prodCommentLabel.setId(row.getLong("id"));
                prodCommentLabel.setName(row.getString("name"));
                prodCommentLabel.setLabelType(row.getString("labeltype"));
                prodCommentLabels.add(prodCommentLabel);
            });
        }
        return prodCommentLabels;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        //作废操作 ，需跳到评论作废界面
        if ("abandon".equals(operateKey)) {
            // The operation is not cancelled here; the abandon page is opened alongside it,
            // holding a one-element list with this bill's id.
            Map<String,Object> paramMap=new HashMap<>(8);
            List<Long> billIds=new ArrayList<>(8);
            billIds.add((Long)this.getModel().getValue("id"));
            paramMap.put("billIds",billIds);
            // The close callback action id "callbackid" must match the check in closedCallBack for
            // the refresh to happen.
            OpenFormUtil.openDynamicPage(this.getView(), "pbd_commentabandon", ShowType.Modal, paramMap,new CloseCallBack(this, "callbackid"));

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Closing any other child form with a different action id does not trigger a refresh.
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            //完成作废成功，需刷新当前界面
            this.getView().invokeOperation("refresh");
        }
    }
}
