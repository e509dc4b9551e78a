package com.elralin.app;

@SuppressWarnings("all")
public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2130968584;
    private color() {}
  }

  public static final class drawable {
    public static int launch_background = 2131099655;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;
    public static int ic_launcher_foreground = 2131361793;
    public static int ic_launcher_round = 2131361794;
    public static int launcher_icon = 2131361795;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131427329;
    private string() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131492864;
    public static int NormalTheme = 2131492865;
    private style() {}
  }
}
