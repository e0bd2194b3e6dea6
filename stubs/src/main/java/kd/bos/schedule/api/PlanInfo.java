// Stand-in for the Cosmic host's PlanInfo: when a scheduled job runs.
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {

    private String jobId;
    private String number;
    private String name;
    private RepeatModeEnum repeatMode;
    private boolean enable;
    private Calendar startTime;
    private Calendar endTime;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }


    public void setNumber(String number) {
        this.number = number;
    }


    public void setName(String name) {
        this.name = name;
    }


    public void setRepeatMode(RepeatModeEnum repeatMode) {
        this.repeatMode = repeatMode;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }


    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }
}
