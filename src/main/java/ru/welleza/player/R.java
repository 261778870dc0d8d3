package ru.welleza.player;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int dragonBgColor = 2130837519;
        public static int dragonAccent = 2130837516;
        public static int dragonAccentWarm = 2130837517;
        public static int dragonCardBg = 2130837520;
        public static int dragonCardText = 2130837521;
        public static int dragonTextDim = 2130837525;
        public static int dragonText = 2130837524;
        public static int dragonBarBg = 2130837518;
        public static int dragonFocusFrame = 2130837522;
        public static int dragonScreenBg = 2130837523;
    }

    public static final class color {
        private color() {}
        public static int dragon_accent = 2130903042;
        public static int dragon_accent_warm = 2130903043;
        public static int dragon_bar = 2130903044;
        public static int dragon_bg_from = 2130903045;
        public static int dragon_bg_mid = 2130903046;
        public static int dragon_bg_to = 2130903047;
        public static int dragon_card = 2130903048;
        public static int dragon_card_focus = 2130903049;
        public static int dragon_card_focus_to = 2130903050;
        public static int dragon_card_text = 2130903051;
        public static int dragon_card_to = 2130903052;
        public static int dragon_stroke = 2130903053;
        public static int dragon_text = 2130903054;
        public static int dragon_text_dim = 2130903055;
        public static int glow_accent = 2130903063;
        public static int glow_accent_warm = 2130903064;
        public static int glow_bar = 2130903065;
        public static int glow_bg_from = 2130903066;
        public static int glow_bg_mid = 2130903067;
        public static int glow_bg_to = 2130903068;
        public static int glow_card = 2130903069;
        public static int glow_card_focus = 2130903070;
        public static int glow_card_focus_to = 2130903071;
        public static int glow_card_text = 2130903072;
        public static int glow_card_to = 2130903073;
        public static int glow_stroke = 2130903074;
        public static int glow_text = 2130903075;
        public static int glow_text_dim = 2130903076;
        public static int kids_accent = 2130903077;
        public static int kids_accent_warm = 2130903078;
        public static int kids_bar = 2130903079;
        public static int kids_bg_from = 2130903080;
        public static int kids_bg_mid = 2130903081;
        public static int kids_bg_to = 2130903082;
        public static int kids_card = 2130903083;
        public static int kids_card_focus = 2130903084;
        public static int kids_card_focus_to = 2130903085;
        public static int kids_card_text = 2130903086;
        public static int kids_card_to = 2130903087;
        public static int kids_stroke = 2130903088;
        public static int kids_text = 2130903089;
        public static int kids_text_dim = 2130903090;
        public static int mark_mic = 2130903091;
        public static int mark_palette = 2130903092;
        public static int overlay = 2130903096;
        public static int overlay_light = 2130903097;
        public static int soft_accent = 2130903100;
        public static int soft_accent_warm = 2130903101;
        public static int soft_bar = 2130903102;
        public static int soft_bg_from = 2130903103;
        public static int soft_bg_mid = 2130903104;
        public static int soft_bg_to = 2130903105;
        public static int soft_card = 2130903106;
        public static int soft_card_focus = 2130903107;
        public static int soft_card_focus_to = 2130903108;
        public static int soft_card_text = 2130903109;
        public static int soft_card_to = 2130903110;
        public static int soft_stroke = 2130903111;
        public static int soft_text = 2130903112;
        public static int soft_text_dim = 2130903113;
        public static int steel_accent = 2130903114;
        public static int steel_accent_warm = 2130903115;
        public static int steel_bar = 2130903116;
        public static int steel_bg_from = 2130903117;
        public static int steel_bg_mid = 2130903118;
        public static int steel_bg_to = 2130903119;
        public static int steel_card = 2130903120;
        public static int steel_card_focus = 2130903121;
        public static int steel_card_focus_to = 2130903122;
        public static int steel_card_text = 2130903123;
        public static int steel_card_to = 2130903124;
        public static int steel_stroke = 2130903125;
        public static int steel_text = 2130903126;
        public static int steel_text_dim = 2130903127;
        public static int strict_accent = 2130903128;
        public static int strict_accent_warm = 2130903129;
        public static int strict_bar = 2130903130;
        public static int strict_bg_from = 2130903131;
        public static int strict_bg_mid = 2130903132;
        public static int strict_bg_to = 2130903133;
        public static int strict_card = 2130903134;
        public static int strict_card_focus = 2130903135;
        public static int strict_card_focus_to = 2130903136;
        public static int strict_card_text = 2130903137;
        public static int strict_card_to = 2130903138;
        public static int strict_stroke = 2130903139;
        public static int strict_text = 2130903140;
        public static int strict_text_dim = 2130903141;
        public static int subtitle_bg = 2130903142;
    }

    public static final class style {
        private style() {}
        public static int Theme_Dragon_Base = 2131558444;
        public static int Theme_Soft = 2131558449;
        public static int Theme_Strict = 2131558451;
        public static int Theme_Kids = 2131558448;
        public static int Theme_Dragon_Overlay = 2131558445;
        public static int Theme_Dragon = 2131558443;
        public static int Theme_Glow = 2131558447;
        public static int Theme_Steel = 2131558450;
        public static int Theme_DragonPlayer_Dialog = 2131558446;
        public static int PlayerMenuButton = 2131558432;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }

    public static final class dimen {
        private dimen() {}
        public static int screen_padding = 2130968640;
        public static int menu_button_height = 2130968624;
    }

    public static final class drawable {
        private drawable() {}
        public static int bar_bg_dragon = 2131034113;
        public static int bar_bg_glow = 2131034114;
        public static int bar_bg_kids = 2131034115;
        public static int bar_bg_soft = 2131034116;
        public static int bar_bg_steel = 2131034117;
        public static int bar_bg_strict = 2131034118;
        public static int card_bg_dragon = 2131034119;
        public static int card_bg_glow = 2131034120;
        public static int card_bg_kids = 2131034121;
        public static int card_bg_soft = 2131034122;
        public static int card_bg_steel = 2131034123;
        public static int card_bg_strict = 2131034124;
        public static int dragon_wallpaper = 2131034125;
        public static int focus_frame_dragon = 2131034207;
        public static int focus_frame_glow = 2131034208;
        public static int focus_frame_kids = 2131034209;
        public static int focus_frame_soft = 2131034210;
        public static int focus_frame_steel = 2131034211;
        public static int focus_frame_strict = 2131034212;
        public static int glow_glow_0 = 2131034213;
        public static int glow_glow_1 = 2131034214;
        public static int glow_kids_0 = 2131034215;
        public static int glow_kids_1 = 2131034216;
        public static int glow_soft_0 = 2131034217;
        public static int glow_soft_1 = 2131034218;
        public static int ic_m_aspect = 2131034219;
        public static int ic_m_audio = 2131034220;
        public static int ic_m_info = 2131034221;
        public static int ic_m_next = 2131034222;
        public static int ic_m_pause = 2131034223;
        public static int ic_m_play = 2131034224;
        public static int ic_m_prev = 2131034225;
        public static int ic_m_sleep = 2131034226;
        public static int ic_m_stop = 2131034227;
        public static int ic_m_subs = 2131034228;
        public static int ic_palette = 2131034229;
        public static int ic_size_rows = 2131034230;
        public static int ic_view_grid = 2131034231;
        public static int ic_view_list = 2131034232;
        public static int screen_bg_dragon = 2131034245;
        public static int screen_bg_glow = 2131034246;
        public static int screen_bg_kids = 2131034247;
        public static int screen_bg_soft = 2131034248;
        public static int screen_bg_steel = 2131034249;
        public static int screen_bg_strict = 2131034250;
        public static int banner = 2131034112;
    }

    public static final class id {
        private id() {}
        public static int meta = 2131165314;
        public static int state = 2131165342;
        public static int progress = 2131165331;
        public static int strip = 2131165344;
        public static int time_now = 2131165364;
        public static int seek_big = 2131165334;
        public static int time_total = 2131165365;
        public static int seg1 = 2131165335;
        public static int seg2 = 2131165336;
        public static int seg3 = 2131165337;
        public static int seg4 = 2131165338;
        public static int seg5 = 2131165339;
        public static int view_state = 2131165368;
        public static int title = 2131165366;
        public static int buffering = 2131165237;
        public static int next_title = 2131165319;
        public static int next_panel = 2131165318;
        public static int btn_prev = 2131165233;
        public static int menu = 2131165313;
        public static int btn_play = 2131165232;
        public static int btn_stop = 2131165235;
        public static int btn_next = 2131165231;
        public static int btn_sleep = 2131165234;
        public static int overlay = 2131165327;
        public static int player_view = 2131165329;
        public static int btn_audio = 2131165229;
        public static int btn_subs = 2131165236;
        public static int btn_aspect = 2131165228;
        public static int btn_info = 2131165230;
        public static int hint = 2131165301;
        public static int list = 2131165310;
        public static int help = 2131165300;
        public static int grid = 2131165299;
        public static int size_button = 2131165340;
        public static int info = 2131165304;
        public static int theme_button = 2131165362;
        public static int name = 2131165316;
        public static int mode_button = 2131165315;
        public static int check = 2131165240;
        public static int path = 2131165328;
    }

    public static final class layout {
        private layout() {}
        public static int activity_browse = 2131296256;
        public static int activity_player = 2131296257;
        public static int item_file = 2131296269;
        public static int item_theme = 2131296270;
        public static int item_tile = 2131296271;
    }

    public static final class string {
        private string() {}
        public static int again_row = 2131492864;
        public static int app_name = 2131492865;
        public static int aspect_fill = 2131492866;
        public static int aspect_fit = 2131492867;
        public static int aspect_zoom = 2131492868;
        public static int audio_tracks = 2131492869;
        public static int browse_title = 2131492870;
        public static int continue_row = 2131492871;
        public static int continue_watching = 2131492872;
        public static int error_back = 2131492873;
        public static int error_open_other = 2131492874;
        public static int error_title = 2131492875;
        public static int grant_all_files = 2131492928;
        public static int help_line = 2131492929;
        public static int internal = 2131492930;
        public static int menu_aspect = 2131492931;
        public static int menu_audio = 2131492932;
        public static int menu_info = 2131492933;
        public static int menu_next = 2131492934;
        public static int menu_play = 2131492935;
        public static int menu_prev = 2131492936;
        public static int menu_resume = 2131492937;
        public static int menu_sleep = 2131492938;
        public static int menu_stop = 2131492939;
        public static int menu_subs = 2131492940;
        public static int mode_button = 2131492941;
        public static int mode_rows = 2131492942;
        public static int mode_tiles = 2131492943;
        public static int mode_toast = 2131492944;
        public static int next_hint = 2131492945;
        public static int next_in = 2131492946;
        public static int no_subs = 2131492947;
        public static int no_tracks = 2131492948;
        public static int no_videos = 2131492949;
        public static int not_readable = 2131492950;
        public static int off = 2131492951;
        public static int on = 2131492952;
        public static int output_auto = 2131492953;
        public static int output_row = 2131492954;
        public static int output_title = 2131492955;
        public static int passthrough_row = 2131492956;
        public static int perm_needed = 2131492957;
        public static int pick_system = 2131492958;
        public static int recent = 2131492959;
        public static int resume_from = 2131492960;
        public static int size_button = 2131492961;
        public static int size_large = 2131492962;
        public static int size_medium = 2131492963;
        public static int size_small = 2131492964;
        public static int size_toast = 2131492965;
        public static int sleep_cancelled = 2131492966;
        public static int sleep_min = 2131492967;
        public static int sleep_off = 2131492968;
        public static int sleep_set = 2131492969;
        public static int sleep_title = 2131492970;
        public static int sleep_warn = 2131492971;
        public static int speed_row = 2131492972;
        public static int subs_size = 2131492974;
        public static int subs_title = 2131492975;
        public static int subtitle_tracks = 2131492976;
        public static int subtitles_off = 2131492977;
        public static int theme_follow_shell = 2131492978;
        public static int theme_follow_shell_done = 2131492979;
        public static int theme_follow_shell_hint = 2131492980;
        public static int theme_follow_shell_now = 2131492981;
        public static int theme_pick = 2131492982;
        public static int theme_row = 2131492983;
        public static int tracks_title = 2131492984;
        public static int up = 2131492985;
        public static int view_state = 2131492986;
        public static int volumes = 2131492987;
    }
}
