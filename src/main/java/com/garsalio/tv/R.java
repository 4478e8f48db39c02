package com.garsalio.tv;

public final class R {
    private R() {}
    
    public static final class id {
        private id() {}
        
        public static int player_view = 2131427779;
        public static int channel_list = 2131427466;
        public static int channel_number = 2131427469;
        public static int channel_name = 2131427468;
        public static int channel_logo = 2131427467;
        public static int loading_indicator = 2131427711;
        public static int error_text = 2131427546;
        public static int app_logo = 2131427415;
        public static int app_name = 2131427416;
        public static int clock_text = 2131427475;
        public static int channel_info_overlay = 2131427465;
        public static int next_playing = 2131427741;
        public static int now_progress = 2131427752;
        public static int now_playing = 2131427751;
        public static int number_text = 2131427756;
        public static int number_input_overlay = 2131427755;
        public static int vlc_surface = 2131427916;
        public static int date_text = 2131427500;
        public static int channel_count = 2131427464;
        
        public static int now_time = 2131427753;
        public static int next_container = 2131427740;
        public static int epg_guide_overlay = 2131427544;
        public static int now_title = 2131427754;
        public static int next_title = 2131427743;
        public static int next_time = 2131427742;
        public static int program_time = 2131427786;
        public static int program_description = 2131427784;
        public static int program_title = 2131427787;
        public static int program_progress = 2131427785;
    }
    
    public static final class string {
        private string() {}
        
        public static int channel_logo = 2131886118;
        public static int channel_not_found = 2131886119;
        public static int loading = 2131886218;
        public static int error_loading_channels = 2131886121;
        public static int error_connection = 2131886120;
        public static int error_retry = 2131886122;
        public static int now = 2131886221;
        public static int next = 2131886219;
        public static int no_program_info = 2131886220;
        public static int hint_back = 2131886178;
        public static int hint_select = 2131886179;
        public static int guide = 2131886177;
        public static int app_name = 2131886108;
    }
    
    public static final class drawable {
        private drawable() {}
        
        public static int bg_now_playing = 2131230807;
        public static int bg_channel_number = 2131230802;
        public static int bg_channel_info = 2131230800;
        public static int bg_channel_info_border = 2131230801;
        public static int bg_logo_container = 2131230804;
        public static int selector_channel_item = 2131230971;
        public static int bg_gradient_bottom = 2131230803;
        public static int progress_bar = 2131230970;
        public static int bg_next_badge = 2131230805;
        public static int bg_rounded_dark = 2131230808;
        public static int bg_now_badge = 2131230806;
        public static int ic_tv_placeholder = 2131230906;
        public static int banner = 2131230799;
        public static int ic_launcher_background = 2131230903;
        public static int ic_launcher_foreground = 2131230904;
        public static int ic_select = 2131230905;
        public static int ic_back = 2131230896;
    }
    
    public static final class layout {
        private layout() {}
        
        public static int activity_main = 2131623964;
        public static int overlay_channel_info = 2131624053;
        public static int overlay_number_input = 2131624055;
        public static int overlay_epg_guide = 2131624054;
        public static int item_channel_guide = 2131623978;
    }
    
    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 2131689472;
    }
    
    public static final class color {
        private color() {}
        
        public static int background = 2131099677;
        public static int surface = 2131099801;
        public static int surface_light = 2131099802;
        public static int text_primary = 2131099809;
        public static int text_tertiary = 2131099811;
        public static int text_secondary = 2131099810;
        public static int garsalio_accent_dark = 2131099792;
        public static int garsalio_accent = 2131099791;
        public static int garsalio_primary = 2131099793;
        public static int garsalio_primary_dark = 2131099794;
    }
    
    public static final class style {
        private style() {}
        
        public static int Theme_GarsalioTV = 2131951958;
        public static int Theme_GarsalioTV_Fullscreen = 2131951959;
    }
}
