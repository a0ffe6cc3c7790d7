package com.evdarix.fakegps;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_firebase_crashlytics_build_ids_arch=0x7f030000;

    public static int com_google_firebase_crashlytics_build_ids_build_id=0x7f030001;

    public static int com_google_firebase_crashlytics_build_ids_lib=0x7f030002;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f060070;
  }

  public static final class drawable {
    private drawable() {}

    public static int node_modules_reactnavigation_elements_src_assets_backicon=0x7f0800f1;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask=0x7f0800f2;

    public static int rn_edit_text_material=0x7f080105;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f0a0043;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_foreground=0x7f0e0001;

    public static int ic_launcher_round=0x7f0e0002;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f11001d;

    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f11004a;

    public static int gcm_defaultSenderId=0x7f110067;

    public static int google_api_key=0x7f110068;

    public static int google_app_id=0x7f110069;

    public static int google_crash_reporting_api_key=0x7f11006a;

    public static int google_maps_key=0x7f11006b;

    public static int google_storage_bucket=0x7f11006c;

    public static int notification_channel_description=0x7f1100de;

    public static int notification_channel_name=0x7f1100df;

    public static int project_id=0x7f1100f1;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f12000d;
  }
}
