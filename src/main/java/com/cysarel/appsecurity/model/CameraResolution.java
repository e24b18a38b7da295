/*
 * Camera width and height pair that can be parsed from and formatted as text such as "1280x720".
 * It is labelled with an estimated megapixel size and an aspect ratio, and it is ordered by pixel
 * count so lists of resolutions can be sorted.
 */
package com.cysarel.appsecurity.model;

import androidx.annotation.NonNull;

import java.util.Locale;

public class CameraResolution implements Comparable<CameraResolution>  {
    private int width;
    public int getWidth() {
        return width;
    }
    public void setWidth(int width) { this.width = width; }
    private int height;
    public int getHeight() {
        return height;
    }
    public void setHeight(int height) { this.height = height; }
    public CameraResolution() {
        this.width = 1024;
        this.height = 768;
    }
    public CameraResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
    /**
     * Splits on a lowercase "x" only. A string that does not give exactly two parts falls back to
     * 1024x768, while non-numeric parts throw NumberFormatException; e.g. " 1920 x 1080" gives
     * width 1920 and height 1080 after trimming.
     */
    public CameraResolution(String str) {
        String[] parts = str.split("x");
        if (parts.length == 2) {
            this.height = Integer.parseInt(parts[1].trim());
            this.width = Integer.parseInt(parts[0].trim());
        } else {
            this.height = 768;
            this.width = 1024;
        }
    }
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%dx%d (%.2fM) (%s)", this.getWidth(), this.getHeight(), this.getEstimatedSize(), this.getAspectRatioLabel());
    }
    public String getAsString() {
        return String.format(Locale.getDefault(), "%dx%d", this.getWidth(), this.getHeight());
    }
    private double getAspectRatio() {
        return (double)width / height;
    }
    public double getEstimatedSize() {
        // The multiply and divide by 8 cancel, leaving pixels divided by 1048576; e.g. 1920x1080
        // is 2073600 pixels, about 1.98.
        return (((((double)this.width * this.height) * 8) / 8) / 1024  ) / 1024;
    }

    private String getAspectRatioLabel() {

        String aspect = "";
        double aspectD = getAspectRatio();

        // All checks run and a later match overwrites an earlier one. The ranges cover landscape
        // and portrait ratios, e.g. 1920x1080 gives 1.777 and 1080x1920 gives 0.5625, both
        // labelled 16:9.
        if (aspectD == 1.00) { aspect = "1:1"; }
        if (aspectD >= 1.33 && aspectD <= 1.34) { aspect = "4:3"; }
        if (aspectD >= 0.745 && aspectD <= 0.751) { aspect = "4:3"; }
        if (aspectD >= 1.76 && aspectD <= 1.78) { aspect = "16:9"; }
        if (aspectD >= 0.56 && aspectD <= 0.57) { aspect = "16:9"; }
        if (aspectD >= 1.66 && aspectD <= 1.67) { aspect = "5:3"; }
        if (aspectD >= 0.60 && aspectD <= 0.61) { aspect = "5:3"; }

        // No range matched, so the raw ratio is shown instead, e.g. 1280x800 gives 1.60.
        if (aspect.equals("")) {
            aspect = String.format(Locale.getDefault(), "%.2f", aspectD);
        }

        return aspect;
    }
    @Override
    public int compareTo(@NonNull CameraResolution otherResolution) {
        // Compares by estimated size, which is proportional to pixel count, so 1600x1200 and
        // 1200x1600 compare as equal.
        if (this.getEstimatedSize() > otherResolution.getEstimatedSize()) {
            return 1;
        } else if (this.getEstimatedSize() < otherResolution.getEstimatedSize()) {
            return -1;
        } else {
            return 0;
        }
    }
}
