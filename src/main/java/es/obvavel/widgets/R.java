package es.obvavel.widgets;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int launch_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}
        public static int forecast_large_preview = 0x7f020000;
        public static int forecast_medium_preview = 0x7f020001;
        public static int forecast_small_preview = 0x7f020002;
        public static int launch_screen = 0x7f020003;
        public static int launcher_logo = 0x7f020004;
        public static int launcher_logo_bitmap = 0x7f020005;
        public static int observation_large_preview = 0x7f020006;
        public static int observation_medium_preview = 0x7f020007;
        public static int observation_small_preview = 0x7f020008;
        public static int selector_forecast_large = 0x7f020009;
        public static int selector_forecast_medium = 0x7f02000a;
        public static int selector_forecast_small = 0x7f02000b;
        public static int selector_large = 0x7f02000c;
        public static int selector_medium = 0x7f02000d;
        public static int selector_small = 0x7f02000e;
        public static int splash_logo = 0x7f02000f;
        public static int splash_logo_bitmap = 0x7f020010;
        public static int startup_logo_native = 0x7f020011;
        public static int widget_bg = 0x7f020012;
        public static int widget_medium_preview_4x2 = 0x7f020013;
        public static int widget_medium_preview_full = 0x7f020014;
        public static int widget_preview_large = 0x7f020015;
        public static int widget_preview_medium = 0x7f020016;
        public static int widget_preview_small = 0x7f020017;
    }

    public static final class id {
        private id() {}
        public static int forecast_artwork = 0x7f030000;
        public static int large_artwork = 0x7f030001;
        public static int medium_artwork = 0x7f030002;
        public static int refresh = 0x7f030003;
        public static int settings = 0x7f030004;
        public static int small_artwork = 0x7f030005;
        public static int title = 0x7f030006;
        public static int widget_loading = 0x7f030007;
    }

    public static final class layout {
        private layout() {}
        public static int widget_forecast = 0x7f040000;
        public static int widget_large = 0x7f040001;
        public static int widget_medium = 0x7f040002;
        public static int widget_medium_wide = 0x7f040003;
        public static int widget_preview_forecast_large = 0x7f040004;
        public static int widget_preview_forecast_medium = 0x7f040005;
        public static int widget_preview_forecast_small = 0x7f040006;
        public static int widget_preview_large = 0x7f040007;
        public static int widget_preview_medium = 0x7f040008;
        public static int widget_preview_small = 0x7f040009;
        public static int widget_small = 0x7f04000a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f050000;
    }

    public static final class string {
        private string() {}
        public static int widget_description = 0x7f060000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f070000;
    }

    public static final class xml {
        private xml() {}
        public static int widget_forecast_large = 0x7f080000;
        public static int widget_forecast_medium = 0x7f080001;
        public static int widget_forecast_small = 0x7f080002;
        public static int widget_large = 0x7f080003;
        public static int widget_medium = 0x7f080004;
        public static int widget_small = 0x7f080005;
    }
}
