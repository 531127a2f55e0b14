package com.zenmelin.driver;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand = 2131034145;
    public static int danger = 2131034160;
    public static int ink = 2131034209;
    public static int ink2 = 2131034210;
    public static int line = 2131034211;
    public static int muted = 2131034866;
    public static int neutral = 2131034867;
    public static int panel2 = 2131034870;
    public static int success = 2131034885;
  }

  public static final class dimen {
    private dimen() {}

    /**
     * Spacing scale.
     */
    public static int gap = 2131099795;
    /**
     * Buttons / hit targets.
     */
    public static int icon_btn = 2131099803;
    public static int pad = 2131100445;
    /**
     * Sizing of the PTT control.
     */
    public static int ptt_h = 2131100446;
    public static int status_h = 2131100447;
    /**
     * Type scale.
     */
    public static int text_banner = 2131100448;
    public static int text_chip = 2131100449;
    public static int text_ptt = 2131100450;
    public static int text_status = 2131100451;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_card = 2131165305;
    public static int bg_circle_solid = 2131165306;
    public static int bg_pill = 2131165307;
    public static int bg_ring = 2131165308;
    public static int bg_status = 2131165309;
    public static int bg_status_outline = 2131165310;
    public static int ic_back = 2131165325;
    public static int ic_launcher = 2131165335;
  }

  public static final class id {
    private id() {}

    public static int back = 2131230807;
    public static int btnSettings = 2131230819;
    public static int btnVolume = 2131230820;
    public static int chevron = 2131230836;
    public static int chipVoice = 2131230837;
    public static int chipWs = 2131230838;
    public static int close = 2131230845;
    public static int companyCode = 2131230848;
    public static int companyName = 2131230849;
    public static int companyPill = 2131230850;
    public static int connDot = 2131230853;
    public static int diagText = 2131230880;
    public static int flightText = 2131230926;
    public static int healthBanner = 2131230942;
    public static int jobActions = 2131230963;
    public static int jobCall = 2131230964;
    public static int jobCard = 2131230965;
    public static int jobDone = 2131230966;
    public static int jobPhone = 2131230967;
    public static int jobRoute = 2131230968;
    public static int jobTitle = 2131230969;
    public static int loginButton = 2131230982;
    public static int loginReason = 2131230983;
    public static int officeButton = 2131231063;
    public static int officeTalking = 2131231064;
    public static int password = 2131231090;
    public static int pttButton = 2131231102;
    public static int refresh = 2131231106;
    public static int ring1 = 2131231113;
    public static int ring2 = 2131231114;
    public static int ring3 = 2131231115;
    public static int rowAccount = 2131231117;
    public static int rowButtons = 2131231118;
    public static int rowDiagnostics = 2131231119;
    public static int rowDisplay = 2131231120;
    public static int rowLogout = 2131231121;
    public static int rowTracking = 2131231122;
    public static int serverUrl = 2131231147;
    public static int shareLog = 2131231148;
    public static int sosButton = 2131231163;
    public static int statusBadge = 2131231183;
    public static int statusBadgeRow = 2131231184;
    public static int statusGrid = 2131231185;
    public static int statusStrip = 2131231186;
    public static int talkCircle = 2131231206;
    public static int talkLabel = 2131231207;
    public static int talkOverlay = 2131231208;
    public static int title = 2131231226;
    public static int trackingCard = 2131231233;
    public static int trackingInfo = 2131231234;
    public static int trackingSince = 2131231235;
    public static int trackingState = 2131231236;
    public static int username = 2131231253;
    public static int value = 2131231254;
    public static int versionFooter = 2131231255;
    public static int voiceBlocked = 2131231265;
    public static int voiceReconnect = 2131231266;
    public static int voiceRow = 2131231267;
  }

  public static final class layout {
    private layout() {}

    public static int activity_diagnostics = 2131427356;
    public static int activity_login = 2131427357;
    public static int activity_main = 2131427358;
    public static int activity_settings = 2131427359;
    public static int row_setting = 2131427435;
  }

  public static final class raw {
    private raw() {}

    public static int ptt_start = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int account_row_value = 2131689499;
    public static int action_cancel = 2131689500;
    public static int action_unavailable_on_device = 2131689501;
    public static int app_name = 2131689503;
    public static int assign_key_clear = 2131689505;
    public static int assign_key_done = 2131689506;
    public static int assign_key_listen = 2131689507;
    public static int assign_keys_title = 2131689508;
    public static int battery_dialog_message = 2131689509;
    public static int battery_dialog_negative = 2131689510;
    public static int battery_dialog_positive = 2131689511;
    public static int battery_dialog_title = 2131689512;
    public static int battery_exempted = 2131689513;
    public static int battery_not_exempted = 2131689514;
    public static int bg_location_allowed = 2131689515;
    public static int bg_location_not_allowed = 2131689516;
    public static int cd_back = 2131689530;
    public static int cd_close = 2131689531;
    public static int cd_settings = 2131689532;
    public static int cd_volume = 2131689533;
    public static int chip_age_none = 2131689537;
    public static int chip_age_seconds = 2131689538;
    public static int chip_connected = 2131689539;
    public static int chip_disconnected = 2131689540;
    public static int chip_gps_off = 2131689541;
    public static int chip_gps_on = 2131689542;
    public static int chip_queue = 2131689543;
    public static int chip_voice_off = 2131689544;
    public static int chip_voice_on = 2131689545;
    public static int chip_voice_retry = 2131689546;
    public static int chip_ws_off = 2131689547;
    public static int chip_ws_on = 2131689548;
    public static int diag_flight_share = 2131689550;
    public static int diag_flight_title = 2131689551;
    public static int diag_last_fix_ago = 2131689552;
    public static int diag_last_fix_none = 2131689553;
    public static int diag_subtitle = 2131689554;
    public static int diag_title = 2131689555;
    public static int display_actions_title = 2131689556;
    public static int display_font_large = 2131689557;
    public static int display_font_normal = 2131689558;
    public static int display_row_value = 2131689559;
    public static int display_theme_auto = 2131689560;
    public static int display_theme_dark = 2131689561;
    public static int display_theme_light = 2131689562;
    public static int floating_label = 2131689568;
    public static int font_large = 2131689569;
    public static int font_normal = 2131689570;
    public static int health_battery = 2131689571;
    public static int health_bg_location = 2131689572;
    public static int health_location_off = 2131689573;
    public static int health_no_connection = 2131689574;
    public static int job_call = 2131689578;
    public static int job_done = 2131689579;
    public static int job_none_route = 2131689580;
    public static int job_none_title = 2131689581;
    /**
     * String resources for buttons.
     */
    public static int key_unassigned = 2131689582;
    public static int login_button = 2131689583;
    public static int login_err_bad_credentials = 2131689584;
    public static int login_err_not_enabled = 2131689585;
    public static int login_err_rate_limited = 2131689586;
    public static int login_err_rate_limited_with_seconds = 2131689587;
    public static int login_err_server = 2131689588;
    public static int login_err_unclassified = 2131689589;
    public static int login_err_unreachable = 2131689590;
    public static int login_fill_fields = 2131689591;
    public static int login_hint_company_code = 2131689592;
    public static int login_hint_password = 2131689593;
    public static int login_hint_server = 2131689594;
    public static int login_hint_username = 2131689595;
    public static int logout_dialog_message = 2131689596;
    public static int logout_dialog_negative = 2131689597;
    public static int logout_dialog_positive = 2131689598;
    public static int logout_dialog_title = 2131689599;
    public static int mode_jobs = 2131689638;
    public static int mode_override_clear = 2131689639;
    public static int mode_override_title = 2131689640;
    public static int mode_taxi = 2131689641;
    public static int mode_tracking = 2131689642;
    public static int notif_text = 2131689705;
    public static int notif_title = 2131689706;
    public static int office_disconnected = 2131689707;
    public static int overlay_permission_needed = 2131689708;
    /**
     * Settings page strings.
     */
    public static int section_account = 2131689718;
    public static int section_device = 2131689719;
    public static int section_session = 2131689720;
    public static int session_expired = 2131689721;
    public static int session_logged_out_by_office = 2131689722;
    public static int session_revoked = 2131689723;
    public static int settings_diag_connected = 2131689724;
    public static int settings_diag_disconnected = 2131689725;
    public static int settings_floating_circle = 2131689726;
    public static int settings_floating_off = 2131689727;
    public static int settings_floating_on = 2131689728;
    public static int settings_floating_rect = 2131689729;
    public static int settings_lowpower_off = 2131689730;
    public static int settings_lowpower_on = 2131689731;
    public static int settings_row_account = 2131689732;
    public static int settings_row_buttons = 2131689733;
    public static int settings_row_buttons_value = 2131689734;
    public static int settings_row_diagnostics = 2131689735;
    public static int settings_row_display = 2131689736;
    public static int settings_row_logout = 2131689737;
    public static int settings_row_tracking = 2131689738;
    public static int settings_title = 2131689739;
    public static int sos_failed = 2131689742;
    public static int sos_sent = 2131689743;
    public static int startup_channel_name = 2131689744;
    public static int startup_notif_text = 2131689745;
    public static int startup_notif_title = 2131689746;
    public static int status_available = 2131689747;
    public static int status_busy = 2131689749;
    public static int status_jobs_break = 2131689750;
    public static int status_jobs_delivering = 2131689751;
    public static int status_jobs_en_route = 2131689752;
    public static int status_jobs_loading = 2131689753;
    public static int status_label = 2131689754;
    public static int status_order = 2131689755;
    public static int status_out_of_service = 2131689756;
    public static int status_strip = 2131689757;
    public static int status_with_client = 2131689758;
    public static int theme_auto = 2131689759;
    public static int theme_dark = 2131689760;
    public static int theme_light = 2131689761;
    public static int tracking_action_battery = 2131689762;
    public static int tracking_action_location_perms = 2131689763;
    public static int tracking_actions_title = 2131689764;
    public static int tracking_info = 2131689765;
    public static int tracking_off_duty = 2131689766;
    public static int tracking_on_duty = 2131689767;
    public static int tracking_sending = 2131689768;
    public static int tracking_summary = 2131689769;
    public static int version_footer = 2131689770;
    public static int voice_blocked_banner = 2131689771;
    public static int voice_muted_by_office = 2131689772;
    public static int voice_no_internet = 2131689773;
    public static int voice_not_connected_yet = 2131689774;
    public static int voice_office = 2131689775;
    public static int voice_office_talking_name = 2131689776;
    public static int voice_reconnect = 2131689777;
    public static int voice_reconnect_started = 2131689778;
    public static int voice_reconnecting = 2131689779;
    public static int voice_reconnecting_btn = 2131689780;
    public static int voice_sos = 2131689781;
    public static int voice_talk_all = 2131689782;
    public static int voice_talking_with = 2131689783;
    public static int voice_target_all = 2131689784;
    public static int voice_target_office = 2131689785;
    public static int voice_video_on = 2131689786;
  }

  public static final class style {
    private style() {}

    public static int Chip = 2131755298;
    public static int RowDivider = 2131755333;
    public static int SectionLabel = 2131755351;
  }
}
