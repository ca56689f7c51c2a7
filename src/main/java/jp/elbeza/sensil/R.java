package jp.elbeza.sensil;

public final class R {

    public static final class attr {
        public static final int font=0x7f010007;
        public static final int fontProviderAuthority=0x7f010000;
        public static final int fontProviderCerts=0x7f010003;
        public static final int fontProviderFetchStrategy=0x7f010004;
        public static final int fontProviderFetchTimeout=0x7f010005;
        public static final int fontProviderPackage=0x7f010001;
        public static final int fontProviderQuery=0x7f010002;
        public static final int fontStyle=0x7f010006;
        public static final int fontWeight=0x7f010008;
        public static final int imageAspectRatio=0x7f01000a;
        public static final int imageAspectRatioAdjust=0x7f010009;
        public static final int circleCrop=0x7f01000b;
        public static final int buttonSize=0x7f01000c;
        public static final int colorScheme=0x7f01000d;
        public static final int scopeUris=0x7f01000e;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f050000;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark=0x7f080019;
        public static final int common_google_signin_btn_text_dark_default=0x7f080001;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f080002;
        public static final int common_google_signin_btn_text_dark_focused=0x7f080003;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f080004;
        public static final int common_google_signin_btn_text_light=0x7f08001a;
        public static final int common_google_signin_btn_text_light_default=0x7f080005;
        public static final int common_google_signin_btn_text_light_disabled=0x7f080006;
        public static final int common_google_signin_btn_text_light_focused=0x7f080007;
        public static final int common_google_signin_btn_text_light_pressed=0x7f080008;
        public static final int common_google_signin_btn_tint=0x7f08001b;
        public static final int hockeyapp_background_header=0x7f080009;
        public static final int hockeyapp_background_light=0x7f08000a;
        public static final int hockeyapp_background_white=0x7f08000b;
        public static final int hockeyapp_button_background=0x7f08000c;
        public static final int hockeyapp_button_background_pressed=0x7f08000d;
        public static final int hockeyapp_button_background_selected=0x7f08000e;
        public static final int hockeyapp_text_black=0x7f08000f;
        public static final int hockeyapp_text_light=0x7f080010;
        public static final int hockeyapp_text_normal=0x7f080011;
        public static final int hockeyapp_text_white=0x7f080012;
        public static final int notification_action_color_filter=0x7f080000;
        public static final int notification_icon_bg_color=0x7f080013;
        public static final int notification_material_background_media_default_color=0x7f080014;
        public static final int primary_text_default_material_dark=0x7f080015;
        public static final int ripple_material_light=0x7f080016;
        public static final int secondary_text_default_material_dark=0x7f080017;
        public static final int secondary_text_default_material_light=0x7f080018;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material=0x7f070004;
        public static final int compat_button_inset_vertical_material=0x7f070005;
        public static final int compat_button_padding_horizontal_material=0x7f070006;
        public static final int compat_button_padding_vertical_material=0x7f070007;
        public static final int compat_control_corner_material=0x7f070008;
        public static final int notification_action_icon_size=0x7f070009;
        public static final int notification_action_text_size=0x7f07000a;
        public static final int notification_big_circle_margin=0x7f07000b;
        public static final int notification_content_margin_start=0x7f070001;
        public static final int notification_large_icon_height=0x7f07000c;
        public static final int notification_large_icon_width=0x7f07000d;
        public static final int notification_main_column_padding_top=0x7f070002;
        public static final int notification_media_narrow_margin=0x7f070003;
        public static final int notification_right_icon_size=0x7f07000e;
        public static final int notification_right_side_padding_top=0x7f070000;
        public static final int notification_small_icon_background_padding=0x7f07000f;
        public static final int notification_small_icon_size_as_large=0x7f070010;
        public static final int notification_subtext_size=0x7f070011;
        public static final int notification_top_pad=0x7f070012;
        public static final int notification_top_pad_large_text=0x7f070013;
    }

    public static final class drawable {
        public static final int andoroid_icon_2=0x7f020000;
        public static final int android_puzzle_icon=0x7f020001;
        public static final int ani_load_hukidashi=0x7f020002;
        public static final int ani_load_miki1=0x7f020003;
        public static final int bg_pattern=0x7f020004;
        public static final int bgi_browser_bottom=0x7f020005;
        public static final int bgi_browser_close=0x7f020006;
        public static final int bgi_browser_top=0x7f020007;
        public static final int btn_browser_back_dis=0x7f020008;
        public static final int btn_browser_back_off=0x7f020009;
        public static final int btn_browser_back_on=0x7f02000a;
        public static final int btn_browser_back_x=0x7f02000b;
        public static final int btn_browser_forward_dis=0x7f02000c;
        public static final int btn_browser_forward_off=0x7f02000d;
        public static final int btn_browser_forward_on=0x7f02000e;
        public static final int btn_browser_forward_x=0x7f02000f;
        public static final int btn_browser_refresh_dis=0x7f020010;
        public static final int btn_browser_refresh_off=0x7f020011;
        public static final int btn_browser_refresh_x=0x7f020012;
        public static final int btn_browser_x_off=0x7f020013;
        public static final int btn_browser_x_on=0x7f020014;
        public static final int btn_browser_x_x=0x7f020015;
        public static final int common_full_open_on_phone=0x7f020016;
        public static final int common_google_signin_btn_icon_dark=0x7f020017;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f020018;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f020019;
        public static final int common_google_signin_btn_icon_dark_normal_background=0x7f02001a;
        public static final int common_google_signin_btn_icon_disabled=0x7f02001b;
        public static final int common_google_signin_btn_icon_light=0x7f02001c;
        public static final int common_google_signin_btn_icon_light_focused=0x7f02001d;
        public static final int common_google_signin_btn_icon_light_normal=0x7f02001e;
        public static final int common_google_signin_btn_icon_light_normal_background=0x7f02001f;
        public static final int common_google_signin_btn_text_dark=0x7f020020;
        public static final int common_google_signin_btn_text_dark_focused=0x7f020021;
        public static final int common_google_signin_btn_text_dark_normal=0x7f020022;
        public static final int common_google_signin_btn_text_dark_normal_background=0x7f020023;
        public static final int common_google_signin_btn_text_disabled=0x7f020024;
        public static final int common_google_signin_btn_text_light=0x7f020025;
        public static final int common_google_signin_btn_text_light_focused=0x7f020026;
        public static final int common_google_signin_btn_text_light_normal=0x7f020027;
        public static final int common_google_signin_btn_text_light_normal_background=0x7f020028;
        public static final int googleg_disabled_color_18=0x7f020029;
        public static final int googleg_standard_color_18=0x7f02002a;
        public static final int hockeyapp_btn_background=0x7f02002b;
        public static final int ic_launcher=0x7f02002c;
        public static final int ic_personal_video_black_24dp=0x7f02002d;
        public static final int img_twitter_login=0x7f02002e;
        public static final int loading_1_0=0x7f02002f;
        public static final int loading_1_1=0x7f020030;
        public static final int loading_1_2=0x7f020031;
        public static final int loading_1_3=0x7f020032;
        public static final int loading_android_1=0x7f020033;
        public static final int loading_android_10=0x7f020034;
        public static final int loading_android_11=0x7f020035;
        public static final int loading_android_12=0x7f020036;
        public static final int loading_android_13=0x7f020037;
        public static final int loading_android_14=0x7f020038;
        public static final int loading_android_15=0x7f020039;
        public static final int loading_android_16=0x7f02003a;
        public static final int loading_android_17=0x7f02003b;
        public static final int loading_android_18=0x7f02003c;
        public static final int loading_android_19=0x7f02003d;
        public static final int loading_android_2=0x7f02003e;
        public static final int loading_android_20=0x7f02003f;
        public static final int loading_android_21=0x7f020040;
        public static final int loading_android_3=0x7f020041;
        public static final int loading_android_4=0x7f020042;
        public static final int loading_android_5=0x7f020043;
        public static final int loading_android_6=0x7f020044;
        public static final int loading_android_7=0x7f020045;
        public static final int loading_android_8=0x7f020046;
        public static final int loading_android_9=0x7f020047;
        public static final int notification_action_background=0x7f020048;
        public static final int notification_bg=0x7f020049;
        public static final int notification_bg_low=0x7f02004a;
        public static final int notification_bg_low_normal=0x7f02004b;
        public static final int notification_bg_low_pressed=0x7f02004c;
        public static final int notification_bg_normal=0x7f02004d;
        public static final int notification_bg_normal_pressed=0x7f02004e;
        public static final int notification_icon_background=0x7f02004f;
        public static final int notification_template_icon_bg=0x7f020062;
        public static final int notification_template_icon_low_bg=0x7f020063;
        public static final int notification_tile_bg=0x7f020050;
        public static final int notify_panel_notification_icon_bg=0x7f020051;
        public static final int pattern=0x7f020052;
        public static final int tmickey_loading1_0=0x7f020053;
        public static final int tmickey_loading1_1=0x7f020054;
        public static final int tmickey_loading1_10=0x7f020055;
        public static final int tmickey_loading1_11=0x7f020056;
        public static final int tmickey_loading1_12=0x7f020057;
        public static final int tmickey_loading1_13=0x7f020058;
        public static final int tmickey_loading1_14=0x7f020059;
        public static final int tmickey_loading1_2=0x7f02005a;
        public static final int tmickey_loading1_3=0x7f02005b;
        public static final int tmickey_loading1_4=0x7f02005c;
        public static final int tmickey_loading1_5=0x7f02005d;
        public static final int tmickey_loading1_6=0x7f02005e;
        public static final int tmickey_loading1_7=0x7f02005f;
        public static final int tmickey_loading1_8=0x7f020060;
        public static final int tmickey_loading1_9=0x7f020061;
    }

    public static final class id {
        public static final int action0=0x7f090041;
        public static final int action_container=0x7f09003e;
        public static final int action_divider=0x7f090045;
        public static final int action_image=0x7f09003f;
        public static final int action_text=0x7f090040;
        public static final int actions=0x7f09004f;
        public static final int adjust_height=0x7f09000a;
        public static final int adjust_width=0x7f09000b;
        public static final int async=0x7f090005;
        public static final int auto=0x7f090010;
        public static final int blocking=0x7f090006;
        public static final int button_add_response=0x7f09002d;
        public static final int button_attachment=0x7f090028;
        public static final int button_login=0x7f090032;
        public static final int button_refresh=0x7f09002e;
        public static final int button_send=0x7f090029;
        public static final int button_update=0x7f090036;
        public static final int cancel_action=0x7f090042;
        public static final int cancel_btn=0x7f090056;
        public static final int chronometer=0x7f09004a;
        public static final int dark=0x7f090011;
        public static final int end_padder=0x7f090051;
        public static final int forever=0x7f090007;
        public static final int i_ani_hukidashi=0x7f09001a;
        public static final int i_ani_miki=0x7f09001b;
        public static final int i_blank_left=0x7f09003c;
        public static final int i_blank_right=0x7f09003d;
        public static final int i_btn_back=0x7f09001d;
        public static final int i_btn_close=0x7f090018;
        public static final int i_btn_forward=0x7f09001e;
        public static final int i_btn_refresh=0x7f09001f;
        public static final int i_fg_ani_hukidashi=0x7f090013;
        public static final int i_fg_ani_miki=0x7f090014;
        public static final int i_lay_background=0x7f090057;
        public static final int i_lay_btn_close=0x7f090017;
        public static final int i_lay_webbrowser_bottom=0x7f09001c;
        public static final int i_lay_webbrowser_top=0x7f090015;
        public static final int i_txt_title=0x7f090016;
        public static final int i_webbrowser=0x7f090019;
        public static final int icon=0x7f09004c;
        public static final int icon_group=0x7f090050;
        public static final int icon_only=0x7f09000d;
        public static final int image=0x7f09005a;
        public static final int info=0x7f09004b;
        public static final int input=0x7f090052;
        public static final int input2=0x7f090054;
        public static final int input2_layout=0x7f090053;
        public static final int input_email=0x7f090024;
        public static final int input_message=0x7f090026;
        public static final int input_name=0x7f090023;
        public static final int input_password=0x7f090031;
        public static final int input_subject=0x7f090025;
        public static final int italic=0x7f090008;
        public static final int label_author=0x7f090038;
        public static final int label_date=0x7f090039;
        public static final int label_last_updated=0x7f09002b;
        public static final int label_message=0x7f090020;
        public static final int label_text=0x7f09003a;
        public static final int label_title=0x7f090034;
        public static final int label_version=0x7f090035;
        public static final int light=0x7f090012;
        public static final int line1=0x7f090000;
        public static final int line3=0x7f090001;
        public static final int list_attachments=0x7f09003b;
        public static final int list_feedback_messages=0x7f09002f;
        public static final int media_actions=0x7f090044;
        public static final int none=0x7f09000c;
        public static final int normal=0x7f090009;
        public static final int notification_background=0x7f09004d;
        public static final int notification_main_column=0x7f090047;
        public static final int notification_main_column_container=0x7f090046;
        public static final int ok_btn=0x7f090055;
        public static final int right_icon=0x7f09004e;
        public static final int right_side=0x7f090048;
        public static final int send=0x7f090059;
        public static final int standard=0x7f09000e;
        public static final int status_bar_latest_event_content=0x7f090043;
        public static final int text=0x7f090002;
        public static final int text2=0x7f090003;
        public static final int text_headline=0x7f090030;
        public static final int time=0x7f090049;
        public static final int title=0x7f090004;
        public static final int twitter_login_button=0x7f090058;
        public static final int view_header=0x7f090033;
        public static final int web_update_details=0x7f090037;
        public static final int wide=0x7f09000f;
        public static final int wrapper_attachments=0x7f090027;
        public static final int wrapper_feedback=0x7f090022;
        public static final int wrapper_feedback_scroll=0x7f090021;
        public static final int wrapper_messages=0x7f09002a;
        public static final int wrapper_messages_buttons=0x7f09002c;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha=0x7f0a0000;
        public static final int google_play_services_version=0x7f0a0001;
        public static final int status_bar_notification_info_maxnum=0x7f0a0002;
    }

    public static final class layout {
        public static final int fragment_loading_dialog=0x7f030000;
        public static final int fragment_web_browser=0x7f030001;
        public static final int hockeyapp_activity_expiry_info=0x7f030002;
        public static final int hockeyapp_activity_feedback=0x7f030003;
        public static final int hockeyapp_activity_login=0x7f030004;
        public static final int hockeyapp_activity_update=0x7f030005;
        public static final int hockeyapp_fragment_update=0x7f030006;
        public static final int hockeyapp_view_feedback_message=0x7f030007;
        public static final int main_content=0x7f030008;
        public static final int notification_action=0x7f030009;
        public static final int notification_action_tombstone=0x7f03000a;
        public static final int notification_media_action=0x7f03000b;
        public static final int notification_media_cancel_action=0x7f03000c;
        public static final int notification_template_big_media=0x7f03000d;
        public static final int notification_template_big_media_custom=0x7f03000e;
        public static final int notification_template_big_media_narrow=0x7f03000f;
        public static final int notification_template_big_media_narrow_custom=0x7f030010;
        public static final int notification_template_custom_big=0x7f030011;
        public static final int notification_template_icon_group=0x7f030012;
        public static final int notification_template_lines_media=0x7f030013;
        public static final int notification_template_media=0x7f030014;
        public static final int notification_template_media_custom=0x7f030015;
        public static final int notification_template_part_chronometer=0x7f030016;
        public static final int notification_template_part_time=0x7f030017;
        public static final int pop_input_text_dialog=0x7f030018;
        public static final int pop_loading=0x7f030019;
        public static final int pop_web_browser=0x7f03001a;
        public static final int scr_act_twitter=0x7f03001b;
        public static final int twitter_login_content=0x7f03001c;
        public static final int twitter_update_content=0x7f03001d;
    }

    public static final class string {
        public static final int app_name=0x7f04005c;
        public static final int APPID=0x7f040058;
        public static final int MARKETID=0x7f040059;
        public static final int MARKET_APPID_1=0x7f04005a;

        public static final int default_notification_channel_id=0x7f04005d;
        public static final int default_notification_channel_name=0x7f04005e;
        public static final int default_web_client_id=0x7f04005f;
        public static final int fcm_fallback_notification_channel_label=0x7f040060;
        public static final int gcm_defaultSenderId=0x7f040061;
        public static final int google_api_key=0x7f040062;
        public static final int google_app_id=0x7f040063;
        public static final int google_crash_reporting_api_key=0x7f040064;
        public static final int common_google_play_services_enable_button=0x7f040000;
        public static final int common_google_play_services_enable_text=0x7f040001;
        public static final int common_google_play_services_enable_title=0x7f040002;
        public static final int common_google_play_services_install_button=0x7f040003;
        public static final int common_google_play_services_install_text=0x7f040004;
        public static final int common_google_play_services_install_title=0x7f040005;
        public static final int common_google_play_services_notification_ticker=0x7f040006;
        public static final int common_google_play_services_unknown_issue=0x7f040007;
        public static final int common_google_play_services_unsupported_text=0x7f040008;
        public static final int common_google_play_services_update_button=0x7f040009;
        public static final int common_google_play_services_update_text=0x7f04000a;
        public static final int common_google_play_services_update_title=0x7f04000b;
        public static final int common_google_play_services_updating_text=0x7f04000c;
        public static final int common_google_play_services_wear_update_text=0x7f04000d;
        public static final int common_open_on_phone=0x7f04000e;
        public static final int common_signin_button_text=0x7f04000f;
        public static final int common_signin_button_text_long=0x7f040010;
        public static final int hockeyapp_crash_dialog_app_name_fallback=0x7f040012;
        public static final int hockeyapp_crash_dialog_message=0x7f040013;
        public static final int hockeyapp_crash_dialog_negative_button=0x7f040014;
        public static final int hockeyapp_crash_dialog_neutral_button=0x7f040015;
        public static final int hockeyapp_crash_dialog_positive_button=0x7f040016;
        public static final int hockeyapp_crash_dialog_title=0x7f040017;
        public static final int hockeyapp_dialog_error_message=0x7f040018;
        public static final int hockeyapp_dialog_error_title=0x7f040019;
        public static final int hockeyapp_dialog_negative_button=0x7f04001a;
        public static final int hockeyapp_dialog_positive_button=0x7f04001b;
        public static final int hockeyapp_download_failed_dialog_message=0x7f04001c;
        public static final int hockeyapp_download_failed_dialog_negative_button=0x7f04001d;
        public static final int hockeyapp_download_failed_dialog_positive_button=0x7f04001e;
        public static final int hockeyapp_download_failed_dialog_title=0x7f04001f;
        public static final int hockeyapp_error_no_network_message=0x7f040020;
        public static final int hockeyapp_expiry_info_text=0x7f040021;
        public static final int hockeyapp_expiry_info_title=0x7f040022;
        public static final int hockeyapp_feedback_attach_file=0x7f040023;
        public static final int hockeyapp_feedback_attach_picture=0x7f040024;
        public static final int hockeyapp_feedback_attachment_button_text=0x7f040025;
        public static final int hockeyapp_feedback_attachment_error=0x7f040026;
        public static final int hockeyapp_feedback_attachment_loading=0x7f040027;
        public static final int hockeyapp_feedback_email_hint=0x7f040028;
        public static final int hockeyapp_feedback_failed_text=0x7f040029;
        public static final int hockeyapp_feedback_failed_title=0x7f04002a;
        public static final int hockeyapp_feedback_fetching_feedback_text=0x7f04002b;
        public static final int hockeyapp_feedback_generic_error=0x7f04002c;
        public static final int hockeyapp_feedback_last_updated_text=0x7f04002d;
        public static final int hockeyapp_feedback_max_attachments_allowed=0x7f04002e;
        public static final int hockeyapp_feedback_message_hint=0x7f04002f;
        public static final int hockeyapp_feedback_name_hint=0x7f040030;
        public static final int hockeyapp_feedback_refresh_button_text=0x7f040031;
        public static final int hockeyapp_feedback_response_button_text=0x7f040032;
        public static final int hockeyapp_feedback_select_file=0x7f040033;
        public static final int hockeyapp_feedback_select_picture=0x7f040034;
        public static final int hockeyapp_feedback_send_button_text=0x7f040035;
        public static final int hockeyapp_feedback_send_generic_error=0x7f040036;
        public static final int hockeyapp_feedback_send_network_error=0x7f040037;
        public static final int hockeyapp_feedback_sending_feedback_text=0x7f040038;
        public static final int hockeyapp_feedback_subject_hint=0x7f040039;
        public static final int hockeyapp_feedback_title=0x7f04003a;
        public static final int hockeyapp_feedback_validate_email_empty=0x7f04003b;
        public static final int hockeyapp_feedback_validate_email_error=0x7f04003c;
        public static final int hockeyapp_feedback_validate_name_error=0x7f04003d;
        public static final int hockeyapp_feedback_validate_subject_error=0x7f04003e;
        public static final int hockeyapp_feedback_validate_text_error=0x7f04003f;
        public static final int hockeyapp_login_email_hint=0x7f040040;
        public static final int hockeyapp_login_headline_text=0x7f040041;
        public static final int hockeyapp_login_headline_text_email_only=0x7f040042;
        public static final int hockeyapp_login_login_button_text=0x7f040043;
        public static final int hockeyapp_login_missing_credentials_toast=0x7f040044;
        public static final int hockeyapp_login_password_hint=0x7f040045;
        public static final int hockeyapp_paint_dialog_message=0x7f040046;
        public static final int hockeyapp_paint_dialog_negative_button=0x7f040047;
        public static final int hockeyapp_paint_dialog_neutral_button=0x7f040048;
        public static final int hockeyapp_paint_dialog_positive_button=0x7f040049;
        public static final int hockeyapp_paint_indicator_toast=0x7f04004a;
        public static final int hockeyapp_paint_menu_clear=0x7f04004b;
        public static final int hockeyapp_paint_menu_save=0x7f04004c;
        public static final int hockeyapp_paint_menu_undo=0x7f04004d;
        public static final int hockeyapp_permission_dialog_negative_button=0x7f04004e;
        public static final int hockeyapp_permission_dialog_positive_button=0x7f04004f;
        public static final int hockeyapp_permission_update_message=0x7f040050;
        public static final int hockeyapp_permission_update_title=0x7f040051;
        public static final int hockeyapp_update_button=0x7f040052;
        public static final int hockeyapp_update_dialog_message=0x7f040053;
        public static final int hockeyapp_update_dialog_negative_button=0x7f040054;
        public static final int hockeyapp_update_dialog_positive_button=0x7f040055;
        public static final int hockeyapp_update_dialog_title=0x7f040056;
        public static final int hockeyapp_update_mandatory_toast=0x7f040057;
        public static final int PHASE=0x7f04005b;
        public static final int project_id=0x7f040066;
        public static final int hockeyapp_update_version_details_label=0x7f040065;

        public static final int status_bar_notification_info_overflow=0x7f040011;
    }

    public static final class style {
        public static final int HockeyApp_ButtonStyle=0x7f060000;
        public static final int HockeyApp_EditTextStyle=0x7f060001;
        public static final int HockeyApp_SingleLineInputStyle=0x7f060002;
        public static final int TextAppearance_Compat_Notification=0x7f060003;
        public static final int TextAppearance_Compat_Notification_Info=0x7f060004;
        public static final int TextAppearance_Compat_Notification_Info_Media=0x7f060005;
        public static final int TextAppearance_Compat_Notification_Line2=0x7f06000d;
        public static final int TextAppearance_Compat_Notification_Line2_Media=0x7f06000e;
        public static final int TextAppearance_Compat_Notification_Media=0x7f060006;
        public static final int TextAppearance_Compat_Notification_Time=0x7f060007;
        public static final int TextAppearance_Compat_Notification_Time_Media=0x7f060008;
        public static final int TextAppearance_Compat_Notification_Title=0x7f060009;
        public static final int TextAppearance_Compat_Notification_Title_Media=0x7f06000a;
        public static final int Widget_Compat_NotificationActionContainer=0x7f06000b;
        public static final int Widget_Compat_NotificationActionText=0x7f06000c;
    }

    public static final class styleable {
        public static final int[] FontFamily ={
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005
        };
        public static final int[] FontFamilyFont ={
                0x7f010006, 0x7f010007, 0x7f010008
        };
        public static final int FontFamilyFont_font =  1;
        public static final int FontFamilyFont_fontStyle =  0;
        public static final int FontFamilyFont_fontWeight =  2;
        public static final int FontFamily_fontProviderAuthority  = 0 ;
        public static final int FontFamily_fontProviderCerts  = 3 ;
        public static final int FontFamily_fontProviderFetchStrategy  = 4 ;
        public static final int FontFamily_fontProviderFetchTimeout  = 5 ;
        public static final int FontFamily_fontProviderPackage  = 1 ;
        public static final int FontFamily_fontProviderQuery  = 2 ;
        public static final int[] LoadingImageView = {
                0x7f010009, 0x7f01000a, 0x7f01000b
        };
        public static final int LoadingImageView_circleCrop  = 2 ;
        public static final int LoadingImageView_imageAspectRatio  = 1 ;
        public static final int LoadingImageView_imageAspectRatioAdjust  = 0 ;
        public static final int[] SignInButton = {
                0x7f01000c, 0x7f01000d, 0x7f01000e
        };
        public static final int SignInButton_buttonSize  = 0 ;
        public static final int SignInButton_colorScheme  = 1 ;
        public static final int SignInButton_scopeUris  = 2 ;
    }
}
