package com.example.sadas.utils;

/**
 * Options for loadImage. A Java bean so that callers may use the fields, the setters and the
 * isBlur / isCircleCrop properties alike. Shape precedence: circleCrop, per-corner radii,
 * cornersRadius (see ImageLoader).
 */
public class ImageOptions {
    public int placeholder;
    public int error;
    public int fallback;
    public boolean circleCrop;
    public boolean blur;
    public int cornersRadius;
    public float topLeftRadius;
    public float topRightRadius;
    public float bottomLeftRadius;
    public float bottomRightRadius;

    public boolean isCircleCrop() {
        return circleCrop;
    }

    public void setCircleCrop(boolean circleCrop) {
        this.circleCrop = circleCrop;
    }

    public boolean isBlur() {
        return blur;
    }

    public void setBlur(boolean blur) {
        this.blur = blur;
    }

    public void setCornersRadius(int cornersRadius) {
        this.cornersRadius = cornersRadius;
    }

    public void setTopLeftRadius(float topLeftRadius) {
        this.topLeftRadius = topLeftRadius;
    }

    public void setTopRightRadius(float topRightRadius) {
        this.topRightRadius = topRightRadius;
    }
}
