package com.example;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 0x7f030002;

    public static int purple_200 = 0x7f030016;

    public static int purple_500 = 0x7f030017;

    public static int purple_700 = 0x7f030018;

    public static int teal_200 = 0x7f030019;

    public static int teal_700 = 0x7f03001a;

    public static int white = 0x7f03001d;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f05001e;

    public static int ic_launcher_foreground = 0x7f05001f;

    public static int ic_nexclone_foreground_img = 0x7f050020;

    public static int nexclone_logo = 0x7f050021;

    private drawable() {
    }
  }

  public static final class font {
    public static int inter = 0x7f060000;

    public static int jetbrains_mono = 0x7f060001;

    public static int space_grotesk = 0x7f060002;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int action_not_now = 0x7f0c0000;

    public static int action_watch_ad = 0x7f0c0001;

    public static int app_name = 0x7f0c0003;

    public static int app_tagline = 0x7f0c0004;

    public static int device_admin_description = 0x7f0c0023;

    public static int device_admin_label = 0x7f0c0024;

    public static int nav_apps = 0x7f0c0067;

    public static int nav_clones = 0x7f0c0068;

    public static int nav_home = 0x7f0c0069;

    public static int nav_settings = 0x7f0c006a;

    public static int notification_channel_description = 0x7f0c006d;

    public static int notification_channel_name = 0x7f0c006e;

    public static int unlock_clone_description = 0x7f0c008d;

    public static int unlock_clone_title = 0x7f0c008e;

    public static int work_profile_name = 0x7f0c0090;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_NexClone = 0x7f0d000b;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 0x7f0f0000;

    public static int data_extraction_rules = 0x7f0f0002;

    public static int device_admin_policies = 0x7f0f0003;

    private xml() {
    }
  }
}
