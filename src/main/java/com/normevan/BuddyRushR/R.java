package com.normevan.BuddyRushR;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int checkin_popdown=0x7f020001;
        public static final int checkin_vert_popdown=0x7f020002;
        public static final int close=0x7f020003;
        public static final int dialog_btn=0x7f020004;
        public static final int dialog_btn_sel=0x7f020005;
        public static final int dialog_grn_btn=0x7f020006;
        public static final int dialog_grn_btn_sel=0x7f020007;
        public static final int dialog_separator=0x7f020008;
        public static final int facebook_icon=0x7f020009;
        public static final int heyzap_button=0x7f02000a;
        public static final int heyzap_circle=0x7f02000b;
    }
    public static final class id {
        public static final int FeaturedAppProgressBar=0x7f050004;
        public static final int FeaturedAppWebView=0x7f050003;
        public static final int LinearLayout01=0x7f050001;
        public static final int OfferProgressBar=0x7f050006;
        public static final int RelativeLayout01=0x7f050002;
        public static final int oauth_login_webview=0x7f050000;
        public static final int offersWebView=0x7f050005;
    }
    public static final class layout {
        public static final int nate_webview=0x7f030000;
        public static final int tapjoy_featured_app_web_view=0x7f030001;
        public static final int tapjoy_offers_web_view=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
