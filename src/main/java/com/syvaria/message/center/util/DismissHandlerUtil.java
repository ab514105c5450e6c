/*
 * Chooses a dismiss handler by the message's package name, one for each of two hard-coded
 * packages, and forwards the click type and message to it. Any other package is silently ignored,
 * and msg must not be null.
 */
package com.syvaria.message.center.util;

import android.content.Context;

import com.syvaria.message.dismisshandler.CLICKTYPE;
import com.syvaria.message.dismisshandler.DismissHandler;
import com.syvaria.message.dismisshandler.SmsDismissHandler;
import com.syvaria.message.dismisshandler.WeChatDismissHandler;
import com.syvaria.message.model.Message;

public class DismissHandlerUtil {
    public static void dismiss(Context context,CLICKTYPE type, Message msg) {
        DismissHandler handler = null;
        if("com.tencent.mm".equals(msg.pkgName)) {
            handler = new WeChatDismissHandler(context);
        } else if("com.syvaria.smsdialog".equals(msg.pkgName)) {
            handler = new SmsDismissHandler(context);
        }
        if(handler != null) {
            handler.dismiss(type, msg);
        }
    }
}
