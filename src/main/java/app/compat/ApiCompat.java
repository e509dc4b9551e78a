/*
 * Exposes single Android framework calls as static methods, each taking the object to act on and
 * applying a fixed argument or passing its parameters straight through.
 */
package app.compat;

import android.content.pm.PackageManager;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Static wrappers around Android platform calls.
 */
@SuppressWarnings("all")
public abstract class ApiCompat {

    /** Images from the reader are to be sampled by the GPU. */
    public static void setReaderUsage(final ImageReader.Builder b) {
        b.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    /** Set maximum image count on an {@link ImageReader.Builder}. */
    public static void setReaderMaxImagesFour(final ImageReader.Builder b) {
        b.setMaxImages(4);
    }

    /**
     * Lets the reader hold up to seven images at once instead of four.
     */
    public static void setReaderMaxImagesSeven(final ImageReader.Builder b) {
        b.setMaxImages(7);
    }

    /** Build a {@link PackageManager.ApplicationInfoFlags} that requests meta-data. */
    public static PackageManager.ApplicationInfoFlags getApplicationInfoFlags() {
        return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
    }

    /**
     * Zero asks for no optional package details.
     */
    public static PackageManager.PackageInfoFlags getPackageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0);
    }

    /**
     * Dimensions are in pixels; the other builder helpers here set usage, format and image count.
     */
    public static ImageReader.Builder newImageReaderBuilder(int w, int h) {
        return new ImageReader.Builder(w, h);
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<Parcelable> getSelectedItems(Bundle b) {
        // Yields null when the key is absent or holds a value of another type.
        return b.getParcelableArrayList("selectedItems", Parcelable.class);
    }

    /** No-op. */
    public static void noop() {}

    /**
     * Looks up package info, throwing NameNotFoundException if the package is missing.
     */
    public static void getPackageInfoOrThrow(PackageManager pm,
            String packageName, PackageManager.PackageInfoFlags flags)
            throws PackageManager.NameNotFoundException {
        // The result is discarded, so the call acts only as a check that the package exists.
        pm.getPackageInfo(packageName, flags);
    }

    /**
     * Blocks the calling thread, with no timeout, until the fence signals.
     */
    public static void awaitFence(android.hardware.SyncFence fence) {
        fence.awaitForever();
    }

    public static void showSurface(android.view.SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    /**
     * The crop is only recorded in txn and takes effect when the transaction is applied.
     */
    public static void setSurfaceCrop(android.view.SurfaceControl.Transaction txn,
                                       android.view.SurfaceControl surface,
                                       android.graphics.Rect rect) {
        txn.setCrop(surface, rect);
    }

    public static void disableHandwriting(android.view.View view) {
        view.setAutoHandwritingEnabled(false);
    }

    /**
     * With PRIVATE the pixel layout stays opaque, so images expose no CPU-readable planes.
     */
    public static void setPrivateImageFormat(ImageReader.Builder b) {
        b.setImageFormat(android.graphics.ImageFormat.PRIVATE);
    }

    /**
     * Default priority places this callback behind any registered at overlay priority.
     */
    public static void registerBackCallback(android.window.OnBackInvokedDispatcher d,
                                             android.window.OnBackInvokedCallback cb) {
        d.registerOnBackInvokedCallback(
            android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
    }
}
