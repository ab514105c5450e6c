/*
 * Plain data holder for one message-center entry: display text, popup buttons with their labels
 * and intents, flags, a date, a uuid and five free data slots, with no behaviour of its own.
 */
package com.syvaria.message.model;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Map;

/** One stored message of the message center, as read from a row of its provider. */
public class Message {
    public int _id;
    public String sub_type;
    public String pkgName;
    public String title;
    public String desc;
    public Bitmap icon;
    public MessageCenterModel.TITLE_BG_TYPE titleBgType;
    public String body;
    public String ttsContent;
    public MessageCenterModel.SHOWTYPE dialogBtnType;
    public String knowBtnTxt;
    public String closeBtnTxt;
    public String replyBtnTxt;
    public String goBtnTxt;
    /**
     * Go and reply each carry an Intent plus a separate map of string extras; nothing here merges
     * the map into the intent.
     */
    public Intent goBtnIntent;
    public Map<String, String> goBtnExtraMap;
    public Intent replyIntent;
    public Map<String, String> replyExtraMap;
    public long delayTime;
    public boolean isRead;
    public boolean isShowInList;
    public boolean isShowDialogIfAppAliving;
    public long date;
    public String uuid;
    public String data1;
    public String data2;
    public String data3;
    public String data4;
    public String data5;
}
