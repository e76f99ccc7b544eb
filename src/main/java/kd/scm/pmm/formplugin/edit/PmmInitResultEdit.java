/*
 * Shows the state of an initialization task and lets the user act on it. afterBindData switches
 * panels and buttons according to the task status. The retry and manual-pass operations pass the
 * task's primary key to PmmEcInitServiceHelper on a pool thread and then refresh the view. The
 * stop operation only writes a per-tenant flag into the shared "scm" app cache. A grid hyperlink
 * opens a sub-task's handling page, and the viewindex item opens one of two mall home pages chosen
 * by a cached parameter.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.servicehelper.PmmEcInitServiceHelper;

public class PmmInitResultEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    //ec初始化缓存
    private static final IAppCache redisBdCache = AppCache.get("scm");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, hyperLinkClick would never receive clicks from the
        // entryentity grid.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 数据填充后
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //初始化执行任务状态
        String status = this.getModel().getDataEntity().getString("status");

        //初始化中状态
        if (StringUtils.equals(TaskStatusEnum.TASK_DOING.getValue(), status)) {
            // While the task is running, only the partial-progress panel and the stop button are
            // shown.
            this.getView().setVisible(false, "baritemap", "viewindex", "successpanel", "faildpanel", "manualhandle");
            this.getView().setVisible(true, "partsuccesspanel", "stop");
        }
        //初始化失败
        else if (StringUtils.equals(TaskStatusEnum.TASK_FAIL.getValue(), status)) {
            // A failed task shows the failure panel together with the retry bar and manual-pass
            // button.
            this.getView().setVisible(false, "viewindex", "successpanel", "partsuccesspanel", "stop");
            this.getView().setVisible(true, "faildpanel", "baritemap", "manualhandle");
        }
        //初始化成功
        else {
            // Any status other than running or failed, including null, is shown as success.
            this.getView().setVisible(false, "baritemap", "partsuccesspanel", "faildpanel", "stop", "manualhandle");
            this.getView().setVisible(true, "successpanel", "viewindex");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();

        //重试
        if (StringUtils.equals("retry", opKey)) {
            // executeOnce hands the work to a pool thread, so the notification and refresh below
            // run at once and may not yet show the outcome. That is why the message asks the user
            // to refresh again.
            ThreadPools.executeOnce("http-request-pool-PmmEcInitServiceHelper-PmmEcInitServiceHelper", () -> {
                PmmEcInitServiceHelper.retryEcInitialize(Parser.toLong(this.getModel().getDataEntity().getPkValue()));
            });

            this.getView().showSuccessNotification(ResManager.loadKDString("重试成功,请刷新查看进度", "PmmInitResultEdit_0", "scm-pmm-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");

        }
        //手工标过
        if (StringUtils.equals("manualhandle", opKey)) {
            ThreadPools.executeOnce("http-request-pool-PmmEcInitServiceHelper-PmmEcInitServiceHelper", () -> {
                // This follows the same asynchronous pattern as retry, but asks the helper to skip
                // the sub-task that is currently failing.
                PmmEcInitServiceHelper.retryBySkipCurrFailedTask(Parser.toLong(this.getModel().getDataEntity().getPkValue()));
            });

            this.getView().showTipNotification(ResManager.loadKDString("手工标过成功，任务将从当前标记成功的下一条开始执行", "PmmInitResultEdit_2", "scm-pmm-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        }

        //停止
        if (StringUtils.equals("stop", opKey)) {
            // The key becomes "<tenantId>_isSuspending" with the value "true". No thread is
            // stopped by this form; it only sets the flag.
            redisBdCache.put(RequestContext.get().getTenantId() + "_" + "isSuspending", "true");
            this.getView().showSuccessNotification(ResManager.loadKDString("已向后台发送终止指令，请刷新等待运行终止", "PmmInitResultEdit_3", "scm-pmm-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();

        // 商城首页
        if (StringUtils.equals("viewindex", key)) {
            // 采购商城控制开关
            boolean enableMainPage = ParamConfigUtil.getCacheBooleanParamConfig("enableMainPage_v1");
            // The cached parameter only decides which of the two home page paths is appended to
            // the domain context URL.
            if (enableMainPage) {
                this.getView().openUrl(UrlService.getDomainContextUrl() + "/kingdee/scm/mainpage_v1/malmainpage.html#/");
            } else {
                this.getView().openUrl(UrlService.getDomainContextUrl() + "/kingdee/scm/mainpagenew/mainpage.html#/");
            }
        }
    }

    /**
     * 查看处理页面
     *
     * @param args The parameter is a object which field name is the hyperlink.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        IEntryOperate entryOperate = this.getModel();
        int selectRowIndex = args.getRowIndex();
        // Clicks on any other hyperlink field are ignored.
        if (StringUtils.equals("handlepage", args.getFieldName())) {
            String subtaskStatus = entryOperate.getEntryRowEntity("entryentity", selectRowIndex).getString("substatus");
            // A sub-task that has not started has no handling page to show, so only a tip appears.
            if (TaskStatusEnum.TASK_NOSTART.getValue().equals(subtaskStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务未执行", "PmmInitResultEdit_1", "scm-pmm-formplugin", new Object[0]));
                return;
            }

            DynamicObject taskDyo = entryOperate.getEntryRowEntity("entryentity", selectRowIndex).getDynamicObject("subtask");

            // A row with no sub-task, or a sub-task without a handlepage number, returns silently
            // without any message.
            if (null == taskDyo || StringUtils.isBlank(taskDyo.getString("handlepage.number"))) {
                return;
            }

            //跳转子任务的处理页面
            String entity = taskDyo.getString("handlepage.number");
            FormShowParameter param = null;
            // dts_monitor is opened as a dynamic form, and every other handling-page entity is
            // opened as a list form.
            if (StringUtils.equals("dts_monitor", entity)) {
                param = BillFormUtil.assembleShowDynamicFormParam(entity, null, null, ShowType.MainNewTabPage);
            } else {
                param = BillFormUtil.assembleShowListFormParam(entity, null, null, ShowType.MainNewTabPage);
            }
            this.getView().showForm(param);

        }
    }
}
