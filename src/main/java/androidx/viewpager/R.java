package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha                     = 0x7f04002e;
        public static final int fontProviderAuthority     = 0x7f040243;
        public static final int fontProviderCerts         = 0x7f040244;
        public static final int fontProviderFetchStrategy = 0x7f040246;
        public static final int fontProviderFetchTimeout  = 0x7f040247;
        public static final int fontProviderPackage       = 0x7f040248;
        public static final int fontProviderQuery         = 0x7f040249;
        public static final int fontStyle                 = 0x7f04024b;
        public static final int fontVariationSettings     = 0x7f04024c;
        public static final int fontWeight                = 0x7f04024d;
        public static final int font                      = 0x7f040241;
        public static final int ttcIndex                  = 0x7f040566;

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter      = 0x7f0603b9;
        public static final int notification_icon_bg_color            = 0x7f0603ba;
        public static final int ripple_material_light                = 0x7f0603c5;
        public static final int secondary_text_default_material_light  = 0x7f0603c7;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material       = 0x7f070068;
        public static final int compat_button_inset_vertical_material         = 0x7f070069;
        public static final int compat_button_padding_horizontal_material     = 0x7f07006a;
        public static final int compat_button_padding_vertical_material       = 0x7f07006b;

        public static final int compat_control_corner_material               = 0x7f07006c;
        public static final int compat_notification_large_icon_max_height   = 0x7f07006d;
        public static final int compat_notification_large_icon_max_width    = 0x7f07006e;
        public static final int notification_action_icon_size               = 0x7f070403;
        public static final int notification_action_text_size               = 0x7f070404;

        public static final int notification_big_circle_margin               = 0x7f070405;
        public static final int notification_content_margin_start           = 0x7f070406;
        public static final int notification_large_icon_height               = 0x7f070407;
        public static final int notification_large_icon_width               = 0x7f070408;
        public static final int notification_main_column_padding_top       = 0x7f070409;

        public static final int notification_media_narrow_margin             = 0x7f07040a;
        public static final int notification_right_icon_size                 = 0x7f07040b;
        public static final int notification_right_side_padding_top           = 0x7f07040c;
        public static final int notification_small_icon_background_padding   = 0x7f07040d;
        public static final int notification_small_icon_size_as_large       = 0x7f07040e;

        public static final int notification_subtext_size                 = 0x7f07040f;
        public static final int notification_top_pad                       = 0x7f070410;
        public static final int notification_top_pad_large_text           = 0x7f070411;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background         = 0x7f08010d;
        public static final int notification_bg                       = 0x7f08010e;
        public static final int notification_bg_low                   = 0x7f08010f;
        public static final int notification_bg_low_normal             = 0x7f080110;
        public static final int notification_bg_low_pressed           = 0x7f080111;

        public static final int notification_bg_normal               = 0x7f080112;
        public static final int notification_bg_normal_pressed       = 0x7f080113;
        public static final int notification_icon_background         = 0x7f080114;
        public static final int notification_template_icon_bg       = 0x7f080116;

        public static final int notification_template_icon_low_bg   = 0x7f080117;
        public static final int notification_tile_bg               = 0x7f080118;
        public static final int notify_panel_notification_icon_bg = 0x7f080119;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container     = 0x7f09003d;
        public static final int action_divider       = 0x7f09003f;
        public static final int action_image         = 0x7f090040;
        public static final int action_text         = 0x7f090046;
        public static final int actions             = 0x7f090047;

        public static final int async                = 0x7f09005b;
        public static final int blocking             = 0x7f09006c;
        public static final int chronometer         = 0x7f09008b;
        public static final int forever             = 0x7f0900fa;
        public static final int icon                = 0x7f090112;

        public static final int icon_group           = 0x7f090113;
        public static final int info                 = 0x7f09011e;
        public static final int italic               = 0x7f090124;
        public static final int line1               = 0x7f09012f;
        public static final int line3               = 0x7f090130;

        public static final int normal               = 0x7f090181;
        public static final int notification_background = 0x7f090183;
        public static final int notification_main_column = 0x7f090184;
        public static final int notification_main_column_container = 0x7f090185;

        public static final int right_icon           = 0x7f0901c2;
        public static final int right_side           = 0x7f0901c3;
        public static final int tag_transition_group = 0x7f090214;
        public static final int tag_unhandled_key_event_manager = 0x7f090215;

        public static final int tag_unhandled_key_listeners = 0x7f090216;
        public static final int text                 = 0x7f090218;
        public static final int text2                = 0x7f090219;
        public static final int time                 = 0x7f090229;
        public static final int title                = 0x7f09022a;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f0a0049;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action               = 0x7f0c0073;
        public static final int notification_action_tombstone   = 0x7f0c0074;
        public static final int notification_template_custom_big = 0x7f0c007b;

        public static final int notification_template_icon_group = 0x7f0c007c;
        public static final int notification_template_part_chronometer = 0x7f0c0080;
        public static final int notification_template_part_time     = 0x7f0c0081;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f110154;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification         = 0x7f1201fa;
        public static final int TextAppearance_Compat_Notification_Info   = 0x7f1201fb;

        public static final int TextAppearance_Compat_Notification_Line2   = 0x7f1201fd;
        public static final int TextAppearance_Compat_Notification_Time   = 0x7f120200;
        public static final int TextAppearance_Compat_Notification_Title  = 0x7f120202;

        public static final int Widget_Compat_NotificationActionContainer = 0x7f120394;
        public static final int Widget_Compat_NotificationActionText       = 0x7f120395;

        private style() {}
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha   = 3;
        public static final int ColorStateListItem_android_alpha  = 1;
        public static final int ColorStateListItem_android_color  = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar       = 4;

        public static final int FontFamilyFont_android_font                = 0;
        public static final int FontFamilyFont_android_fontStyle            = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight           = 1;
        public static final int FontFamilyFont_android_ttcIndex             = 3;

        public static final int FontFamilyFont_font                 = 5;
        public static final int FontFamilyFont_fontStyle            = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight           = 8;
        public static final int FontFamilyFont_ttcIndex             = 9;

        public static final int FontFamily_fontProviderAuthority       = 0;
        public static final int FontFamily_fontProviderCerts           = 1;
        public static final int FontFamily_fontProviderFallbackQuery   = 2;
        public static final int FontFamily_fontProviderFetchStrategy   = 3;

        public static final int FontFamily_fontProviderFetchTimeout   = 4;
        public static final int FontFamily_fontProviderPackage       = 5;
        public static final int FontFamily_fontProviderQuery         = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;

        public static final int GradientColor_android_centerColor    = 7;
        public static final int GradientColor_android_centerX       = 3;
        public static final int GradientColor_android_centerY       = 4;
        public static final int GradientColor_android_endColor      = 1;
        public static final int GradientColor_android_endX          = 10;
        public static final int GradientColor_android_endY          = 11;
        public static final int GradientColor_android_gradientRadius = 5;

        public static final int GradientColor_android_startColor    = 0;
        public static final int GradientColor_android_startX        = 8;
        public static final int GradientColor_android_startY        = 9;
        public static final int GradientColor_android_tileMode     = 6;
        public static final int GradientColor_android_type        = 2;

        public static final int GradientColorItem_android_color  = 0;
        public static final int GradientColorItem_android_offset   = 1;

        public static final int[] ColorStateListItem = {
            0x10101a5,
            0x101031f,
            0x1010647,
            0x7f04002e,
            0x7f0402c5
        };
        public static final int[] FontFamily = {
            0x7f040243,    0x7f040244,    0x7f040245,    0x7f040246,    0x7f040247,    0x7f040248,    0x7f040249,    0x7f04024a
        };
        public static final int[] FontFamilyFont = {
            0x1010532,     0x1010533,     0x101053f,     0x101056f,     0x1010570,     0x7f040241,    0x7f04024b,    0x7f04024c,    0x7f04024d,    0x7f040566
        };
        public static final int[] GradientColor = {
            0x101019d,     0x101019e,     0x10101a1,     0x10101a2,     0x10101a3,     0x10101a4,     0x1010201,     0x101020b,     0x1010510,     0x1010511,     0x1010512,     0x1010513
        };

        public static final int[] GradientColorItem = {
            0x10101a5,     0x1010514
        };

        private styleable() {}
    }
}
