package ly.count.android.sdk;

public final class R {

    public static final class layout {
        public static final int star_rating_layout;

        static {
            star_rating_layout = 0x7f0b0242;
        }
    }

    public static final class id {
        public static final int ratingBar;

        static {
            ratingBar = 0x7f090694;
        }
    }
}
