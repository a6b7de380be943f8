package app.tortedex.dictation;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int penlark_glyph = 2130903040;
    public static int penlark_launcher_foreground = 2130903041;
    public static int penlark_tile = 2130903042;
    public static int studio_banner = 2130903043;
    public static int workspace_history = 2130903044;
    public static int workspace_home = 2130903045;
    public static int workspace_meetings = 2130903046;
    public static int workspace_mic = 2130903047;
    public static int workspace_settings = 2130903048;
  }

  public static final class id {
    private id() {}

    public static int floating_move_down = 2130968576;
    public static int floating_move_left = 2130968577;
    public static int floating_move_right = 2130968578;
    public static int floating_move_up = 2130968579;
    public static int floating_practice_editor = 2130968580;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int penlark_launcher = 2131034112;
  }

  public static final class plurals {
    private plurals() {}

    public static int meeting_limit = 2131099648;
  }

  public static final class string {
    private string() {}

    public static int account = 2131165184;
    public static int account_exists = 2131165185;
    public static int account_unavailable = 2131165186;
    public static int allow_mic = 2131165187;
    public static int app_name = 2131165189;
    public static int auth_working = 2131165190;
    public static int back_to_meetings = 2131165191;
    public static int cancel = 2131165192;
    public static int choose_keyboard = 2131165193;
    public static int clipboard_mic = 2131165194;
    public static int copied = 2131165195;
    public static int copy_transcript = 2131165196;
    public static int create_account = 2131165197;
    public static int cursor_enable = 2131165198;
    public static int cursor_keyboard_setup = 2131165199;
    public static int delete_meeting_confirm = 2131165200;
    public static int delete_transcript = 2131165201;
    public static int dictation = 2131165202;
    public static int dictation_intro = 2131165203;
    public static int email = 2131165204;
    public static int enable_keyboard = 2131165205;
    public static int export_failed = 2131165206;
    public static int export_transcript = 2131165207;
    public static int finish_meeting = 2131165208;
    public static int floating_alternate_keyboard = 2131165209;
    public static int floating_continue = 2131165210;
    public static int floating_discard = 2131165211;
    public static int floating_discarded = 2131165212;
    public static int floating_dismiss = 2131165213;
    public static int floating_finish = 2131165214;
    public static int floating_intro = 2131165215;
    public static int floating_mic_needed = 2131165216;
    public static int floating_move_down = 2131165217;
    public static int floating_move_left = 2131165218;
    public static int floating_move_right = 2131165219;
    public static int floating_move_up = 2131165220;
    public static int floating_not_ready = 2131165221;
    public static int floating_open_settings = 2131165222;
    public static int floating_pause = 2131165223;
    public static int floating_permission_body = 2131165224;
    public static int floating_permission_title = 2131165225;
    public static int floating_ready = 2131165226;
    public static int floating_sent = 2131165227;
    public static int floating_service_description = 2131165228;
    public static int floating_service_name = 2131165229;
    public static int floating_setup_title = 2131165230;
    public static int floating_start = 2131165231;
    public static int insert_failed = 2131165232;
    public static int insert_failed_copy = 2131165233;
    public static int inserted = 2131165234;
    public static int invalid_account_details = 2131165235;
    public static int invalid_auth = 2131165236;
    public static int invalid_credentials = 2131165237;
    public static int keyboard_enabled = 2131165238;
    public static int keyboard_name = 2131165239;
    public static int keyboard_selected = 2131165240;
    public static int keyboard_title = 2131165241;
    public static int language_auto = 2131165242;
    public static int language_el = 2131165243;
    public static int language_en = 2131165244;
    public static int language_label = 2131165245;
    public static int limit_reached = 2131165246;
    public static int listening = 2131165247;
    public static int loading_meetings = 2131165248;
    public static int meeting_consent = 2131165249;
    public static int meeting_empty = 2131165250;
    public static int meeting_history = 2131165251;
    public static int meeting_history_item = 2131165252;
    public static int meeting_notes = 2131165253;
    public static int meeting_recording = 2131165254;
    public static int meeting_save_error = 2131165255;
    public static int meeting_speaker = 2131165256;
    public static int meeting_title = 2131165257;
    public static int meetings = 2131165258;
    public static int meetings_intro = 2131165259;
    public static int mic_allowed = 2131165260;
    public static int microphone_error = 2131165261;
    public static int mobile_intro = 2131165262;
    public static int mobile_intro_body = 2131165263;
    public static int need_mic = 2131165264;
    public static int need_sign_in = 2131165265;
    public static int new_meeting = 2131165266;
    public static int no_speech = 2131165267;
    public static int open_meeting = 2131165268;
    public static int open_settings = 2131165269;
    public static int overlay_copied = 2131165270;
    public static int overlay_copy_available = 2131165271;
    public static int overlay_direct_hint = 2131165272;
    public static int overlay_finish = 2131165273;
    public static int overlay_keyboard_busy = 2131165274;
    public static int overlay_keyboard_hint = 2131165275;
    public static int overlay_notification = 2131165276;
    public static int overlay_off = 2131165277;
    public static int overlay_permission = 2131165278;
    public static int overlay_ready = 2131165279;
    public static int password = 2131165280;
    public static int practice_hint = 2131165281;
    public static int preview_ready = 2131165282;
    public static int privacy_unavailable = 2131165283;
    public static int private_field = 2131165284;
    public static int pro_quota_reached = 2131165285;
    public static int processing = 2131165286;
    public static int processing_longer = 2131165287;
    public static int ready = 2131165288;
    public static int record_meeting = 2131165289;
    public static int recording_discarded = 2131165290;
    public static int recording_until_stop = 2131165291;
    public static int request_failed = 2131165292;
    public static int selection_changed = 2131165293;
    public static int settings_error = 2131165294;
    public static int sign_in = 2131165295;
    public static int sign_out = 2131165296;
    public static int signup_disabled = 2131165297;
    public static int start_mic = 2131165298;
    public static int stop_mic = 2131165299;
    public static int studio_dictations_today = 2131165300;
    public static int studio_floating_settings = 2131165301;
    public static int studio_floating_title = 2131165302;
    public static int studio_hero_hint = 2131165303;
    public static int studio_hero_title = 2131165304;
    public static int studio_home = 2131165305;
    public static int studio_home_date = 2131165306;
    public static int studio_home_empty = 2131165307;
    public static int studio_home_history_paused = 2131165308;
    public static int studio_home_welcome = 2131165309;
    public static int studio_recent_dictations = 2131165310;
    public static int studio_see_all = 2131165311;
    public static int studio_words_today = 2131165312;
    public static int switch_keyboard = 2131165313;
    public static int trial_quota_reached = 2131165314;
    public static int try_dictation = 2131165315;
    public static int unknown_speaker = 2131165316;
    public static int untitled_meeting = 2131165317;
    public static int workspace_auth_bad_email = 2131165318;
    public static int workspace_auth_email_hint = 2131165319;
    public static int workspace_auth_hide_password = 2131165320;
    public static int workspace_auth_hide_password_accessible = 2131165321;
    public static int workspace_auth_long_password = 2131165322;
    public static int workspace_auth_need_password = 2131165323;
    public static int workspace_auth_show_password = 2131165324;
    public static int workspace_auth_show_password_accessible = 2131165325;
    public static int workspace_auth_signup_hint = 2131165326;
    public static int workspace_auth_welcome = 2131165327;
    public static int workspace_history = 2131165328;
    public static int workspace_history_back = 2131165329;
    public static int workspace_history_delete_action = 2131165330;
    public static int workspace_history_delete_body = 2131165331;
    public static int workspace_history_delete_failed = 2131165332;
    public static int workspace_history_delete_title = 2131165333;
    public static int workspace_history_deleted = 2131165334;
    public static int workspace_history_detail = 2131165335;
    public static int workspace_history_empty = 2131165336;
    public static int workspace_history_empty_title = 2131165337;
    public static int workspace_history_no_match = 2131165338;
    public static int workspace_history_open = 2131165339;
    public static int workspace_history_paused = 2131165340;
    public static int workspace_history_policy = 2131165341;
    public static int workspace_history_search = 2131165342;
    public static int workspace_history_switch = 2131165343;
    public static int workspace_history_today = 2131165344;
    public static int workspace_history_yesterday = 2131165345;
    public static int workspace_language_hint = 2131165346;
    public static int workspace_practice_hint = 2131165347;
    public static int workspace_settings = 2131165348;
    public static int workspace_sign_out_confirm = 2131165349;
    public static int workspace_signed_in = 2131165350;
    public static int workspace_speak = 2131165351;
  }

  public static final class color {
    private color() {}

    public static int penlark_evergreen = 2130837504;
    public static int studio_danger_tile = 2130837505;
    public static int studio_error = 2130837506;
    public static int studio_green = 2130837507;
    public static int studio_ink = 2130837508;
    public static int studio_line = 2130837509;
    public static int studio_mint = 2130837510;
    public static int studio_on_primary = 2130837511;
    public static int studio_paper = 2130837512;
    public static int studio_quiet = 2130837513;
    public static int studio_tile = 2130837514;
    public static int studio_tint = 2130837515;
  }

  public static final class bool {
    private bool() {}

    public static int floating_service_supported = 2130771968;
  }

  public static final class style {
    private style() {}

    public static int TortedexTheme = 2131230720;
  }

  public static final class xml {
    private xml() {}

    public static int floating_dictation_service = 2131296256;
    public static int input_method = 2131296257;
    public static int network_security = 2131296258;
    public static int no_backup = 2131296259;
  }
}
