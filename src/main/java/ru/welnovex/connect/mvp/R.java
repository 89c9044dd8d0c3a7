package ru.welnovex.connect.mvp;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f050040;
    public static int pulse_accent=0x7f050057;
    public static int pulse_accent_dim=0x7f050058;
    public static int pulse_accent_light=0x7f050059;
    public static int pulse_announce_bg=0x7f05005a;
    public static int pulse_announce_border=0x7f05005b;
    public static int pulse_bg=0x7f05005c;
    public static int pulse_border=0x7f05005d;
    public static int pulse_danger=0x7f05005e;
    public static int pulse_ping_good=0x7f05005f;
    public static int pulse_ping_mid=0x7f050060;
    public static int pulse_surface=0x7f050061;
    public static int pulse_surface2=0x7f050062;
    public static int pulse_text_hint=0x7f050063;
    public static int pulse_text_primary=0x7f050064;
    public static int pulse_text_secondary=0x7f050065;

    private color() {}
  }

  public static final class drawable {
    public static int ic_vpn=0x7f070072;
    public static int tv_banner=0x7f070083;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_foreground=0x7f0c0001;
    public static int ic_launcher_round=0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0d001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_WelnovexConnect=0x7f0e010f;

    private style() {}
  }
}
