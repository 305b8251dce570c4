package com.alrovo.minimalitos;

public final class R {

  private R() {
  }

  public static final class color {

    public static int black = 2131099681;
    public static int ic_launcher_background = 2131099751;

    private color() {
    }
  }

  public static final class drawable {

    public static int base = 2131230841;
    public static int bronze = 2131230842;
    public static int gold = 2131230937;
    public static int history = 2131230938;
    public static int history_0 = 2131230939;
    public static int history_00 = 2131230940;
    public static int history_1 = 2131230941;
    public static int history_10 = 2131230942;
    public static int history_11 = 2131230943;
    public static int history_12 = 2131230944;
    public static int history_2 = 2131230945;
    public static int history_3 = 2131230946;
    public static int history_4 = 2131230947;
    public static int history_5 = 2131230948;
    public static int history_6 = 2131230949;
    public static int history_7 = 2131230950;
    public static int history_8 = 2131230951;
    public static int history_9 = 2131230952;
    public static int ic_launcher_foreground = 2131230965;
    public static int jackpot_ids = 2131230975;
    public static int payment_table = 2131231049;
    public static int silver = 2131231050;
    public static int timer = 2131231052;
    public static int unstable_network = 2131231055;

    private drawable() {
    }
  }

  public static final class font {

    public static int baby_monsta = 2131296256;
    public static int baby_monsta_mono = 2131296257;

    private font() {
    }
  }

  public static final class id {

    public static int SplashScreenImage = 2131361804;
    public static int avatar = 2131361886;
    public static int device_id = 2131361954;
    public static int history1 = 2131362074;
    public static int history2 = 2131362075;
    public static int history3 = 2131362076;
    public static int history_layout = 2131362077;
    public static int history_tir = 2131362078;
    public static int jackpot_ids = 2131362100;
    public static int jackpot_item_container = 2131362101;
    public static int jackpot_item_name = 2131362102;
    public static int jackpot_item_value = 2131362103;
    public static int jackpot_popup = 2131362104;
    public static int jackpot_popup_container = 2131362105;
    public static int jackpot_popup_player = 2131362106;
    public static int jackpot_popup_text = 2131362107;
    public static int jackpots = 2131362108;
    public static int main = 2131362122;
    public static int min1 = 2131362150;
    public static int min2 = 2131362151;
    public static int network_status_icon = 2131362193;
    public static int progress = 2131362245;
    public static int root_layout = 2131362258;
    public static int scene = 2131362265;
    public static int sec1 = 2131362282;
    public static int sec2 = 2131362283;
    public static int status = 2131362322;
    public static int tir = 2131362363;

    private id() {
    }
  }

  public static final class layout {

    public static int activity_splash_screen = 2131558428;
    public static int history_item = 2131558455;
    public static int jackpot_item = 2131558458;
    public static int jackpot_popup = 2131558459;
    public static int main_activity = 2131558467;

    private layout() {
    }
  }

  public static final class mipmap {

    public static int ic_banner = 2131689472;
    public static int ic_launcher = 2131689473;
    public static int ic_launcher_foreground = 2131689474;
    public static int ic_launcher_round = 2131689475;

    private mipmap() {
    }
  }

  public static final class raw {

    public static int jp = 2131820544;

    private raw() {
    }
  }

  public static final class string {

    public static int app_name = 2131886108;
    public static int auth = 2131886110;
    public static int device_identification = 2131886132;
    public static int fetch_data = 2131886191;
    public static int jackpot_big = 2131886197;
    public static int jackpot_mega = 2131886198;
    public static int jackpot_super = 2131886199;
    public static int res_already_installed = 2131886316;
    public static int res_check = 2131886317;
    public static int res_downloading = 2131886318;
    public static int res_installed = 2131886319;
    public static int res_loading = 2131886320;
    public static int res_mismatch_checksum = 2131886321;
    public static int res_not_available = 2131886322;
    public static int res_not_enough_storage = 2131886323;
    public static int res_resume_download = 2131886324;
    public static int res_resume_install = 2131886325;
    public static int res_unpacking = 2131886326;
    public static int res_verify = 2131886327;
    public static int start_app = 2131886336;
    public static int upd_check = 2131886346;
    public static int upd_download = 2131886347;
    public static int upd_download_failed = 2131886348;
    public static int upd_inf_incomplete = 2131886349;
    public static int upd_not_available = 2131886350;
    public static int upd_ready = 2131886351;
    public static int upd_resume = 2131886352;
    public static int upd_verify_exists = 2131886353;

    private string() {
    }
  }

  public static final class style {

    public static int Theme_Minimalitos = 2131952346;

    private style() {
    }
  }

  public static final class xml {

    public static int file_paths = 2132082688;

    private xml() {
    }
  }
}
