/*
 * Maps drawable names to int constants so that code in this package can look them up by ID. The
 * class holds only public static final int fields and a private constructor, so it keeps no state
 * and needs no order of calls. Callers read a field and pass the int to an Android resource
 * lookup. The values rise in step with the alphabetical order of the names but leave gaps, so no
 * ID can be derived from a neighbour.
 */
package com.lxj.xpopup;

/**
 * The class is final and its constructor is private, so it serves only as a namespace of constants
 * and can be neither subclassed nor instantiated from outside. Each field is a compile-time
 * constant, so Java copies its value into every class that reads it when that class is compiled. A
 * value changed here takes effect in those readers only after they are compiled again.
 */
public final class R$drawable {
    /**
     * The abc_ entries form one unbroken run, each one higher than the last, from 0x7f08004a here
     * to 0x7f080098 at abc_vector_test, 79 values in all. Code that stepped through IDs by adding
     * one would stay correct only within this run and would fail at the first gap below.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f08004a;
    public static final int abc_action_bar_item_background_material = 0x7f08004b;
    public static final int abc_btn_borderless_material = 0x7f08004c;
    public static final int abc_btn_check_material = 0x7f08004d;
    public static final int abc_btn_check_material_anim = 0x7f08004e;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08004f;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080050;
    public static final int abc_btn_colored_material = 0x7f080051;
    public static final int abc_btn_default_mtrl_shape = 0x7f080052;
    public static final int abc_btn_radio_material = 0x7f080053;
    public static final int abc_btn_radio_material_anim = 0x7f080054;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080055;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080056;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080057;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080058;
    public static final int abc_cab_background_internal_bg = 0x7f080059;
    public static final int abc_cab_background_top_material = 0x7f08005a;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f08005b;
    public static final int abc_control_background_material = 0x7f08005c;
    public static final int abc_dialog_material_background = 0x7f08005d;
    public static final int abc_edit_text_material = 0x7f08005e;
    public static final int abc_ic_ab_back_material = 0x7f08005f;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080060;
    public static final int abc_ic_clear_material = 0x7f080061;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080062;
    public static final int abc_ic_go_search_api_material = 0x7f080063;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080064;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080065;
    public static final int abc_ic_menu_overflow_material = 0x7f080066;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080067;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080068;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080069;
    public static final int abc_ic_search_api_material = 0x7f08006a;
    public static final int abc_ic_voice_search_api_material = 0x7f08006b;
    public static final int abc_item_background_holo_dark = 0x7f08006c;
    public static final int abc_item_background_holo_light = 0x7f08006d;
    public static final int abc_list_divider_material = 0x7f08006e;
    public static final int abc_list_divider_mtrl_alpha = 0x7f08006f;
    public static final int abc_list_focused_holo = 0x7f080070;
    public static final int abc_list_longpressed_holo = 0x7f080071;
    public static final int abc_list_pressed_holo_dark = 0x7f080072;
    public static final int abc_list_pressed_holo_light = 0x7f080073;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080074;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080075;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f080076;
    public static final int abc_list_selector_disabled_holo_light = 0x7f080077;
    public static final int abc_list_selector_holo_dark = 0x7f080078;
    public static final int abc_list_selector_holo_light = 0x7f080079;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08007a;
    public static final int abc_popup_background_mtrl_mult = 0x7f08007b;
    public static final int abc_ratingbar_indicator_material = 0x7f08007c;
    public static final int abc_ratingbar_material = 0x7f08007d;
    public static final int abc_ratingbar_small_material = 0x7f08007e;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08007f;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080080;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080081;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080082;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080083;
    public static final int abc_seekbar_thumb_material = 0x7f080084;
    public static final int abc_seekbar_tick_mark_material = 0x7f080085;
    public static final int abc_seekbar_track_material = 0x7f080086;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f080087;
    public static final int abc_spinner_textfield_background_material = 0x7f080088;
    public static final int abc_star_black_48dp = 0x7f080089;
    public static final int abc_star_half_black_48dp = 0x7f08008a;
    public static final int abc_switch_thumb_material = 0x7f08008b;
    public static final int abc_switch_track_mtrl_alpha = 0x7f08008c;
    public static final int abc_tab_indicator_material = 0x7f08008d;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f08008e;
    public static final int abc_text_cursor_material = 0x7f08008f;
    public static final int abc_text_select_handle_left_mtrl = 0x7f080090;
    public static final int abc_text_select_handle_middle_mtrl = 0x7f080091;
    public static final int abc_text_select_handle_right_mtrl = 0x7f080092;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080093;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f080094;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080095;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080096;
    public static final int abc_textfield_search_material = 0x7f080097;
    public static final int abc_vector_test = 0x7f080098;
    /**
     * This is the first gap in the table. The value jumps from 0x7f080098 to 0x7f08009d, so no
     * field here holds 0x7f080099 through 0x7f08009c, and an ID computed as abc_vector_test + 1
     * matches no name in this class.
     */
    public static final int avd_hide_password = 0x7f08009d;
    public static final int avd_show_password = 0x7f08009e;
    /**
     * The checkbox and radio entries pair a still state with an animation between states. Their
     * values sit in two runs, 0x7f0800a7 to 0x7f0800aa and 0x7f0800ad to 0x7f0800b0, with
     * 0x7f0800ab and 0x7f0800ac skipped between them.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f0800a7;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800a8;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f0800a9;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800aa;
    public static final int btn_radio_off_mtrl = 0x7f0800ad;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0800ae;
    public static final int btn_radio_on_mtrl = 0x7f0800af;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0800b0;
    /**
     * The jump from 0x7f0800b0 to 0x7f0800e7 leaves 54 numbers unused, the widest gap in the
     * middle of the table. The design_ entries then resume the rising order with five consecutive
     * values up to 0x7f0800eb.
     */
    public static final int design_fab_background = 0x7f0800e7;
    public static final int design_ic_visibility = 0x7f0800e8;
    public static final int design_ic_visibility_off = 0x7f0800e9;
    public static final int design_password_eye = 0x7f0800ea;
    public static final int design_snackbar_background = 0x7f0800eb;
    /**
     * Although these two icons are neighbours in this list, their values lie sixteen apart, at
     * 0x7f080100 and 0x7f080110. The following ic_mtrl_ entries skip ahead again to 0x7f080114.
     */
    public static final int ic_clock_black_24dp = 0x7f080100;
    public static final int ic_keyboard_black_24dp = 0x7f080110;
    public static final int ic_mtrl_checked_circle = 0x7f080114;
    public static final int ic_mtrl_chip_checked_black = 0x7f080115;
    public static final int ic_mtrl_chip_checked_circle = 0x7f080116;
    public static final int ic_mtrl_chip_close_circle = 0x7f080117;
    /**
     * The material_ entries run unbroken from 0x7f08014f to 0x7f080158, ten values in all. This
     * follows a gap of 55 numbers after ic_mtrl_chip_close_circle at 0x7f080117.
     */
    public static final int material_cursor_drawable = 0x7f08014f;
    public static final int material_ic_calendar_black_24dp = 0x7f080150;
    public static final int material_ic_clear_black_24dp = 0x7f080151;
    public static final int material_ic_edit_black_24dp = 0x7f080152;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f080153;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f080154;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f080155;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f080156;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f080157;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f080158;
    /**
     * The mtrl_ and navigation_ entries continue from 0x7f08015b to 0x7f080165 with no gap, eleven
     * values. Two numbers, 0x7f080159 and 0x7f08015a, sit unused between this run and the
     * material_ entries above it.
     */
    public static final int mtrl_dialog_background = 0x7f08015b;
    public static final int mtrl_dropdown_arrow = 0x7f08015c;
    public static final int mtrl_ic_arrow_drop_down = 0x7f08015d;
    public static final int mtrl_ic_arrow_drop_up = 0x7f08015e;
    public static final int mtrl_ic_cancel = 0x7f08015f;
    public static final int mtrl_ic_error = 0x7f080160;
    public static final int mtrl_navigation_bar_item_background = 0x7f080161;
    public static final int mtrl_popupmenu_background = 0x7f080162;
    public static final int mtrl_popupmenu_background_dark = 0x7f080163;
    public static final int mtrl_tabs_default_indicator = 0x7f080164;
    public static final int navigation_empty_icon = 0x7f080165;
    /**
     * The notification_ and notify_ entries run from 0x7f080174 to 0x7f08017f without a break.
     * Because notify sorts after notification, the values keep rising with the names here as well.
     */
    public static final int notification_action_background = 0x7f080174;
    public static final int notification_bg = 0x7f080175;
    public static final int notification_bg_low = 0x7f080176;
    public static final int notification_bg_low_normal = 0x7f080177;
    public static final int notification_bg_low_pressed = 0x7f080178;
    public static final int notification_bg_normal = 0x7f080179;
    public static final int notification_bg_normal_pressed = 0x7f08017a;
    public static final int notification_icon_background = 0x7f08017b;
    public static final int notification_template_icon_bg = 0x7f08017c;
    public static final int notification_template_icon_low_bg = 0x7f08017d;
    public static final int notification_tile_bg = 0x7f08017e;
    public static final int notify_panel_notification_icon_bg = 0x7f08017f;
    /**
     * test_custom_background follows a gap of 83 unused numbers after 0x7f08017f. It and the two
     * tooltip entries after it, 0x7f0801d3 to 0x7f0801d5, hold the highest values in the class.
     */
    public static final int test_custom_background = 0x7f0801d3;
    public static final int tooltip_frame_dark = 0x7f0801d4;
    public static final int tooltip_frame_light = 0x7f0801d5;

    /**
     * The private constructor blocks instances from outside the class. Every member is static, so
     * an instance would carry no data.
     */
    private R$drawable() {
    }
}
