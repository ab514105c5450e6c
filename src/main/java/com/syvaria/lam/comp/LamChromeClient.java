/*
 * Cordova chrome client subclass that only forwards its constructors to the parent and adds no
 * behavior of its own.
 */
package com.syvaria.lam.comp;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class LamChromeClient extends CordovaChromeClient {

    @Deprecated
    public LamChromeClient(CordovaInterface cordova) {
        super(cordova);
    }

    public LamChromeClient(CordovaInterface ctx, CordovaWebView app) {
        super(ctx, app);
    }

}
