package ge.senseitv.player;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_sensei = 2131034221;

    public static int tv_banner = 2131034238;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492867;

    public static int gcm_defaultSenderId = 2131492954;

    public static int google_api_key = 2131492955;

    public static int google_app_id = 2131492956;

    public static int google_crash_reporting_api_key = 2131492957;

    public static int google_storage_bucket = 2131492958;

    public static int project_id = 2131493020;
  }

  public static final class style {
    private style() {}

    public static int Theme_SenseiPlayer = 2131558449;
  }
}
