package com.syvaria.account.service.vo;

/** The OAuth code granted by the account service. */
public class SyvariaUCOAuthCodeInfo extends SyvariaUCRequestResult {
    private String oAuthCode;

    public void setOAuthCode(String oAuthCode) {
        this.oAuthCode = oAuthCode;
    }
}
