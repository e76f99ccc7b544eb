/*
 * Runs a progress page for a background e-commerce initialization job. On the first progress tick
 * it builds a realtime job from the form's custom parameters and dispatches it. Later ticks poll
 * the scheduler for that task and show the step results read from its linked pmm_initresult
 * record. Page state lives in the page cache: the task id, the started, finished and suspended
 * flags, and the serialized job form info. The task id is also copied into the custom parameters.
 * Cancel stops the task and sets a per-tenant suspend marker in the shared app cache, while back
 * can, after confirmation, hand the running task to a background monitor.
 */
package kd.scm.pmm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;
import kd.scm.pmm.common.enums.TaskStatusEnum;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 电商初始化任务正在执行页面
 *
 */
public class PmmEcInitTaskRunningEdit extends AbstractFormPlugin implements ProgresssListener {

	/**
	 * Shared "scm" application cache. The suspend marker written here is keyed by tenant id, so it
	 * is not limited to this page.
	 */
	private static final IAppCache redisBdCache = AppCache.get("scm");

	/**
	 * Checked before the back button asks to move the task to the background; while it is false
	 * the confirmation can appear.
	 */
	private boolean canClose = false;

	@Override
	public void registerListener(EventObject e) {
		// The progress listener makes each bar tick call onProgress. The click listeners route
		// btnback and btncancel through beforeClick.
		super.registerListener(e);
		ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
		progressBar.addProgressListener(this);
		this.addClickListeners(new String[] { "btnback", "btncancel" });
	}

	@Override
	public void onProgress(ProgressEvent e) {
		String taskId = getTaskId();
		// The started flag is read before it is set, so only the first tick with no task id
		// dispatches. A tick that is started but still has no task id (dispatch was skipped for
		// bad parameters) does nothing.
		boolean start = isStart();
		this.setStart(true);
		if (!start && StringUtils.isBlank(taskId)) {
			// 未开始
			this.dispatchTask();
		} else if (!StringUtils.isBlank(taskId)) {
			// 进度查询
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			// An ended task goes to complete, which needs two ticks to finish the page.
			if (taskInfo.isTaskEnd()){
				// 任务完成
				this.complete(taskInfo, e);
			} else {
				// 进度百分比,执行中不可取到100%
				int progress = taskInfo.getProgress();
				// While running, progress is capped, so a scheduler value of 100 still shows 99;
				// only complete shows 100.
				if (progress >= 100) progress = 99;
				e.setProgress(progress);
				// The result id comes from the task data, or from EcInitializeArgs in the custom
				// parameters when the task carries none.
				Map<String, Object> taskData = this.getTaskCustData(taskInfo);
				Long resultId = Parser.toLong(taskData.get("ecInitResultId"));
				showRunningDetails(resultId);
			}
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		String controlKey = ((Control) evt.getSource()).getKey();
		if ("btncancel".equals(controlKey)) {
			// Once suspended, the back-button condition below fails and that click is cancelled.
			setSuspending(true);// 单据中断，后续中无法执行
			// The key is the tenant id plus a fixed suffix, so the marker applies per tenant.
			redisBdCache.put(RequestContext.get().getTenantId()+"_"+"isSuspending", "true");

			ScheduleServiceHelper.stopTask(this.getTaskId());// 任务停止
			this.stopBar();
		}
		if ("btnback".equals(controlKey)) {
			// Leaving is allowed only after the task has started and while it is not cancelled;
			// before start or after cancel, the click is cancelled.
			if (isStart() && !isSuspending()) {
				// 非未开始，和非中断时
				if (!canClose && !isFinished() && StringUtils.isNotBlank(this.getTaskId())) {
					this.getView().showConfirm(ResManager.loadKDString("您确认要把电商初始化转为后台执行？",
							"PmmEcInitTaskRunningEdit_0", "scm-pmm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
					this.stopBar();
					evt.setCancel(true);
				}
			}else {
				evt.setCancel(true);
			}
		}
	}

	/**
	 * Returns silently when the result record does not exist. Entries are scanned in order: each
	 * success adds one to doneStep, and the first in-progress entry supplies doingStep and ends
	 * the scan, so that entry and later ones are not listed. Example: success, success, doing,
	 * pending gives doneStep 2, totalStep 4, two listed entries and a label of "2/4" plus the
	 * third entry's name. With no entry in progress, doingStep keeps the localized default text.
	 */
	private void showRunningDetails(Long ecInitResultId) {
		if (!QueryServiceHelper.exists("pmm_initresult", ecInitResultId))
			return;
		DynamicObject ecInitResult = BusinessDataServiceHelper.loadSingle(ecInitResultId,
				"pmm_initresult");
		String taskname = ecInitResult.getString("task.name");
		int doneStep = 0; // 完成任务数
		String doingStep = ResManager.loadKDString("执行中", "PmmEcInitTaskRunningEdit_1", "scm-pmm-formplugin",
				new Object[0]);
		DynamicObjectCollection taskRecordEntrys = ecInitResult.getDynamicObjectCollection("entryentity");
		JSONArray taskDetailInfos = new JSONArray();// 执行步骤
		for (DynamicObject entry : taskRecordEntrys) {
			JSONObject taskDetailInfo = new JSONObject();
			taskDetailInfo.accumulate("status", entry.get("substatus")); // 任务状态
			taskDetailInfo.accumulate("name", entry.getString("subtask.name")); // 任务名称
			if (TaskStatusEnum.TASK_SUCCESS.getValue().equals(entry.getString("substatus"))) {
				doneStep++;
			}
			if (TaskStatusEnum.TASK_DOING.getValue().equals(entry.getString("substatus"))) {
				doingStep = entry.getString("subtask.name");
				break;
			}
			taskDetailInfos.add(taskDetailInfo);
		}

		// Same keys as the empty payload from initRunningDetails; taskDetailInfos is sent as a
		// JSON string nested inside the JSON.
		CustomControl taskRunningUI = (CustomControl) this.getView().getControl("tasksteps");
		JSONObject taskRunningUIPara = new JSONObject();
		taskRunningUIPara.accumulate("doneStep", doneStep); // 完成任务数
		taskRunningUIPara.accumulate("totalStep", taskRecordEntrys.size()); // 全部任务数
		taskRunningUIPara.accumulate("doingStep", doingStep); // 正在执行任务
		taskRunningUIPara.accumulate("taskname", taskname); // 任务名称
		taskRunningUIPara.accumulate("taskDetailInfos", taskDetailInfos.toString()); // 任务步骤名称
		taskRunningUI.setData(taskRunningUIPara.toString());

		Label currstep = (Label) this.getView().getControl("currsteplab");
		// Count and step name are joined with no separator.
		currstep.setText(doneStep + "/" + taskRecordEntrys.size() + doingStep);
	}

	private void complete(TaskInfo taskInfo, ProgressEvent e) {
		// The finished flag is read before it is set. The first tick after the task ends shows 99
		// and refreshes the details once more; the next tick shows 100, stops the bar and closes
		// the page.
		boolean isFinished = this.isFinished();
		this.setFinished(true);
		Map<String, Object> taskData = this.getTaskCustData(taskInfo);
		// A FAILED status, matched ignoring case, only stops the bar and leaves the page open.
		if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
			this.stopBar();
		} else {
			if (!isFinished) {
				e.setProgress(99);
				Long resultId = Parser.toLong(taskData.get("ecInitResultId"));
				showRunningDetails(resultId);
			} else {
				e.setProgress(100);
				this.stopBar();
				this.closeForm();
			}

		}
	}

	/**
	 * Shared by normal completion and toBackground; it resets the task's progress page id before
	 * closing the view.
	 */
	private void closeForm() {
		TaskClientProxy.setProgressPageId(this.getTaskId(), "");
		this.getView().close();
	}

	private Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
		// The task's data JSON wins. When it is blank, a map holding only ecInitResultId is built
		// from EcInitializeArgs and written onto this TaskInfo. Without those arguments an empty
		// map is returned, so the result id parses from null.
		String strData = taskInfo.getData();
		if (StringUtils.isBlank(strData)) {
			// 从自定义参数里取并赋值
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			if (!CollectionUtils.isEmpty(params) && null != params.get("EcInitializeArgs")) {
				EcInitializeArgs args = SerializationUtils.fromJsonString(
						Parser.toString(params.get("EcInitializeArgs")), EcInitializeArgs.class);
				Map<String, Object> taskCustData = new HashMap<String, Object>();
				taskCustData.put("ecInitResultId", args.getEcInitResultId());
				taskInfo.setData(SerializationUtils.toJsonString(taskCustData));
				return taskCustData;
			} else {
				return new HashMap<>();
			}

		} else {
			Map<String, Object> data = SerializationUtils.fromJsonString(strData, Map.class);
			return data;
		}
	}

	private boolean isFinished() {
		// Missing or blank cache values read as false; isStart and isSuspending follow the same
		// rule.
		String finished = this.getPageCache().get("isfinished");
		return StringUtils.isBlank(finished) ? false : Boolean.parseBoolean(finished);
	}

	private void setFinished(boolean finished) {
		this.getPageCache().put("isfinished", String.valueOf(finished));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// If the page is reopened with an existing task id, the bar starts at that task's
		// progress, capped at 99. The step control is always reset to empty values.
		this.startBar();
		String taskId = this.getTaskId();
		if (StringUtils.isNotBlank(taskId)) {
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			int progress = taskInfo.getProgress();
			if (progress >= 100) progress = 99;
			ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
			bar.setPercent(progress);
		}
		this.initRunningDetails();
	}

	private void initRunningDetails() {
		CustomControl taskRunningUI = (CustomControl) this.getView().getControl("tasksteps");

		JSONObject taskRunningUIPara = new JSONObject();
		taskRunningUIPara.accumulate("doneStep", ""); // 完成任务数
		taskRunningUIPara.accumulate("totalStep", ""); // 全部任务数
		taskRunningUIPara.accumulate("doingStep", ""); // 正在执行任务
		taskRunningUIPara.accumulate("taskname", ""); // 任务名称
		taskRunningUIPara.accumulate("taskDetailInfos", ""); // 任务步骤名称
		taskRunningUI.setData(taskRunningUIPara);
	}

	private void dispatchTask() {
		// 准备参数
		JobFormInfo jobFormInfo = this.buildJobFormInfo();
		// Null means the parameter check failed and a tip was shown, so nothing is dispatched. The
		// stored task id drives later ticks, and toBackground reads the stored job info.
		if (jobFormInfo != null) {
			String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
			this.putTaskId(taskId);
			this.putJobFormInfo(jobFormInfo);
		}
	}

	private void putJobFormInfo(JobFormInfo jobFormInfo) {
		// Null clears the cached job info.
		if (jobFormInfo == null) {
			this.getPageCache().remove("ecinit_jobforminfo");
		} else {
			String jobFormInfoJson = SerializationUtils.toJsonString(jobFormInfo);
			this.getPageCache().put("ecinit_jobforminfo", jobFormInfoJson);
		}
	}

	/**
	 * 组织执行页面参数
	 */
	private JobFormInfo buildJobFormInfo() {
		// checkCustParams also rewrites EcInitializeArgs with a page id, so it must run before the
		// custom parameters are copied into the job below.
		if (!this.checkCustParams())
			return null;
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		JobInfo jobInfo = new JobInfo();
		// The job name is a localized pattern filled with the platform name looked up from the
		// "platform" parameter.
		jobInfo.setName(String.format(
				ResManager.loadKDString("%s初始化", "PmmEcInitTaskRunningEdit_2", "scm-pmm-formplugin", new Object[0]),
				EcPlatformEnum.fromVal(Parser.toString(params.get("platform"))).getName()));
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByLang(Lang.get());
		String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
		jobInfo.setAppId(routeAppId);
		jobInfo.setTaskClassname("kd.scm.pmm.formplugin.task.PmmEcInitTask");
		// Every custom parameter, including the rewritten EcInitializeArgs, becomes a job
		// parameter.
		jobInfo.setParams(this.getView().getFormShowParameter().getCustomParams());
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
		jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
		jobFormInfo.setClickClassName("kd.scm.pmm.formplugin.task.PmmEcInitTaskClick");
		return jobFormInfo;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
		super.confirmCallBack(messageboxclosedevent);
		// Yes hands the task to the background; any other result restarts the bar that beforeClick
		// paused.
		if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
			this.toBackground();
		} else {
			ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
			bar.start();
		}
	}

	private void toBackground() {
		// The page closes before the task id is read. A task the client proxy already tracks is
		// not registered again. Otherwise it is registered with the stored job form info and
		// watched by a one-off monitor thread.
		this.closeForm();
		String taskId = this.getTaskId();
		if (StringUtils.isBlank(taskId))
			return;
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		if (!TaskClientProxy.isExistTask(taskId)) {
			JobFormInfo jobFormInfo = this.getJobFormInfo();
			TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
			BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo,
					taskId);
			ThreadPools.executeOnce("task-background-monitor", subscriber);
		}
	}

	private JobFormInfo getJobFormInfo() {
		String jobFormInfoJson = null;
		// A job form info passed in the custom parameters takes precedence over the page cache;
		// when neither holds a value, null is returned.
		if (this.getView().getFormShowParameter().getCustomParams()
				.containsKey("ecinit_jobforminfo")) {
			jobFormInfoJson = (String) this.getView().getFormShowParameter()
					.getCustomParam("ecinit_jobforminfo");
		} else {
			jobFormInfoJson = this.getPageCache().get("ecinit_jobforminfo");
		}
		return StringUtils.isBlank(jobFormInfoJson) ? null
				: SerializationUtils.fromJsonString(jobFormInfoJson, JobFormInfo.class);
	}

	@SuppressWarnings("unchecked")
	private boolean checkCustParams() {
		// Missing arguments show a tip and stop dispatch. A blank page id is filled with this
		// page's id, and the arguments are re-serialized into the custom parameters so the job
		// receives the updated value.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (CollectionUtils.isEmpty(params) || null == params.get("EcInitializeArgs")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("电商初始化参数异常，请联系管理员。",
							"PmmEcInitTaskRunningEdit_3", "scm-pmm-formplugin", new Object[0]));
			return false;
		}

		EcInitializeArgs args = SerializationUtils.fromJsonString(
				Parser.toString(params.get("EcInitializeArgs")), EcInitializeArgs.class);
		if (StringUtils.isBlank(args.getPageId()))
			args.setPageId(this.getView().getPageId());// 此PageId
		this.getView().getFormShowParameter().getCustomParams().put("EcInitializeArgs",
				SerializationUtils.toJsonString(args));
		return true;
	}

	private void startBar() {
		ProgressBar bar = this.getView().getControl("progressbarap");
		bar.start();
	}

	private String getTaskId() {
		// The custom parameter wins over the page cache. A page opened with ecinit_taskid
		// therefore attaches to that task, and onProgress skips dispatch.
		return this.getView().getFormShowParameter().getCustomParams()
				.containsKey("ecinit_taskid")
						? (String) this.getView().getFormShowParameter()
								.getCustomParam("ecinit_taskid")
						: this.getPageCache().get("ecinit_taskid");
	}

	private void putTaskId(String taskId) {
		// Writing both stores keeps them equal after dispatch.
		this.getPageCache().put("ecinit_taskid", taskId);
		this.getView().getFormShowParameter().getCustomParams().put("ecinit_taskid", taskId);
	}

	private void setStart(boolean start) {
		this.getPageCache().put("isstart", String.valueOf(start));
	}

	private boolean isStart() {
		String start = this.getPageCache().get("isstart");
		return StringUtils.isBlank(start) ? false : Boolean.parseBoolean(start);
	}

	private void setSuspending(boolean suspending) {
		this.getPageCache().put("pmm_initresult", String.valueOf(suspending));
	}

	private boolean isSuspending() {
		String suspending = this.getPageCache().get("pmm_initresult");
		return StringUtils.isBlank(suspending) ? false : Boolean.parseBoolean(suspending);
	}

	private void stopBar() {
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.stop();
	}
}
