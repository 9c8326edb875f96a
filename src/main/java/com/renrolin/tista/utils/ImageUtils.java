package com.renrolin.tista.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImageUtils {


    /**
     * Mutable width/height pair; -1 in either field asks scaleBitmap to derive that side from the
     * other.
     */
    public static class Dimensions {
        public int width;
        public int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public boolean equals(Dimensions other) {
            return this.width == other.width && this.height == other.height;
        }

        @Override
        public String toString() {
            // Renders as the class name, a space and WxH, e.g.
            // "com.renrolin.tista.utils.ImageUtils$Dimensions 100x50".
            return this.getClass().getName() + ' ' + width + 'x' + height;
        }
    }

    /**
     * CROP fills the whole destination by cutting the centred overflow from the source; FIT keeps
     * the whole source and shrinks the destination on one axis instead.
     */
    public enum ScalingLogic {
        CROP, FIT
    }


    /**
     * Scales a bitmap to the requested destination dimensions using the given
     * scaling logic. If either dimension is -1, the bitmap is scaled by the other one.
     *
     * @param bitmap     The bitmap to be scaled.
     * @param dimensions The destination dimensions.
     * @param scalingLogic The logic to scale.
     * @return Scaled bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, Dimensions dimensions, ScalingLogic scalingLogic) {

        Bitmap result;

        // A -1 side means an aspect-preserving scale by the other side, handled by the private
        // overload.
        if (dimensions.height == -1 || dimensions.width == -1) {
            result = scaleBitmap(bitmap, dimensions);// no fixed size, scale by the given dimension
        } else {
            Rect srcRect = calculateSrcRect(bitmap.getWidth(), bitmap.getHeight(), dimensions.width, dimensions.height, scalingLogic);
            Rect dstRect = calculateDstRect(bitmap.getWidth(), bitmap.getHeight(), dimensions.width, dimensions.height, scalingLogic);
            // The output takes the destination rectangle's size, which under FIT can be smaller
            // than requested on one axis: 400x200 into 100x100 gives 100x50.
            result = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);
            // FILTER_BITMAP_FLAG filters pixels while resampling instead of picking the nearest
            // one.
            canvas.drawBitmap(bitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));

        }

        return result;
    }

    /**
     * Calculates source rectangle for scaling bitmap
     *
     * @param srcWidth    Width of source image
     * @param srcHeight   Height of source image
     * @param dstWidth    Width of destination area
     * @param dstHeight   Height of destination area
     * @param scalingLogic Logic to use to avoid image stretching
     * @return Optimal source rectangle
     */
    private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        Rect result;
        if (scalingLogic == ScalingLogic.CROP) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            // Source wider than the target: keep full height and take a centred strip of matching
            // aspect. For 400x200 into 100x100 the strip is 200 wide starting at x=100.
            if (srcAspect > dstAspect) {
                final int srcRectWidth = (int) (srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                result = new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                // Source taller or equal in aspect: keep full width and take a centred band; sizes
                // are truncated to whole pixels.
                final int srcRectHeight = (int) (srcWidth / dstAspect);
                final int srcRectTop = (srcHeight - srcRectHeight) / 2;
                result = new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
            }
        } else {
            result = new Rect(0, 0, srcWidth, srcHeight);
        }
        return result;
    }

    /**
     * Calculates destination rectangle for scaling bitmap
     *
     * @param srcWidth     Width of source image
     * @param srcHeight    Height of source image
     * @param dstWidth     Width of destination area
     * @param dstHeight    Height of destination area
     * @param scalingLogic Logic to use to avoid image stretching
     * @return Optimal destination rectangle
     */
    private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        Rect result;
        if (scalingLogic == ScalingLogic.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            // Width is the limiting side, so the height shrinks: 400x200 into 100x100 gives
            // 100x50. The rectangle always starts at the origin.
            if (srcAspect > dstAspect) {
                result = new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
            } else {
                result = new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
            }
        } else {
            result = new Rect(0, 0, dstWidth, dstHeight);
        }
        return result;
    }

    /**
     * Returns the input unchanged when either argument is null. One -1 side takes the other side's
     * factor so the aspect ratio holds: 400x200 with width 100 and height -1 scales by 0.25 to
     * 100x50.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, Dimensions dimensions) {
        Bitmap result = bitmap;

        if (dimensions != null && bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float scaleWidth;
            float scaleHeight;

            int w = dimensions.width;
            int h = dimensions.height;

            if (w == -1) {
                scaleHeight = ((float) h / height);
                scaleWidth = scaleHeight;
            } else if (h == -1) {
                scaleWidth = ((float) w / width);
                scaleHeight = scaleWidth;
            } else {
                scaleWidth = ((float) w / width);
                scaleHeight = ((float) h / height);
            }

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // The final true filters the scaled pixels.
            result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }

        return result;

    }

    /**
     * Applies a bitmap mask onto an existing bitmap. The mask is drawn from the top-left corner.
     *
     * @param bitmap The bitmap to apply the mask onto.
     * @param mask   The mask to apply onto the bitmap.
     * @return The combined bitmap or null if either bitmap is null.
     */
    public static Bitmap applyBitmapMask(Bitmap bitmap, Bitmap mask) {

        Bitmap result = null;

        // Returns null when either bitmap is missing. The result has the bitmap's size; the mask
        // is not resized.
        if (bitmap != null && mask != null) {

            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);


            Canvas canvas = new Canvas(result);
            Paint defaultPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            defaultPainter.setColor(Color.MAGENTA);
            // Under DST_IN only the mask's alpha counts: each covered pixel of the bitmap keeps
            // its colour with alpha multiplied by the mask's, so the paint colour has no visible
            // effect.
            defaultPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));


            // The bitmap must be drawn first so DST_IN has pixels to cut; drawing the mask first
            // would leave the bitmap unmasked on top.
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawBitmap(mask, 0, 0, defaultPainter);


        }

        return result;

    }

    /**
     * Canvas size is the largest width and largest height among bitmaps, not counting bgBitmap;
     * every image is centred, so a larger background is cropped at its edges. With no bitmaps the
     * size is 0x0, which createBitmap rejects.
     */
    public static Bitmap mergeBitmaps(Bitmap bgBitmap, Bitmap... bitmaps) {
        int maxWidth = 0;
        int maxHeight = 0;

        for (Bitmap bitmap : bitmaps) {
            if (bitmap.getWidth() > maxWidth)
                maxWidth = bitmap.getWidth();
            if (bitmap.getHeight() > maxHeight)
                maxHeight = bitmap.getHeight();
        }

        Bitmap result = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);

        // Centred by integer division: a 60x40 image on a 100x100 canvas lands at (20, 30).
        canvas.drawBitmap(bgBitmap, (maxWidth - bgBitmap.getWidth()) / 2, (maxHeight - bgBitmap.getHeight()) / 2, null);

        // Drawn in argument order after the background, so later bitmaps cover earlier ones.
        for (Bitmap bitmap : bitmaps) {
            canvas.drawBitmap(bitmap, (maxWidth - bitmap.getWidth()) / 2, (maxHeight - bitmap.getHeight()) / 2, null);
        }

        return result;

    }


    /**
     * Scales up the available ImageView bitmap according to the originalImageWidth and originalImageHeight.
     * The logic is not to exceeds either the ImageView width on its padding or height.
     *
     * @param imageView           The ImageView holding the Bitmap to be scaled.
     * @param bitmap              The bitmap shown in the ImageView.
     * @param originalImageWidth  The original image width.
     * @param originalImageHeight The original image height.
     */
    public static void scaleUpAndAdjustBounds(ImageView imageView, Bitmap bitmap, int originalImageWidth, int originalImageHeight) {


        //Gets the width and height ratio.
        float widthRatio = ((float) (originalImageWidth - imageView.getPaddingLeft() - imageView.getPaddingRight())) / bitmap.getWidth();
        float heightRatio = ((float) originalImageHeight) / bitmap.getHeight();


        //Get the proper ratio for scaling and adjusting.
        float finalRatio;

        // The smaller ratio keeps the scaled bitmap within both the padded width and the height.
        if (widthRatio < heightRatio) {
            finalRatio = widthRatio;
        } else {
            finalRatio = heightRatio;
        }


        //Set the final Shape (Bitmap) Scale.
        Matrix shapeMatrix = imageView.getImageMatrix();
        // The scale is added on top of whatever the image matrix already holds.
        shapeMatrix.postScale(finalRatio, finalRatio);


        //Set the Matrix to the ImageView.
        imageView.setImageMatrix(shapeMatrix);


        //Set the scaled bounds
        int width = (int) (bitmap.getWidth() * finalRatio) + imageView.getPaddingLeft() + imageView.getPaddingRight();
        // Example: original 500x300 with 10px padding each side and a 240x100 bitmap gives ratios
        // 2 and 3, so 2 is used and the view becomes 500x200.
        int height = (int) (bitmap.getHeight() * finalRatio);

        // Replaces any earlier layout params, margins and rules included, and assumes the parent
        // is a RelativeLayout.
        RelativeLayout.LayoutParams finalLayoutParams = new RelativeLayout.LayoutParams(width, height);
        finalLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        imageView.setLayoutParams(finalLayoutParams);

        imageView.invalidate();
    }

}
