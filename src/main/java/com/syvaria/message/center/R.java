package com.syvaria.message.center;

/**
 * 自动生成的R文件
 */
public final class R {

	/**
	 * style资源
	 */
	public static final class style {

		public static final int AppBaseTheme = 0x7f0a0012;

		public static final int AppTheme = 0x7f0a0013;

		public static final int BtnCancelStyle = 0x7f0a0017;

		public static final int BtnKnowStyle = 0x7f0a0018;

		public static final int BtnOkStyle = 0x7f0a0016;

		public static final int BtnStyle = 0x7f0a0015;

		public static final int Component = 0x7f0a0000;

		public static final int Component_AlertDialogCancel = 0x7f0a0007;

		public static final int Component_AlertDialogInfo = 0x7f0a0008;

		public static final int Component_AlertDialogOk = 0x7f0a0006;

		public static final int Component_ChoosePhoneNumberText = 0x7f0a0003;

		public static final int Component_ContactPhoneListView = 0x7f0a0002;

		public static final int Component_InfosDialogBtnFull = 0x7f0a0010;

		public static final int Component_InfosDialogCancel = 0x7f0a000f;

		public static final int Component_InfosDialogItemText = 0x7f0a000d;

		public static final int Component_InfosDialogOk = 0x7f0a000e;

		public static final int Component_SyvariaLoadingText = 0x7f0a000b;

		public static final int Component_SyvariaToastText = 0x7f0a000a;

		public static final int Component_ListviewDefault = 0x7f0a000c;

		public static final int Component_ListviewFlexible = 0x7f0a0011;

		public static final int Component_MenuCancelText = 0x7f0a0004;

		public static final int Component_MenuDialog = 0x7f0a0001;

		public static final int Component_MenuTitleText = 0x7f0a0005;

		public static final int Component_ProgressDialogMessage = 0x7f0a0009;

		public static final int DelBtnStyle = 0x7f0a001e;

		public static final int ListCategoryTitleStyle = 0x7f0a0019;

		public static final int ListItemDateStyle = 0x7f0a001c;

		public static final int ListItemMsgStyle = 0x7f0a001a;

		public static final int MessageListItemStyle = 0x7f0a001b;

		public static final int PopTheme = 0x7f0a0014;

		public static final int SepLineStyle = 0x7f0a001d;
	}

	/**
	 * dimension资源
	 */
	public static final class dimen {

		/**
		 * 本地loading文字字体大小
		 */
		public static final int syvaria_loading_text_size = 0x7f090007;

		/**
		 * 信息对话框列表数据项指定大小属性
		 */
		public static final int syvaria_infos_dialog_item_text_size = 0x7f090008;

		/**
		 * 信息对话框边缘宽度
		 */
		public static final int syvaria_infos_dialog_margin = 0x7f090009;

		/**
		 * 信息对话框列表择外边框宽度
		 */
		public static final int syvaria_infos_dialog_list_padding = 0x7f09000a;
		
		/**
		 * icon
		 */
		public static final int icon_height = 0x7f090045;
		
		public static final int desc_padding = 0x7f090046;
		
		public static final int date_tv_height_padding = 0x7f090047;
		
		public static final int webview_woidth_padding = 0x7f090048;
		
		public static final int left_right_margin = 0x7f090043;
		
		public static final int title_part_height = 0x7f090044;
		
		public static final int sep_line_size = 0x7f090042;
		
		public static final int jj_status_bar_height = 0x7f09001c;

		public static final int jj_status_bar_left_space_width = 0x7f09001d;

		public static final int jj_status_bar_right_space_width = 0x7f09001e;

		public static final int jj_status_bar_icon_icon_space_width = 0x7f09001f;

		public static final int jj_title_bar_height = 0x7f090020;

		public static final int jj_title_bar_title_icon_bottom_padding_height = 0x7f090021;

		public static final int jj_title_bar_icon_left_space_width = 0x7f090022;

		public static final int jj_title_bar_icon_right_space_width = 0x7f090023;

		public static final int jj_tool_bar_normal_height = 0x7f090028;

		public static final int jj_input_box_left_margin_width = 0x7f09002b;

		public static final int jj_input_box_right_margin_width = 0x7f09002c;

		public static final int jj_input_box_top_margin_height = 0x7f09002a;

		public static final int jj_input_box_inner_text_left_padding_width = 0x7f09002d;

		public static final int jj_input_box_inner_text_right_padding_width = 0x7f09002e;

		public static final int jj_input_box_inner_text_top_padding_height = 0x7f09002f;

		public static final int jj_popup_normal_item_height = 0x7f090024;

		public static final int jj_popup_bottom_item_height = 0x7f090025;

		public static final int jj_popup_title_top_space_height = 0x7f090026;

		public static final int jj_popup_title_bottom_space_height = 0x7f090027;

		public static final int jj_single_line_data_display_item_primary_font_size = 0x7f090038;

		public static final int jj_single_line_data_display_item_secondry_font_size = 0x7f090039;

		public static final int jj_toast_inner_text_left_padding_width = 0x7f090030;

		public static final int jj_toast_inner_text_right_padding_width = 0x7f090031;

		public static final int jj_toast_inner_text_top_padding_height = 0x7f090032;

		public static final int jj_toast_inner_text_bottom_padding_height = 0x7f090033;

		public static final int jj_single_line_single_text_item_primary_text_font_size = 0x7f090034;

		public static final int jj_single_line_single_text_item_secondary_text_font_size = 0x7f090035;

		public static final int jj_title_bar_title_font_size = 0x7f09003b;

		public static final int jj_single_line_text_icon_item_text_font_size = 0x7f09003a;

		public static final int jj_title_bar_menu_txt_font_size = 0x7f09003c;

		public static final int jj_popup_item_text_font_size = 0x7f09003d;

		public static final int jj_tool_bar_text_font_size = 0x7f09003e;

		public static final int jj_input_box_text_font_size = 0x7f09003f;

		public static final int jj_toast_text_font_size = 0x7f090040;

		public static final int jj_title_bar_title_icon_top_padding_height = 0x7f090041;

		public static final int jj_common_title_top_height = 0x7f090019;

		public static final int jj_common_title_under_search_height = 0x7f09001a;

		public static final int jj_common_title_under_search_bottom_space = 0x7f09001b;

		public static final int jj_single_line_single_text_item_left_space = 0x7f09000d;

		public static final int jj_single_line_single_text_item_icon_text_space = 0x7f090010;

		public static final int jj_single_line_single_text_item_icon_text_left_margin = 0x7f09000f;

		public static final int jj_single_line_single_text_item_right_space = 0x7f09000e;

		public static final int jj_single_line_double_text_item_top_padding = 0x7f090012;

		public static final int jj_single_line_double_text_item_bottom_padding = 0x7f090013;

		public static final int jj_single_line_double_text_item_icon_text_left_margin = 0x7f090014;

		public static final int jj_single_line_double_text_item_text_space_height = 0x7f090015;

		public static final int jj_single_line_single_text_item_top_padding = 0x7f09000b;

		public static final int jj_single_line_single_text_item_bottom_padding = 0x7f09000c;

		public static final int jj_common_title_font_size = 0x7f090036;

		public static final int jj_single_line_text_icon_item_top_padding = 0x7f090016;

		public static final int jj_single_line_text_icon_item_bottom_padding = 0x7f090017;

		public static final int jj_single_line_text_icon_item_space_height = 0x7f090018;

		public static final int jj_single_line_bottom_marging_height = 0x7f090011;

		public static final int default_font_size = 0x7f090000;

		public static final int list_view_height = 0x7f090006;

		public static final int text_menu_title = 0x7f090002;

		public static final int text_menu_cancel = 0x7f090001;

		public static final int activity_child_gap = 0x7f090003;

		public static final int phone_dial_line_size = 0x7f090005;

		public static final int jj_list_empty_text_font_size = 0x7f090037;

		public static final int activity_list_padding_left = 0x7f090004;

		public static final int jj_input_box_normal_height = 0x7f090029;

		public static final int desc_font_size = 0x7f09004c;

		public static final int btn_font_size = 0x7f09004d;

		public static final int date_font_size = 0x7f09004e;

		public static final int title_font_size = 0x7f09004b;

		public static final int desc_height = 0x7f090049;

		public static final int message_block_webview_height = 0x7f09004a;

		public static final int topbar_height = 0x7f09004f;
	}

	/**
	 * string资源
	 */
	public static final class string {

		public static final int app_name = 0x7f070000;

		/**
		 * 加载中文本
		 */
		public static final int syvaria_text_loading = 0x7f070004;

		/**
		 * 取消按钮文本
		 */
		public static final int syvaria_text_cancel = 0x7f070003;

		public static final int img_des = 0x7f070006;

		public static final int event_report_url = 0x7f070005;

		public static final int title_def = 0x7f070007;

		public static final int btn_know_txt = 0x7f070008;

		public static final int btn_close_txt = 0x7f070009;

		public static final int btn_reply_txt = 0x7f07000a;

		public static final int btn_go_txt = 0x7f07000b;

		public static final int msg_list_title = 0x7f07000d;

		/**
		 *  未读信息总数
		 */
		public static final int unread_msg_count = 0x7f07000c;

		/**
		 *  删除全部
		 */
		public static final int menu_item_delete_all = 0x7f070010;

		/**
		 *  删除勾选
		 */
		public static final int menu_item_delete_choose = 0x7f070011;

		/**
		 *  取消
		 */
		public static final int menu_item_cancel = 0x7f070012;

		/**
		 *  删除全部的确认提示
		 */
		public static final int alert_tip_del_all = 0x7f070013;

		/**
		 *  删除所选信息的确认提示
		 */
		public static final int alert_tip_del_choose = 0x7f070014;

		/**
		 *  确定
		 */
		public static final int alert_btn_ok = 0x7f070015;

		/**
		 *  取消
		 */
		public static final int alert_btn_cancel = 0x7f070016;

		public static final int time_list_year_format = 0x7f070017;

		public static final int time_list_month_format = 0x7f070018;
		
		public static final int time_list_12hour_format = 0x7f070019;
		
		public static final int time_list_24hour_format = 0x7f07001a;
		
		public static final int time_foramt_yesterday = 0x7f07001b;

		public static final int del_btn_title = 0x7f07000e;

		public static final int tip_no_message = 0x7f07000f;
	}

	/**
	 * layout资源
	 */
	public static final class layout {

		public static final int act_message = 0x7f030012;

		public static final int act_msg_list = 0x7f030019;

		public static final int act_popup = 0x7f03001b;

		public static final int activity_main = 0x7f030025;

		public static final int common_list_item = 0x7f030026;

		public static final int item_list_single_line = 0x7f030050;

		public static final int syvaria_inc_item_menu_content = 0x7f03006f;

		public static final int syvaria_item_bottom_menu_dialog = 0x7f030070;

		public static final int syvaria_item_infos_dialog = 0x7f030071;

		public static final int syvaria_item_menu_dialog = 0x7f030072;

		public static final int syvaria_item_top_menu_dialog = 0x7f030073;

		public static final int syvaria_widget_alert_dialog = 0x7f030075;

		public static final int syvaria_widget_big_toast = 0x7f030076;

		public static final int syvaria_widget_infos_dialog = 0x7f030077;

		public static final int syvaria_widget_loading = 0x7f030078;

		public static final int syvaria_widget_menu_dialog = 0x7f030079;

		public static final int layout_title_bar = 0x7f03007c;

		public static final int layout_toast = 0x7f03007d;

		public static final int message_list_item = 0x7f03007e;
	}

	/**
	 * id资源
	 */
	public static final class id {

		public static final int btn_cancel = 0x7f0e0034;

		public static final int btn_close = 0x7f0e00d3;

		public static final int btn_close_reply = 0x7f0e00d2;

		public static final int btn_go = 0x7f0e00a5;

		public static final int btn_know = 0x7f0e00d6;

		public static final int btn_ok = 0x7f0e0035;

		public static final int btn_part = 0x7f0e00d1;

		public static final int btn_reply = 0x7f0e00d5;

		public static final int btn_speak = 0x7f0e00a3;

		public static final int category_title_part = 0x7f0e009f;

		public static final int content_part = 0x7f0e00a2;

		public static final int date = 0x7f0e00a4;

		public static final int del_btn = 0x7f0e00c4;

		public static final int dialog_title = 0x7f0e01eb;

		public static final int dialog_title_layout = 0x7f0e01ea;

		public static final int empty = 0x7f0e00c6;

		public static final int icon = 0x7f0e00ce;

		public static final int iv_loading = 0x7f0e01e7;

		public static final int layout_cancel = 0x7f0e0032;

		public static final int layout_content_view = 0x7f0e01ed;

		public static final int layout_continer = 0x7f0e01e3;

		public static final int layout_devider = 0x7f0e00d4;

		public static final int layout_infos = 0x7f0e01e5;

		public static final int layout_list = 0x7f0e01e4;

		public static final int layout_main = 0x7f0e01e6;

		public static final int layout_space = 0x7f0e01e8;

		public static final int list = 0x7f0e00c5;

		public static final int listview_menu = 0x7f0e01ec;

		public static final int menu_btn = 0x7f0e01f1;

		public static final int message_block = 0x7f0e00a0;

		public static final int msg = 0x7f0e012a;

		public static final int msg_count = 0x7f0e00d0;

		public static final int select_btn = 0x7f0e01f2;

		public static final int space_view = 0x7f0e012b;

		public static final int sub = 0x7f0e0193;

		public static final int text_alert_info = 0x7f0e01e1;

		public static final int text_part = 0x7f0e0191;

		public static final int text_title = 0x7f0e0031;

		public static final int text_toast_content = 0x7f0e01e2;

		public static final int title = 0x7f0e00cf;

		public static final int title_bar_txt = 0x7f0e01f0;

		public static final int title_content_part = 0x7f0e01e0;

		public static final int title_part = 0x7f0e00cd;

		public static final int tv = 0x7f0e0192;

		public static final int tv_loading = 0x7f0e01e9;

		public static final int webView = 0x7f0e00a1;
	}

	/**
	 * color颜色资源
	 */
	public static final class color {

		/**
		 * 选择通讯录的号码颜色
		 */
		public static final int contact_choose_phone_number_text_color = 0x7f080000;

		/**
		 * 菜单取消颜色
		 */
		public static final int menu_cancel_text_color = 0x7f080001;

		/**
		 * 弹框取消颜色
		 */
		public static final int alert_btn_cancel_text_color = 0x7f080003;

		/**
		 * 确定按钮文本颜色
		 */
		public static final int syvaria_common_alert_dialog_btn_ok_color_selector = 0x7f080072;

		/**
		 * 弹框确定颜色
		 */
		public static final int alert_btn_ok_text_color = 0x7f080002;

		/**
		 * loading文字颜色
		 */
		public static final int syvaria_loading_grey = 0x7f080004;

		/**
		 * android中的白色
		 */
		public static final int syvaria_white = 0x7f080005;

		public static final int jj_single_line_single_text_item_text_color_black_primary = 0x7f080006;

		public static final int jj_single_line_single_text_item_text_color_black_secondary = 0x7f080007;

		public static final int jj_single_line_single_text_item_text_color_choosed = 0x7f080008;

		public static final int jj_single_line_single_text_item_text_color_red = 0x7f080009;

		public static final int jj_title_bar_title_color = 0x7f08000b;

		public static final int jj_common_title_font_color = 0x7f08000a;

		public static final int jj_sep_line_bg_color = 0x7f08000c;

		public static final int jj_popup_item_text_font_color = 0x7f08000d;

		public static final int jj_tool_bar_text_font_color = 0x7f08000e;

		public static final int jj_input_box_inner_text_hint_color = 0x7f08000f;

		public static final int jj_input_box_inner_text_normal_color = 0x7f080010;

		public static final int jj_toast_inner_text_normal_color = 0x7f080011;

		public static final int jj_app_bg_color = 0x7f080012;

		public static final int jj_list_item_pressed_color = 0x7f080013;

		public static final int color_app_bg = 0x7f080014;

		public static final int color_app_bg_pressed = 0x7f080015;

		public static final int color_message_bg = 0x7f080018;

		public static final int color_font_black = 0x7f080017;

		public static final int half_transparent = 0x7f080016;

		public static final int color_date_txt = 0x7f080019;

		/**
		 *  删除按钮有效状态颜色
		 */
		public static final int del_btn_enabled = 0x7f08001b;

		/**
		 *  删除按钮无效状态颜色
		 */
		public static final int del_btn_disabled = 0x7f08001a;
	}

	/**
	 * drawable资源：图片
	 */
	public static final class drawable {

		public static final int message_block_bg = 0x7f020181;

		public static final int message_block_c_bg = 0x7f020185;

		public static final int common_choose_btn = 0x7f020061;

		public static final int common_choose_btn_selected = 0x7f020062;

		public static final int speaker_anim = 0x7f020233;

		public static final int blue_title_part_bg = 0x7f020018;

		public static final int def_title_part_bg = 0x7f0200cf;

		public static final int green_title_part_bg = 0x7f0200d6;

		public static final int title_bar_bg = 0x7f02023c;

		public static final int message_block_bg_top = 0x7f020183;

		public static final int message_block_bg_bottom = 0x7f020182;

		public static final int message_block_bg_without_btn = 0x7f020184;

		public static final int icon_speaker0 = 0x7f0200f7;

		public static final int icon_speaker1 = 0x7f0200f8;

		public static final int icon_speaker2 = 0x7f0200f9;

		public static final int toast_bg = 0x7f02023d;

		public static final int message_list_item_bg = 0x7f020186;

		public static final int arrow = 0x7f020013;

		public static final int ic_launcher = 0x7f0200dd;

		public static final int menu_btn = 0x7f020180;

		public static final int four_ground = 0x7f0200d5;

		public static final int syvaria_common_alert_dialog_ok_bg = 0x7f020102;

		public static final int syvaria_common_alert_dialog_ok_bg_pressed = 0x7f020103;

		public static final int syvaria_common_alert_dialog_btn_ok_selector = 0x7f0200ff;

		public static final int syvaria_common_alert_dialog_btn_cancel_selector = 0x7f0200fe;

		public static final int syvaria_common_infos_dialog_btn_full_bg = 0x7f020109;

		public static final int syvaria_common_infos_dialog_btn_full_bg_pressed = 0x7f02010a;

		public static final int syvaria_common_infos_dialog_btn_full_selector = 0x7f02010b;

		public static final int syvaria_common_alert_dialog_cancel_bg = 0x7f020100;

		public static final int syvaria_common_alert_dialog_cancel_bg_pressed = 0x7f020101;

		public static final int syvaria_common_infos_dialog_btn_cancel_bg = 0x7f020106;

		public static final int syvaria_common_infos_dialog_btn_cancel_bg_pressed = 0x7f020107;

		public static final int syvaria_common_infos_dialog_btn_cancel_selector = 0x7f020108;

		public static final int syvaria_common_infos_dialog_btn_ok_bg = 0x7f02010c;

		public static final int syvaria_common_infos_dialog_btn_ok_bg_pressed = 0x7f02010d;

		public static final int syvaria_common_infos_dialog_btn_ok_selector = 0x7f02010e;

		public static final int syvaria_common_infos_dialog_content_bg = 0x7f02010f;

		public static final int syvaria_common_menu_dialog_item_bg = 0x7f020113;

		public static final int syvaria_common_menu_dialog_item_bg_pressed = 0x7f020114;

		public static final int syvaria_common_menu_dialog_top_bg = 0x7f020115;

		public static final int syvaria_common_menu_dialog_top_bg_pressed = 0x7f020116;

		public static final int syvaria_common_menu_dialog_btn_cancel_bg = 0x7f020110;

		public static final int syvaria_common_menu_dialog_btn_cancel_bg_pressed = 0x7f020111;

		public static final int syvaria_common_menu_dialog_btn_cancel_bg_selector = 0x7f020112;

		public static final int syvaria_common_menu_item_bg_selector = 0x7f020117;

		public static final int syvaria_common_menu_topbar_bg_selector = 0x7f020118;

		public static final int syvaria_common_alert_topbar_bg = 0x7f020104;

		public static final int syvaria_common_alert_btn_sep_bg = 0x7f0200fd;

		public static final int common_bottom_btn = 0x7f020057;

		public static final int common_bottom_btn_bg = 0x7f020058;

		public static final int common_bottom_btn_bg_pressed = 0x7f020059;

		public static final int syvaria_common_ico_loading = 0x7f020105;

		public static final int common_cancel_btn_bg_normal = 0x7f02005a;

		public static final int common_cancel_btn_bg_pressed = 0x7f02005b;

		public static final int common_cancel_btn_bg_selector = 0x7f02005c;

		public static final int common_ok_btn_bg_normal = 0x7f020072;

		public static final int common_ok_btn_bg_pressed = 0x7f020073;

		public static final int common_ok_btn_bg_selector = 0x7f020074;

		public static final int common_go_btn_bg_normal = 0x7f020063;

		public static final int common_go_btn_bg_pressed = 0x7f020064;

		public static final int common_go_btn_bg_selector = 0x7f020065;

		public static final int common_know_btn_bg_normal = 0x7f020066;

		public static final int common_know_btn_bg_pressed = 0x7f020067;

		public static final int common_know_btn_bg_selector = 0x7f020068;

		public static final int common_toast_bg = 0x7f020077;
	}

	/**
	 * anim资源
	 */
	public static final class anim {

		public static final int syvaria_loading_anim = 0x7f040004;
	}
}
