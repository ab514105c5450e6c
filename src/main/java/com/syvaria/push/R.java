package com.syvaria.push;

public final class R {
	public static final class id {
		public static final int getui_bigview_expanded = 2131624250;
		public static final int getui_bigview_banner = 2131624251;
		public static final int getui_notification_headsup = 2131624252;
		public static final int getui_headsup_banner = 2131624253;
		public static final int getui_icon_headsup = 2131624255;
		public static final int getui_title_headsup = 2131624256;
		public static final int getui_time_headsup = 2131624257;
		public static final int getui_message_headsup = 2131624258;
		public static final int getui_big_imageView_headsup = 2131624259;
		public static final int getui_big_text_headsup = 2131624260;
		public static final int getui_big_default_Content = 2131624261;
		public static final int getui_big_imageView_headsup2 = 2131624254;
		public static final int getui_big_defaultView = 2131624262;
		public static final int getui_big_notification_icon = 2131624263;
		public static final int getui_big_notification_date = 2131624264;
		public static final int getui_big_notification_icon2 = 2131624265;
		public static final int getui_big_notification = 2131624266;
		public static final int getui_big_notification_title = 2131624267;
		public static final int getui_big_notification_title_center = 2131624268;
		public static final int getui_big_notification_content = 2131624269;
		public static final int getui_big_bigview_defaultView = 2131624270;
		public static final int getui_big_bigtext_defaultView = 2131624271;
		public static final int getui_notification_bg = 2131624236;
		public static final int getui_notification_icon = 2131624237;
		public static final int getui_notification_date = 2131624238;
		public static final int getui_notification_icon2 = 2131624239;
		public static final int getui_notification_style1 = 2131624240;
		public static final int getui_notification_style1_title = 2131624241;
		public static final int getui_notification_style1_content = 2131624242;
		public static final int getui_notification__style2_title = 2131624244;
		public static final int getui_notification_style2 = 2131624243;
		public static final int getui_notification_style3 = 2131624245;
		public static final int getui_notification_style3_content = 2131624246;
		public static final int getui_notification_style4 = 2131624247;
		public static final int getui_notification_download_content = 2131624248;
		public static final int getui_notification_download_progressbar = 2131624249;
	}
	public static final class drawable {
		public static final int push = 2130838059;
	}
	public static final class layout {
		public static final int getui_notification = 2130903079;
	}
}
