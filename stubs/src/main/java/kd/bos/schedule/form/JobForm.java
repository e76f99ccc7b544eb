// Stand-in for the host platform: dispatches a job with a progress form; when the job ends its caller hears the result.
package kd.bos.schedule.form;

import host.Schedule;
import kd.bos.form.IFormView;

public class JobForm {
    public static String dispatch(JobFormInfo info, IFormView view) {
        return Schedule.dispatch(info.getJobInfo(), info.getCloseCallBack() == null ? null : new Object[]{view, info});
    }
}
