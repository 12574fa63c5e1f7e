package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black=0x7f050021;

    public static int purple_200=0x7f050057;

    public static int purple_500=0x7f050058;

    public static int purple_700=0x7f050059;

    public static int teal_200=0x7f050066;

    public static int teal_700=0x7f050067;

    public static int white=0x7f05006c;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f070073;

    public static int ic_launcher_foreground=0x7f070074;

    public static int portrait_algeria_final=0x7f070082;

    public static int portrait_algeria_live=0x7f070083;

    public static int portrait_algeria_pre=0x7f070084;

    public static int portrait_argentina_final=0x7f070085;

    public static int portrait_argentina_live=0x7f070086;

    public static int portrait_argentina_pre=0x7f070087;

    public static int portrait_belgium_pre=0x7f070088;

    public static int portrait_brazil_final=0x7f070089;

    public static int portrait_brazil_live=0x7f07008a;

    public static int portrait_brazil_pre=0x7f07008b;

    public static int portrait_cabo_verde_final=0x7f07008c;

    public static int portrait_cabo_verde_live=0x7f07008d;

    public static int portrait_cabo_verde_pre=0x7f07008e;

    public static int portrait_england_final=0x7f07008f;

    public static int portrait_england_live=0x7f070090;

    public static int portrait_england_pre=0x7f070091;

    public static int portrait_france_final=0x7f070092;

    public static int portrait_france_live=0x7f070093;

    public static int portrait_france_pre=0x7f070094;

    public static int portrait_ghana_final=0x7f070095;

    public static int portrait_ghana_live=0x7f070096;

    public static int portrait_ghana_pre=0x7f070097;

    public static int portrait_japan_final=0x7f070098;

    public static int portrait_japan_live=0x7f070099;

    public static int portrait_japan_pre=0x7f07009a;

    public static int portrait_mexico_final=0x7f07009b;

    public static int portrait_mexico_live=0x7f07009c;

    public static int portrait_mexico_pre=0x7f07009d;

    public static int portrait_morocco_final=0x7f07009e;

    public static int portrait_morocco_live=0x7f07009f;

    public static int portrait_morocco_pre=0x7f0700a0;

    public static int portrait_netherlands_final=0x7f0700a1;

    public static int portrait_netherlands_live=0x7f0700a2;

    public static int portrait_netherlands_pre=0x7f0700a3;

    public static int portrait_norway_pre=0x7f0700a4;

    public static int portrait_paraguay_final=0x7f0700a5;

    public static int portrait_paraguay_live=0x7f0700a6;

    public static int portrait_paraguay_pre=0x7f0700a7;

    public static int portrait_portugal_pre=0x7f0700a8;

    public static int portrait_senegal_final=0x7f0700a9;

    public static int portrait_senegal_live=0x7f0700aa;

    public static int portrait_senegal_pre=0x7f0700ab;

    public static int portrait_south_africa_final=0x7f0700ac;

    public static int portrait_south_africa_live=0x7f0700ad;

    public static int portrait_south_africa_pre=0x7f0700ae;

    public static int portrait_spain_final=0x7f0700af;

    public static int portrait_spain_live=0x7f0700b0;

    public static int portrait_spain_pre=0x7f0700b1;

    public static int portrait_usa_final=0x7f0700b2;

    public static int portrait_usa_live=0x7f0700b3;

    public static int portrait_usa_pre=0x7f0700b4;

    public static int regular_card_01=0x7f0700b5;

    public static int regular_card_02=0x7f0700b6;

    public static int regular_card_03=0x7f0700b7;

    public static int regular_card_04=0x7f0700b8;

    public static int regular_card_05=0x7f0700b9;

    public static int regular_card_06=0x7f0700ba;

    public static int regular_card_07=0x7f0700bb;

    public static int regular_card_08=0x7f0700bc;

    public static int sample_algeria_portrait=0x7f0700bd;

    public static int sample_argentina_portrait=0x7f0700be;

    public static int sample_brazil_portrait=0x7f0700bf;

    public static int sample_cabo_verde_portrait=0x7f0700c0;

    public static int sample_england_portrait=0x7f0700c1;

    public static int sample_france_portrait=0x7f0700c2;

    public static int sample_ghana_portrait=0x7f0700c3;

    public static int sample_japan_portrait=0x7f0700c4;

    public static int sample_mexico_portrait=0x7f0700c5;

    public static int sample_morocco_portrait=0x7f0700c6;

    public static int sample_nederland_portrait=0x7f0700c7;

    public static int sample_netherlands_portrait=0x7f0700c8;

    public static int sample_paraguay_portrait=0x7f0700c9;

    public static int sample_senegal_portrait=0x7f0700ca;

    public static int sample_south_africa_portrait=0x7f0700cb;

    public static int sample_spain_portrait=0x7f0700cc;

    public static int sample_usa_portrait=0x7f0700cd;

    public static int vexstars_wordmark_stacked=0x7f0700d1;

    public static int vexstars_wordmark_wide=0x7f0700d2;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;

    public static int ic_launcher_round=0x7f0c0001;
  }

  public static final class string {
    private string() {}

    /**
     * The name of the application displayed to users on their device.
     */
    public static int app_name=0x7f0d001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication=0x7f0e010f;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f100000;

    public static int data_extraction_rules=0x7f100001;

    public static int file_paths=0x7f100002;
  }
}
