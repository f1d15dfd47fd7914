package com.bralerex.disp;

public final class R {
  private R() {}

  public static final class color {
    public static int brand = 2131034145;
    public static int brand_dark = 2131034146;
    public static int channel_editable_bg = 2131034161;
    public static int header_bg = 2131034208;
    public static int map_label_border = 2131034643;
    public static int map_label_noreply = 2131034644;
    public static int map_label_offline = 2131034645;
    public static int map_label_ok = 2131034646;
    public static int status_blue = 2131034882;
    public static int status_connect_green = 2131034883;
    public static int status_error = 2131034884;
    public static int status_green = 2131034885;
    public static int status_led_border = 2131034886;
    public static int status_map_green = 2131034887;
    public static int status_map_green_stroke = 2131034888;
    public static int status_map_red_stroke = 2131034889;
    public static int status_orange = 2131034890;
    public static int status_red = 2131034891;
    public static int status_unknown = 2131034892;
    public static int status_yellow = 2131034893;
    public static int surface = 2131034894;
    public static int text_primary = 2131034901;
    public static int text_secondary = 2131034902;
    public static int white = 2131034905;

    private color() {}
  }

  public static final class drawable {
    public static int bg_status_led = 2131165305;
    public static int bg_toolbar_logo = 2131165306;
    public static int ic_launcher_foreground = 2131165333;
    public static int ic_launcher_legacy = 2131165334;
    public static int ic_toolbar_back = 2131165347;
    public static int ic_toolbar_more = 2131165348;
    public static int logo_full = 2131165349;
    public static int logo_mark = 2131165350;

    private drawable() {}
  }

  public static final class id {
    public static int action_about = 2131230768;
    public static int action_check_update = 2131230776;
    public static int action_logout = 2131230781;
    public static int action_refresh = 2131230787;
    public static int appBar = 2131230798;
    public static int btnLogin = 2131230813;
    public static int btnReadGroup = 2131230814;
    public static int btnToolbarBack = 2131230815;
    public static int btnToolbarMap = 2131230816;
    public static int btnToolbarMenu = 2131230817;
    public static int channelContent = 2131230832;
    public static int deviceHeader = 2131230866;
    public static int diagramHost = 2131230867;
    public static int diagramsFrame = 2131230868;
    public static int diagramsProgress = 2131230869;
    public static int diagramsWebView = 2131230870;
    public static int emptyText = 2131230893;
    public static int inputPassword = 2131230938;
    public static int inputUsername = 2131230939;
    public static int map = 2131230958;
    public static int mapHint = 2131230959;
    public static int progress = 2131231066;
    public static int recycler = 2131231072;
    public static int scrollHost = 2131231087;
    public static int statusLed = 2131231133;
    public static int swipeRefresh = 2131231138;
    public static int textBuilding = 2131231155;
    public static int textBuildingName = 2131231156;
    public static int textChannelInfo = 2131231157;
    public static int textChannelName = 2131231158;
    public static int textChannelValue = 2131231159;
    public static int textChannelsTitle = 2131231160;
    public static int textDeviceName = 2131231161;
    public static int textDeviceTitle = 2131231162;
    public static int textError = 2131231164;
    public static int textGroupMeta = 2131231165;
    public static int textGroupName = 2131231166;
    public static int textToolbarMapTitle = 2131231170;
    public static int textToolbarTitle = 2131231171;
    public static int textToolbarUsername = 2131231172;
    public static int toolbar = 2131231188;
    public static int toolbarLogoMark = 2131231189;
    public static int toolbarStatusLed = 2131231190;
    public static int webView = 2131231214;

    private id() {}
  }

  public static final class layout {
    public static int activity_device_detail = 2131427356;
    public static int activity_devices = 2131427357;
    public static int activity_diagram = 2131427358;
    public static int activity_login = 2131427359;
    public static int activity_map = 2131427360;
    public static int item_building_header = 2131427380;
    public static int item_channel = 2131427381;
    public static int item_channels_toolbar = 2131427382;
    public static int item_device = 2131427383;
    public static int item_device_diagrams = 2131427384;
    public static int item_device_header = 2131427385;
    public static int item_device_title = 2131427386;
    public static int item_group_row = 2131427387;
    public static int view_toolbar_logo_mark = 2131427449;
    public static int view_toolbar_title_with_led = 2131427450;

    private layout() {}
  }

  public static final class menu {
    public static int menu_devices = 2131558400;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class plurals {
    public static int channels_count = 2131689472;

    private plurals() {}
  }

  public static final class string {
    public static int about_message = 2131755036;
    public static int about_title = 2131755037;
    public static int action_about = 2131755038;
    public static int action_check_update = 2131755039;
    public static int action_logout = 2131755040;
    public static int action_map = 2131755041;
    public static int action_menu = 2131755042;
    public static int action_read_group = 2131755043;
    public static int action_refresh = 2131755044;
    public static int action_write = 2131755045;
    public static int app_name = 2131755047;
    public static int building_unnamed = 2131755058;
    public static int device_no_channels = 2131755082;
    public static int device_not_found = 2131755083;
    public static int devices_empty = 2131755084;
    public static int devices_title = 2131755085;
    public static int diagram_fallback = 2131755086;
    public static int diagram_not_found = 2131755087;
    public static int diagram_not_popup = 2131755088;
    public static int diagram_open_hint = 2131755089;
    public static int diagram_toolbar_title = 2131755090;
    public static int diagram_user_hint = 2131755091;
    public static int diagram_user_scope = 2131755092;
    public static int disp_structure_closed = 2131755093;
    public static int disp_structure_reloaded = 2131755094;
    public static int hint_channel_value = 2131755115;
    public static int hint_password = 2131755116;
    public static int hint_username = 2131755117;
    public static int load_error = 2131755120;
    public static int loading = 2131755121;
    public static int login_action = 2131755122;
    public static int login_failed = 2131755123;
    public static int login_network_error = 2131755124;
    public static int login_network_hint = 2131755125;
    public static int login_required = 2131755126;
    public static int login_subtitle = 2131755127;
    public static int map_no_coords = 2131755145;
    public static int map_no_devices = 2131755146;
    public static int map_no_devices_short = 2131755147;
    public static int map_title = 2131755148;
    public static int map_toolbar_back = 2131755149;
    public static int map_toolbar_title = 2131755150;
    public static int mode_control = 2131755177;
    public static int mode_manage = 2131755178;
    public static int offline_retry = 2131755243;
    public static int offline_title = 2131755244;
    public static int read_group_error = 2131755251;
    public static int read_group_ok = 2131755252;
    public static int session_expired = 2131755259;
    public static int setup_group_fallback = 2131755264;
    public static int setup_title = 2131755265;
    public static int toolbar_user = 2131755271;
    public static int update_allow_unknown = 2131755274;
    public static int update_available_message = 2131755275;
    public static int update_available_title = 2131755276;
    public static int update_check_failed = 2131755277;
    public static int update_check_in_progress = 2131755278;
    public static int update_checking = 2131755279;
    public static int update_downloading = 2131755280;
    public static int update_install_failed = 2131755281;
    public static int update_later = 2131755282;
    public static int update_now = 2131755283;
    public static int update_up_to_date = 2131755284;
    public static int write_denied = 2131755285;
    public static int write_error = 2131755286;
    public static int write_ok = 2131755287;

    private string() {}
  }

  public static final class style {
    public static int Theme_Rius24Disp = 2131821169;
    public static int ToolbarTitleBold = 2131821284;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131951616;
    public static int network_security_config = 2131951617;

    private xml() {}
  }
}
