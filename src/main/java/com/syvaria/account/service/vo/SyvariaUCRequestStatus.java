package com.syvaria.account.service.vo;

/** The outcome of the local steps of a request (SyvariaUCManager.UCRequestStatus codes). */
public class SyvariaUCRequestStatus {
    private int requestStatus;

    public int getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(int requestStatus) {
        this.requestStatus = requestStatus;
    }
}
