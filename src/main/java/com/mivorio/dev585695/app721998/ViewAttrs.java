package com.mivorio.dev585695.app721998;

/** The attribute sets the app's own views read. */
public final class ViewAttrs {

    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
