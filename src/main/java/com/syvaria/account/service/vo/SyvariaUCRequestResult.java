package com.syvaria.account.service.vo;

/** A request status plus the server's own status and message. */
public class SyvariaUCRequestResult extends SyvariaUCRequestStatus {
    private int responseStatus;
    private String errorInfo;

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
