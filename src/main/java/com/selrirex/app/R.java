package com.selrirex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int app_background = 2130837506;
        public static int black = 2130837507;
        public static int brand_blue = 2130837508;
        public static int offline_icon = 2130837522;
        public static int text_primary = 2130837523;
        public static int text_secondary = 2130837524;
        public static int white = 2130837525;
        private color() {}
    }

    public static final class drawable {
        public static int button_primary = 2130968578;
        public static int ic_launcher_background = 2130968600;
        public static int ic_launcher_foreground = 2130968601;
        public static int ic_offline = 2130968602;
        public static int ic_stat_close = 2130968603;
        public static int ic_stat_pause = 2130968604;
        public static int ic_stat_play = 2130968605;
        public static int ic_stat_radio = 2130968606;
        public static int ic_stat_todo = 2130968607;
        public static int offline_icon_bg = 2130968620;
        public static int progress_bar = 2130968621;
        public static int splash_background = 2130968622;
        public static int splash_logo = 2130968623;
        private drawable() {}
    }

    public static final class id {
        public static int fullscreen = 2131034159;
        public static int offline = 2131034173;
        public static int progress = 2131034174;
        public static int retry = 2131034175;
        public static int root = 2131034178;
        public static int webview = 2131034198;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131165184;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131361792;
        public static int choose_files = 2131361793;
        public static int download_failed = 2131361812;
        public static int download_need_permission = 2131361813;
        public static int download_preparing = 2131361814;
        public static int download_saved = 2131361815;
        public static int download_started = 2131361816;
        public static int gcm_defaultSenderId = 2131361818;
        public static int google_api_key = 2131361819;
        public static int google_app_id = 2131361820;
        public static int google_storage_bucket = 2131361821;
        public static int no_app_to_open = 2131361822;
        public static int offline_retry = 2131361823;
        public static int offline_text = 2131361824;
        public static int offline_title = 2131361825;
        public static int project_id = 2131361826;
        public static int radio_car_empty = 2131361827;
        public static int radio_car_login = 2131361828;
        public static int radio_car_offline = 2131361829;
        public static int radio_car_stations = 2131361830;
        public static int radio_channel = 2131361831;
        public static int radio_close = 2131361832;
        public static int radio_name = 2131361833;
        public static int radio_pause = 2131361834;
        public static int radio_paused = 2131361835;
        public static int radio_play = 2131361836;
        public static int todo_channel = 2131361838;
        public static int todo_channel_text = 2131361839;
        public static int update_check_failed = 2131361840;
        public static int update_corrupt = 2131361841;
        public static int update_failed = 2131361842;
        public static int update_incompatible = 2131361843;
        public static int update_install = 2131361844;
        public static int update_later = 2131361845;
        public static int update_loading = 2131361846;
        public static int update_loading_percent = 2131361847;
        public static int update_message = 2131361848;
        public static int update_need_permission = 2131361849;
        public static int update_none = 2131361850;
        public static int update_permission_open = 2131361851;
        public static int update_permission_text = 2131361852;
        public static int update_permission_title = 2131361853;
        public static int update_size = 2131361854;
        public static int update_storage = 2131361855;
        public static int update_title = 2131361856;
        public static int update_title_loading = 2131361857;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_LattenWEB = 2131427328;
        public static int Theme_LattenWEB = 2131427334;
        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2131558400;
        public static int backup_rules = 2131558401;
        public static int data_extraction_rules = 2131558402;
        private xml() {}
    }
}
