/*
 * Stand-in for Google Play services' vision API (com.google.android.gms.vision). The real
 * detectors only find barcodes inside Play services on a phone; this one decodes the frames
 * itself with ZXing, so the app builds and runs without Play services.
 */
package com.google.android.gms.vision;

/**
 * One camera image: greyscale or NV21 bytes whose first width * height bytes are the luminance
 * (Y) plane, row by row. Unlike the library, the data is a byte[] rather than a ByteBuffer.
 */
public class Frame {

    private final byte[] data;
    private final int width;
    private final int height;

    private Frame(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /** The image bytes as given, not copied; the first width * height bytes are luminance. */
    public byte[] getGrayscaleImageData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {
        private byte[] data;
        private int width;
        private int height;

        /** data is greyscale (width * height bytes) or NV21 (width * height * 3 / 2 bytes). */
        public Builder setImageData(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
            return this;
        }

        public Frame build() {
            if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
                throw new IllegalStateException("Image data shorter than width * height");
            }
            return new Frame(data, width, height);
        }
    }
}
