package com.selretro.library;

public final class R {

    public static final class attr {
        public static int drawSelectorOnTop = 2130771968;
        public static int numColumns = 2130771969;
    }

    public static final class styleable {
        public static final int[] StaggeredGridView = new int[]{R.attr.drawSelectorOnTop, R.attr.numColumns};

        public static int StaggeredGridView_drawSelectorOnTop = 0;
        public static int StaggeredGridView_numColumns = 1;
    }
}
