package com.selbenex.mu6;

public final class R {
    private R() {}

    public static final class array {
        public static int settings_languages = 2130771968;
        private array() {}
    }

    public static final class bool {
        public static int test_native_surface = 2130837504;
        public static int vk_nativo_disponivel = 2130837505;
        private bool() {}
    }

    public static final class color {
        public static int lc_accent = 2130903040;
        public static int lc_bg = 2130903041;
        public static int lc_file = 2130903042;
        public static int lc_fill_a = 2130903043;
        public static int lc_fill_b = 2130903044;
        public static int lc_glass = 2130903045;
        public static int lc_glass_2 = 2130903046;
        public static int lc_hair = 2130903047;
        public static int lc_hair_2 = 2130903048;
        public static int lc_meta = 2130903049;
        public static int lc_panel_bot = 2130903050;
        public static int lc_panel_edge = 2130903051;
        public static int lc_panel_top = 2130903052;
        public static int lc_pct = 2130903053;
        public static int lc_play_a = 2130903054;
        public static int lc_play_b = 2130903055;
        public static int lc_play_off_text = 2130903056;
        public static int lc_play_text = 2130903057;
        public static int lc_press = 2130903058;
        public static int lc_press_edge = 2130903059;
        public static int lc_scrim = 2130903060;
        public static int lc_text = 2130903061;
        public static int lc_tile_text = 2130903062;
        public static int lc_track = 2130903063;
        private color() {}
    }

    public static final class dimen {
        public static int lc_btn_gap = 2130968576;
        public static int lc_btn_h = 2130968577;
        public static int lc_btn_icon = 2130968578;
        public static int lc_btn_size = 2130968579;
        public static int lc_btn_top = 2130968580;
        public static int lc_file_size = 2130968581;
        public static int lc_file_top = 2130968582;
        public static int lc_headline = 2130968583;
        public static int lc_meta_size = 2130968584;
        public static int lc_meta_top = 2130968585;
        public static int lc_panel_max = 2130968586;
        public static int lc_panel_min = 2130968587;
        public static int lc_panel_pad_bottom = 2130968588;
        public static int lc_panel_pad_h = 2130968589;
        public static int lc_panel_pad_top = 2130968590;
        public static int lc_pct_size = 2130968591;
        public static int lc_play_h = 2130968592;
        public static int lc_play_size = 2130968593;
        public static int lc_play_top = 2130968594;
        public static int lc_radius = 2130968595;
        public static int lc_status_gap = 2130968596;
        public static int lc_status_icon = 2130968597;
        public static int lc_tile_gap = 2130968598;
        public static int lc_tile_h = 2130968599;
        public static int lc_tile_icon = 2130968600;
        public static int lc_tile_size = 2130968601;
        public static int lc_tile_top = 2130968602;
        public static int lc_track_h = 2130968603;
        public static int lc_track_top = 2130968604;
        private dimen() {}
    }

    public static final class drawable {
        public static int bg_btn = 2131034112;
        public static int bg_field = 2131034113;
        public static int bg_fill = 2131034114;
        public static int bg_modal = 2131034115;
        public static int bg_panel = 2131034116;
        public static int bg_play = 2131034117;
        public static int bg_play_glow = 2131034118;
        public static int bg_sweep = 2131034119;
        public static int bg_tile = 2131034120;
        public static int bg_track = 2131034121;
        public static int ic_discord = 2131034122;
        public static int ic_options = 2131034123;
        public static int ic_repair = 2131034124;
        public static int ic_site = 2131034125;
        public static int ic_status = 2131034126;
        public static int ic_whatsapp = 2131034127;
        public static int ic_youtube = 2131034128;
        private drawable() {}
    }

    public static final class id {
        public static int art = 2131099648;
        public static int btn_apply = 2131099649;
        public static int btn_cancel = 2131099650;
        public static int file_name = 2131099651;
        public static int fill = 2131099652;
        public static int headline = 2131099653;
        public static int meta = 2131099654;
        public static int options = 2131099655;
        public static int panel = 2131099656;
        public static int panel_content = 2131099657;
        public static int pct = 2131099658;
        public static int play = 2131099659;
        public static int play_glow = 2131099660;
        public static int repair = 2131099661;
        public static int scrim = 2131099662;
        public static int secondary = 2131099663;
        public static int settings_language = 2131099664;
        public static int settings_modal = 2131099665;
        public static int settings_music = 2131099666;
        public static int settings_sound = 2131099667;
        public static int settings_user_id = 2131099668;
        public static int settings_volume = 2131099669;
        public static int social = 2131099670;
        public static int stage = 2131099671;
        public static int status_row = 2131099672;
        public static int sweep = 2131099673;
        public static int tile_discord = 2131099674;
        public static int tile_site = 2131099675;
        public static int tile_whatsapp = 2131099676;
        public static int tile_youtube = 2131099677;
        public static int track = 2131099678;
        private id() {}
    }

    public static final class integer {
        public static int local_test_manifest_version = 2131165184;
        private integer() {}
    }

    public static final class layout {
        public static int activity_launcher = 2131230720;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131361792;
        public static int lc_checking = 2131361793;
        public static int lc_dash = 2131361794;
        public static int lc_discord = 2131361795;
        public static int lc_downloading = 2131361796;
        public static int lc_game_error = 2131361797;
        public static int lc_installing = 2131361798;
        public static int lc_link_error = 2131361799;
        public static int lc_options = 2131361800;
        public static int lc_pct = 2131361801;
        public static int lc_play = 2131361802;
        public static int lc_ready = 2131361803;
        public static int lc_repair = 2131361804;
        public static int lc_repair_running = 2131361805;
        public static int lc_retry = 2131361806;
        public static int lc_site = 2131361807;
        public static int lc_whatsapp = 2131361808;
        public static int lc_youtube = 2131361809;
        public static int metered_msg = 2131361810;
        public static int metered_no = 2131361811;
        public static int metered_title = 2131361812;
        public static int metered_yes = 2131361813;
        public static int settings_apply = 2131361814;
        public static int settings_cancel = 2131361815;
        public static int settings_language = 2131361816;
        public static int settings_music = 2131361817;
        public static int settings_save_error = 2131361818;
        public static int settings_saved = 2131361819;
        public static int settings_sound = 2131361820;
        public static int settings_title = 2131361821;
        public static int settings_user_id = 2131361822;
        public static int settings_user_id_hint = 2131361823;
        public static int settings_volume = 2131361824;
        private string() {}
    }

    public static final class style {
        public static int LcBtn = 2131427328;
        public static int LcBtnLabel = 2131427329;
        public static int LcBtnRow = 2131427330;
        public static int LcCondensed = 2131427331;
        public static int LcLabel = 2131427332;
        public static int LcMono = 2131427333;
        public static int LcTile = 2131427334;
        public static int LcTileLabel = 2131427335;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131492864;
        private xml() {}
    }
}
