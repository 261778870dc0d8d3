package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class styleable {
        private styleable() {}
        public static int[] RecyclerView = {
                16842948, 16842987, 16842993,
                R.attr.fastScrollEnabled,
                R.attr.fastScrollHorizontalThumbDrawable,
                R.attr.fastScrollHorizontalTrackDrawable,
                R.attr.fastScrollVerticalThumbDrawable,
                R.attr.fastScrollVerticalTrackDrawable,
                R.attr.layoutManager,
                R.attr.reverseLayout,
                R.attr.spanCount,
                R.attr.stackFromEnd
        };

        public static int RecyclerView_android_orientation = 0,
                RecyclerView_android_clipToPadding = 1,
                RecyclerView_android_descendantFocusability = 2,
                RecyclerView_fastScrollEnabled = 3,
                RecyclerView_fastScrollHorizontalThumbDrawable = 4,
                RecyclerView_fastScrollHorizontalTrackDrawable = 5,
                RecyclerView_fastScrollVerticalThumbDrawable = 6,
                RecyclerView_fastScrollVerticalTrackDrawable = 7,
                RecyclerView_layoutManager = 8,
                RecyclerView_reverseLayout = 9,
                RecyclerView_spanCount = 10,
                RecyclerView_stackFromEnd = 11;
    }

    public static final class attr {
        private attr() {}
        public static int layoutManager = 2130837550;
        public static int spanCount = 2130837586;
        public static int reverseLayout = 2130837566;
        public static int stackFromEnd = 2130837587;
        public static int fastScrollEnabled = 2130837526;
        public static int fastScrollVerticalThumbDrawable = 2130837529;
        public static int fastScrollVerticalTrackDrawable = 2130837530;
        public static int fastScrollHorizontalThumbDrawable = 2130837527;
        public static int fastScrollHorizontalTrackDrawable = 2130837528;
        public static int recyclerViewStyle = 2130837560;
    }

    public static final class dimen {
        private dimen() {}
        public static int item_touch_helper_max_drag_scroll_per_frame = 2130968621;
        public static int item_touch_helper_swipe_escape_velocity = 2130968623;
        public static int item_touch_helper_swipe_escape_max_velocity = 2130968622;
        public static int fastscroll_default_thickness = 2130968618;
        public static int fastscroll_margin = 2130968619;
        public static int fastscroll_minimum_range = 2130968620;
    }

    public static final class id {
        private id() {}
        public static int item_touch_helper_previous_elevation = 2131165307;
    }
}
