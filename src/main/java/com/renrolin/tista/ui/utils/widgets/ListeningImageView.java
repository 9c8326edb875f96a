/*
 * Image view that receives callbacks from AsyncImageDownloader and shows a placeholder, the loaded
 * bitmap or an error image. onSetTag stores the image URL as the view's tag, and each load
 * callback acts only when its URL equals that tag, so a result for an earlier request is dropped
 * once the view has been given a new URL. Loads not served from cache show the default image when
 * they start and fade the bitmap in over 300 ms.
 */
package com.renrolin.tista.ui.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.renrolin.tista.utils.AsyncImageDownloader;

public class ListeningImageView extends ImageView implements AsyncImageDownloader.ImageLoaderListener {

    private int mDefaultImageResource = android.R.drawable.ic_menu_gallery;
    private int mErrorImageResource = android.R.drawable.ic_menu_gallery;

    public ListeningImageView(Context context) {
        super(context);
    }

    public ListeningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final Drawable d = getDrawable();
        // A frame animation set as the drawable is started here, once the view is attached.
        if (d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).start();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any running fade is cancelled whenever the window's visibility changes.
        clearAnimation();
    }

    /** ImageLoaderListener interface implementation **/
    @Override
    public void onSetTag(String tag) {
        this.setTag(tag);
    }

    @Override
    public void onImageLoadStarted(String imageUrl, boolean fromCache) {
        String tag = (String) this.getTag();
        if (tag != null && tag.equals(imageUrl)) {
            if (!fromCache) {
                this.setImageResource(mDefaultImageResource);
            }
        }
    }

    @Override
    public void onImageLoadFinished(Bitmap bitmap, String imageUrl, boolean fromCache) {
        String tag = (String) this.getTag();
        if (tag != null && tag.equals(imageUrl)) {
            this.setImageBitmap(bitmap);
            if (!fromCache) {
                AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                anim.setDuration(300);
                startAnimation(anim);
            }
        }
    }

    @Override
    public void onImageLoadError(String imageUrl, boolean fromCache) {
        String tag = (String) this.getTag();
        if (tag != null && tag.equals(imageUrl)) {
            // Errors fade in even when the result came from cache.
            this.setImageResource(mErrorImageResource);
            AlphaAnimation anim = new AlphaAnimation(0f, 1f);
            anim.setDuration(300);
            startAnimation(anim);
        }
    }

    public void setDefaultImageResource(int resourceId) {
        mDefaultImageResource = resourceId;
    }

    public void setErrorImageResource(int resourceId) {
        mErrorImageResource = resourceId;
    }
}
