package com.dranotec.xapkinstaller;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int purple_200 = 0x7f0502da;

    public static int purple_500 = 0x7f0502db;

    public static int purple_700 = 0x7f0502dc;

    public static int teal_200 = 0x7f0502e9;

    public static int teal_700 = 0x7f0502ea;

    public static int white = 0x7f0502ed;
  }

  public static final class drawable {
    private drawable() {}

    public static int custom_button = 0x7f070081;

    public static int gradient_background = 0x7f070087;

    public static int toast_general_background = 0x7f0700e4;

    public static int top_background = 0x7f0700e7;
  }

  public static final class id {
    private id() {}

    public static int appInstalledIcon = 0x7f08004a;

    public static int appInstalledMessage = 0x7f08004b;

    public static int appName = 0x7f08004c;

    public static int blocker = 0x7f080058;

    public static int browseButton = 0x7f08005c;

    public static int installingProgressBar = 0x7f0800c9;

    public static int installingProgressBarHorizontal = 0x7f0800ca;

    public static int instructionsTextView = 0x7f0800cb;

    public static int layoutToastContainer = 0x7f0800d4;

    public static int topBackgroundImage = 0x7f0801af;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;

    public static int layout_toast = 0x7f0b002f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_background = 0x7f0d0001;

    public static int ic_launcher_foreground = 0x7f0d0002;

    public static int ic_launcher_monochrome = 0x7f0d0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;

    public static int browse_button = 0x7f0f0024;

    public static int instructions_text_view = 0x7f0f0037;

    public static int progress_blocker = 0x7f0f00a2;
  }

  public static final class style {
    private style() {}

    public static int Theme_XapkInstaller = 0x7f100271;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;

    public static int file_paths = 0x7f120002;
  }
}
