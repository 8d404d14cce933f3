package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor = 2130837575;
        public static final int cardCornerRadius = 2130837576;
        public static final int cardElevation = 2130837577;
        public static final int cardMaxElevation = 2130837578;
        public static final int cardPreventCornerOverlap = 2130837579;
        public static final int cardUseCompatPadding = 2130837580;
        public static final int cardViewStyle = 2130837581;
        public static final int contentPadding = 2130837611;
        public static final int contentPaddingBottom = 2130837612;
        public static final int contentPaddingLeft = 2130837613;
        public static final int contentPaddingRight = 2130837614;
        public static final int contentPaddingTop = 2130837615;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 2130968626;
        public static final int cardview_light_background = 2130968627;
        public static final int cardview_shadow_end_color = 2130968628;
        public static final int cardview_shadow_start_color = 2130968629;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131034198;
        public static final int cardview_default_elevation = 2131034199;
        public static final int cardview_default_radius = 2131034200;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131623947;
        public static final int CardView = 2131624099;
        public static final int CardView_Dark = 2131624100;
        public static final int CardView_Light = 2131624101;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CardView = {16843071, 16843072, 2130837575, 2130837576, 2130837577, 2130837578, 2130837579, 2130837580, 2130837611, 2130837612, 2130837613, 2130837614, 2130837615};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }
}
