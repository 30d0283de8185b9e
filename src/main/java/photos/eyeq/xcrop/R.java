package photos.eyeq.xcrop;

public final class R {
    private R() {}

    public static final class attr {

        public static int xcrop_dim_color = 2130969943;

        public static int xcrop_frame_color = 2130969944;

        public static int xcrop_frame_stroke_width = 2130969945;

        public static int xcrop_grid_color = 2130969946;

        public static int xcrop_grid_stroke_width = 2130969947;
        private attr() {}
    }

    public static final class color {

        public static int crop_dim_move_color = 2131099761;

        public static int crop_dim_stay_color = 2131099762;

        public static int crop_stroke_color = 2131099763;

        public static int ucrop_color_default_crop_frame = 2131100478;

        public static int ucrop_color_default_crop_grid = 2131100479;

        public static int ucrop_color_default_dimmed = 2131100480;

        public static int ucrop_color_default_logo = 2131100481;

        public static int xcrop_dim_color = 2131100482;

        public static int xcrop_stroke_color = 2131100483;
        private color() {}
    }

    public static final class dimen {

        public static int crop_frame_point_size = 2131165289;

        public static int crop_frame_stroke_size = 2131165290;

        public static int crop_padding = 2131165291;

        public static int crop_touch_inset = 2131165292;

        public static int crop_touch_threshold = 2131165293;

        public static int xcrop_corner_touch_area_line_length = 2131166048;

        public static int xcrop_corner_touch_threshold = 2131166049;

        public static int xcrop_frame_padding = 2131166050;

        public static int xcrop_rect_min_size = 2131166051;

        public static int xcrop_stroke_width = 2131166052;
        private dimen() {}
    }

    public static final class id {

        public static int matrix = 2131362281;

        public static int overlay = 2131362362;

        public static int preview = 2131362396;
        private id() {}
    }

    public static final class layout {

        public static int crop_view = 2131558431;

        public static int crop_x_image_view = 2131558432;
        private layout() {}
    }

    public static final class styleable {

        public static int CropImageView_xcrop_dim_color = 0;

        public static int CropImageView_xcrop_frame_color = 1;

        public static int CropImageView_xcrop_frame_stroke_width = 2;

        public static int CropImageView_xcrop_grid_color = 3;

        public static int CropImageView_xcrop_grid_stroke_width = 4;

        public static int[] CropImageView = { 2130969943, 2130969944, 2130969945, 2130969946, 2130969947 };
        private styleable() {}
    }
}
