package com.ralroza.downloadlink;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black=0x7f050021;

    public static int white=0x7f050306;
  }

  public static final class drawable {
    private drawable() {}

    public static int blank=0x7f07007a;

    public static int buttong_bg=0x7f070083;

    public static int group_9695=0x7f070089;

    public static int ic_launcher_background=0x7f070094;

    public static int ic_launcher_foreground=0x7f070095;

    public static int item_bg=0x7f07009f;

    public static int toast_background=0x7f0700e9;

    public static int wu_wang_bg=0x7f0700ec;
  }

  public static final class id {
    private id() {}

    public static int blank_img=0x7f08005f;

    public static int btn_delete=0x7f080066;

    public static int btn_install=0x7f080067;

    public static int code_img=0x7f08007e;

    public static int ip_text=0x7f0800ec;

    public static int iv_apk_icon=0x7f0800ef;

    public static int line_view=0x7f0800f9;

    public static int list_view=0x7f0800fd;

    public static int main=0x7f0800ff;

    public static int prompt_layout=0x7f080174;

    public static int qrcode=0x7f080175;

    public static int recycler_view=0x7f080179;

    public static int title=0x7f0801df;

    public static int title2=0x7f0801e0;

    public static int title3=0x7f0801e1;

    public static int title4=0x7f0801e2;

    public static int title5=0x7f0801e3;

    public static int tv_apk_name=0x7f0801f5;

    public static int tv_apk_size=0x7f0801f6;

    public static int view_text_msg=0x7f0801ff;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0b001c;

    public static int general_view_song_prompt=0x7f0b002d;

    public static int item_apk_info=0x7f0b0030;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int apk=0x7f0d0000;

    public static int ic_launcher=0x7f0d0001;

    public static int ic_launcher_round=0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0f001c;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_DownloadLink=0x7f100059;

    public static int CircularImageView=0x7f100123;

    public static int Theme_DownloadLink=0x7f100229;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f120000;

    public static int data_extraction_rules=0x7f120001;

    public static int filepaths=0x7f120002;
  }
}
