package com.syvaria.account.service.vo;

/** The member-service period and the server's time, in the server's units. */
public class SyvariaUCMemberSerivceInfo extends SyvariaUCRequestResult {
    private long startTime;
    private long endTime;
    private long now;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setNow(long now) {
        this.now = now;
    }
}
