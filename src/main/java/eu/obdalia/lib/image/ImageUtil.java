package eu.obdalia.lib.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Images for text spans, map markers and building icons merged from several drawables.
 */
public class ImageUtil {

    /**
     * Uses the system's display density, so no Context is needed.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Appends one placeholder character carrying the drawable, scaled to sizeDp square.
     */
    public static void addImage(Context context, SpannableStringBuilder builder, int drawableRes,
                                int sizeDp) {
        Drawable drawable = getDrawable(context, drawableRes);
        int size = dpToPx(sizeDp);
        drawable.setBounds(0, 0, size, size);
        appendSpan(builder, new ImageSpan(drawable));
    }

    /**
     * Appends one placeholder character carrying the bitmap at its own size.
     */
    public static void addImage(Context context, SpannableStringBuilder builder, Bitmap bitmap) {
        appendSpan(builder, new ImageSpan(context, bitmap));
    }

    private static void appendSpan(SpannableStringBuilder builder, ImageSpan span) {
        int start = builder.length();
        builder.append("\uFFFC");
        builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The drawable at its intrinsic size in a new mutable bitmap.
     */
    public static ImageMerge startImageInMerge(Context context, int res) {
        Drawable drawable = getDrawable(context, res);
        return new ImageMerge(context, drawable, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
    }

    /**
     * The drawable tinted with color, at its intrinsic size, in a new mutable bitmap.
     */
    public static ImageMerge startImageInMerge(Context context, int res, int color) {
        Drawable drawable = getTintedDrawable(context, res, color);
        return new ImageMerge(context, drawable, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
    }

    /**
     * The drawable tinted with color, drawn at widthPx x heightPx in a new mutable bitmap.
     */
    public static ImageMerge startImageInMerge(Context context, int res, int color, int widthPx,
                                               int heightPx) {
        return new ImageMerge(context, getTintedDrawable(context, res, color), widthPx, heightPx);
    }

    public static Bitmap vectorToBitmap(Context context, int res) {
        return startImageInMerge(context, res).getBitmap();
    }

    public static BitmapDescriptor vectorToBitmapDesc(Context context, int res) {
        return BitmapDescriptorFactory.fromBitmap(vectorToBitmap(context, res));
    }

    private static Drawable getDrawable(Context context, int res) {
        // mutate, so bounds and tint set here do not reach other users of the same resource
        return ContextCompat.getDrawable(context, res).mutate();
    }

    private static Drawable getTintedDrawable(Context context, int res, int color) {
        Drawable drawable = getDrawable(context, res);
        drawable.setTint(color);
        return drawable;
    }

    /**
     * A bitmap that further drawables are drawn onto, each over the whole bitmap.
     */
    public static class ImageMerge {
        private final Context context;
        private final Bitmap bitmap;
        private final Canvas canvas;

        ImageMerge(Context context, Drawable first, int width, int height) {
            this.context = context;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            draw(first);
        }

        private void draw(Drawable drawable) {
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(canvas);
        }

        public void applyImage(int res) {
            draw(getDrawable(context, res));
        }

        public void applyImage(int res, int color) {
            draw(getTintedDrawable(context, res, color));
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public BitmapDescriptor getBitmapDescriptor() {
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }
    }
}
