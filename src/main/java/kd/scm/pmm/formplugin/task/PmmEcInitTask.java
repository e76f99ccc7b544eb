/*
 * Runs the e-commerce initialization as a scheduled background task. It reads EcInitializeArgs
 * from the task parameters and starts PmmEcInitServiceHelper.doEcInitialize on a pooled thread. It
 * then polls the pmm_initresult record with the args' result id and reports that record's progress
 * to the task framework. When the record's status becomes success or fail, it sends the result id
 * as custom data and ends.
 */
package kd.scm.pmm.formplugin.task;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.servicehelper.PmmEcInitServiceHelper;

/**
 * 电商初始化后台任务执行后续步骤
 *
 */
public class PmmEcInitTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PmmEcInitTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        log.info("kd.scm.pmm.formplugin.PmmEcInitTask execute start ---------");

        // The args arrive as JSON under the "EcInitializeArgs" key, and their result id names the
        // pmm_initresult row that the polling below reads.
        EcInitializeArgs args = SerializationUtils.fromJsonString(Parser.toString(map.get("EcInitializeArgs")), EcInitializeArgs.class);

        // 采用新线程执行初始化，当前线程轮询初始化结果并反馈进度
        ThreadPools.executeOnce("http-request-pool-PmmEcInitServiceHelper-PmmEcInitServiceHelper", () -> {
            PmmEcInitServiceHelper.doEcInitialize(args);
        });

        Long ecResultId = args.getEcInitResultId();
        QFilter filter = new QFilter("id", QCP.equals, ecResultId);
        // The poll interval is in seconds. Once cycleTimes passes 60 with the status still
        // "doing", it becomes 10, so polls 0 to 61 run about one second apart.
        int waitTime = 1;
        int cycleTimes = 0;
        try {
            while (true) {
                Thread.sleep(waitTime * 1000);
                // If the row is not found yet, the loop sleeps again without reporting progress or
                // counting the cycle.
                DynamicObject result = QueryServiceHelper.queryOne("pmm_initresult", "progress,status", new QFilter[] {filter});
                if (null != result) {
                    String status = result.getString("status");
                    if (TaskStatusEnum.TASK_SUCCESS.getValue().equals(status) ||
                            TaskStatusEnum.TASK_FAIL.getValue().equals(status)) {
                        Map<String, Object> data = new HashMap<>(4);
                        // The result id goes out under the same "ecInitResultId" key that
                        // PmmEcInitTaskClick.complete reads from the task data.
                        data.put("ecInitResultId", ecResultId);
                        feedbackCustomdata(data);
                        break;
                    }
                    if (cycleTimes > 60 && TaskStatusEnum.TASK_DOING.getValue().equals(status)) {
                        waitTime = 10;
                    }
                    Map<String, Object> customData = new HashMap<>(4);
                    customData.put("ecInitResultId", ecResultId);
                    // The label has the platform name from the "platform" parameter and then the
                    // poll count; on the fourth found poll it ends in 3.
                    String name = MessageFormat.format(ResManager.loadKDString("{0}初始化运行中,监控次数：", "PmmEcInitTask_0", "scm-pmm-formplugin"),
                            EcPlatformEnum.fromVal(Parser.toString(map.get("platform"))).getName());
                    feedbackProgress(result.getInt("progress"), name + cycleTimes, customData);
                    cycleTimes++;
                }
            }
        } catch (Exception e) {
            // Any failure in the loop is rethrown as a KDBizException with the stack trace
            // appended, including an interrupted sleep or an unknown platform value.
            String msg = ResManager.loadKDString("更新商品异常，异常原因：", "PmmEcInitTask_1", "scm-pmm-formplugin");
            throw new KDBizException(msg + ExceptionUtil.getStackTrace(e));
        }
        log.info("kd.scm.pmm.formplugin.PmmEcInitTask execute end ---------");
    }
}
