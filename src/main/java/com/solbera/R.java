package com.solbera;

public final class R {
    public static final class anim {
        public static final int enter_from_bottom=0x7f040000;
        public static final int enter_from_left=0x7f040001;
        public static final int enter_from_right=0x7f040002;
        public static final int enter_from_top=0x7f040003;
        public static final int fade_in_replies=0x7f040004;
        public static final int fade_out_replies=0x7f040005;
        public static final int friend_invite=0x7f040006;
        public static final int identity_anim=0x7f040007;
        public static final int record_animation=0x7f040008;
        public static final int slide_downward=0x7f040009;
        public static final int slide_left=0x7f04000a;
        public static final int slide_right=0x7f04000b;
        public static final int slide_upward=0x7f04000c;
    }
    public static final class attr {
        public static final int aboveTouchMode=0x7f01002c;
        public static final int background=0x7f010019;
        public static final int backgroundSelected=0x7f010022;
        public static final int backgroundShadow=0x7f01001c;
        public static final int backgroundUnselected=0x7f010021;
        public static final int behindFadeDegree=0x7f010031;
        public static final int behindFadeEnabled=0x7f010030;
        public static final int behindOffset=0x7f01002a;
        public static final int behindScrollScale=0x7f01002b;
        public static final int behindTouchMode=0x7f01002d;
        public static final int confirm_logout=0x7f01003f;
        public static final int done_button_background=0x7f010039;
        public static final int done_button_text=0x7f010037;
        public static final int extra_fields=0x7f010034;
        public static final int fetch_user_info=0x7f010040;
        public static final int image=0x7f01000b;
        public static final int is_cropped=0x7f010044;
        public static final int klipAdjustmentForBold=0x7f010001;
        public static final int klipBackground=0x7f01000c;
        public static final int klipBackgroundPaused=0x7f01000f;
        public static final int klipBackgroundRecording=0x7f01000e;
        public static final int klipCommandId=0x7f010003;
        public static final int klipIndicatorResource=0x7f010002;
        public static final int klipLabel=0x7f010004;
        public static final int klipMainButton=0x7f01000d;
        public static final int klipRecordButtonBottomOffset=0x7f010010;
        public static final int klipbuttonfont=0x7f01001d;
        public static final int klipfont=0x7f010000;
        public static final int lineColor=0x7f010020;
        public static final int lineHeightSelected=0x7f010025;
        public static final int lineHeightUnselected=0x7f010024;
        public static final int login_text=0x7f010041;
        public static final int logout_text=0x7f010042;
        public static final int mosaicColumns=0x7f010012;
        public static final int mosaicHeader=0x7f010013;
        public static final int mosaicId=0x7f010011;
        public static final int mosaic_marginBottom=0x7f010017;
        public static final int mosaic_marginLeft=0x7f010014;
        public static final int mosaic_marginRight=0x7f010015;
        public static final int mosaic_marginTop=0x7f010016;
        public static final int multi_select=0x7f01003a;
        public static final int playerOrientation=0x7f010032;
        public static final int preset_size=0x7f010043;
        public static final int ptrAdapterViewBackground=0x7f010005;
        public static final int ptrHeaderBackground=0x7f010006;
        public static final int ptrHeaderTextColor=0x7f010007;
        public static final int ptrMode=0x7f010008;
        public static final int radius_in_meters=0x7f01003b;
        public static final int refreshableView=0x7f010018;
        public static final int results_limit=0x7f01003c;
        public static final int search_text=0x7f01003d;
        public static final int selectionIndicator=0x7f01001a;
        public static final int selectionIndicatorTop=0x7f01001b;
        public static final int shadowDrawable=0x7f01002e;
        public static final int shadowWidth=0x7f01002f;
        public static final int show_pictures=0x7f010033;
        public static final int show_search_box=0x7f01003e;
        public static final int show_title_bar=0x7f010035;
        public static final int subtitle=0x7f01000a;
        public static final int textColorSelected=0x7f01001e;
        public static final int textColorUnselected=0x7f01001f;
        public static final int textDistanceFromLine=0x7f010023;
        public static final int title=0x7f010009;
        public static final int title_bar_background=0x7f010038;
        public static final int title_text=0x7f010036;
        public static final int viewAbove=0x7f010028;
        public static final int viewBehind=0x7f010029;
        public static final int xTapAreaPadding=0x7f010026;
        public static final int yTapAreaPadding=0x7f010027;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f070000;
        public static final int ga_reportUncaughtExceptions=0x7f070001;
    }
    public static final class color {
        public static final int CONTROLBAR_NORMAL_SHADOW_COLOR=0x7f08000c;
        public static final int CONTROLBAR_NORMAL_TEXT_COLOR=0x7f08000b;
        public static final int CONTROLBAR_SELECTED_SHADOW_COLOR=0x7f08000a;
        public static final int CONTROLBAR_SELECTED_TEXT_COLOR=0x7f080009;
        public static final int INFO_OVERLAY_TRANSPARENT_BLACK=0x7f08000d;
        public static final int KLIP_PLACEHOLDER_COLOR=0x7f080020;
        public static final int LINK_TEXT_COLOR=0x7f080007;
        public static final int MOSAIC_PROFILE_VIEW_USER_NAME_COLOR=0x7f080008;
        public static final int MOSAIC_VIEW_COMMENT_COLOR=0x7f080003;
        public static final int MOSAIC_VIEW_DETAILS_BG_COLOR=0x7f080005;
        public static final int MOSAIC_VIEW_DETAILS_PADDING_COLOR=0x7f080006;
        public static final int MOSAIC_VIEW_EXTRA_INFO_COLOR=0x7f080004;
        public static final int NAVIGATION_GREY_TEXT_COLOR=0x7f080000;
        public static final int NAVIGATION_TEXT_SHADOW_COLOR=0x7f080002;
        public static final int NAVIGATION_WHITE_TEXT_COLOR=0x7f080001;
        public static final int PROFILE_BLOCK_COLOR=0x7f08001d;
        public static final int PROFILE_FULLNAME_COLOR=0x7f08001b;
        public static final int PROFILE_HANDLER_COLOR=0x7f08001c;
        public static final int PROFILE_NOTIFICATIONS_COLOR=0x7f080016;
        public static final int PROFILE_SELECTION_BAR_BUTTON_NOT_SELECTED=0x7f080017;
        public static final int PROFILE_SELECTION_BAR_BUTTON_SELECTED=0x7f080018;
        public static final int PROFILE_UNBLOCK_COLOR=0x7f08001f;
        public static final int SETTINGS_BUTTON_BACKGROUND_COLOR=0x7f08001e;
        public static final int SETTINGS_LINK_BUTTON_LABEL_COLOR=0x7f08001a;
        public static final int SETTINGS_SECTION_HEADER_LABEL_COLOR=0x7f080019;
        public static final int USER_PLACEHOLDER_COLOR=0x7f080021;
        public static final int awesome_black=0x7f08002c;
        public static final int base_end_color_default=0x7f080010;
        public static final int base_end_color_pressed=0x7f080012;
        public static final int base_start_color_default=0x7f08000f;
        public static final int base_start_color_pressed=0x7f080011;
        public static final int bright_foreground_holo_light=0x7f080030;
        public static final int com_facebook_blue=0x7f080032;
        public static final int com_facebook_loginview_text_color=0x7f080036;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f080034;
        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f080033;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f080035;
        public static final int dark=0x7f080028;
        public static final int dim_foreground_holo_light=0x7f080031;
        public static final int findFriendsButtonBlackText=0x7f080023;
        public static final int findFriendsButtonRedText=0x7f080022;
        public static final int googleButtonTextColor=0x7f080024;
        public static final int highlight=0x7f080029;
        public static final int holo_blue_bright=0x7f08002f;
        public static final int light=0x7f080027;
        public static final int loginProviderWhiteTextColor=0x7f080025;
        public static final int menu_button_color_states=0x7f080037;
        public static final int normal=0x7f080026;
        public static final int red=0x7f08002b;
        public static final int red_tangerine=0x7f08002a;
        public static final int rounded_container_border=0x7f08000e;
        public static final int share_button_color_states=0x7f080038;
        public static final int share_button_off=0x7f08002e;
        public static final int share_button_on=0x7f08002d;
        public static final int text_color_default=0x7f080013;
        public static final int text_color_pressed=0x7f080014;
        public static final int text_color_selector=0x7f080039;
        public static final int transparent_blue=0x7f080015;
        public static final int twitter_share_button_color_states=0x7f08003a;
    }
    public static final class dimen {
        public static final int CONTROLBAR_LABEL_BOTTOM_MARGIN=0x7f090036;
        public static final int CONTROLBAR_LABEL_BOTTOM_MARGIN_480=0x7f090037;
        public static final int CONTROLBAR_LABEL_BOTTOM_MARGIN_720=0x7f090038;
        public static final int CONTROLBAR_LABEL_BOTTOM_MARGIN_800=0x7f090039;
        public static final int CONTROLBAR_SHADOW_DX=0x7f090034;
        public static final int CONTROLBAR_SHADOW_DY=0x7f090035;
        public static final int CONTROLBAR_SHADOW_RADIUS=0x7f090033;
        public static final int LANDSCAPE_THUMBSEEK_HEIGHT=0x7f090032;
        public static final int LANDSCAPE_THUMBSEEK_WIDTH=0x7f090031;
        public static final int LANDSCAPE_VIDEO_PLAYER_HEIGHT=0x7f09002c;
        public static final int LANDSCAPE_VIDEO_PLAYER_HEIGHT_800=0x7f09002e;
        public static final int LANDSCAPE_VIDEO_PLAYER_MARGIN_TOP=0x7f09002f;
        public static final int LANDSCAPE_VIDEO_PLAYER_MARGIN_TOP_800=0x7f090030;
        public static final int LANDSCAPE_VIDEO_PLAYER_WIDTH=0x7f09002b;
        public static final int LANDSCAPE_VIDEO_PLAYER_WIDTH_800=0x7f09002d;
        public static final int MOSAIC_PROFILE_USER_NAME_TOP_PADDING=0x7f09001f;
        public static final int MOSAIC_PROFILE_USER_PHOTO_PADDING=0x7f09001c;
        public static final int MOSAIC_PROFILE_VIEW_USER_NAME_FONT_SIZE=0x7f090013;
        public static final int MOSAIC_PROFILE_VIEW_USER_NAME_FONT_SIZE_TABLET=0x7f090014;
        public static final int MOSAIC_PROFILE_VIEW_USER_PHOTO_ROUND_CORNER_RADIUS=0x7f09001a;
        public static final int MOSAIC_VIEW_COMMENT_FONT_SIZE_1600=0x7f090015;
        public static final int MOSAIC_VIEW_COMMENT_FONT_SIZE_480=0x7f09000f;
        public static final int MOSAIC_VIEW_COMMENT_FONT_SIZE_720=0x7f09000d;
        public static final int MOSAIC_VIEW_COMMENT_FONT_SIZE_TABLET=0x7f090011;
        public static final int MOSAIC_VIEW_EXTRA_INFO_FONT_SIZE_1600=0x7f090016;
        public static final int MOSAIC_VIEW_EXTRA_INFO_FONT_SIZE_480=0x7f090010;
        public static final int MOSAIC_VIEW_EXTRA_INFO_FONT_SIZE_720=0x7f09000e;
        public static final int MOSAIC_VIEW_EXTRA_INFO_FONT_SIZE_TABLET=0x7f090012;
        public static final int MOSAIC_VIEW_ITEM_BOTTOM_PADDING=0x7f090021;
        public static final int MOSAIC_VIEW_PADDING=0x7f09001b;
        public static final int MOSAIC_VIEW_PULLTOREFRESH_FONT_SIZE=0x7f090022;
        public static final int MOSAIC_VIEW_TEXT_LEFT_PADDING=0x7f090020;
        public static final int NAVIGATION_FONT_SIZE=0x7f09000c;
        public static final int PORTRAIT_THUMBSEEK_HEIGHT=0x7f090028;
        public static final int PORTRAIT_THUMBSEEK_WIDTH=0x7f090027;
        public static final int PORTRAIT_VIDEO_PLAYER_HEIGHT=0x7f090024;
        public static final int PORTRAIT_VIDEO_PLAYER_HEIGHT_800=0x7f090026;
        public static final int PORTRAIT_VIDEO_PLAYER_MARGIN_TOP=0x7f090029;
        public static final int PORTRAIT_VIDEO_PLAYER_MARGIN_TOP_800=0x7f09002a;
        public static final int PORTRAIT_VIDEO_PLAYER_WIDTH=0x7f090023;
        public static final int PORTRAIT_VIDEO_PLAYER_WIDTH_800=0x7f090025;
        public static final int RESERVED_SPACE_FOR_BOLDING=0x7f09003a;
        public static final int SUGGESTED_PAGE_USER_NAME_FONT_SIZE=0x7f090017;
        public static final int SUGGESTED_PAGE_USER_NAME_FONT_SIZE_1600=0x7f090019;
        public static final int SUGGESTED_PAGE_USER_NAME_FONT_SIZE_TABLET=0x7f090018;
        public static final int SUGGESTED_PAGE_USER_PHOTO_PADDING=0x7f09001d;
        public static final int SUGGESTED_PAGE_USER_THUMB_WIDTH=0x7f09001e;
        public static final int back_button_caret_padding=0x7f090051;
        public static final int back_button_padding=0x7f090052;
        public static final int badge_x_overlap=0x7f090054;
        public static final int badge_y_overlap=0x7f090055;
        public static final int com_facebook_loginview_height=0x7f090007;
        public static final int com_facebook_loginview_padding_bottom=0x7f090005;
        public static final int com_facebook_loginview_padding_left=0x7f090002;
        public static final int com_facebook_loginview_padding_right=0x7f090003;
        public static final int com_facebook_loginview_padding_top=0x7f090004;
        public static final int com_facebook_loginview_text_size=0x7f090008;
        public static final int com_facebook_loginview_width=0x7f090006;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f09000b;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f09000a;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f090009;
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f090001;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f090000;
        public static final int comment_additional_left_padding=0x7f090059;
        public static final int comment_bar_button_dislike_padding=0x7f090049;
        public static final int comment_bar_button_margin_bottom=0x7f090046;
        public static final int comment_bar_button_margin_left=0x7f090047;
        public static final int comment_bar_button_outer_margins=0x7f090048;
        public static final int comment_bar_button_size=0x7f090045;
        public static final int comment_bar_height=0x7f09004a;
        public static final int comment_horizontal_padding=0x7f090058;
        public static final int comment_vertical_padding=0x7f090057;
        public static final int commenter_photo_overlay_size=0x7f09005b;
        public static final int commenter_photo_size=0x7f09005a;
        public static final int conversation_row_padding=0x7f09005c;
        public static final int conversation_row_padding_left=0x7f09005d;
        public static final int conversations_bottom_margin=0x7f09005f;
        public static final int delete_button_width=0x7f090056;
        public static final int frame_corner_radius=0x7f090042;
        public static final int main_layout_right_padding=0x7f090043;
        public static final int menu_header_line=0x7f09003d;
        public static final int menu_header_padding_top=0x7f09003c;
        public static final int menu_icon_side=0x7f09003e;
        public static final int menu_item_padding=0x7f09003b;
        public static final int message_bar_height=0x7f09004b;
        public static final int navigation_bar_button_padding=0x7f090053;
        public static final int new_conversation_button_margin_right=0x7f09005e;
        public static final int preference_child_padding_side=0x7f090041;
        public static final int preference_item_padding_inner=0x7f090040;
        public static final int preference_item_padding_side=0x7f09003f;
        public static final int profile_image_size=0x7f090044;
        public static final int record_button_horizontal_padding=0x7f09004d;
        public static final int record_button_vertical_padding=0x7f09004e;
        public static final int reply_message_hint_size=0x7f09004c;
        public static final int x_tap_area_padding=0x7f09004f;
        public static final int y_tap_area_padding=0x7f090050;
    }
    public static final class drawable {
        public static final int avatar_add_128=0x7f020000;
        public static final int avatar_empty_128=0x7f020001;
        public static final int avatar_empty_24=0x7f020002;
        public static final int avatar_empty_32=0x7f020003;
        public static final int avatar_empty_48=0x7f020004;
        public static final int avatar_empty_64=0x7f020005;
        public static final int avatar_empty_84=0x7f020006;
        public static final int back_480=0x7f020007;
        public static final int back_720=0x7f020008;
        public static final int back_icon_selector=0x7f020009;
        public static final int back_icon_selector_tablet=0x7f02000a;
        public static final int background_view_rounded_bottom=0x7f02000b;
        public static final int background_view_rounded_bottom_grey=0x7f02000c;
        public static final int background_view_rounded_container=0x7f02000d;
        public static final int background_view_rounded_container_grey=0x7f02000e;
        public static final int background_view_rounded_middle=0x7f02000f;
        public static final int background_view_rounded_middle_grey=0x7f020010;
        public static final int background_view_rounded_single=0x7f020011;
        public static final int background_view_rounded_single_grey=0x7f020012;
        public static final int background_view_rounded_top=0x7f020013;
        public static final int background_view_rounded_top_grey=0x7f020014;
        public static final int badge_addressbook_480=0x7f020015;
        public static final int badge_aol_480=0x7f020016;
        public static final int badge_email_480=0x7f020017;
        public static final int badge_facebook_480=0x7f020018;
        public static final int badge_featured_480=0x7f020019;
        public static final int badge_followers_720=0x7f02001a;
        public static final int badge_gmail_480=0x7f02001b;
        public static final int badge_hotmail_480=0x7f02001c;
        public static final int badge_klip_480=0x7f02001d;
        public static final int badge_klip_720=0x7f02001e;
        public static final int badge_reklip_480=0x7f02001f;
        public static final int badge_reklip_540=0x7f020020;
        public static final int badge_reklip_720=0x7f020021;
        public static final int badge_twitter_480=0x7f020022;
        public static final int badge_yahoo_480=0x7f020023;
        public static final int black_to_white_gradient=0x7f020024;
        public static final int block=0x7f020025;
        public static final int block_button_active=0x7f020026;
        public static final int block_button_blocked=0x7f020027;
        public static final int block_button_blocked_active=0x7f020028;
        public static final int block_button_blocked_selector=0x7f020029;
        public static final int block_button_normal=0x7f02002a;
        public static final int block_button_selector=0x7f02002b;
        public static final int bottom_line=0x7f02002c;
        public static final int bottom_line_border=0x7f02002d;
        public static final int btn_check_off_disabled_focused_holo_light=0x7f02002e;
        public static final int btn_check_off_disabled_holo_light=0x7f02002f;
        public static final int btn_check_off_focused_holo_light=0x7f020030;
        public static final int btn_check_off_holo_light=0x7f020031;
        public static final int btn_check_off_pressed_holo_light=0x7f020032;
        public static final int btn_check_on_disabled_focused_holo_light=0x7f020033;
        public static final int btn_check_on_disabled_holo_light=0x7f020034;
        public static final int btn_check_on_focused_holo_light=0x7f020035;
        public static final int btn_check_on_holo_light=0x7f020036;
        public static final int btn_check_on_pressed_holo_light=0x7f020037;
        public static final int btn_checkbox_holo_light=0x7f020038;
        public static final int bubble_720=0x7f020039;
        public static final int bubble_incoming_720=0x7f02003a;
        public static final int button_facebook_480=0x7f02003b;
        public static final int button_facebook_inactive_480=0x7f02003c;
        public static final int button_reklip_480=0x7f02003d;
        public static final int button_reklip_inactive_480=0x7f02003e;
        public static final int button_text_color=0x7f02003f;
        public static final int button_twitter_480=0x7f020040;
        public static final int button_twitter_inactive_480=0x7f020041;
        public static final int button_update=0x7f020042;
        public static final int button_update_normal=0x7f020043;
        public static final int button_update_pressed=0x7f020044;
        public static final int button_update_selected=0x7f020045;
        public static final int camera_toggle_480=0x7f020046;
        public static final int cancel_480=0x7f020047;
        public static final int cancel_720=0x7f020048;
        public static final int cancel_tablet=0x7f020049;
        public static final int capture_timecode_bar_480=0x7f02004a;
        public static final int chat=0x7f02004b;
        public static final int chat_dots_icon=0x7f02004c;
        public static final int chat_double_checkmark=0x7f02004d;
        public static final int chat_reload=0x7f02004e;
        public static final int chat_single_checkmark=0x7f02004f;
        public static final int chevron=0x7f020050;
        public static final int chevron_default=0x7f020051;
        public static final int chevron_white=0x7f020052;
        public static final int circle=0x7f020053;
        public static final int com_facebook_button_check=0x7f020054;
        public static final int com_facebook_button_check_off=0x7f020055;
        public static final int com_facebook_button_check_on=0x7f020056;
        public static final int com_facebook_button_grey_focused=0x7f020057;
        public static final int com_facebook_button_grey_normal=0x7f020058;
        public static final int com_facebook_button_grey_pressed=0x7f020059;
        public static final int com_facebook_close=0x7f02005a;
        public static final int com_facebook_list_divider=0x7f02005b;
        public static final int com_facebook_list_section_header_background=0x7f02005c;
        public static final int com_facebook_loginbutton_blue=0x7f02005d;
        public static final int com_facebook_loginbutton_blue_focused=0x7f02005e;
        public static final int com_facebook_loginbutton_blue_normal=0x7f02005f;
        public static final int com_facebook_loginbutton_blue_pressed=0x7f020060;
        public static final int com_facebook_loginbutton_silver=0x7f020061;
        public static final int com_facebook_logo=0x7f020062;
        public static final int com_facebook_picker_item_background=0x7f020063;
        public static final int com_facebook_picker_list_focused=0x7f020064;
        public static final int com_facebook_picker_list_longpressed=0x7f020065;
        public static final int com_facebook_picker_list_pressed=0x7f020066;
        public static final int com_facebook_picker_list_selector=0x7f020067;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f020068;
        public static final int com_facebook_picker_list_selector_disabled=0x7f020069;
        public static final int com_facebook_picker_top_button=0x7f02006a;
        public static final int com_facebook_place_default_icon=0x7f02006b;
        public static final int com_facebook_profile_default_icon=0x7f02006c;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f02006d;
        public static final int com_facebook_profile_picture_blank_square=0x7f02006e;
        public static final int com_facebook_top_background=0x7f02006f;
        public static final int com_facebook_top_button=0x7f020070;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f020071;
        public static final int commentbar=0x7f020072;
        public static final int compose_sharebar_background_480=0x7f020073;
        public static final int compose_title_bar_480=0x7f020074;
        public static final int compose_tool_bar_480=0x7f020075;
        public static final int compose_tool_bar_720=0x7f020076;
        public static final int defaultshadow=0x7f020077;
        public static final int detail_thumb_frame_landscape=0x7f020078;
        public static final int detail_thumb_frame_portrait=0x7f020079;
        public static final int dislike=0x7f02007a;
        public static final int done=0x7f02007b;
        public static final int done_tablet=0x7f02007c;
        public static final int drawer_480=0x7f02007d;
        public static final int drawer_badge_480=0x7f02007e;
        public static final int drawer_badge_720=0x7f02007f;
        public static final int drawer_shadow_480=0x7f020080;
        public static final int drawer_shadow_720=0x7f020081;
        public static final int drawer_underline_480=0x7f020082;
        public static final int drawer_underline_720=0x7f020083;
        public static final int edit_text_holo_light=0x7f020084;
        public static final int edittext_no_border=0x7f020085;
        public static final int error=0x7f020086;
        public static final int facebook_share_post_video=0x7f020087;
        public static final int flaggedicon_480=0x7f020088;
        public static final int flaggedicon_720=0x7f020089;
        public static final int focus_crosshairs_0=0x7f02008a;
        public static final int focus_crosshairs_1=0x7f02008b;
        public static final int focus_indicator=0x7f02008c;
        public static final int friends_icon_selector480=0x7f02008d;
        public static final int friends_icon_selector720=0x7f02008e;
        public static final int frown=0x7f02008f;
        public static final int glyph_location_480=0x7f020090;
        public static final int glyph_location_720=0x7f020091;
        public static final int grey_controlbar_button_480=0x7f020092;
        public static final int header_background=0x7f020093;
        public static final int ic_launcher_icon=0x7f020094;
        public static final int ic_launcher_icon_480=0x7f020095;
        public static final int ic_status_icon=0x7f020096;
        public static final int info=0x7f020097;
        public static final int infobutton_act_480=0x7f020098;
        public static final int infobutton_normal_480=0x7f020099;
        public static final int infobutton_pressed_480=0x7f02009a;
        public static final int klip_logo_white_512x512=0x7f02009b;
        public static final int klip_thumb_placeholder_landscape=0x7f02009c;
        public static final int klip_thumb_placeholder_portrait=0x7f02009d;
        public static final int laugh=0x7f02009e;
        public static final int like=0x7f02009f;
        public static final int list_divider_holo_light=0x7f0200a0;
        public static final int list_section_divider_holo_light=0x7f0200a1;
        public static final int location_icon_active=0x7f0200a2;
        public static final int location_icon_inactive=0x7f0200a3;
        public static final int locationindicator_720=0x7f0200a4;
        public static final int loginbuttonadd_480=0x7f0200a5;
        public static final int loginbuttonaddressbook_480=0x7f0200a6;
        public static final int loginbuttonfacebook_480=0x7f0200a7;
        public static final int loginbuttongoogle_480=0x7f0200a8;
        public static final int loginbuttontwitter_480=0x7f0200a9;
        public static final int menu_icon_selector480=0x7f0200aa;
        public static final int menu_icon_selector720=0x7f0200ab;
        public static final int menu_icon_selector800=0x7f0200ac;
        public static final int menu_icon_selector_tablet_land=0x7f0200ad;
        public static final int menu_item_selected=0x7f0200ae;
        public static final int menu_item_unselected=0x7f0200af;
        public static final int menu_selector=0x7f0200b0;
        public static final int menu_text_selector=0x7f0200b1;
        public static final int message=0x7f0200b2;
        public static final int message_active=0x7f0200b3;
        public static final int message_bar=0x7f0200b4;
        public static final int messages_unread=0x7f0200b5;
        public static final int nav_bar=0x7f0200b6;
        public static final int nav_bar_back_button_480=0x7f0200b7;
        public static final int nav_bar_back_button_720=0x7f0200b8;
        public static final int nav_bar_button_glyph_settings_480=0x7f0200b9;
        public static final int nav_bar_button_glyph_settings_481=0x7f0200ba;
        public static final int nav_bar_glyph_anchor=0x7f0200bb;
        public static final int nav_bar_glyph_anchor_tablet=0x7f0200bc;
        public static final int nav_bar_settings_button_480=0x7f0200bd;
        public static final int nav_bar_settings_button_540=0x7f0200be;
        public static final int nav_bar_settings_button_720=0x7f0200bf;
        public static final int nav_bar_settings_button_background_480=0x7f0200c0;
        public static final int nav_bar_settings_button_background_540=0x7f0200c1;
        public static final int nav_bar_settings_button_background_720=0x7f0200c2;
        public static final int navbar_divider=0x7f0200c3;
        public static final int navbar_friends_selected_480=0x7f0200c4;
        public static final int navbar_friends_selected_720=0x7f0200c5;
        public static final int navbar_menu_480=0x7f0200c6;
        public static final int navbar_menu_720=0x7f0200c7;
        public static final int navbar_menu_icon_selector480=0x7f0200c8;
        public static final int navbar_menu_icon_selector720=0x7f0200c9;
        public static final int navbar_menu_selected_480=0x7f0200ca;
        public static final int navbar_menu_selected_720=0x7f0200cb;
        public static final int navbar_minisegment_left_480=0x7f0200cc;
        public static final int navbar_minisegment_leftselected_480=0x7f0200cd;
        public static final int navbar_minisegment_right_480=0x7f0200ce;
        public static final int navbar_minisegment_rightselected_480=0x7f0200cf;
        public static final int navbarbutton_480=0x7f0200d0;
        public static final int navbarbuttonorange2x_480=0x7f0200d1;
        public static final int navbarbuttonorange_480=0x7f0200d2;
        public static final int orange_button_color_states=0x7f0200d3;
        public static final int orange_controlbar_button_480=0x7f0200d4;
        public static final int paperclip=0x7f0200d5;
        public static final int playicon_480=0x7f0200d6;
        public static final int playicon_720=0x7f0200d7;
        public static final int playicon_800=0x7f0200d8;
        public static final int plcameratoggle_480=0x7f0200d9;
        public static final int post_video_comment_border=0x7f0200da;
        public static final int profile_avatar_add_480=0x7f0200db;
        public static final int profile_avatar_add_720=0x7f0200dc;
        public static final int profile_nav_bar_anchor_480=0x7f0200dd;
        public static final int profile_tag_nav_bar_480=0x7f0200de;
        public static final int profile_tag_nav_bar_720=0x7f0200df;
        public static final int profile_tag_nav_bar_shadow_480=0x7f0200e0;
        public static final int profile_tag_nav_bar_shadow_720=0x7f0200e1;
        public static final int pulltorefresh_down_arrow=0x7f0200e2;
        public static final int pulltorefresh_up_arrow=0x7f0200e3;
        public static final int record_message_button=0x7f0200e4;
        public static final int recordingzoom=0x7f0200e5;
        public static final int recordingzoomknob=0x7f0200e6;
        public static final int recordingzoomslider_480=0x7f0200e7;
        public static final int red_badge=0x7f0200e8;
        public static final int red_badge_480=0x7f0200e9;
        public static final int red_badge_720=0x7f0200ea;
        public static final int red_bubble=0x7f0200eb;
        public static final int reklip_share_post_video=0x7f0200ec;
        public static final int replyicon=0x7f0200ed;
        public static final int replyicon_2x=0x7f0200ee;
        public static final int replyindicator_480=0x7f0200ef;
        public static final int replyindicator_720=0x7f0200f0;
        public static final int replyindicator_800=0x7f0200f1;
        public static final int round_corners_panel=0x7f0200f2;
        public static final int search=0x7f0200f3;
        public static final int search_active=0x7f0200f4;
        public static final int search_background_480=0x7f0200f5;
        public static final int search_background_720=0x7f0200f6;
        public static final int search_background_tablet=0x7f0200f7;
        public static final int search_icon_selector=0x7f0200f8;
        public static final int searchbar_friends_480=0x7f0200f9;
        public static final int section_header_background=0x7f0200fa;
        public static final int section_item_background=0x7f0200fb;
        public static final int shadow_top=0x7f0200fc;
        public static final int share_button=0x7f0200fd;
        public static final int share_button_bottom=0x7f0200fe;
        public static final int share_button_bottom_off=0x7f0200ff;
        public static final int share_button_bottom_on=0x7f020100;
        public static final int share_button_facebook_480=0x7f020101;
        public static final int share_button_left=0x7f020102;
        public static final int share_button_left_off=0x7f020103;
        public static final int share_button_left_on=0x7f020104;
        public static final int share_button_reklip_480=0x7f020105;
        public static final int share_button_right=0x7f020106;
        public static final int share_button_right_off=0x7f020107;
        public static final int share_button_right_on=0x7f020108;
        public static final int share_button_top_left=0x7f020109;
        public static final int share_button_top_left_off=0x7f02010a;
        public static final int share_button_top_left_on=0x7f02010b;
        public static final int share_button_top_right=0x7f02010c;
        public static final int share_button_top_right_off=0x7f02010d;
        public static final int share_button_top_right_on=0x7f02010e;
        public static final int share_button_twitter_480=0x7f02010f;
        public static final int sharing_thumb_480=0x7f020110;
        public static final int sliding_menu_item_selected=0x7f020111;
        public static final int sliding_menu_selector=0x7f020112;
        public static final int sliding_menu_tiled_background=0x7f020113;
        public static final int sliding_menu_tiled_background_720=0x7f020114;
        public static final int smile=0x7f020115;
        public static final int surprise=0x7f020116;
        public static final int tabbar_button_menu=0x7f020117;
        public static final int tabbar_button_menu_480=0x7f020118;
        public static final int tabbar_button_menu_720=0x7f020119;
        public static final int tabbar_button_menu_7201=0x7f02011a;
        public static final int tabbar_button_menu_active_480=0x7f02011b;
        public static final int tabbar_button_menu_active_720=0x7f02011c;
        public static final int tabbar_button_menu_active_7201=0x7f02011d;
        public static final int tabbar_button_profile=0x7f02011e;
        public static final int tabbar_button_profile_active=0x7f02011f;
        public static final int tabbar_button_profile_active_tablet=0x7f020120;
        public static final int tabbar_button_profile_female=0x7f020121;
        public static final int tabbar_button_profile_female_active=0x7f020122;
        public static final int tabbar_button_profile_female_active_tablet=0x7f020123;
        public static final int tabbar_button_profile_female_tablet=0x7f020124;
        public static final int tabbar_button_profile_tablet=0x7f020125;
        public static final int tabbar_button_search=0x7f020126;
        public static final int tabbar_button_search_active=0x7f020127;
        public static final int tabbar_button_share=0x7f020128;
        public static final int tabbar_button_signup=0x7f020129;
        public static final int tabbar_landscape_1280=0x7f02012a;
        public static final int tabbar_landscape_1280_land=0x7f02012b;
        public static final int tabbar_menu_text_selector=0x7f02012c;
        public static final int tabbarbrown=0x7f02012d;
        public static final int tabbarbuttoncameraroll_480=0x7f02012e;
        public static final int tabbarbuttoncameraroll_720=0x7f02012f;
        public static final int tabbarbuttoncancel_480=0x7f020130;
        public static final int tabbarbuttoncancel_720=0x7f020131;
        public static final int tabbarbuttonconfirm=0x7f020132;
        public static final int tabbarbuttonconfirm_480=0x7f020133;
        public static final int tabbarbuttonrecord1600=0x7f020134;
        public static final int tabbarbuttonrecord480=0x7f020135;
        public static final int tabbarbuttonrecord720=0x7f020136;
        public static final int tabbarbuttontrends_480=0x7f020137;
        public static final int tabbarbuttontrends_720=0x7f020138;
        public static final int tabbarbuttontrendsactive_480=0x7f020139;
        public static final int tabbarbuttontrendsactive_720=0x7f02013a;
        public static final int tabbarbuttonvideos_480=0x7f02013b;
        public static final int tabbarbuttonvideos_720=0x7f02013c;
        public static final int tabbarbuttonvideosactive_480=0x7f02013d;
        public static final int tabbarbuttonvideosactive_720=0x7f02013e;
        public static final int tabbarcamera_1600=0x7f02013f;
        public static final int tabbarcamera_480=0x7f020140;
        public static final int tabbarcamera_720=0x7f020141;
        public static final int tabbarrecording_1600=0x7f020142;
        public static final int tabbarrecording_480=0x7f020143;
        public static final int tabbarrecording_720=0x7f020144;
        public static final int take_photo_480=0x7f020145;
        public static final int take_photo_720=0x7f020146;
        public static final int textfield_activated_holo_light=0x7f020147;
        public static final int textfield_default=0x7f020148;
        public static final int textfield_default_holo_light=0x7f020149;
        public static final int textfield_disabled_focused_holo_light=0x7f02014a;
        public static final int textfield_disabled_holo_light=0x7f02014b;
        public static final int thumbseek_dropshadow_landscape=0x7f02014c;
        public static final int thumbseek_dropshadow_portrait=0x7f02014d;
        public static final int transparent=0x7f02014e;
        public static final int twitter_share_post_video=0x7f02014f;
        public static final int unflaggedicon_480=0x7f020150;
        public static final int unflaggedicon_720=0x7f020151;
        public static final int video_bar=0x7f020152;
        public static final int video_bar_expand_100=0x7f020153;
        public static final int video_bar_pause=0x7f020154;
        public static final int video_bar_play=0x7f020155;
        public static final int video_preview_landscape=0x7f020156;
        public static final int video_preview_portrait=0x7f020157;
        public static final int white_alpha_gradient=0x7f020158;
        public static final int white_to_black_gradient=0x7f020159;
        public static final int zoombar_480=0x7f02015a;
    }
    public static final class id {
        public static final int ACTION_ABOUT=0x7f050002;
        public static final int ACTION_DELETE_KLIP=0x7f050000;
        public static final int ACTION_PROTECTED=0x7f050005;
        public static final int ACTION_REPORT_KLIP=0x7f050001;
        public static final int ACTION_SETTINGS=0x7f050004;
        public static final int ACTION_SIGNOUT=0x7f050003;
        public static final int ControlBarLayout=0x7f0500a2;
        public static final int KlipTextView01=0x7f050224;
        public static final int RelativeLayout1=0x7f0501b9;
        public static final int TableLayout1=0x7f0502a1;
        public static final int aboutButton=0x7f050036;
        public static final int accountsList=0x7f050221;
        public static final int action_label=0x7f050048;
        public static final int age_details=0x7f0501b0;
        public static final int aolTableRow=0x7f0502ab;
        public static final int arrowImage=0x7f0500a6;
        public static final int backButton=0x7f0500b8;
        public static final int back_button=0x7f05004c;
        public static final int back_button_caret=0x7f05004b;
        public static final int back_button_logo=0x7f05015c;
        public static final int badge_layout=0x7f050243;
        public static final int badge_text=0x7f050244;
        public static final int birthdayPickerResult=0x7f050207;
        public static final int birthyearHidden=0x7f050208;
        public static final int both=0x7f050008;
        public static final int buttonAolFriends=0x7f0502ad;
        public static final int buttonGmailFriends=0x7f0502a4;
        public static final int buttonHotmailFriends=0x7f0502aa;
        public static final int buttonYahooFriends=0x7f0502a7;
        public static final int button_menu_icon=0x7f050149;
        public static final int buttonsContainer=0x7f050150;
        public static final int cancel=0x7f0502b3;
        public static final int cancel_button_divider=0x7f0501e9;
        public static final int cancel_group=0x7f0502b2;
        public static final int centerLayout=0x7f0500e5;
        public static final int centerLayoutLeft=0x7f0500e6;
        public static final int centerLayoutRight=0x7f0500e7;
        public static final int changePasswordCancelButton=0x7f050050;
        public static final int changePasswordLayout=0x7f050055;
        public static final int changePasswordNextButton=0x7f050054;
        public static final int changePasswordNextButton_divider=0x7f050052;
        public static final int changePasswordNextButton_layout=0x7f050053;
        public static final int changePasswordRootLayout=0x7f05004d;
        public static final int changePasswordScreenTitle=0x7f050051;
        public static final int charCounter=0x7f050083;
        public static final int checked=0x7f050066;
        public static final int chevron=0x7f0500bc;
        public static final int choosePlaceText=0x7f050065;
        public static final int choose_photo=0x7f0502b5;
        public static final int circleView=0x7f05002f;
        public static final int com_facebook_login_activity_progress_bar=0x7f050069;
        public static final int com_facebook_picker_activity_circle=0x7f050068;
        public static final int com_facebook_picker_checkbox=0x7f05006b;
        public static final int com_facebook_picker_checkbox_stub=0x7f05006f;
        public static final int com_facebook_picker_divider=0x7f050073;
        public static final int com_facebook_picker_done_button=0x7f050072;
        public static final int com_facebook_picker_image=0x7f05006c;
        public static final int com_facebook_picker_list_section_header=0x7f050070;
        public static final int com_facebook_picker_list_view=0x7f050067;
        public static final int com_facebook_picker_profile_pic_stub=0x7f05006d;
        public static final int com_facebook_picker_row_activity_circle=0x7f05006a;
        public static final int com_facebook_picker_title=0x7f05006e;
        public static final int com_facebook_picker_title_bar=0x7f050075;
        public static final int com_facebook_picker_title_bar_stub=0x7f050074;
        public static final int com_facebook_picker_top_bar=0x7f050071;
        public static final int com_facebook_placepickerfragment_search_box_stub=0x7f050076;
        public static final int com_facebook_usersettingsfragment_login_button=0x7f05007b;
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f050079;
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f05007a;
        public static final int commentCancelButton=0x7f05007d;
        public static final int commentDeleteButton=0x7f050113;
        public static final int commentDetailsBar=0x7f050082;
        public static final int commentEditor=0x7f050086;
        public static final int commentInfoLayout=0x7f050114;
        public static final int commentLayout=0x7f0501c4;
        public static final int commentNextButton=0x7f050081;
        public static final int commentNextButton_divider=0x7f05007f;
        public static final int commentNextButton_layout=0x7f050080;
        public static final int commentRowRootLayout=0x7f050112;
        public static final int commentScreenTitle=0x7f05007e;
        public static final int commentSpacer=0x7f0501c5;
        public static final int comment_bar_background=0x7f05008a;
        public static final int comment_bar_chat=0x7f05008f;
        public static final int comment_bar_dislike=0x7f050091;
        public static final int comment_bar_frown=0x7f05008d;
        public static final int comment_bar_laugh=0x7f05008c;
        public static final int comment_bar_layout=0x7f050089;
        public static final int comment_bar_like=0x7f050090;
        public static final int comment_bar_like_count=0x7f050092;
        public static final int comment_bar_smile=0x7f05008b;
        public static final int comment_bar_surprise=0x7f05008e;
        public static final int commenterPhoto=0x7f050115;
        public static final int commenterPhotoOverlay=0x7f050116;
        public static final int composeNavBarLayout=0x7f050093;
        public static final int composeRootLayout=0x7f05007c;
        public static final int compose_back_button=0x7f050094;
        public static final int compose_post_button=0x7f050096;
        public static final int compose_title_text=0x7f050095;
        public static final int connectCancelButton=0x7f050294;
        public static final int connectCancelButton_layout=0x7f050293;
        public static final int connectDisclaimer=0x7f050299;
        public static final int connectNextButton=0x7f050296;
        public static final int connectProgress=0x7f05029c;
        public static final int connectScreenTitle=0x7f050295;
        public static final int contactDetailsLayout=0x7f0500d7;
        public static final int contactPhoto=0x7f0500d6;
        public static final int contentLayout=0x7f050214;
        public static final int contentLayoutExistingAccounts=0x7f050220;
        public static final int contentLayoutNoAccounts=0x7f050223;
        public static final int controlBarLayout=0x7f05004f;
        public static final int controlButtonLabelTemplate=0x7f05010c;
        public static final int controlButtonTemplate=0x7f05010b;
        public static final int conversationsList=0x7f0500ab;
        public static final int conversationsView=0x7f050161;
        public static final int conversations_back_button=0x7f0500ae;
        public static final int conversations_back_button_caret=0x7f0500ad;
        public static final int conversations_navigationbar=0x7f0500aa;
        public static final int conversations_title=0x7f0500af;
        public static final int cropFrame=0x7f05025e;
        public static final int delete_recorded_video=0x7f0502b1;
        public static final int disclaimerTxt=0x7f05021e;
        public static final int disclaimerTxtLogin=0x7f05022b;
        public static final int dismissButton=0x7f0501bc;
        public static final int done_button_divider=0x7f0500b3;
        public static final int dummyPullToRefresh=0x7f050110;
        public static final int dummySearchBox=0x7f0500c6;
        public static final int dummySearchBoxLayout=0x7f0500c5;
        public static final int dummy_main_header_background=0x7f0500c4;
        public static final int dummyheaderLayout=0x7f0500c3;
        public static final int editBoxFieldId=0x7f05026a;
        public static final int editBoxRootLayout=0x7f050269;
        public static final int elapsedTime=0x7f0500a9;
        public static final int emailSignupFormLayout=0x7f050233;
        public static final int emailSignupPasswordLayout=0x7f05022e;
        public static final int emailTxt=0x7f05021d;
        public static final int emailTxtLogin=0x7f050229;
        public static final int error=0x7f0500b4;
        public static final int errorImage=0x7f0500b6;
        public static final int errorMessage=0x7f0500b5;
        public static final int eventConsumed=0x7f050045;
        public static final int facebookButton=0x7f0500c8;
        public static final int facebookSharingToggleButton=0x7f0500a0;
        public static final int feedbackSection=0x7f050202;
        public static final int feedbackSectionLabel=0x7f050201;
        public static final int fetchingProgress=0x7f0500e3;
        public static final int firstNameEdit=0x7f050235;
        public static final int flaggedStateIcon=0x7f050122;
        public static final int flaggedStateLabel=0x7f050123;
        public static final int focusIndicator=0x7f05025c;
        public static final int followKlipFansTxt=0x7f050270;
        public static final int follow_divider=0x7f050148;
        public static final int follow_me_message=0x7f0500bb;
        public static final int followersRootLayout=0x7f050278;
        public static final int friendsCancelButton=0x7f0500cb;
        public static final int friendsDoneButton=0x7f0500ce;
        public static final int friendsDoneButton_layout=0x7f0500cd;
        public static final int friendsList=0x7f0500c7;
        public static final int friendsRootLayout=0x7f0500c2;
        public static final int friendsScreenTitle=0x7f0500cc;
        public static final int friends_button_divider=0x7f0501f1;
        public static final int friends_cancel_button_divider=0x7f0500e4;
        public static final int fullscreen=0x7f05000a;
        public static final int genderOptionGroup=0x7f05027e;
        public static final int gmailTableRow=0x7f0502a2;
        public static final int gray_background=0x7f050060;
        public static final int gridview=0x7f050010;
        public static final int hackyVideoView=0x7f0500f0;
        public static final int hashtagAge=0x7f0500f6;
        public static final int hashtagContributors=0x7f0500fb;
        public static final int hashtagContributorsCount=0x7f0500fc;
        public static final int hashtagContributorsLabel=0x7f0500fd;
        public static final int hashtagFollowers=0x7f0500fe;
        public static final int hashtagFollowersCount=0x7f0500ff;
        public static final int hashtagFollowersLabel=0x7f050100;
        public static final int hashtagImage=0x7f0500f3;
        public static final int hashtagKlips=0x7f0500f8;
        public static final int hashtagKlipsCount=0x7f0500f9;
        public static final int hashtagKlipsLabel=0x7f0500fa;
        public static final int hashtagName=0x7f0500f4;
        public static final int hashtagSelectionBar=0x7f0500f7;
        public static final int hashtagStartedBy=0x7f0500f5;
        public static final int hashtagViewPullToRefresh=0x7f0500ec;
        public static final int hashtagZoomImageView=0x7f0500ee;
        public static final int hashtag_back_button=0x7f050102;
        public static final int hashtag_follow_button=0x7f050104;
        public static final int hashtag_menu_button=0x7f050108;
        public static final int hashtag_menu_divider=0x7f05010a;
        public static final int hashtag_menu_layout=0x7f050107;
        public static final int hashtag_menu_text=0x7f050109;
        public static final int hashtag_navbar=0x7f0500ea;
        public static final int hashtag_navbar_flipper=0x7f0500e9;
        public static final int hashtag_title_text=0x7f050103;
        public static final int hashtag_unfollow_button=0x7f050105;
        public static final int hashtag_unfollow_divider=0x7f050106;
        public static final int headerActionButton=0x7f0500de;
        public static final int headerActionChevron=0x7f0500df;
        public static final int headerLayout=0x7f0500ca;
        public static final int headerSpacer=0x7f050245;
        public static final int headerUnderline=0x7f050246;
        public static final int header_text=0x7f0500dd;
        public static final int header_view=0x7f050288;
        public static final int helpButton=0x7f050034;
        public static final int hotmailTableRow=0x7f0502a8;
        public static final int image=0x7f050152;
        public static final int imageView1=0x7f0502a3;
        public static final int imageView2=0x7f0502a6;
        public static final int imageView3=0x7f0502a9;
        public static final int imageView4=0x7f0502ac;
        public static final int importWebmailRootLayout=0x7f050272;
        public static final int innerLayout=0x7f050047;
        public static final int inviteDisclaimer=0x7f05029b;
        public static final int inviteFollowersTxt=0x7f050279;
        public static final int inviteProgress=0x7f0501ef;
        public static final int inviteWebmailRootLayout=0x7f050275;
        public static final int itemActionButton=0x7f0500da;
        public static final int itemContainer=0x7f050151;
        public static final int itemCount=0x7f050155;
        public static final int item_allinvited_text=0x7f0500d5;
        public static final int item_details=0x7f0500d9;
        public static final int item_info_text=0x7f0500d2;
        public static final int item_text=0x7f0500d8;
        public static final int keep_recorded_video=0x7f0502b0;
        public static final int klipAgeAndViewCount=0x7f050131;
        public static final int klipBlack=0x7f050120;
        public static final int klipBlackRight=0x7f05013b;
        public static final int klipBlackStripes=0x7f05011e;
        public static final int klipBuffering=0x7f050126;
        public static final int klipComment=0x7f050117;
        public static final int klipInfoOverlay=0x7f05013a;
        public static final int klipPlay=0x7f050127;
        public static final int klipPlayContainer=0x7f050170;
        public static final int klipPreview=0x7f05011f;
        public static final int klipPreviewShadow=0x7f050124;
        public static final int klipPreviewShadowSpacer=0x7f050125;
        public static final int klipProcessingThrobber=0x7f050172;
        public static final int klipReplyPlay=0x7f050141;
        public static final int klipReplyPreview=0x7f050140;
        public static final int klipResultsCount=0x7f0501f3;
        public static final int klipSeekPreview=0x7f05012d;
        public static final int klipSelectionBarBackground=0x7f05002c;
        public static final int klipSelectionBarIndicator=0x7f05002d;
        public static final int klipSelectionBarShadow=0x7f05002e;
        public static final int klipThumb=0x7f050030;
        public static final int klipTitle=0x7f050130;
        public static final int klipTitleLayout=0x7f05012e;
        public static final int klipVideo=0x7f05010e;
        public static final int klipVideoBar=0x7f050129;
        public static final int klipVideoBarExpand=0x7f05012c;
        public static final int klipVideoBarLayout=0x7f050128;
        public static final int klipVideoBarPause=0x7f05012a;
        public static final int klipVideoBarPlay=0x7f05012b;
        public static final int klipView=0x7f0500ef;
        public static final int klipViewComments=0x7f050144;
        public static final int klipViewPlayer=0x7f050143;
        public static final int klip_view=0x7f050163;
        public static final int klipfansRootLayout=0x7f05026e;
        public static final int klipsButton=0x7f050020;
        public static final int klipview_back_button_caret=0x7f050145;
        public static final int klipview_header_back=0x7f050146;
        public static final int klipview_header_follow_btn=0x7f05014d;
        public static final int klipview_header_followers=0x7f050292;
        public static final int klipview_header_profile=0x7f050147;
        public static final int klipview_header_profile_name=0x7f050291;
        public static final int klipview_header_unfollow_btn=0x7f05014e;
        public static final int klipview_navbar=0x7f0500eb;
        public static final int landscape=0x7f05000b;
        public static final int landscapeLockedIndicator=0x7f0501e3;
        public static final int landscape_animLayout=0x7f050169;
        public static final int large=0x7f05000f;
        public static final int lastNameEdit=0x7f050237;
        public static final int likeKlipfans=0x7f050043;
        public static final int limitsCancelButton=0x7f0501e8;
        public static final int limitsCancelButton_layout=0x7f0501e7;
        public static final int limitsDoneButton=0x7f0501ec;
        public static final int limitsDoneButton_layout=0x7f0501eb;
        public static final int limitsScreenTitle=0x7f0501ea;
        public static final int list_info=0x7f0500d0;
        public static final int list_item=0x7f0500e0;
        public static final int list_item_loading=0x7f0500d3;
        public static final int list_view=0x7f05028c;
        public static final int loading_progress=0x7f0500e2;
        public static final int locationAcquiringThrobber=0x7f05009a;
        public static final int locationDetailsLayout=0x7f050099;
        public static final int locationGlyph=0x7f05009b;
        public static final int locationGlyphLayout=0x7f0501c6;
        public static final int locationIcon=0x7f050119;
        public static final int locationInfo=0x7f05011a;
        public static final int locationLabel=0x7f0501c7;
        public static final int location_age=0x7f050118;
        public static final int loginButton=0x7f050026;
        public static final int loginButtonContainer=0x7f050156;
        public static final int loginButtonRootLayout=0x7f050157;
        public static final int loginEmailDetailsTxt=0x7f050228;
        public static final int loginProgress=0x7f050240;
        public static final int loginTextView=0x7f05015a;
        public static final int loginUsername=0x7f050159;
        public static final int loginWithLabel=0x7f050158;
        public static final int mainHeaderBackground=0x7f0501bf;
        public static final int main_header_all_time_button=0x7f05001f;
        public static final int main_header_background=0x7f05004e;
        public static final int main_header_background_image=0x7f05016a;
        public static final int main_header_buttons=0x7f05015d;
        public static final int main_header_divider=0x7f05001c;
        public static final int main_header_favorite=0x7f050019;
        public static final int main_header_following=0x7f050017;
        public static final int main_header_latest_button=0x7f05001d;
        public static final int main_header_menu=0x7f05001a;
        public static final int main_header_popular_button=0x7f05001b;
        public static final int main_header_suggested=0x7f050018;
        public static final int main_header_week_button=0x7f05001e;
        public static final int main_menu_divider=0x7f05016b;
        public static final int margin=0x7f050009;
        public static final int mentionsEdit=0x7f050084;
        public static final int menu=0x7f050165;
        public static final int menu_about_button=0x7f050167;
        public static final int menu_button=0x7f050027;
        public static final int menu_button_divider=0x7f0501a9;
        public static final int menu_divider=0x7f05014a;
        public static final int menu_settings_button=0x7f050166;
        public static final int menu_signout_button=0x7f050168;
        public static final int message=0x7f0500a8;
        public static final int messageBubbleContainer=0x7f050174;
        public static final int messageButton=0x7f050023;
        public static final int messageContainer=0x7f050173;
        public static final int messageDate=0x7f05016f;
        public static final int messageKlip=0x7f050171;
        public static final int messageStatus=0x7f050175;
        public static final int messageTextLeft=0x7f050176;
        public static final int messageTextRight=0x7f050177;
        public static final int messageTxt=0x7f0501bb;
        public static final int messagees_back_button=0x7f05016e;
        public static final int messagees_back_button_caret=0x7f05016d;
        public static final int messagees_navigationbar=0x7f0500ac;
        public static final int messagees_view=0x7f050178;
        public static final int messagesList=0x7f05017e;
        public static final int messaging_header=0x7f05017c;
        public static final int messaging_header_background=0x7f050179;
        public static final int messaging_header_layout=0x7f05017a;
        public static final int missingHeaderView=0x7f050037;
        public static final int mosaicAnimatedView=0x7f050042;
        public static final int mosaicDummyView=0x7f050111;
        public static final int mosaicHashtagView=0x7f0500ed;
        public static final int mosaicHeader=0x7f05002b;
        public static final int mosaicListViewHeader=0x7f050012;
        public static final int mosaicListViewPullToRefresh=0x7f0501f5;
        public static final int mosaicProfileView=0x7f0501ab;
        public static final int mosaicProfileViewPullToRefresh=0x7f0501aa;
        public static final int mosaicView=0x7f0501f6;
        public static final int moveAndScale=0x7f050265;
        public static final int moveAndScaleActions=0x7f050262;
        public static final int moveAndScaleCancel=0x7f050264;
        public static final int moveAndScaleLayout=0x7f05025d;
        public static final int my_profile_view=0x7f050160;
        public static final int name_label=0x7f05028a;
        public static final int navbar=0x7f0500be;
        public static final int navbar_flipper=0x7f05015b;
        public static final int navbuttonTemplate=0x7f05010d;
        public static final int navigation_bar_share=0x7f05014b;
        public static final int new_conversation_button=0x7f0500b0;
        public static final int nextButtonDivider=0x7f0501c3;
        public static final int next_button_divider=0x7f050097;
        public static final int noCommentsText=0x7f05011b;
        public static final int no_notifications=0x7f0501b3;
        public static final int no_requests=0x7f0500c1;
        public static final int no_results_found=0x7f0501f8;
        public static final int normal=0x7f05000e;
        public static final int notificationBubble=0x7f050187;
        public static final int notificationCount=0x7f050188;
        public static final int notificationDetailsLayout=0x7f0501ae;
        public static final int notificationTypeFilter=0x7f0501b5;
        public static final int notification_list_item=0x7f0501ad;
        public static final int notification_message=0x7f0501af;
        public static final int notificationsLayout=0x7f050186;
        public static final int notificationsPullToRefresh=0x7f0501b2;
        public static final int notifications_back_button=0x7f0501b4;
        public static final int notifications_navbar=0x7f0501b1;
        public static final int notifications_title_text=0x7f0500b7;
        public static final int optionFemale=0x7f050280;
        public static final int optionFollowKlipfans=0x7f050271;
        public static final int optionFollowing=0x7f0501b7;
        public static final int optionImportWebmail=0x7f050274;
        public static final int optionInviteFollowers=0x7f05027a;
        public static final int optionInviteWebmail=0x7f050277;
        public static final int optionMale=0x7f05027f;
        public static final int optionYou=0x7f0501b6;
        public static final int optionsContainer=0x7f05004a;
        public static final int options_group=0x7f0502af;
        public static final int ownerPhoto=0x7f05012f;
        public static final int parentKlipIcon=0x7f05011c;
        public static final int parentKlipTitle=0x7f05011d;
        public static final int passwordConfirmEdit=0x7f05023d;
        public static final int passwordEdit=0x7f05023b;
        public static final int passwordNativeDisclaimer=0x7f0502a0;
        public static final int passwordRelativeLayout=0x7f05027b;
        public static final int personalSection=0x7f050204;
        public static final int personalSectionLabel=0x7f050203;
        public static final int picker_subtitle=0x7f050078;
        public static final int places_list=0x7f050063;
        public static final int playButton=0x7f0501da;
        public static final int portrait=0x7f05000c;
        public static final int postVideoBackButton=0x7f0501c0;
        public static final int postVideoLayout=0x7f0501bd;
        public static final int postVideoNavBarLayout=0x7f0501be;
        public static final int postVideoPostButton=0x7f0501c2;
        public static final int postVideoTitleText=0x7f0501c1;
        public static final int previewControlBar=0x7f0501d6;
        public static final int profileButton=0x7f050024;
        public static final int profileFollowers=0x7f05019a;
        public static final int profileFollowersCount=0x7f05019b;
        public static final int profileFollowersLabel=0x7f05019c;
        public static final int profileFollowing=0x7f050197;
        public static final int profileFollowingCount=0x7f050198;
        public static final int profileFollowingLabel=0x7f050199;
        public static final int profileImage=0x7f050183;
        public static final int profileKlips=0x7f050194;
        public static final int profileKlipsCount=0x7f050195;
        public static final int profileKlipsLabel=0x7f050196;
        public static final int profileMotto=0x7f050184;
        public static final int profileMottoReadOnly=0x7f050185;
        public static final int profileSelectionBar=0x7f050193;
        public static final int profileZoomImageView=0x7f0501ac;
        public static final int profile_add_to_circle=0x7f05018d;
        public static final int profile_add_to_circle_image=0x7f05018e;
        public static final int profile_add_to_circle_text=0x7f05018f;
        public static final int profile_back_button=0x7f05019f;
        public static final int profile_back_button_caret=0x7f05019e;
        public static final int profile_block=0x7f050190;
        public static final int profile_block_image=0x7f050191;
        public static final int profile_block_text=0x7f050192;
        public static final int profile_divider=0x7f05017b;
        public static final int profile_done_button=0x7f0500b2;
        public static final int profile_follow_button=0x7f0501a2;
        public static final int profile_follow_divider=0x7f0501a1;
        public static final int profile_friends_button=0x7f0501a5;
        public static final int profile_friends_divider=0x7f0501a6;
        public static final int profile_handle_text=0x7f0501a8;
        public static final int profile_header=0x7f0501a0;
        public static final int profile_invite_button=0x7f0501a4;
        public static final int profile_menu=0x7f05028d;
        public static final int profile_menu_about_button=0x7f05028f;
        public static final int profile_menu_settings_button=0x7f05028e;
        public static final int profile_menu_signout_button=0x7f050290;
        public static final int profile_message=0x7f05018a;
        public static final int profile_message_image=0x7f05018b;
        public static final int profile_message_text=0x7f05018c;
        public static final int profile_navbar=0x7f05016c;
        public static final int profile_navbar_flipper=0x7f05010f;
        public static final int profile_no_results_found=0x7f05019d;
        public static final int profile_title_text=0x7f0501a7;
        public static final int profile_unfollow_button=0x7f0501a3;
        public static final int profile_view=0x7f0500bd;
        public static final int progressBar1=0x7f0500b1;
        public static final int progressLayout=0x7f05023f;
        public static final int pullDownFromTop=0x7f050006;
        public static final int pullToRefresh=0x7f0500c0;
        public static final int pullUpFromBottom=0x7f050007;
        public static final int pull_to_refresh_image=0x7f0501dc;
        public static final int pull_to_refresh_progress=0x7f0501db;
        public static final int pull_to_refresh_text=0x7f0501dd;
        public static final int pwdChangeError=0x7f05005e;
        public static final int pwdConfirmPasswordField=0x7f05005d;
        public static final int pwdDetails=0x7f050057;
        public static final int pwdEmailField=0x7f05022f;
        public static final int pwdLoginError=0x7f050232;
        public static final int pwdOldPasswordField=0x7f050059;
        public static final int pwdPasswordField=0x7f05005b;
        public static final int pwdResetOption=0x7f050230;
        public static final int pwdSignupError=0x7f05023e;
        public static final int recordControlBar=0x7f0501e5;
        public static final int recordMessage=0x7f050181;
        public static final int recordTimeText=0x7f0501df;
        public static final int record_animation=0x7f0502ae;
        public static final int record_button=0x7f0500a3;
        public static final int recorderLimitLayout=0x7f0501e6;
        public static final int recorderLimitWebView=0x7f0501ee;
        public static final int recorderViewSwitcher=0x7f0501e4;
        public static final int reklipAgeAndViewCount=0x7f05013f;
        public static final int reklipLayout=0x7f05013c;
        public static final int reklipOwnerPhoto=0x7f05013d;
        public static final int reklipSharingToggleButton=0x7f05020e;
        public static final int reklipTitle=0x7f05013e;
        public static final int repliesCount=0x7f050133;
        public static final int repliesHeaderLayout=0x7f050132;
        public static final int repliesList=0x7f050139;
        public static final int repliesListContainer=0x7f050138;
        public static final int repliesSpacer=0x7f050137;
        public static final int replyButton=0x7f050136;
        public static final int replyIcon=0x7f050135;
        public static final int replyLayout=0x7f050134;
        public static final int replyMessage=0x7f05017f;
        public static final int replyOwnerPhoto=0x7f050142;
        public static final int reportKlipSection=0x7f050121;
        public static final int retakePhoto=0x7f050263;
        public static final int rootLayout=0x7f05005f;
        public static final int rootLayoutHashtagNavbar=0x7f050101;
        public static final int rootLayoutProfileNavbar=0x7f0500f1;
        public static final int rootPopupLayout=0x7f0501b8;
        public static final int rootRecorderLayout=0x7f0501d7;
        public static final int rowLayout=0x7f050064;
        public static final int row_1=0x7f050182;
        public static final int row_2=0x7f0500f2;
        public static final int scrollContainer=0x7f0501ff;
        public static final int scrollView=0x7f050286;
        public static final int scroller=0x7f050049;
        public static final int searchBoxLayout=0x7f0500cf;
        public static final int searchButton=0x7f050022;
        public static final int searchHeaderAndMosaic=0x7f0501f4;
        public static final int searchResultsHeader=0x7f0501f2;
        public static final int search_bar_layout=0x7f0501f0;
        public static final int search_box=0x7f050077;
        public static final int search_button=0x7f05015e;
        public static final int search_history=0x7f050164;
        public static final int search_place=0x7f050061;
        public static final int searchingProgressThrobber=0x7f050062;
        public static final int sectionHeaderBadge=0x7f0500dc;
        public static final int section_header_layout=0x7f0500db;
        public static final int section_info_layout=0x7f0500d1;
        public static final int section_item_layout=0x7f0500b9;
        public static final int section_item_loading_layout=0x7f0500d4;
        public static final int section_loading_layout=0x7f0500e1;
        public static final int selectionMarker=0x7f050242;
        public static final int sendFeedbackButton=0x7f050033;
        public static final int senderImage=0x7f0500a5;
        public static final int senderName=0x7f0500a7;
        public static final int senderPhoto=0x7f0500ba;
        public static final int separator=0x7f050189;
        public static final int servicesSection=0x7f050206;
        public static final int servicesSectionLabel=0x7f050205;
        public static final int setingsRootLayout=0x7f0501f9;
        public static final int settingsBirthdateField=0x7f050040;
        public static final int settingsCancelButton=0x7f0501fb;
        public static final int settingsCancelButton_layout=0x7f0501fa;
        public static final int settingsContainer=0x7f050209;
        public static final int settingsDoneButton=0x7f0501fe;
        public static final int settingsDoneButton_layout=0x7f0501fd;
        public static final int settingsEmailField=0x7f05003f;
        public static final int settingsFirstNameField=0x7f05003c;
        public static final int settingsGenderField=0x7f050041;
        public static final int settingsLastNameField=0x7f05003d;
        public static final int settingsLayout=0x7f050200;
        public static final int settingsScreenTitle=0x7f0501fc;
        public static final int settingsSection=0x7f050252;
        public static final int settingsUsernameField=0x7f05003e;
        public static final int shareBarBackground=0x7f05009d;
        public static final int shareButtonsLayout=0x7f05009e;
        public static final int shareCancelButton=0x7f05020b;
        public static final int shareCancelButton_layout=0x7f05020a;
        public static final int shareLabel=0x7f05009f;
        public static final int shareNextButton=0x7f05020d;
        public static final int shareNextButton_layout=0x7f05020c;
        public static final int shareOptionFacebookButton=0x7f0501cb;
        public static final int shareOptionFacebookLayout=0x7f0501ca;
        public static final int shareOptionFacebookText=0x7f0501cd;
        public static final int shareOptionFacebookTextLayout=0x7f0501cc;
        public static final int shareOptionReklipButton=0x7f0501d3;
        public static final int shareOptionReklipLayout=0x7f0501d2;
        public static final int shareOptionReklipText=0x7f0501d5;
        public static final int shareOptionReklipTextLayout=0x7f0501d4;
        public static final int shareOptionTwitterButton=0x7f0501cf;
        public static final int shareOptionTwitterLayout=0x7f0501ce;
        public static final int shareOptionTwitterText=0x7f0501d1;
        public static final int shareOptionTwitterTextLayout=0x7f0501d0;
        public static final int shareOptionsLayout=0x7f0501c8;
        public static final int shareOptionsTitle=0x7f0501c9;
        public static final int share_divider=0x7f05014c;
        public static final int signUpEmailDetailsTxt=0x7f05021c;
        public static final int signUpEmailTxt=0x7f05021b;
        public static final int signoutButton=0x7f050035;
        public static final int signupButton=0x7f050025;
        public static final int signupButtonsLayout=0x7f050215;
        public static final int signupButtonsLayoutLogin=0x7f050225;
        public static final int signupCancelButton=0x7f050211;
        public static final int signupCancelButton_layout=0x7f050210;
        public static final int signupNextButton=0x7f050213;
        public static final int signupOtherWays=0x7f05021f;
        public static final int signupRootLayout=0x7f05020f;
        public static final int signupScreenTitle=0x7f050212;
        public static final int slidingMenu=0x7f05015f;
        public static final int slidingMenuList=0x7f050241;
        public static final int slidingmenulayout=0x7f050248;
        public static final int slidingmenumain=0x7f050247;
        public static final int slidingmenurowicon=0x7f050249;
        public static final int slidingmenurowtitle=0x7f05024a;
        public static final int small=0x7f05000d;
        public static final int socialModeBackButton=0x7f05024c;
        public static final int socialModeContainer=0x7f050253;
        public static final int socialModeDescriptionText=0x7f05024f;
        public static final int socialModeDoneButton=0x7f05024e;
        public static final int socialModeHint=0x7f050250;
        public static final int socialModeRootLayout=0x7f05024b;
        public static final int socialModeScreenTitle=0x7f05024d;
        public static final int socialModeSettingsTable=0x7f050251;
        public static final int spanEventId=0x7f050044;
        public static final int startConversation=0x7f050180;
        public static final int subtitle=0x7f050154;
        public static final int suggestedContainerView=0x7f050257;
        public static final int suggestedContent=0x7f050255;
        public static final int suggestedScrollView=0x7f050256;
        public static final int suggestedTitle=0x7f050254;
        public static final int suggestedView=0x7f0501f7;
        public static final int suggestions=0x7f050088;
        public static final int suggestionsContainer=0x7f050087;
        public static final int switchCamera=0x7f05025b;
        public static final int switchCameraButton=0x7f0501de;
        public static final int tableRow1=0x7f050234;
        public static final int tableRow10=0x7f050056;
        public static final int tableRow11=0x7f050058;
        public static final int tableRow12=0x7f05005a;
        public static final int tableRow13=0x7f05005c;
        public static final int tableRow14=0x7f050231;
        public static final int tableRow2=0x7f050236;
        public static final int tableRow3=0x7f050238;
        public static final int tableRow4=0x7f05023a;
        public static final int tableRow5=0x7f05023c;
        public static final int tableRowFacebook=0x7f050216;
        public static final int tableRowFacebookLogin=0x7f050226;
        public static final int tableRowGoogle=0x7f050218;
        public static final int tableRowTwitter=0x7f050219;
        public static final int tableRowTwitterLogin=0x7f050227;
        public static final int tableView=0x7f050287;
        public static final int tagsEdit=0x7f050085;
        public static final int takePhoto=0x7f050261;
        public static final int takePhotoActions=0x7f05025f;
        public static final int takePhotoBar=0x7f050259;
        public static final int takePhotoCancel=0x7f050260;
        public static final int takePhotoLayout=0x7f050258;
        public static final int takePhotoSurfacePreview=0x7f05025a;
        public static final int take_photo=0x7f0502b4;
        public static final int templateFeedbackButtonId=0x7f05026f;
        public static final int templateRadioButtonId=0x7f05027d;
        public static final int templateToggleButtonId=0x7f05026c;
        public static final int templateToggleCheckboxId=0x7f05026d;
        public static final int textBoxFieldId=0x7f050268;
        public static final int textBoxRootLayout=0x7f050267;
        public static final int textLayout=0x7f050046;
        public static final int textView1=0x7f050217;
        public static final int textView2=0x7f05021a;
        public static final int thumbnailView=0x7f0501d9;
        public static final int title=0x7f050153;
        public static final int titleTxt=0x7f0501ba;
        public static final int title_text=0x7f0500bf;
        public static final int toggleFacebookButton=0x7f050038;
        public static final int toggleFeatureRootLayout=0x7f05026b;
        public static final int toggleTwitterButton=0x7f050039;
        public static final int toggleWebmailButton=0x7f05003b;
        public static final int toggleWifiUploadButton=0x7f05003a;
        public static final int trendsButton=0x7f050021;
        public static final int troubleLoggingInTxt=0x7f050222;
        public static final int troubleLoggingInTxtLogin=0x7f05022a;
        public static final int twitterButton=0x7f0500c9;
        public static final int twitterFollowKlipfans=0x7f050015;
        public static final int twitterInviteFollowers=0x7f050016;
        public static final int twitterLoginControl=0x7f050285;
        public static final int twitterLoginLayout=0x7f050284;
        public static final int twitterLoginPasswordField=0x7f05027c;
        public static final int twitterLoginRootLayout=0x7f050283;
        public static final int twitterLoginUsernameField=0x7f050282;
        public static final int twitterPassword=0x7f050014;
        public static final int twitterSharingToggleButton=0x7f0500a1;
        public static final int twitterUsername=0x7f050013;
        public static final int txtImportWebmail=0x7f050273;
        public static final int txtInviteWebmail=0x7f050276;
        public static final int typing_status=0x7f05017d;
        public static final int unreadMarker=0x7f0500a4;
        public static final int update_button=0x7f050289;
        public static final int usePhoto=0x7f050266;
        public static final int userNameEdit=0x7f050239;
        public static final int userNameView=0x7f050032;
        public static final int userThumb=0x7f050031;
        public static final int usernameRootLayout=0x7f050281;
        public static final int venueLabel=0x7f05009c;
        public static final int version_label=0x7f05028b;
        public static final int videoCameraRollButton=0x7f050029;
        public static final int videoCancelButton=0x7f050028;
        public static final int videoContainer=0x7f0500e8;
        public static final int videoContinue=0x7f05002a;
        public static final int videoPreview=0x7f0501d8;
        public static final int videoThumbnail=0x7f050098;
        public static final int viewFlipper=0x7f0501ed;
        public static final int viewsContainer=0x7f05014f;
        public static final int webmailConnectControl=0x7f050298;
        public static final int webmailConnectLayout=0x7f050297;
        public static final int webmailInviteControl=0x7f05029a;
        public static final int webmailLoginEmailTxt=0x7f05029e;
        public static final int webmailLoginPasswordTxt=0x7f05029f;
        public static final int webview=0x7f050011;
        public static final int webviewLayout=0x7f05029d;
        public static final int welcomeBackLayout=0x7f05022c;
        public static final int welcomeMessageField=0x7f05022d;
        public static final int yahooTableRow=0x7f0502a5;
        public static final int zoomBar=0x7f0501e2;
        public static final int zoomControlsContainer=0x7f0501e0;
        public static final int zoomImageView=0x7f050162;
        public static final int zoomanchor=0x7f0501e1;
    }
    public static final class layout {
        public static final int action_menu_entry=0x7f030000;
        public static final int action_menu_entry_480=0x7f030001;
        public static final int action_menu_entry_720=0x7f030002;
        public static final int action_menu_entry_768=0x7f030003;
        public static final int action_menu_entry_tablet=0x7f030004;
        public static final int action_menu_template=0x7f030005;
        public static final int back_button_w_divider=0x7f030006;
        public static final int back_button_w_divider_720=0x7f030007;
        public static final int change_password_480=0x7f030008;
        public static final int change_password_720=0x7f030009;
        public static final int change_password_800=0x7f03000a;
        public static final int choose_place_480=0x7f03000b;
        public static final int choose_place_540=0x7f03000c;
        public static final int choose_place_720=0x7f03000d;
        public static final int choose_place_800=0x7f03000e;
        public static final int choose_place_row=0x7f03000f;
        public static final int com_facebook_friendpickerfragment=0x7f030010;
        public static final int com_facebook_login_activity_layout=0x7f030011;
        public static final int com_facebook_picker_activity_circle_row=0x7f030012;
        public static final int com_facebook_picker_checkbox=0x7f030013;
        public static final int com_facebook_picker_image=0x7f030014;
        public static final int com_facebook_picker_list_row=0x7f030015;
        public static final int com_facebook_picker_list_section_header=0x7f030016;
        public static final int com_facebook_picker_search_box=0x7f030017;
        public static final int com_facebook_picker_title_bar=0x7f030018;
        public static final int com_facebook_picker_title_bar_stub=0x7f030019;
        public static final int com_facebook_placepickerfragment=0x7f03001a;
        public static final int com_facebook_placepickerfragment_list_row=0x7f03001b;
        public static final int com_facebook_usersettingsfragment=0x7f03001c;
        public static final int comment_add_editor_480=0x7f03001d;
        public static final int comment_add_editor_720=0x7f03001e;
        public static final int comment_add_editor_800=0x7f03001f;
        public static final int comment_bar=0x7f030020;
        public static final int comment_editor_480=0x7f030021;
        public static final int comment_editor_720=0x7f030022;
        public static final int comment_editor_800=0x7f030023;
        public static final int controlbar=0x7f030024;
        public static final int conversation_row=0x7f030025;
        public static final int conversations=0x7f030026;
        public static final int conversations_navigationbar=0x7f030027;
        public static final int data_loading=0x7f030028;
        public static final int done_button_w_divider=0x7f030029;
        public static final int error=0x7f03002a;
        public static final int error_activity_480=0x7f03002b;
        public static final int error_activity_720=0x7f03002c;
        public static final int follow_me_request_row=0x7f03002d;
        public static final int follow_me_requests=0x7f03002e;
        public static final int friends_480=0x7f03002f;
        public static final int friends_720=0x7f030030;
        public static final int friends_800=0x7f030031;
        public static final int friends_list_info=0x7f030032;
        public static final int friends_list_item=0x7f030033;
        public static final int friends_list_item_header=0x7f030034;
        public static final int friends_list_item_header_landscape=0x7f030035;
        public static final int friends_list_item_single=0x7f030036;
        public static final int friends_list_loading=0x7f030037;
        public static final int friends_sectioned_480=0x7f030038;
        public static final int friends_sectioned_720=0x7f030039;
        public static final int friends_sectioned_800=0x7f03003a;
        public static final int friends_sectioned_landscape_800_old=0x7f03003b;
        public static final int fullscreen=0x7f03003c;
        public static final int hashtag_480=0x7f03003d;
        public static final int hashtag_720=0x7f03003e;
        public static final int hashtag_768=0x7f03003f;
        public static final int hashtag_header_480=0x7f030040;
        public static final int hashtag_header_720=0x7f030041;
        public static final int hashtag_header_768=0x7f030042;
        public static final int hashtag_header_tablet=0x7f030043;
        public static final int hashtag_navigationbar_480=0x7f030044;
        public static final int hashtag_navigationbar_720=0x7f030045;
        public static final int hashtag_navigationbar_tablet=0x7f030046;
        public static final int hashtag_suggestion_row=0x7f030047;
        public static final int hashtag_tablet=0x7f030048;
        public static final int klip_control_button_template_480=0x7f030049;
        public static final int klip_control_button_template_720=0x7f03004a;
        public static final int klip_control_button_template_800=0x7f03004b;
        public static final int klip_divider_480=0x7f03004c;
        public static final int klip_divider_720=0x7f03004d;
        public static final int klip_navbutton_480=0x7f03004e;
        public static final int klip_navbutton_720=0x7f03004f;
        public static final int klip_navbutton_768=0x7f030050;
        public static final int klip_navbutton_heart_480=0x7f030051;
        public static final int klip_navbutton_heart_720=0x7f030052;
        public static final int klip_navbutton_tablet=0x7f030053;
        public static final int klip_player=0x7f030054;
        public static final int klip_view_480=0x7f030055;
        public static final int klip_view_720=0x7f030056;
        public static final int klip_view_768=0x7f030057;
        public static final int klip_view_activity_480=0x7f030058;
        public static final int klip_view_activity_720=0x7f030059;
        public static final int klip_view_activity_tablet=0x7f03005a;
        public static final int klip_view_comment_row=0x7f03005b;
        public static final int klip_view_location_age_row=0x7f03005c;
        public static final int klip_view_location_age_row_800=0x7f03005d;
        public static final int klip_view_no_comments=0x7f03005e;
        public static final int klip_view_no_comments_800=0x7f03005f;
        public static final int klip_view_parent_klip_row_480=0x7f030060;
        public static final int klip_view_parent_klip_row_720=0x7f030061;
        public static final int klip_view_parent_klip_row_768=0x7f030062;
        public static final int klip_view_parent_klip_row_800=0x7f030063;
        public static final int klip_view_preview_row_landscape_480=0x7f030064;
        public static final int klip_view_preview_row_landscape_720=0x7f030065;
        public static final int klip_view_preview_row_landscape_800=0x7f030066;
        public static final int klip_view_preview_row_portrait_480=0x7f030067;
        public static final int klip_view_preview_row_portrait_720=0x7f030068;
        public static final int klip_view_preview_row_portrait_800=0x7f030069;
        public static final int klip_view_reklip_row_landscape_480=0x7f03006a;
        public static final int klip_view_reklip_row_landscape_720=0x7f03006b;
        public static final int klip_view_reklip_row_landscape_800=0x7f03006c;
        public static final int klip_view_reklip_row_portrait_480=0x7f03006d;
        public static final int klip_view_reklip_row_portrait_720=0x7f03006e;
        public static final int klip_view_reklip_row_portrait_800=0x7f03006f;
        public static final int klip_view_reply_landscape_row=0x7f030070;
        public static final int klip_view_reply_portrait_row=0x7f030071;
        public static final int klip_view_tablet=0x7f030072;
        public static final int klip_view_two_pane_list=0x7f030073;
        public static final int klip_view_user_title_row=0x7f030074;
        public static final int klip_view_user_title_row_800=0x7f030075;
        public static final int klipview_navigationbar=0x7f030076;
        public static final int klipview_navigationbar_tablet=0x7f030077;
        public static final int list=0x7f030078;
        public static final int list_container=0x7f030079;
        public static final int list_container_grey=0x7f03007a;
        public static final int list_item_bottom=0x7f03007b;
        public static final int list_item_bottom_grey=0x7f03007c;
        public static final int list_item_divider_holo=0x7f03007d;
        public static final int list_item_middle=0x7f03007e;
        public static final int list_item_middle_grey=0x7f03007f;
        public static final int list_item_single=0x7f030080;
        public static final int list_item_single_grey=0x7f030081;
        public static final int list_item_top=0x7f030082;
        public static final int list_item_top_grey=0x7f030083;
        public static final int login_provider_template=0x7f030084;
        public static final int login_text_template=0x7f030085;
        public static final int main=0x7f030086;
        public static final int main_480=0x7f030087;
        public static final int main_720=0x7f030088;
        public static final int message_klip_left_row=0x7f030089;
        public static final int message_klip_right_row=0x7f03008a;
        public static final int message_text_left_row=0x7f03008b;
        public static final int message_text_right_row=0x7f03008c;
        public static final int messagees_720=0x7f03008d;
        public static final int messagees_navigationbar=0x7f03008e;
        public static final int messaging=0x7f03008f;
        public static final int my_profile_header_tablet=0x7f030090;
        public static final int my_profile_navigationbar_tablet=0x7f030091;
        public static final int my_profile_tablet=0x7f030092;
        public static final int notification_item=0x7f030093;
        public static final int notification_item_tablet=0x7f030094;
        public static final int notifications_480=0x7f030095;
        public static final int notifications_720=0x7f030096;
        public static final int notifications_navigationbar_480=0x7f030097;
        public static final int notifications_navigationbar_720=0x7f030098;
        public static final int notifications_navigationbar_tablet=0x7f030099;
        public static final int notifications_tablet=0x7f03009a;
        public static final int popup_dialog=0x7f03009b;
        public static final int post_text_message_720=0x7f03009c;
        public static final int post_video_480=0x7f03009d;
        public static final int post_video_720=0x7f03009e;
        public static final int post_video_800=0x7f03009f;
        public static final int preview_bar_480=0x7f0300a0;
        public static final int preview_bar_720=0x7f0300a1;
        public static final int preview_bar_tablet=0x7f0300a2;
        public static final int preview_video_480=0x7f0300a3;
        public static final int preview_video_720=0x7f0300a4;
        public static final int preview_video_800=0x7f0300a5;
        public static final int profile_header_480=0x7f0300a6;
        public static final int profile_header_720=0x7f0300a7;
        public static final int profile_header_768=0x7f0300a8;
        public static final int profile_header_tablet=0x7f0300a9;
        public static final int profile_navigationbar_480=0x7f0300aa;
        public static final int profile_navigationbar_720=0x7f0300ab;
        public static final int profile_navigationbar_tablet=0x7f0300ac;
        public static final int pull_to_refresh_header=0x7f0300ad;
        public static final int pull_to_refresh_running=0x7f0300ae;
        public static final int record_video_480=0x7f0300af;
        public static final int record_video_720=0x7f0300b0;
        public static final int record_video_800=0x7f0300b1;
        public static final int recorder_480=0x7f0300b2;
        public static final int recorder_720=0x7f0300b3;
        public static final int recorder_800=0x7f0300b4;
        public static final int recorder_bar_480=0x7f0300b5;
        public static final int recorder_bar_720=0x7f0300b6;
        public static final int recorder_bar_tablet=0x7f0300b7;
        public static final int recorder_limit_480=0x7f0300b8;
        public static final int recorder_limit_720=0x7f0300b9;
        public static final int search_bar_480=0x7f0300ba;
        public static final int search_bar_720=0x7f0300bb;
        public static final int search_bar_768=0x7f0300bc;
        public static final int search_bar_tablet=0x7f0300bd;
        public static final int search_header=0x7f0300be;
        public static final int search_header_and_mosaic=0x7f0300bf;
        public static final int search_history_row=0x7f0300c0;
        public static final int second_display=0x7f0300c1;
        public static final int settings_480=0x7f0300c2;
        public static final int settings_720=0x7f0300c3;
        public static final int settings_tablet=0x7f0300c4;
        public static final int settings_tablet_old=0x7f0300c5;
        public static final int shadow=0x7f0300c6;
        public static final int share_480=0x7f0300c7;
        public static final int share_720=0x7f0300c8;
        public static final int share_800=0x7f0300c9;
        public static final int signup_480=0x7f0300ca;
        public static final int signup_720=0x7f0300cb;
        public static final int signup_768=0x7f0300cc;
        public static final int signup_800=0x7f0300cd;
        public static final int sliding_menu_480=0x7f0300ce;
        public static final int sliding_menu_720=0x7f0300cf;
        public static final int sliding_menu_empty_list_item=0x7f0300d0;
        public static final int sliding_menu_list_item_480=0x7f0300d1;
        public static final int sliding_menu_list_item_720=0x7f0300d2;
        public static final int sliding_menu_list_item_header_480=0x7f0300d3;
        public static final int sliding_menu_list_item_header_720=0x7f0300d4;
        public static final int sliding_menu_list_item_header_tablet=0x7f0300d5;
        public static final int sliding_menu_list_item_tablet=0x7f0300d6;
        public static final int sliding_menu_tablet=0x7f0300d7;
        public static final int slidingmenumain=0x7f0300d8;
        public static final int slidingmenumainlist=0x7f0300d9;
        public static final int slidingmenurow=0x7f0300da;
        public static final int social_mode_480=0x7f0300db;
        public static final int social_mode_720=0x7f0300dc;
        public static final int suggested_klip_entry_720=0x7f0300dd;
        public static final int suggested_klip_entry_tablet=0x7f0300de;
        public static final int suggested_page=0x7f0300df;
        public static final int suggested_user_entry_720=0x7f0300e0;
        public static final int suggested_user_entry_tablet=0x7f0300e1;
        public static final int take_photo_480=0x7f0300e2;
        public static final int take_photo_720=0x7f0300e3;
        public static final int template_change_password=0x7f0300e4;
        public static final int template_edit_box=0x7f0300e5;
        public static final int template_featuretoggle_button=0x7f0300e6;
        public static final int template_feedback_button=0x7f0300e7;
        public static final int template_followklipfans=0x7f0300e8;
        public static final int template_import_webmail=0x7f0300e9;
        public static final int template_import_webmail_tablet=0x7f0300ea;
        public static final int template_invite_webmail=0x7f0300eb;
        public static final int template_invite_webmail_tablet=0x7f0300ec;
        public static final int template_invitefollowers=0x7f0300ed;
        public static final int template_password=0x7f0300ee;
        public static final int template_radiobutton=0x7f0300ef;
        public static final int template_social_mode=0x7f0300f0;
        public static final int template_username=0x7f0300f1;
        public static final int twitter_login_480=0x7f0300f2;
        public static final int twitter_login_720=0x7f0300f3;
        public static final int twitter_login_800=0x7f0300f4;
        public static final int uitableview_activity=0x7f0300f5;
        public static final int update_fragment=0x7f0300f6;
        public static final int update_view=0x7f0300f7;
        public static final int user_profile_480=0x7f0300f8;
        public static final int user_profile_720=0x7f0300f9;
        public static final int user_profile_768=0x7f0300fa;
        public static final int user_profile_activity_480=0x7f0300fb;
        public static final int user_profile_activity_720=0x7f0300fc;
        public static final int user_profile_activity_768=0x7f0300fd;
        public static final int user_profile_activity_800=0x7f0300fe;
        public static final int user_profile_activity_tablet=0x7f0300ff;
        public static final int user_profile_header=0x7f030100;
        public static final int user_profile_header_tablet=0x7f030101;
        public static final int user_profile_tablet=0x7f030102;
        public static final int webmail_connect_480=0x7f030103;
        public static final int webmail_connect_720=0x7f030104;
        public static final int webmail_connect_tablet=0x7f030105;
        public static final int webmail_native_login=0x7f030106;
        public static final int webmail_native_login_tablet=0x7f030107;
        public static final int webmail_providers=0x7f030108;
        public static final int webmail_providers_tablet=0x7f030109;
    }
    public static final class menu {
        public static final int recording_video_pending=0x7f0b0000;
        public static final int user_photo_action_menu=0x7f0b0001;
    }
    public static final class string {
        public static final int ADD_FOLLOWEE_PLACEHOLDER_TEXT=0x7f060104;
        public static final int AGE_DAY=0x7f0600b3;
        public static final int AGE_DAY_LONG=0x7f0600be;
        public static final int AGE_DAY_PLURAL_LONG=0x7f0600bf;
        public static final int AGE_HOUR=0x7f0600b2;
        public static final int AGE_HOUR_LONG=0x7f0600bc;
        public static final int AGE_HOUR_PLURAL_LONG=0x7f0600bd;
        public static final int AGE_LESS_THAN_ONE_MINUTE=0x7f06017c;
        public static final int AGE_MINUTE=0x7f0600b4;
        public static final int AGE_MINUTE_LONG=0x7f0600c0;
        public static final int AGE_MINUTE_PLURAL_LONG=0x7f0600c1;
        public static final int AGE_MONTH=0x7f0600b1;
        public static final int AGE_MONTH_LONG=0x7f0600bb;
        public static final int AGE_MONTH_PLURAL=0x7f0600b6;
        public static final int AGE_MONTH_PLURAL_LONG=0x7f0600c4;
        public static final int AGE_SECOND=0x7f0600b5;
        public static final int AGE_SECOND_LONG=0x7f0600c2;
        public static final int AGE_SECOND_PLURAL_LONG=0x7f0600c3;
        public static final int AGE_WEEK=0x7f0600b0;
        public static final int AGE_WEEK_LONG=0x7f0600b9;
        public static final int AGE_WEEK_PLURAL_LONG=0x7f0600ba;
        public static final int AGE_YEAR=0x7f0600ae;
        public static final int AGE_YEAR_LONG=0x7f0600b7;
        public static final int AGE_YEAR_PLURAL_LONG=0x7f0600b8;
        public static final int BTN_BACK_LABEL=0x7f060195;
        public static final int BTN_CANCEL_LABEL=0x7f0600c7;
        public static final int BTN_DELETECOMMENT_LABEL=0x7f06015a;
        public static final int BTN_DONE_LABEL=0x7f060130;
        public static final int BTN_FOLLOW_LABEL=0x7f0600a5;
        public static final int BTN_KLIPS_CAMERAROLL=0x7f06010b;
        public static final int BTN_KLIPS_EMPTY_LABEL=0x7f06010a;
        public static final int BTN_KLIPS_LABEL=0x7f0600a8;
        public static final int BTN_LOGIN_LABEL=0x7f0600a7;
        public static final int BTN_NEXT_LABEL=0x7f0600c8;
        public static final int BTN_OK_LABEL=0x7f0600ac;
        public static final int BTN_PROFILE_ADD_TO_CIRCLE=0x7f060122;
        public static final int BTN_PROFILE_BLOCK=0x7f060121;
        public static final int BTN_PROFILE_FOLLOW=0x7f060139;
        public static final int BTN_PROFILE_INVITE=0x7f06013a;
        public static final int BTN_PROFILE_LABEL=0x7f0600ab;
        public static final int BTN_PROFILE_MESSAGE=0x7f060123;
        public static final int BTN_PROFILE_UNBLOCK=0x7f060137;
        public static final int BTN_PROFILE_UNFOLLOW=0x7f060138;
        public static final int BTN_SEARCH_LABEL=0x7f0600aa;
        public static final int BTN_SHARE_LABEL=0x7f06017b;
        public static final int BTN_SIGNUP_LABEL=0x7f0600a4;
        public static final int BTN_TRENDS_LABEL=0x7f0600a9;
        public static final int BTN_UNFOLLOW_LABEL=0x7f0600a6;
        public static final int BUTTON_TROUBLE_LOGGINGIN_DIALOG=0x7f060153;
        public static final int CAMERA_ORIENTATION_LOCKED=0x7f0601a5;
        public static final int CANCEL_BUTTON=0x7f060149;
        public static final int CANCEL_OPTION=0x7f060148;
        public static final int CANNOT_REKLIP_BUTTON=0x7f060179;
        public static final int CANNOT_REKLIP_MESSAGE=0x7f060178;
        public static final int CANNOT_REKLIP_TITLE=0x7f060177;
        public static final int CHANGE_PASSWORD_DONT_MATCH=0x7f06011b;
        public static final int CHANGE_PASSWORD_EMPTY_VALUE=0x7f06011a;
        public static final int CHOOSE_PHOTO_OPTION=0x7f060147;
        public static final int COMPOSE_COMMENT_COMPOSER_HINT=0x7f060143;
        public static final int COMPOSE_LOCATION_NOT_AVAILABLE=0x7f060142;
        public static final int COMPOSE_LOCATION_OFF=0x7f060141;
        public static final int COMPOSE_MESSAGE_COMPOSER_HINT=0x7f06020b;
        public static final int COMPOSE_POST_BUTTON_TEXT=0x7f06013d;
        public static final int COMPOSE_SEARCHING_FOR_LOCATION=0x7f060140;
        public static final int COMPOSE_SHARE_LABEL=0x7f06013b;
        public static final int COMPOSE_VENUE_LABEL=0x7f06013c;
        public static final int COULD_NOT_INVITE_MESSAGE=0x7f0601ba;
        public static final int COULD_NOT_INVITE_TITLE=0x7f0601b9;
        public static final int DAYS_AGO=0x7f06017f;
        public static final int DELETE_RECORDED_VIDEO_OPTION=0x7f060199;
        public static final int ERR_ACCESSING_CAMERA=0x7f0601ab;
        public static final int ERR_FAILED_TO_OBTAIN_FACEBOOK_PERMISSIONS=0x7f0601bb;
        public static final int ERR_INVALID_IMAGE_FILE=0x7f0601a1;
        public static final int ERR_PROFILE_PHOTO_UPDATE=0x7f06015b;
        public static final int ERR_SAVING_PHOTO=0x7f060154;
        public static final int EXIT_APPLICATION_MESSAGE=0x7f0601a6;
        public static final int FACEBOOK_INVITES_NO_TRACKINGINFO_FROM_FACEBOOK=0x7f060194;
        public static final int FACEBOOK_INVITES_SENDER_NOTHING_TO_SEND=0x7f060193;
        public static final int FINDFRIENDS_BAR_LABEL=0x7f060165;
        public static final int FINDFRIENDS_BAR_LABEL_ON=0x7f060166;
        public static final int FINDFRIENDS_FACEBOOK_INVITE_ERROR_BUTTON=0x7f060176;
        public static final int FINDFRIENDS_FACEBOOK_INVITE_ERROR_MESSAGE=0x7f060175;
        public static final int FINDFRIENDS_FACEBOOK_INVITE_ERROR_TITLE=0x7f060174;
        public static final int FOLLOW_KLIP_FANS_TXT=0x7f0600e5;
        public static final int FRIENDS_ALL_FOLLOWED=0x7f0601d5;
        public static final int FRIENDS_ALL_INVITED=0x7f0601d2;
        public static final int FRIENDS_CONNECT_WEBMAIL=0x7f0601d4;
        public static final int FRIENDS_NO_RESULTS=0x7f0601d3;
        public static final int FRIENDS_RESULT_FETCHING=0x7f0601d8;
        public static final int HOURS_AGO=0x7f06017e;
        public static final int INCORRECT_EMAIL_ADDRESS=0x7f06011e;
        public static final int INCORRECT_PASSWORD=0x7f06011c;
        public static final int INVITE_FACEBOOK_FRIENDS_MESSAGE=0x7f060172;
        public static final int INVITE_FACEBOOK_FRIENDS_NOTIFICATION_TEXT=0x7f060173;
        public static final int INVITE_FOLLOWERS_TXT=0x7f0600e6;
        public static final int INVITE_FRIENDS_MESSAGE=0x7f060171;
        public static final int KEEP_RECORDED_VIDEO_OPTION=0x7f06019a;
        public static final int LINK_TO_WEBMAIL_PASS_INVITE=0x7f0601b3;
        public static final int LINK_TO_WEBMAIL_PASS_SPLIT_FLOW=0x7f0601b2;
        public static final int LOCATION_ROW_STRING=0x7f060120;
        public static final int LOGIN_DESCRIPTION_TXT=0x7f0600e1;
        public static final int LOGIN_DIFFERENT_FACEBOOK_IDENTITY_MESSAGE=0x7f0601ae;
        public static final int LOGIN_DIFFERENT_FACEBOOK_IDENTITY_TITLE=0x7f0601ad;
        public static final int LOGIN_EMAIL_DETAILS_TXT=0x7f0600df;
        public static final int LOGIN_FACEBOOK_LABEL=0x7f0600dd;
        public static final int LOGIN_INCORRECT_ACCOUNT_TITLE=0x7f0600e2;
        public static final int LOGIN_INCORRECT_FACEBOOK_ACCOUNT_MESSAGE=0x7f0600e4;
        public static final int LOGIN_INCORRECT_TWITTER_ACCOUNT_MESSAGE=0x7f0600e3;
        public static final int LOGIN_TROUBLE_TXT=0x7f0600e0;
        public static final int LOGIN_TWITTER_LABEL=0x7f0600de;
        public static final int LOGIN_WELCOME_BACK_TXT=0x7f0600ec;
        public static final int LOGIN_WITH=0x7f060103;
        public static final int MESSAGE_COMMENT_KLIP_DIALOG=0x7f0600fe;
        public static final int MESSAGE_ERROR_DELETING_KLIP=0x7f060196;
        public static final int MESSAGE_KLIP_ACTION_DIALOG=0x7f060102;
        public static final int MESSAGE_LIKE_KLIP_DIALOG=0x7f0600fc;
        public static final int MESSAGE_RECORD_KLIP_DIALOG=0x7f0600f8;
        public static final int MESSAGE_REPORT_KLIP_DIALOG=0x7f0600fa;
        public static final int MESSAGE_SHARE_KLIP_DIALOG=0x7f060100;
        public static final int MESSAGE_TROUBLE_LOGGINGIN_DIALOG=0x7f060152;
        public static final int MINUTES_AGO=0x7f06017d;
        public static final int MONTHS_AGO=0x7f060181;
        public static final int NAVIGATION_GREY_FONT_NAME=0x7f0600a2;
        public static final int NAVIGATION_WHITE_FONT_NAME=0x7f0600a3;
        public static final int NO=0x7f0600cc;
        public static final int NOTIFICATIONS_OPTION_FOLLOWING=0x7f060184;
        public static final int NOTIFICATIONS_OPTION_YOU=0x7f060183;
        public static final int ONE_TAP_COMMENT_FROWN=0x7f0601f6;
        public static final int ONE_TAP_COMMENT_LAUGH=0x7f0601f5;
        public static final int ONE_TAP_COMMENT_LIKE=0x7f0601f7;
        public static final int ONE_TAP_COMMENT_SERIOUS=0x7f0601f9;
        public static final int ONE_TAP_COMMENT_SMILE=0x7f0601f4;
        public static final int ONE_TAP_COMMENT_SURPRISE=0x7f0601f8;
        public static final int PASSWORD_CHANGE_DETAILS_TXT=0x7f060116;
        public static final int PASSWORD_INPUT_DETAILS_TXT=0x7f060114;
        public static final int PASSWORD_NEW_CONFIRM_HINT=0x7f060119;
        public static final int PASSWORD_NEW_HINT=0x7f060118;
        public static final int PASSWORD_OLD_HINT=0x7f060117;
        public static final int PASSWORD_SET_DETAILS_TXT=0x7f060115;
        public static final int PASSWORD_TOO_SHORT=0x7f06011d;
        public static final int PHOTO_MENU_TITLE=0x7f060146;
        public static final int POST_VIDEO_TITLE=0x7f06013e;
        public static final int PROTECTED_FACEBOOK_VIDEO=0x7f0601c4;
        public static final int PROTECTED_FACEBOOK_VIDEO_TEXT=0x7f0601c5;
        public static final int RETAKE_BUTTON=0x7f06014a;
        public static final int SELECT_VIDEO_FROM_CAMERAROLL_TITLE=0x7f06013f;
        public static final int SETTINGS_ABOUT_BUTTON=0x7f06018f;
        public static final int SETTINGS_ABOUT_BUTTON_TXT=0x7f060134;
        public static final int SETTINGS_ABOUT_MESSAGE=0x7f06018e;
        public static final int SETTINGS_ABOUT_TITLE=0x7f06018d;
        public static final int SETTINGS_BIRTHDATE_HINT=0x7f06012f;
        public static final int SETTINGS_CHANGEPASSWORD_LABEL=0x7f060135;
        public static final int SETTINGS_EMAIL_HINT=0x7f06012e;
        public static final int SETTINGS_FEEDBACK_SECTION_LABEL=0x7f060125;
        public static final int SETTINGS_FIRSTNAME_HINT=0x7f06012b;
        public static final int SETTINGS_GENDER_TXT=0x7f060167;
        public static final int SETTINGS_HELP_BUTTON_TXT=0x7f060132;
        public static final int SETTINGS_HELP_PAGE_URI=0x7f060190;
        public static final int SETTINGS_INVALID_EMAIL_BUTTON=0x7f06016d;
        public static final int SETTINGS_INVALID_EMAIL_MESSAGE=0x7f06016b;
        public static final int SETTINGS_INVALID_EMAIL_TITLE=0x7f06016c;
        public static final int SETTINGS_INVALID_FIRSTNAME_BUTTON=0x7f060170;
        public static final int SETTINGS_INVALID_FIRSTNAME_MESSAGE=0x7f06016e;
        public static final int SETTINGS_INVALID_FIRSTNAME_TITLE=0x7f06016f;
        public static final int SETTINGS_LASTNAME_HINT=0x7f06012c;
        public static final int SETTINGS_LIKE_KLIPFANS_BUTTON_TXT=0x7f060191;
        public static final int SETTINGS_PERSONAL_SECTION_LABEL=0x7f060126;
        public static final int SETTINGS_SENDFEEDBACK_BUTTON_TXT=0x7f060131;
        public static final int SETTINGS_SEND_FEEDBACK_CHOOSER_TITLE=0x7f06018c;
        public static final int SETTINGS_SEND_FEEDBACK_MESSAGE_BODY=0x7f060189;
        public static final int SETTINGS_SEND_FEEDBACK_SUBJECT=0x7f06018a;
        public static final int SETTINGS_SEND_FEEDBACK_SUPPORT_ADDRESS=0x7f06018b;
        public static final int SETTINGS_SERVICES_SECTION_LABEL=0x7f060127;
        public static final int SETTINGS_SIGNOUT_BUTTON_TXT=0x7f060133;
        public static final int SETTINGS_SOCIALMODE_LABEL=0x7f060188;
        public static final int SETTINGS_TOGGLE_FACEBOOK_BUTTON_TXT=0x7f060128;
        public static final int SETTINGS_TOGGLE_TWITTER_BUTTON_TXT=0x7f060129;
        public static final int SETTINGS_TOGGLE_WEBMAIL_BUTTON_TXT=0x7f060192;
        public static final int SETTINGS_TOGGLE_WIFI_BUTTON_TXT=0x7f06012a;
        public static final int SETTINGS_USERNAME_HINT=0x7f06012d;
        public static final int SIGNUP_BLANK_PASSWORD_BUTTON=0x7f06016a;
        public static final int SIGNUP_BLANK_PASSWORD_MESSAGE=0x7f060169;
        public static final int SIGNUP_BLANK_PASSWORD_TITLE=0x7f060168;
        public static final int SIGNUP_DISCLAIMER_TXT=0x7f0600d7;
        public static final int SIGNUP_EMAIL_DETAILS_TXT=0x7f0600d6;
        public static final int SIGNUP_EMAIL_HINT=0x7f0600d8;
        public static final int SIGNUP_EMAIL_TXT=0x7f0600d5;
        public static final int SIGNUP_FACEBOOK_LABEL=0x7f0600d0;
        public static final int SIGNUP_GOOGLE_LABEL=0x7f0600d2;
        public static final int SIGNUP_HINT_CONFIRM_PASSWORD=0x7f060110;
        public static final int SIGNUP_HINT_CONFIRM_PASSWORD_SHORT=0x7f060112;
        public static final int SIGNUP_HINT_FIRSTNAME=0x7f06010c;
        public static final int SIGNUP_HINT_LASTNAME=0x7f06010d;
        public static final int SIGNUP_HINT_PASSWORD=0x7f06010f;
        public static final int SIGNUP_HINT_PASSWORD_SHORT=0x7f060111;
        public static final int SIGNUP_HINT_USERNAME=0x7f06010e;
        public static final int SIGNUP_OTHERS_FACEBOOK=0x7f0600db;
        public static final int SIGNUP_OTHERS_MESSAGE=0x7f0600d9;
        public static final int SIGNUP_OTHERS_NO_THANKS=0x7f0600da;
        public static final int SIGNUP_OTHER_WAYS=0x7f0601af;
        public static final int SIGNUP_PASSWORD_RESET=0x7f060113;
        public static final int SIGNUP_TWITTER_LABEL=0x7f0600d1;
        public static final int SINGUP_OPENGRAPH_ALERT=0x7f0600d3;
        public static final int SINGUP_OPENGRAPH_TITLE=0x7f0600d4;
        public static final int SOCIALMODE_DESCRIPTION_MESSAGE=0x7f060186;
        public static final int SOCIALMODE_HINT_MESSAGE=0x7f060187;
        public static final int STAY_IN_THIS_SCREEN_OPTION=0x7f06019b;
        public static final int TAKE_PHOTO_OPTION=0x7f060145;
        public static final int TEXT_MESSAGE_COMPOSER_HINT=0x7f060144;
        public static final int TEXT_SIGNOUT_LABEL=0x7f0600ca;
        public static final int TITLE_CHANGE_PASSWORD_LABEL=0x7f060158;
        public static final int TITLE_COMMENT_KLIP_DIALOG=0x7f0600fd;
        public static final int TITLE_ERROR_DELETING_KLIP=0x7f060197;
        public static final int TITLE_FRIENDS_LABEL=0x7f060136;
        public static final int TITLE_KLIP_ACTION_DIALOG=0x7f060101;
        public static final int TITLE_KLIP_LABEL=0x7f0600ea;
        public static final int TITLE_LIKE_KLIP_DIALOG=0x7f0600fb;
        public static final int TITLE_LOGIN_LABEL=0x7f0600dc;
        public static final int TITLE_MOVE_AND_SCALE=0x7f060155;
        public static final int TITLE_MY_PROFILE=0x7f0600f1;
        public static final int TITLE_NEWCOMMENT_LABEL=0x7f060156;
        public static final int TITLE_NEWMESSAGE_LABEL=0x7f060157;
        public static final int TITLE_RECORD_KLIP_DIALOG=0x7f0600f7;
        public static final int TITLE_REPORT_KLIP_DIALOG=0x7f0600f9;
        public static final int TITLE_SETTINGS_LABEL=0x7f060124;
        public static final int TITLE_SHARE_KLIP_DIALOG=0x7f0600ff;
        public static final int TITLE_SHARE_LABEL=0x7f06017a;
        public static final int TITLE_SIGNOUT_LABEL=0x7f0600c9;
        public static final int TITLE_SIGNUP_EMAIL=0x7f0600cf;
        public static final int TITLE_SIGNUP_LABEL=0x7f0600cd;
        public static final int TITLE_SIGNUP_PASSWORD=0x7f0600ce;
        public static final int TITLE_SOCIAL_MODE_LABEL=0x7f060185;
        public static final int TITLE_TROUBLE_LOGGINGIN_DIALOG=0x7f060151;
        public static final int TITLE_TWITTER_LABEL=0x7f0600e9;
        public static final int TITLE_UPDATE_DESCRIPTION_LABEL=0x7f060159;
        public static final int TITLE_USER_PROFILE=0x7f060109;
        public static final int TITLE_WEBMAIL_CONNECT_LABEL=0x7f0601b0;
        public static final int TITLE_WELCOMEBACK_LABEL=0x7f0600eb;
        public static final int TWITTER_COULD_NOT_LOGIN_MESSAGE=0x7f0601a3;
        public static final int TWITTER_COULD_NOT_LOGIN_MESSAGE_WITH_DETAILS=0x7f0601a4;
        public static final int TWITTER_COULD_NOT_LOGIN_TITLE=0x7f0601a2;
        public static final int TWITTER_LOGIN_PASSWORD_HINT=0x7f0600e8;
        public static final int TWITTER_LOGIN_USERNAME_HINT=0x7f0600e7;
        public static final int UPLOAD_NOTIFICATION_FAILED=0x7f06014e;
        public static final int UPLOAD_NOTIFICATION_FINISHED=0x7f06014d;
        public static final int UPLOAD_NOTIFICATION_NETWORK_OFF=0x7f06014f;
        public static final int UPLOAD_NOTIFICATION_NETWORK_ON=0x7f060150;
        public static final int UPLOAD_NOTIFICATION_STARTED=0x7f06014c;
        public static final int USERNAME_EMPTY_VALUE=0x7f06011f;
        public static final int USE_BUTTON=0x7f06014b;
        public static final int VIDEO_DELETE_KLIP=0x7f060107;
        public static final int VIDEO_DELETE_KLIP_MESSAGE=0x7f060108;
        public static final int VIDEO_LONGER_KLIPS=0x7f0601a8;
        public static final int VIDEO_LONGER_KLIPS_TITLE=0x7f0601aa;
        public static final int VIDEO_PENDING=0x7f060198;
        public static final int VIDEO_PICK_ERROR_INVALID=0x7f06019f;
        public static final int VIDEO_PICK_ERROR_UNAVAILABLE=0x7f06019e;
        public static final int VIDEO_RECORDING_ERROR_ACCESSING_VIDEO_FILE=0x7f06019c;
        public static final int VIDEO_RECORDING_ERROR_CREATING_THUMBNAIL=0x7f06019d;
        public static final int VIDEO_RECORDING_FILE_SIZE_LIMIT=0x7f0601a0;
        public static final int VIDEO_RECORDING_LIMIT_REACHED=0x7f0601a7;
        public static final int VIDEO_RECOVERY_MESSAGE=0x7f0601d6;
        public static final int VIDEO_RECOVERY_TITLE=0x7f0601d7;
        public static final int VIDEO_REPORTED_KLIP=0x7f060106;
        public static final int VIDEO_REPORT_KLIP=0x7f060105;
        public static final int VIEWS_COUNT=0x7f0600af;
        public static final int VIEWS_COUNT_MILLION=0x7f0600c5;
        public static final int VIEWS_COUNT_SINGULAR=0x7f0600ad;
        public static final int VIEWS_COUNT_THOUSAND=0x7f0600c6;
        public static final int VideoErrorCameraOrientationLocked=0x7f060212;
        public static final int VideoErrorCannotInitializePreview=0x7f06020f;
        public static final int VideoErrorCannotOpenCamera=0x7f06020e;
        public static final int VideoErrorCannotSetRecordingProfile=0x7f060211;
        public static final int VideoErrorCannotStartMediaRecorder=0x7f060213;
        public static final int VideoErrorNotEnoughSpace=0x7f06020d;
        public static final int VideoErrorUnknown=0x7f06020c;
        public static final int VideoErrorZoomNotSupported=0x7f060210;
        public static final int WEBMAIL_CONNECT_ERROR_TITLE=0x7f0601bd;
        public static final int WEBMAIL_DEFAULT_TITLE=0x7f0601be;
        public static final int WEBMAIL_EMAIL_HINT=0x7f0601b6;
        public static final int WEBMAIL_FIND_AOL=0x7f0601c0;
        public static final int WEBMAIL_FIND_GMAIL=0x7f0601c3;
        public static final int WEBMAIL_FIND_HOTMAIL=0x7f0601c2;
        public static final int WEBMAIL_FIND_YAHOO=0x7f0601c1;
        public static final int WEBMAIL_FRIENDS_TITLE=0x7f0601bf;
        public static final int WEBMAIL_IMPORT_LABEL=0x7f0601b4;
        public static final int WEBMAIL_INVITE_LABEL=0x7f0601b5;
        public static final int WEBMAIL_PASSWORD_DISCLAIMER=0x7f0601b1;
        public static final int WEBMAIL_PASSWORD_DISCLAIMER_GENERIC=0x7f0601b8;
        public static final int WEBMAIL_PASSWORD_HINT=0x7f0601b7;
        public static final int WEBMAIL_UNABLE_TO_IMPORT=0x7f0601bc;
        public static final int WEEKS_AGO=0x7f060180;
        public static final int YEARS_AGO=0x7f060182;
        public static final int YES=0x7f0600cb;
        public static final int accessibility_style_view=0x7f06005a;
        public static final int accessibility_update_button=0x7f060059;
        public static final int all_time=0x7f06009b;
        public static final int all_time_sliding_menu=0x7f060099;
        public static final int app_name=0x7f06006c;
        public static final int choose_place_add_custom_location=0x7f06008f;
        public static final int choose_place_search_hint=0x7f06008d;
        public static final int choose_place_turn_off_location=0x7f06008e;
        public static final int clear_search_history=0x7f06008a;
        public static final int clear_search_history_confirm=0x7f06008c;
        public static final int clear_search_history_title=0x7f06008b;
        public static final int com_facebook_choose_friends=0x7f060010;
        public static final int com_facebook_dialogloginactivity_ok_button=0x7f060001;
        public static final int com_facebook_internet_permission_error_message=0x7f060014;
        public static final int com_facebook_internet_permission_error_title=0x7f060013;
        public static final int com_facebook_loading=0x7f060012;
        public static final int com_facebook_loginview_cancel_action=0x7f060007;
        public static final int com_facebook_loginview_log_in_button=0x7f060003;
        public static final int com_facebook_loginview_log_out_action=0x7f060006;
        public static final int com_facebook_loginview_log_out_button=0x7f060002;
        public static final int com_facebook_loginview_logged_in_as=0x7f060004;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f060005;
        public static final int com_facebook_logo_content_description=0x7f060008;
        public static final int com_facebook_nearby=0x7f060011;
        public static final int com_facebook_picker_done_button_text=0x7f06000f;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f06000d;
        public static final int com_facebook_placepicker_subtitle_format=0x7f06000c;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f06000e;
        public static final int com_facebook_requesterror_password_changed=0x7f060017;
        public static final int com_facebook_requesterror_permissions=0x7f060019;
        public static final int com_facebook_requesterror_reconnect=0x7f060018;
        public static final int com_facebook_requesterror_relogin=0x7f060016;
        public static final int com_facebook_requesterror_web_login=0x7f060015;
        public static final int com_facebook_usersettingsfragment_log_in_button=0x7f060009;
        public static final int com_facebook_usersettingsfragment_logged_in=0x7f06000a;
        public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f06000b;
        public static final int comment_bar_content_description=0x7f060077;
        public static final int comment_hint=0x7f060081;
        public static final int crash_dialog_message=0x7f06005c;
        public static final int crash_dialog_negative_button=0x7f06005d;
        public static final int crash_dialog_positive_button=0x7f06005e;
        public static final int crash_dialog_title=0x7f06005b;
        public static final int dislike=0x7f0601f0;
        public static final int dismiss=0x7f0601ac;
        public static final int download_failed_dialog_message=0x7f060060;
        public static final int download_failed_dialog_negative_button=0x7f060061;
        public static final int download_failed_dialog_positive_button=0x7f060062;
        public static final int download_failed_dialog_title=0x7f06005f;
        public static final int email_login_key=0x7f0600ed;
        public static final int empty_string=0x7f0601fb;
        public static final int error_403_INVALID_SIGNATURE=0x7f06001f;
        public static final int error_404_ERROR_INVALID_ACTION_REQUEST=0x7f060020;
        public static final int error_5xx_unknown=0x7f06001e;
        public static final int error_addcomment_404_NOT_FOUND_comment=0x7f060023;
        public static final int error_addcomment_404_UNAUTHORIZED_ERROR_blocked_by_owner=0x7f060022;
        public static final int error_addcomment_404_UNAUTHORIZED_ERROR_circled_klip=0x7f060021;
        public static final int error_addpicture_400_EMPTY_PHOTO=0x7f060025;
        public static final int error_addpicture_403_NOT_FOUND=0x7f060024;
        public static final int error_follow_400_MISSING_ARGUMENT=0x7f060026;
        public static final int error_follow_404_UNAUTHORIZED_ERROR_blocked_by_folowee=0x7f060027;
        public static final int error_follow_404_UNAUTHORIZED_ERROR_ghost_user=0x7f060028;
        public static final int error_generic=0x7f060057;
        public static final int error_getfeed_403_DELETED_USER=0x7f060055;
        public static final int error_getklip_403_UNAUTHORIZED_ERROR=0x7f06002c;
        public static final int error_getklip_404_DELETED=0x7f06002a;
        public static final int error_getklip_404_NOT_FOUND=0x7f060029;
        public static final int error_getklip_404_PENDING=0x7f06002b;
        public static final int error_getreklip_404_DELETED=0x7f060056;
        public static final int error_getuser_404_DELETED=0x7f060054;
        public static final int error_likeklip_404_UNAUTHORIZED_ERROR_blocked_by_user=0x7f06002d;
        public static final int error_likeklip_404_UNAUTHORIZED_ERROR_circled_klip=0x7f06002e;
        public static final int error_network_unavailable=0x7f060058;
        public static final int error_ok=0x7f06001d;
        public static final int error_reklip_404_UNAUTHORIZED_ERROR=0x7f06002f;
        public static final int error_share_404_UNAUTHORIZED_ERROR=0x7f060030;
        public static final int error_signin_400_BAD_EMAIL=0x7f060031;
        public static final int error_signin_400_NOT_FOUND_1=0x7f060038;
        public static final int error_signin_400_NOT_FOUND_2=0x7f060039;
        public static final int error_signin_403_NOT_FOUND_facebook=0x7f06003b;
        public static final int error_signin_403_NOT_FOUND_twitter=0x7f06003a;
        public static final int error_signin_500_BANNED_USER=0x7f06003c;
        public static final int error_signin_500_DUPE_ACCOUNT_EMAIL=0x7f060034;
        public static final int error_signin_500_DUPE_ACCOUNT_FACEBOOK=0x7f060033;
        public static final int error_signin_500_DUPE_ACCOUNT_TWITTER=0x7f060032;
        public static final int error_signin_500_TOO_LONG_firstname=0x7f060036;
        public static final int error_signin_500_TOO_LONG_lastname=0x7f060037;
        public static final int error_signin_500_TOO_LONG_username=0x7f060035;
        public static final int error_title=0x7f06001c;
        public static final int error_unfollow_400_MISSING_ARGUMENT=0x7f06003d;
        public static final int error_updateuser_400_BAD_EMAIL=0x7f06003e;
        public static final int error_updateuser_400_NOT_FOUND=0x7f06004b;
        public static final int error_updateuser_500_BANNED_USER=0x7f06004c;
        public static final int error_updateuser_500_DUPE_USER=0x7f060044;
        public static final int error_updateuser_500_DUPLICATE_USER=0x7f060043;
        public static final int error_updateuser_500_DUPLICATE_USER_email=0x7f06003f;
        public static final int error_updateuser_500_DUPLICATE_USER_facebook=0x7f060041;
        public static final int error_updateuser_500_DUPLICATE_USER_twitter=0x7f060042;
        public static final int error_updateuser_500_DUPLICATE_USER_username=0x7f060040;
        public static final int error_updateuser_500_INVALID_CHARS=0x7f060045;
        public static final int error_updateuser_500_TOO_LONG_firstname=0x7f060047;
        public static final int error_updateuser_500_TOO_LONG_lastname=0x7f060048;
        public static final int error_updateuser_500_TOO_LONG_password_1=0x7f060049;
        public static final int error_updateuser_500_TOO_LONG_password_2=0x7f06004a;
        public static final int error_updateuser_500_TOO_LONG_username=0x7f060046;
        public static final int error_uploadklip_403_NOT_FOUND_banned=0x7f06004f;
        public static final int error_uploadklip_403_NOT_FOUND_deleted=0x7f06004e;
        public static final int error_uploadklip_403_NOT_FOUND_user=0x7f06004d;
        public static final int error_uploadklip_404_NOT_FOUND_authentication=0x7f060051;
        public static final int error_uploadklip_404_NOT_FOUND_klip=0x7f060050;
        public static final int error_uploadklip_500_CANNOT_CREATE=0x7f060052;
        public static final int error_uploadklip_500_NOT_FOUND=0x7f060053;
        public static final int facebook_accessToken_key=0x7f0600ef;
        public static final int facebook_login_key=0x7f0600ee;
        public static final int facebook_oauth_callback_url=0x7f06001a;
        public static final int facebook_scope=0x7f06001b;
        public static final int fb_auth=0x7f06006e;
        public static final int feed=0x7f060074;
        public static final int feed_sliding_menu=0x7f060075;
        public static final int findMessageesItemButtonLabel=0x7f060163;
        public static final int findfriendsHeaderButtonLabelAddressBook=0x7f06015c;
        public static final int findfriendsHeaderButtonLabelFacebook=0x7f06015e;
        public static final int findfriendsHeaderButtonLabelKlip=0x7f06015f;
        public static final int findfriendsHeaderButtonLabelTwitter=0x7f06015d;
        public static final int findfriendsItemButtonLabelAddressBook=0x7f060160;
        public static final int findfriendsItemButtonLabelFacebook=0x7f060161;
        public static final int findfriendsItemButtonLabelKlip=0x7f060162;
        public static final int findfriendsItemButtonLabelTwitter=0x7f060164;
        public static final int findfriendsSectionLabelAddressBook=0x7f0601cc;
        public static final int findfriendsSectionLabelFacebook=0x7f0601c8;
        public static final int findfriendsSectionLabelFacebookLoggedOut=0x7f0601c9;
        public static final int findfriendsSectionLabelFeatured=0x7f0601c6;
        public static final int findfriendsSectionLabelKlip=0x7f0601c7;
        public static final int findfriendsSectionLabelTwitter=0x7f0601ca;
        public static final int findfriendsSectionLabelTwitterLoggedOut=0x7f0601cb;
        public static final int findfriendsSectionLabelWebmail=0x7f0601cd;
        public static final int findfriendsSectionLabelWebmailLoggedOut=0x7f0601ce;
        public static final int follow_me_request_message=0x7f060209;
        public static final int follow_me_requests=0x7f060207;
        public static final int follow_me_requests_title=0x7f060208;
        public static final int follower=0x7f0600a1;
        public static final int follower_not_messageable=0x7f060201;
        public static final int followers=0x7f0600a0;
        public static final int followers_no_results=0x7f060095;
        public static final int following=0x7f060076;
        public static final int following_page_no_results=0x7f060092;
        public static final int ga_trackingId=0x7f060000;
        public static final int generic_notification_title=0x7f0601d0;
        public static final int hashtag_contributors_label=0x7f0601dc;
        public static final int hashtag_followers_label=0x7f0601dd;
        public static final int hashtag_klips_label=0x7f0601db;
        public static final int hashtag_started_by_prefix=0x7f0601da;
        public static final int hashtag_title=0x7f0601d9;
        public static final int home=0x7f0601e9;
        public static final int in_reply_to=0x7f0601f1;
        public static final int inbox=0x7f0601e8;
        public static final int info_title=0x7f0601a9;
        public static final int klip_header_content_description=0x7f060071;
        public static final int latest=0x7f06007a;
        public static final int latest_sliding_menu=0x7f06009a;
        public static final int like=0x7f0601ef;
        public static final int likes=0x7f0601ec;
        public static final int likes_page_no_results=0x7f060091;
        public static final int likes_sliding_menu=0x7f0601ed;
        public static final int main_header_content_description=0x7f060070;
        public static final int menu=0x7f06007d;
        public static final int menu_messages=0x7f06007f;
        public static final int message_start_conversation=0x7f060085;
        public static final int message_typing=0x7f060083;
        public static final int message_videoplayer_error=0x7f0601ff;
        public static final int messages=0x7f06007e;
        public static final int messaging_error_title=0x7f060202;
        public static final int my_klips_no_results=0x7f060093;
        public static final int new_conversation=0x7f0601fd;
        public static final int new_klip_notification_title=0x7f0601d1;
        public static final int new_message=0x7f0601fe;
        public static final int new_message_title=0x7f060084;
        public static final int no_comments=0x7f0601fa;
        public static final int no_notifications_message=0x7f060097;
        public static final int no_request_message=0x7f06020a;
        public static final int plus=0x7f060080;
        public static final int popular=0x7f060078;
        public static final int popular_sliding_menu=0x7f060079;
        public static final int postVideoLocationHint=0x7f0601e7;
        public static final int postVideoShareFacebook=0x7f0601e4;
        public static final int postVideoShareReklip=0x7f0601e6;
        public static final int postVideoShareTwitter=0x7f0601e5;
        public static final int profile_flollowing_label=0x7f0600f4;
        public static final int profile_followers_label=0x7f0600f5;
        public static final int profile_friends_button_text=0x7f0600f0;
        public static final int profile_klips_label=0x7f0600f3;
        public static final int profile_motto_double_quote=0x7f06009f;
        public static final int profile_motto_other_user_hint=0x7f06009e;
        public static final int profile_motto_own_user_hint=0x7f06009d;
        public static final int profile_name=0x7f06009c;
        public static final int profile_notifications=0x7f0600f2;
        public static final int profile_starring_label=0x7f0600f6;
        public static final int pull_to_refresh_pull_label=0x7f060068;
        public static final int pull_to_refresh_refreshing_label=0x7f06006a;
        public static final int pull_to_refresh_release_label=0x7f060069;
        public static final int pull_to_refresh_tap_label=0x7f06006b;
        public static final int push_notification_content=0x7f0601cf;
        public static final int record_message=0x7f0601fc;
        public static final int repliesCount_plural=0x7f0601f3;
        public static final int repliesCount_single=0x7f0601f2;
        public static final int reply=0x7f0601ee;
        public static final int reply_message_hint=0x7f060082;
        public static final int request_to_follow_confirm_message=0x7f060206;
        public static final int request_to_follow_confirm_title=0x7f060205;
        public static final int searchKlipResultsPlural=0x7f0601df;
        public static final int searchKlipResultsPluralKilo=0x7f0601e0;
        public static final int searchKlipResultsPluralPlus=0x7f0601e1;
        public static final int searchKlipResultsSingular=0x7f0601de;
        public static final int search_followers_hint=0x7f060088;
        public static final int search_friends_hint=0x7f060087;
        public static final int search_hint=0x7f060086;
        public static final int search_history_no_results=0x7f060090;
        public static final int search_keyboard_action=0x7f060089;
        public static final int search_longer_string=0x7f060203;
        public static final int search_longer_string_title=0x7f060204;
        public static final int shareThisKlip=0x7f0601e3;
        public static final int suggested=0x7f060072;
        public static final int suggested_sliding_menu=0x7f060073;
        public static final int test_api=0x7f06006d;
        public static final int title_videoplayer_error=0x7f060200;
        public static final int trending=0x7f0601ea;
        public static final int twitter_auth=0x7f06006f;
        public static final int update_dialog_message=0x7f060065;
        public static final int update_dialog_negative_button=0x7f060066;
        public static final int update_dialog_positive_button=0x7f060067;
        public static final int update_dialog_title=0x7f060064;
        public static final int update_mandatory_toast=0x7f060063;
        public static final int user_followers_no_results=0x7f060098;
        public static final int user_following_no_results=0x7f060096;
        public static final int user_klips_no_results=0x7f060094;
        public static final int week=0x7f06007b;
        public static final int week_sliding_menu=0x7f06007c;
        public static final int writeACaption=0x7f0601e2;
        public static final int you=0x7f0601eb;
    }
    public static final class style {
        public static final int AuthText=0x7f0a0036;
        public static final int Comment=0x7f0a0097;
        public static final int CommentBarLikeCount=0x7f0a0095;
        public static final int CommentStyle=0x7f0a003c;
        public static final int ComposerEditLocationStyle=0x7f0a0077;
        public static final int ComposerEditLocationStyleTablet=0x7f0a0078;
        public static final int ComposerEditorStyle=0x7f0a0074;
        public static final int ComposerLocationNameStyle=0x7f0a0075;
        public static final int ComposerShareLabelStyle=0x7f0a0079;
        public static final int CountInfoStyle=0x7f0a0049;
        public static final int CountInfoStyle800=0x7f0a004a;
        public static final int DarkGreyLargeTextStyle=0x7f0a002d;
        public static final int DarkGreySmallTextStyle=0x7f0a0031;
        public static final int DarkGreySmallTextStyleTablet=0x7f0a0032;
        public static final int DeleteCommentButton=0x7f0a0096;
        public static final int DisclaimerStyle=0x7f0a0037;
        public static final int DisclaimerStyleWebmailConnect=0x7f0a0038;
        public static final int EditTextHoloLight=0x7f0a006e;
        public static final int ErrorMessageTheme=0x7f0a005d;
        public static final int FindFriendsActionButtonStyle=0x7f0a0082;
        public static final int FindFriendsInfoTextStyle=0x7f0a0080;
        public static final int FindFriendsItemDetailsStyle=0x7f0a007e;
        public static final int FindFriendsItemTextStyle=0x7f0a007f;
        public static final int FindFriendsSectionHeaderStyle=0x7f0a0081;
        public static final int FollowRequestBodyStyleTablet=0x7f0a0088;
        public static final int GoogleGreyLargeTextStyle=0x7f0a002f;
        public static final int KlipEditText=0x7f0a004b;
        public static final int KlipViewTitleStyle=0x7f0a003d;
        public static final int KlipViewTitleStyle800=0x7f0a003e;
        public static final int LightGreyNoShadowTextStyle=0x7f0a0035;
        public static final int LightGreySmallTextStyle=0x7f0a0033;
        public static final int LocationStyle=0x7f0a0045;
        public static final int LocationStyle800=0x7f0a0046;
        public static final int LoginErrorStyle=0x7f0a003a;
        public static final int MessageDateStyle=0x7f0a003b;
        public static final int MoveAndScaleStyle=0x7f0a0073;
        public static final int NavBarButtonsStyle=0x7f0a002b;
        public static final int NavBarButtonsStyle800=0x7f0a002c;
        public static final int NavBarGreyMenuTextStyle=0x7f0a000e;
        public static final int NavBarGreyMenuTextStyle720=0x7f0a001b;
        public static final int NavBarGreyMenuTextStyle768=0x7f0a0023;
        public static final int NavBarGreyMenuTextStyle800=0x7f0a0025;
        public static final int NavBarGreyTextStyle=0x7f0a0008;
        public static final int NavBarGreyTextStyle720=0x7f0a0010;
        public static final int NavBarGreyTextStyle768=0x7f0a001d;
        public static final int NavBarGreyTextStyleTablet=0x7f0a0020;
        public static final int NavBarProfileFollowers=0x7f0a0042;
        public static final int NavBarProfileFollowers768=0x7f0a0043;
        public static final int NavBarProfileFollowersTablet=0x7f0a0044;
        public static final int NavBarProfileName=0x7f0a003f;
        public static final int NavBarProfileName768=0x7f0a0040;
        public static final int NavBarProfileNameTablet=0x7f0a0041;
        public static final int NavBarTitleStyle=0x7f0a002a;
        public static final int NavBarWhiteBoldTextStyle=0x7f0a000d;
        public static final int NavBarWhiteBoldTextStyle720=0x7f0a001a;
        public static final int NavBarWhiteBoldTextStyle768=0x7f0a001f;
        public static final int NavBarWhiteBoldTextStyleTablet=0x7f0a0022;
        public static final int NavBarWhiteMenuTextStyle=0x7f0a000f;
        public static final int NavBarWhiteMenuTextStyle720=0x7f0a001c;
        public static final int NavBarWhiteMenuTextStyle768=0x7f0a0024;
        public static final int NavBarWhiteMenuTextStyle800=0x7f0a0026;
        public static final int NavBarWhiteTextStyle=0x7f0a000b;
        public static final int NavBarWhiteTextStyle720=0x7f0a0017;
        public static final int NavBarWhiteTextStyle768=0x7f0a001e;
        public static final int NavBarWhiteTextStyleTablet=0x7f0a0021;
        public static final int NavBarWhiteTitleTextStyle=0x7f0a000c;
        public static final int NavBarWhiteTitleTextStyle720=0x7f0a0018;
        public static final int NavBarWhiteTitleTextStyle800=0x7f0a0019;
        public static final int NewConversationButton=0x7f0a0094;
        public static final int NoCommentsStyle=0x7f0a0047;
        public static final int NoCommentsStyle800=0x7f0a0048;
        public static final int NoResultsMessage=0x7f0a0009;
        public static final int NoResultsMessageTablet=0x7f0a000a;
        public static final int NotificationAgeStyle=0x7f0a0086;
        public static final int NotificationAgeStyleTablet=0x7f0a0089;
        public static final int NotificationBodyStyle=0x7f0a0085;
        public static final int NotificationBodyStyleTablet=0x7f0a0087;
        public static final int PopupDialogMessageStyle=0x7f0a005f;
        public static final int PopupDialogTitleStyle=0x7f0a005e;
        public static final int PostVideoLocationHintStyle=0x7f0a008f;
        public static final int PostVideoLocationStyle=0x7f0a0076;
        public static final int PostVideoShareOption=0x7f0a007b;
        public static final int PostVideoShareOptionHighlighted=0x7f0a007c;
        public static final int PostVideoShareOptionLayout=0x7f0a008e;
        public static final int PostVideoShareOptionLayoutHighlighted=0x7f0a008d;
        public static final int PostVideoShareOptionsTitle=0x7f0a007a;
        public static final int ProfileEditMottoStyle=0x7f0a008a;
        public static final int ProfileEditMottoStyleTablet=0x7f0a008b;
        public static final int ProfileFullNameStyle=0x7f0a0060;
        public static final int ProfileFullNameStyle480=0x7f0a0062;
        public static final int ProfileFullNameStyleTablet=0x7f0a0061;
        public static final int ProfileHandlerBoldStyle=0x7f0a0063;
        public static final int ProfileHandlerStyle=0x7f0a0064;
        public static final int ProfileHandlerStyleTablet=0x7f0a0065;
        public static final int ProfileSelectionBarButtonCountStyle=0x7f0a0066;
        public static final int ProfileSelectionBarButtonCountStyle720=0x7f0a0068;
        public static final int ProfileSelectionBarButtonCountStyleTablet=0x7f0a006a;
        public static final int ProfileSelectionBarButtonLabelStyle=0x7f0a0067;
        public static final int ProfileSelectionBarButtonLabelStyle720=0x7f0a0069;
        public static final int ProfileSelectionBarButtonLabelStyleTablet=0x7f0a006b;
        public static final int SearchHistoryItems=0x7f0a007d;
        public static final int SearchResultsCountStyle=0x7f0a008c;
        public static final int SettingsEditBox=0x7f0a006f;
        public static final int SettingsLinkButton=0x7f0a0070;
        public static final int SettingsSectionHeader=0x7f0a006c;
        public static final int SettingsSectionHeaderHoloLight=0x7f0a006d;
        public static final int SlidingMenuGreyTextStyle480=0x7f0a0011;
        public static final int SlidingMenuGreyTextStyle480Dark=0x7f0a0014;
        public static final int SlidingMenuGreyTextStyle720=0x7f0a0012;
        public static final int SlidingMenuGreyTextStyle720Dark=0x7f0a0015;
        public static final int SlidingMenuGreyTextStyleTablet=0x7f0a0013;
        public static final int SlidingMenuGreyTextStyleTabletDark=0x7f0a0016;
        public static final int SocialModeDetails=0x7f0a0084;
        public static final int SocialModeHeader=0x7f0a0083;
        public static final int TabBarButtonLabel=0x7f0a0027;
        public static final int TabBarButtonLabel720=0x7f0a0028;
        public static final int TabBarButtonLabel800=0x7f0a0029;
        public static final int TakePhotoBlueButtonStyle=0x7f0a0072;
        public static final int TakePhotoGreyButtonStyle=0x7f0a0071;
        public static final int Theme_Klip=0x7f0a004c;
        public static final int Theme_KlipDialog=0x7f0a004d;
        public static final int TroubleLoggingInStyle=0x7f0a0039;
        public static final int UITableView=0x7f0a004e;
        public static final int WebmailProviderButtonTextStyle=0x7f0a0034;
        public static final int WhiteLargeTextStyle=0x7f0a002e;
        public static final int WhiteSmallTextStyle=0x7f0a0030;
        public static final int buttonStyle1=0x7f0a0002;
        public static final int buttonStyle2=0x7f0a0003;
        public static final int buttonStyleNotificationsOptLeft=0x7f0a0004;
        public static final int buttonStyleNotificationsOptLeftTablet=0x7f0a0006;
        public static final int buttonStyleNotificationsOptRight=0x7f0a0005;
        public static final int buttonStyleNotificationsOptRightTablet=0x7f0a0007;
        public static final int com_facebook_loginview_default_style=0x7f0a0000;
        public static final int com_facebook_loginview_silver_style=0x7f0a0001;
        public static final int content_page_large_count_text=0x7f0a005c;
        public static final int content_page_large_text=0x7f0a005a;
        public static final int content_page_small_text=0x7f0a005b;
        public static final int conversationListElapsedTime=0x7f0a0093;
        public static final int conversationListMessage=0x7f0a0092;
        public static final int conversationListSenderName=0x7f0a0091;
        public static final int klipCount=0x7f0a0090;
        public static final int list_container=0x7f0a004f;
        public static final int list_container_grey=0x7f0a0055;
        public static final int list_item_bottom=0x7f0a0052;
        public static final int list_item_bottom_grey=0x7f0a0058;
        public static final int list_item_chevron=0x7f0a0054;
        public static final int list_item_middle=0x7f0a0051;
        public static final int list_item_middle_grey=0x7f0a0057;
        public static final int list_item_single=0x7f0a0053;
        public static final int list_item_single_grey=0x7f0a0059;
        public static final int list_item_top=0x7f0a0050;
        public static final int list_item_top_grey=0x7f0a0056;
    }
    public static final class styleable {
        public static final int[] Theme = {
            0x01010033
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#disabledAlpha}
         * attribute's value can be found in the {@link #Theme} array.
         * 
         * @attr name android:disabledAlpha
         */
        public static final int Theme_android_disabledAlpha = 0;
        /**
         * Attributes for a ProgressBar.
         */
        public static final int[] ProgressBar = {
            0x0101011f, 0x01010120, 0x01010136, 0x01010137,
            0x01010138, 0x0101013c, 0x0101013f, 0x01010140
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#max}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * 
         * @attr name android:max
         */
        public static final int ProgressBar_android_max = 2;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#maxHeight}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * 
         * @attr name android:maxHeight
         */
        public static final int ProgressBar_android_maxHeight = 1;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#maxWidth}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * 
         * @attr name android:maxWidth
         */
        public static final int ProgressBar_android_maxWidth = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * 
         * @attr name android:minHeight
         */
        public static final int ProgressBar_android_minHeight = 7;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * 
         * @attr name android:minWidth
         */
        public static final int ProgressBar_android_minWidth = 6;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#progress}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * 
         * @attr name android:progress
         */
        public static final int ProgressBar_android_progress = 3;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#progressDrawable}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * 
         * @attr name android:progressDrawable
         */
        public static final int ProgressBar_android_progressDrawable = 5;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#secondaryProgress}
         * attribute's value can be found in the {@link #ProgressBar} array.
         * 
         * @attr name android:secondaryProgress
         */
        public static final int ProgressBar_android_secondaryProgress = 4;
        public static final int[] SeekBar = {
            0x01010142, 0x01010143
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#thumb}
         * attribute's value can be found in the {@link #SeekBar} array.
         * 
         * @attr name android:thumb
         */
        public static final int SeekBar_android_thumb = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#thumbOffset}
         * attribute's value can be found in the {@link #SeekBar} array.
         * 
         * @attr name android:thumbOffset
         */
        public static final int SeekBar_android_thumbOffset = 1;
        /**
         * Attributes for a SegmentedControl.
         */
        public static final int[] SegmentedControlButton = {
            0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021,
            0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025
        };
        public static final int SegmentedControlButton_backgroundSelected = 4;
        public static final int SegmentedControlButton_backgroundUnselected = 3;
        /**
         * The color of the line under the button.
         */
        public static final int SegmentedControlButton_lineColor = 2;
        /**
         * The height of the line under the button when the button is selected.
         */
        public static final int SegmentedControlButton_lineHeightSelected = 7;
        /**
         * The height of the line under the button when the button is unselected.
         */
        public static final int SegmentedControlButton_lineHeightUnselected = 6;
        /**
         * The color of the text of the selected button.
         */
        public static final int SegmentedControlButton_textColorSelected = 0;
        /**
         * The color of the text of the unselected button.
         */
        public static final int SegmentedControlButton_textColorUnselected = 1;
        public static final int SegmentedControlButton_textDistanceFromLine = 5;
        /**
         * Attributes for klip Buttons.
         */
        public static final int[] KlipButton = {
            0x7f01001d
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#klipbuttonfont}
         * attribute's value can be found in the {@link #KlipButton} array.
         */
        public static final int KlipButton_klipbuttonfont = 0;
        public static final int[] KlipControlBar = {
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
            0x7f010010
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#klipBackground}
         * attribute's value can be found in the {@link #KlipControlBar} array.
         */
        public static final int KlipControlBar_klipBackground = 0;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#klipBackgroundPaused}
         * attribute's value can be found in the {@link #KlipControlBar} array.
         */
        public static final int KlipControlBar_klipBackgroundPaused = 3;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#klipBackgroundRecording}
         * attribute's value can be found in the {@link #KlipControlBar} array.
         */
        public static final int KlipControlBar_klipBackgroundRecording = 2;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#klipMainButton}
         * attribute's value can be found in the {@link #KlipControlBar} array.
         */
        public static final int KlipControlBar_klipMainButton = 1;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#klipRecordButtonBottomOffset}
         * attribute's value can be found in the {@link #KlipControlBar} array.
         */
        public static final int KlipControlBar_klipRecordButtonBottomOffset = 4;
        public static final int[] KlipImageButton = {
            0x7f010004
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#klipLabel}
         * attribute's value can be found in the {@link #KlipImageButton} array.
         */
        public static final int KlipImageButton_klipLabel = 0;
        /**
         * Attributes for Klip Navbuttons.
         */
        public static final int[] KlipNavButton = {
            0x7f010003
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#klipCommandId}
         * attribute's value can be found in the {@link #KlipNavButton} array.
         */
        public static final int KlipNavButton_klipCommandId = 0;
        /**
         * Attributes for UI buttons.
         */
        public static final int[] UIButton = {
            0x7f010009, 0x7f01000a, 0x7f01000b
        };
        public static final int UIButton_image = 2;
        /**
         * The subtitle to display under the title.
         */
        public static final int UIButton_subtitle = 1;
        /**
         * The title to display.
         */
        public static final int UIButton_title = 0;
        public static final int[] com_facebook_friend_picker_fragment = {
            0x7f01003a
        };
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int[] com_facebook_login_view = {
            0x7f01003f, 0x7f010040, 0x7f010041, 0x7f010042
        };
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_login_view_logout_text = 3;
        public static final int[] com_facebook_picker_fragment = {
            0x7f010033, 0x7f010034, 0x7f010035, 0x7f010036,
            0x7f010037, 0x7f010038, 0x7f010039
        };
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_title_text = 3;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int[] com_facebook_place_picker_fragment = {
            0x7f01003b, 0x7f01003c, 0x7f01003d, 0x7f01003e
        };
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int[] com_facebook_profile_picture_view = {
            0x7f010043, 0x7f010044
        };
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_preset_size = 0;
        /**
         * Attributes describing the Sliding Menu
         */
        public static final int[] SlidingMenu = {
            0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b,
            0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f,
            0x7f010030, 0x7f010031
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#viewAbove}
         * attribute's value can be found in the {@link #SlidingMenu} array.
         */
        public static final int SlidingMenu_viewAbove = 0;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#viewBehind}
         * attribute's value can be found in the {@link #SlidingMenu} array.
         */
        public static final int SlidingMenu_viewBehind = 1;
        /**
         * The offset of the behind menu
         */
        public static final int SlidingMenu_behindOffset = 2;
        /**
         * The amount that the behind view scrolls in relation to the above view.
         */
        public static final int SlidingMenu_behindScrollScale = 3;
        public static final int SlidingMenu_aboveTouchMode = 4;
        public static final int SlidingMenu_behindTouchMode = 5;
        public static final int SlidingMenu_shadowDrawable = 6;
        /**
         * The width of the shadow
         */
        public static final int SlidingMenu_shadowWidth = 7;
        /**
         * Whether or not the behind view fades when being scrolled
         */
        public static final int SlidingMenu_behindFadeEnabled = 8;
        /**
         * The fade degree for the behind view
         */
        public static final int SlidingMenu_behindFadeDegree = 9;
        /**
         * Attributes for a PullToRefresh
         */
        public static final int[] PullToRefresh = {
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#ptrAdapterViewBackground}
         * attribute's value can be found in the {@link #PullToRefresh} array.
         */
        public static final int PullToRefresh_ptrAdapterViewBackground = 0;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#ptrHeaderBackground}
         * attribute's value can be found in the {@link #PullToRefresh} array.
         */
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#ptrHeaderTextColor}
         * attribute's value can be found in the {@link #PullToRefresh} array.
         */
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#ptrMode}
         * attribute's value can be found in the {@link #PullToRefresh} array.
         */
        public static final int PullToRefresh_ptrMode = 3;
        /**
         * Attributes for MosaicView
         */
        public static final int[] MosaicListView = {
            0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014,
            0x7f010015, 0x7f010016, 0x7f010017
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#mosaicId}
         * attribute's value can be found in the {@link #MosaicListView} array.
         */
        public static final int MosaicListView_mosaicId = 0;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#mosaicColumns}
         * attribute's value can be found in the {@link #MosaicListView} array.
         */
        public static final int MosaicListView_mosaicColumns = 1;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#mosaicHeader}
         * attribute's value can be found in the {@link #MosaicListView} array.
         */
        public static final int MosaicListView_mosaicHeader = 2;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#mosaic_marginLeft}
         * attribute's value can be found in the {@link #MosaicListView} array.
         */
        public static final int MosaicListView_mosaic_marginLeft = 3;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#mosaic_marginRight}
         * attribute's value can be found in the {@link #MosaicListView} array.
         */
        public static final int MosaicListView_mosaic_marginRight = 4;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#mosaic_marginTop}
         * attribute's value can be found in the {@link #MosaicListView} array.
         */
        public static final int MosaicListView_mosaic_marginTop = 5;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#mosaic_marginBottom}
         * attribute's value can be found in the {@link #MosaicListView} array.
         */
        public static final int MosaicListView_mosaic_marginBottom = 6;
        /**
         * Attributes for our version of PullToRefresh
         */
        public static final int[] KlipPullToRefreshView = {
            0x7f010018
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#refreshableView}
         * attribute's value can be found in the {@link #KlipPullToRefreshView} array.
         */
        public static final int KlipPullToRefreshView_refreshableView = 0;
        /**
         * Attributes for our new selection bar
         */
        public static final int[] KlipSelectionBar = {
            0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#background}
         * attribute's value can be found in the {@link #KlipSelectionBar} array.
         */
        public static final int KlipSelectionBar_background = 0;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#selectionIndicator}
         * attribute's value can be found in the {@link #KlipSelectionBar} array.
         */
        public static final int KlipSelectionBar_selectionIndicator = 1;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#selectionIndicatorTop}
         * attribute's value can be found in the {@link #KlipSelectionBar} array.
         */
        public static final int KlipSelectionBar_selectionIndicatorTop = 2;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#backgroundShadow}
         * attribute's value can be found in the {@link #KlipSelectionBar} array.
         */
        public static final int KlipSelectionBar_backgroundShadow = 3;
        /**
         * Attributes for our selection indicator
         */
        public static final int[] KlipSelectionIndicatorView = {
            0x7f010002
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#klipIndicatorResource}
         * attribute's value can be found in the {@link #KlipSelectionIndicatorView} array.
         */
        public static final int KlipSelectionIndicatorView_klipIndicatorResource = 0;
        /**
         * Attributes for our text view
         */
        public static final int[] KlipTextView = {
            0x7f010000, 0x7f010001
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#klipfont}
         * attribute's value can be found in the {@link #KlipTextView} array.
         */
        public static final int KlipTextView_klipfont = 0;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#klipAdjustmentForBold}
         * attribute's value can be found in the {@link #KlipTextView} array.
         */
        public static final int KlipTextView_klipAdjustmentForBold = 1;
        /**
         * Attributes for a TouchEnlargedArea
         */
        public static final int[] KlipTouchEnlargedArea = {
            0x7f010026, 0x7f010027
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#xTapAreaPadding}
         * attribute's value can be found in the {@link #KlipTouchEnlargedArea} array.
         */
        public static final int KlipTouchEnlargedArea_xTapAreaPadding = 0;
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#yTapAreaPadding}
         * attribute's value can be found in the {@link #KlipTouchEnlargedArea} array.
         */
        public static final int KlipTouchEnlargedArea_yTapAreaPadding = 1;
        /**
         * Attributes for our preview image
         */
        public static final int[] KlipPreviewImage = {
            0x7f010032
        };
        /**
         * <p>This symbol is the offset where the {@link com.solbera.R.attr#playerOrientation}
         * attribute's value can be found in the {@link #KlipPreviewImage} array.
         */
        public static final int KlipPreviewImage_playerOrientation = 0;
    }
}
