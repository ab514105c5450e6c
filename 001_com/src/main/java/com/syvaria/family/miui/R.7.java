package com.syvaria.family.miui;

/**
 * Holds the resource ID constants.
 */
public final class R {

	public static final class color {
		// text color
		public static final int link_color = 0x7f080063;
		public static final int menu_cancel_text_color = 0x7f080001;
		public static final int contact_choose_phone_number_text_color = 0x7f080000;
		public static final int alert_btn_ok_text_color = 0x7f080002;
		public static final int alert_btn_cancel_text_color = 0x7f080003;
		public static final int contact_list_contact_name_color = 0x7f080054;
		public static final int contact_list_contact_name_disable_color = 0x7f080055;
		public static final int contact_index_color = 0x7f080052;
		public static final int contact_phone_number_text_color = 0x7f080057;
		public static final int contact_insert_to_screen_text_color = 0x7f080056;
		public static final int have_new_version_remind_text_color = 0x7f080068;
		public static final int about_version_desc_color = 0x7f08001e;
		public static final int about_text_color = 0x7f08001f;

		public static final int launcher_switch_layout_text_color = 0x7f08002b;

		public static final int dial_special_bg_color = 0x7f080026;

		public static final int half_transparent = 0x7f080016;
		public static final int jj_app_bg_color = 0x7f080012;
		public static final int color_app_bg = 0x7f080014;
		public static final int color_app_bg_pressed = 0x7f080015;

		public static final int jj_title_bar_title_color = 0x7f08000b;
		public static final int jj_common_title_font_color = 0x7f08000a;
		
		public static final int jj_popup_item_text_font_color = 0x7f08000d;
		public static final int jj_tool_bar_text_font_color = 0x7f08000e;
		public static final int jj_input_box_inner_text_hint_color = 0x7f08000f;
		public static final int jj_input_box_inner_text_normal_color = 0x7f080010;
		public static final int jj_toast_inner_text_normal_color = 0x7f080011;
		public static final int jj_list_item_pressed_color = 0x7f080013;
		public static final int jj_single_line_single_text_item_text_color_black_primary = 0x7f080006;
		public static final int jj_single_line_single_text_item_text_color_black_secondary = 0x7f080007;
		public static final int jj_single_line_single_text_item_text_color_choosed = 0x7f080008;
		public static final int jj_single_line_single_text_item_text_color_red = 0x7f080009;
		public static final int jj_sep_line_bg_color = 0x7f08000c;
		public static final int color_font_black = 0x7f080017;
		public static final int color_message_bg = 0x7f080018;
		public static final int color_date_txt = 0x7f080019;
		public static final int del_btn_disabled = 0x7f08001a;
		public static final int del_btn_enabled = 0x7f08001b;
		public static final int dragging_outline = 0x7f08001d;
		public static final int launcher_background = 0x7f08001c;
		public static final int uninstall_text_color = 0x7f080020;
		public static final int uninstall_def_background = 0x7f080021;
		public static final int box_selected_bg = 0x7f080022;
		public static final int setting_desc_disable_text_color = 0x7f080023;
		public static final int setting_desc_enable_text_color = 0x7f080024;
		public static final int income_phone_view_bg_color = 0x7f080025;
		public static final int welcome_background_color = 0x7f080027;
		public static final int welcome_descript_font_color = 0x7f080028;
		public static final int welcome_btn_color = 0x7f080029;
		public static final int welcome_launcher_btn_color = 0x7f08002a;
		public static final int phone_dial_num_pad_bg = 0x7f08002c;
		public static final int phone_dial_line_color = 0x7f08002d;
		public static final int phone_list_bg = 0x7f08002e;
		public static final int phone_list_pressed_bg = 0x7f08002f;
		public static final int phone_list_div_bg = 0x7f080030;
		public static final int phone_list_contact_name_text_color = 0x7f080031;
		public static final int phone_list_contact_name_unread_text_color = 0x7f080032;
		public static final int phone_list_time_text_color = 0x7f080033;
		public static final int phone_weihui_call_time_text_color = 0x7f080069;
		public static final int mms_edittext_color = 0x7f080034;
		public static final int mms_edittext_hint_color = 0x7f080035;
		public static final int mms_list_item_time = 0x7f080036;
		public static final int mms_list_item_self_color = 0x7f080037;
		public static final int mms_list_item_other_color = 0x7f080038;
		public static final int mms_activity_bg = 0x7f080039;
		public static final int mms_new_sms_select_contact_btn_color = 0x7f08003a;
		public static final int mms_new_sms_select_edit_text_hint_color = 0x7f08003b;
		public static final int mms_new_sms_select_contact_btn_line_color = 0x7f08003c;
		public static final int mms_conversation_self_line_color = 0x7f08003d;
		public static final int mms_conversation_self_send_failed_line_color = 0x7f08003e;
		public static final int mms_conversation_other_line_color = 0x7f08003f;
		public static final int mms_conversation_self_time_color = 0x7f080040;
		public static final int mms_conversation_other_time_color = 0x7f080041;
		public static final int mms_sms_content_contact_name_black = 0x7f080042;
		public static final int mms_sms_content_contact_name_white = 0x7f080043;
		public static final int mms_sms_content_time = 0x7f080044;
		public static final int mms_sms_content_line_color = 0x7f080045;
		public static final int mms_new_sms_title = 0x7f080046;
		public static final int mms_new_sms_title_bg = 0x7f080047;
		public static final int mms_new_sms_title_line_color = 0x7f080048;
		public static final int mms_new_sms_bg = 0x7f080049;
		public static final int mms_new_sms_keyboard_color = 0x7f08004a;
		public static final int mms_new_sms_select_contact_color = 0x7f08004b;
		public static final int mms_new_sms_select_contact_selected_color = 0x7f08004c;
		public static final int mms_asr_panel_bg_color = 0x7f08004d;
		public static final int mms_asr_panel_btn_cancel_color = 0x7f08004e;
		public static final int mms_mms_not_downloaded_hint_color = 0x7f08004f;
		public static final int mms_selected_desc_text_color = 0x7f080050;
		public static final int mms_selected_line_color = 0x7f080051;
		public static final int contact_list_sep_line_color = 0x7f080053;
		public static final int contact_edit_contact_btn_color = 0x7f080058;
		public static final int contact_edit_contact_insert_face_color = 0x7f080059;
		public static final int contact_edit_contact_text_color = 0x7f08005a;
		public static final int contact_edit_contact_hint_text_color = 0x7f08005b;
		public static final int contact_edit_contact_delete_contact_text_color = 0x7f08005c;
		public static final int contact_selection_title_color = 0x7f08005d;
		public static final int contact_bottombar_title_disable_color = 0x7f08005e;
		public static final int contact_choose_phone_number_line_color = 0x7f08005f;
		public static final int contact_backround = 0x7f080060;
		public static final int contact_text_title_color = 0x7f080061;
		public static final int menu_item_background_color = 0x7f080062;
		public static final int contact_line_color = 0x7f080066;
		public static final int syvaria_white = 0x7f080005;
		public static final int syvaria_loading_grey = 0x7f080004;
		public static final int camera_half_transparent_black = 0x7f080065;
		public static final int camera_text_color_2 = 0x7f080064;
		public static final int hint_text_color = 0x7f08006b;
		public static final int activity_background = 0x7f08006a;
		public static final int security_wran_color = 0x7f080067;
		public static final int tb_munion_item_force = 0x7f08006c;
		public static final int v3_common_widget_dialog_btn_ok_text_color = 0x7f08006d;
		public static final int v3_common_widget_dialog_btn_cancel_text_color = 0x7f08006e;
		public static final int contact_bottombar_title_color_selector = 0x7f080070;

		// color selector
		public static final int common_alert_dialog_btn_ok_color_selector = 0x7f08006f;
		public static final int v3_common_confirm_dialog_btn_ok_color_selector = 0x7f080077;
		public static final int syvaria_common_alert_dialog_btn_ok_color_selector = 0x7f080072;
		public static final int contact_list_color_selector = 0x7f080071;
		public static final int launcher_layout_switch_text_selector = 0x7f080073;
		public static final int mms_new_sms_select_contact_item_color_selector = 0x7f080074;
		public static final int mms_send_sms_btn_text_color_selector = 0x7f080075;
		public static final int setting_desc_color_selector = 0x7f080076;

	}

	public static final class anim {
		public static final int anim_in = 0x7f040000;
		public static final int anim_loading_rotate = 0x7f040001;
		public static final int anim_nothing = 0x7f040002;
		public static final int anim_out = 0x7f040003;
		public static final int syvaria_loading_anim = 0x7f040004;
	}

	public static final class array {
		public static final int ls_secret_code_list = 0x7f0c0000;
	}

	public static final class attr {
	}
}
