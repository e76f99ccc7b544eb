// Stand-in for the host platform: a job together with how its progress form shows and whom it calls back.
package kd.bos.schedule.form;

import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private JobInfo jobInfo;
    private String caption;
    private String parentPageId;
    private String rootPageId;
    private String clickClassName;
    private boolean canBackground;
    private CloseCallBack closeCallBack;

    public JobFormInfo() {
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public boolean isCanBackground() {
        return canBackground;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    @JSONField(serialize = false, deserialize = false)
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @JSONField(serialize = false, deserialize = false)
    public Map<String, Object> getParams() {
        return jobInfo.getParams();
    }
}
