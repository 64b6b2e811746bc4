package com.mivorio.dev842139.app975206;

/**
 * Resource tables the views read by index.
 */
final class Res {
    private Res() {
    }

    static final class Styleables {
        private Styleables() {
        }

        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
