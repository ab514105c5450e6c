package com.syvaria.message.dismisshandler;

import com.syvaria.message.model.Message;

/** What a sender's messages need done when the popup lets one go. */
public interface DismissHandler {
    void dismiss(CLICKTYPE clickType, Message msg);
}
