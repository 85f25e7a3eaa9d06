package com.box.boxandroidlibv2;

public final class R {

    public static final class drawable {
        public static final int boxandroidlibv2_box_background_header = 2130837608;
        public static final int boxandroidlibv2_btn_bar_press = 2130837609;
        public static final int boxandroidlibv2_btn_bar_selector = 2130837610;
        public static final int boxandroidlibv2_btn_bar_white = 2130837611;
        public static final int boxandroidlibv2_btn_cta_blue = 2130837612;
        public static final int boxandroidlibv2_btn_cta_blue_press = 2130837613;
        public static final int boxandroidlibv2_btn_cta_states = 2130837614;
        public static final int boxandroidlibv2_btn_round_blue = 2130837615;
        public static final int boxandroidlibv2_btn_round_blue_press = 2130837616;
        public static final int boxandroidlibv2_btn_toggle_round_blue_states = 2130837617;
        public static final int boxandroidlibv2_generic = 2130837618;
        public static final int boxandroidlibv2_ic_breadcrumb_arrow = 2130837619;
        public static final int boxandroidlibv2_ic_newfolder = 2130837620;
        public static final int boxandroidlibv2_ic_progress_spinner = 2130837621;
        public static final int boxandroidlibv2_icon_folder_personal = 2130837622;
        public static final int boxandroidlibv2_line_divider = 2130837623;
        public static final int boxandroidlibv2_list_item_divider = 2130837624;
        public static final int boxandroidlibv2_list_item_selector = 2130837625;
        public static final int boxandroidlibv2_list_selected_state = 2130837626;
        public static final int boxandroidlibv2_modal_divider = 2130837627;
        public static final int boxandroidlibv2_navigation_selector = 2130837628;
        public static final int boxandroidlibv2_progress_spinner = 2130837629;
        public static final int boxandroidlibv2_rectangle_light_blue = 2130837630;
        public static final int boxandroidlibv2_rectangle_light_grey = 2130837631;
    }

    public static final class id {
        public static final int customTitle = 2131755267;
        public static final int transfersLayout = 2131755270;
        public static final int username_view = 2131755259;
        public static final int password_view = 2131755261;
        public static final int username_edit = 2131755260;
        public static final int password_edit = 2131755262;
        public static final int oauthview = 2131755258;
        public static final int spinner = 2131755188;
        public static final int icon = 2131755138;
        public static final int folderChooserSpinner = 2131755268;
        public static final int boxItemMain = 2131755263;
        public static final int metaline = 2131755265;
        public static final int metaline_description = 2131755266;
        public static final int name = 2131755264;
        public static final int PickerListView = 2131755269;
        public static final int btnChoose = 2131755271;
        public static final int textView_navigationItem = 2131755272;
    }

    public static final class layout {
        public static final int boxandroidlibv2_layout_picker = 2130903093;
        public static final int boxandroidlibv2_layout_folder_picker = 2130903092;
        public static final int boxandroidlibv2_layout_file_picker = 2130903091;
        public static final int boxandroidlibv2_activity_oauth = 2130903086;
        public static final int boxandroidlibv2_box_folder_list_item = 2130903088;
        public static final int boxandroidlibv2_custom_title = 2130903090;
        public static final int boxandroidlibv2_box_list_item = 2130903089;
        public static final int boxandroidlibv2_navigation_item_folder = 2130903095;
        public static final int boxandroidlibv2_navigation_dropdown_item_folder = 2130903094;
        public static final int boxandroidlibv2_alert_dialog_text_entry = 2130903087;
    }

    public static final class string {
        public static final int boxandroidlibv2_Authenticating = 2131231429;
        public static final int boxandroidlibv2_Cancel = 2131231430;
        public static final int boxandroidlibv2_Create_folder = 2131231431;
        public static final int boxandroidlibv2_Please_wait = 2131231432;
        public static final int boxandroidlibv2_Problem_fetching_folder = 2131231433;
        public static final int boxandroidlibv2_Select = 2131231434;
        public static final int boxandroidlibv2_alert_dialog_cancel = 2131231435;
        public static final int boxandroidlibv2_alert_dialog_ok = 2131231436;
        public static final int boxandroidlibv2_alert_dialog_password = 2131231437;
        public static final int boxandroidlibv2_alert_dialog_text_entry = 2131231438;
        public static final int boxandroidlibv2_alert_dialog_username = 2131231439;
        public static final int boxandroidlibv2_title_activity_oauth = 2131231440;
    }

    public static final class style {
        public static final int Theme_Boxandroidlibv2_DialogNoTitle = 2131492887;
    }
}
