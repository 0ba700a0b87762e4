package com.mivorio.dev601399.app650281;

/**
 * Resource tables that views read by index.
 */
public final class AppResources {

    public static final class Styleables {
        // Attributes adjust, heightRatio, parentId, widthRatio in this order (res/values/attrs.xml).
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
