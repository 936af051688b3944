/*
 * Stand-in for Google Play services' vision API (com.google.android.gms.vision). The real
 * detectors only find barcodes inside Play services on a phone; this one decodes the frames
 * itself with ZXing, so the app builds and runs without Play services.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items of type T in frames. receiveFrame runs detect and hands the result to the
 * processor; once release() has been called nothing more is handed on.
 */
public abstract class Detector<T> {

    private final Object lock = new Object();
    private Processor<T> processor;
    private volatile boolean released;

    public abstract SparseArray<T> detect(Frame frame);

    public void receiveFrame(Frame frame) {
        if (released) {
            return;
        }
        SparseArray<T> items = detect(frame);
        // Held while the processor runs, so a release() from another thread waits for it and
        // nothing is handed on after release() returns; a release() from inside the processor is
        // on the same thread and does not block.
        synchronized (lock) {
            if (!released && processor != null) {
                processor.receiveDetections(new Detections<T>(items));
            }
        }
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (lock) {
            this.processor = processor;
        }
    }

    public void release() {
        released = true;
        synchronized (lock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    public boolean isOperational() {
        return true;
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
