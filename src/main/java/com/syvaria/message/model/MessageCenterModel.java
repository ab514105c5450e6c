package com.syvaria.message.model;

import android.net.Uri;

import com.syvaria.message.center.db.ProviderModel;

/** The message center's table URIs and the kinds stored as ordinals in a message row. */
public class MessageCenterModel {
    public static class TableMessage {
        public static final Uri MESSAGE_URI = ProviderModel.Message.MESSAGE_URI;
        public static final Uri MESSAGE_DELETE_ALL_URI = ProviderModel.Message.MESSAGE_DELETE_ALL_URI;
    }

    /** The popup's buttons: "know" alone, or close and reply. */
    public enum SHOWTYPE {
        TYPE_KNOWN_ONLY, TYPE_CLOSE_REPLY
    }

    /** The popup's title background: def_, green_ or blue_title_part_bg. */
    public enum TITLE_BG_TYPE {
        DEFAULT, GREEN, BLUE
    }
}
