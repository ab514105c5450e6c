package com.syvaria.account.service.vo;

/** Whether a user is logged in to the account service. */
public class SyvariaUCLoginStatus extends SyvariaUCRequestStatus {
    private boolean login;

    public void setLogin(boolean login) {
        this.login = login;
    }
}
