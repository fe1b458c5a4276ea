package androidx.coordinatorlayout;

public final class R {

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130968691;
        public static int keylines = 2130968750;
        public static int layout_anchor = 2130968754;
        public static int layout_anchorGravity = 2130968755;
        public static int layout_behavior = 2130968756;
        public static int layout_dodgeInsetEdges = 2130968757;
        public static int layout_insetEdge = 2130968758;
        public static int layout_keyline = 2130968759;
        public static int statusBarBackground = 2130968830;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131296324;
        public static int end = 2131296351;
        public static int left = 2131296374;
        public static int none = 2131296384;
        public static int right = 2131296408;
        public static int start = 2131296438;
        public static int top = 2131296464;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131820912;

        private style() {
        }
    }

    private R() {
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout = {R.attr.keylines, R.attr.statusBarBackground};
        public static int[] CoordinatorLayout_Layout = {16842931, R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline};

        private styleable() {
        }
    }
}
