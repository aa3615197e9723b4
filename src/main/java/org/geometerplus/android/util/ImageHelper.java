/*
 * Loads an image by URI into an ImageView through the shared ImageLoader. It caches the image in
 * memory and on disk, subsamples it by powers of two, and fades it in. The ImageLoader singleton
 * must already be initialised elsewhere.
 */
package org.geometerplus.android.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ImageHelper
{

    public static void setShowImage(Context context, String imgName, ImageView iv)
    {
        // Fade-in duration taken from the system's long animation time
        int IMAGE_FADE_IN_TIME = context.getResources()
                .getInteger(android.R.integer.config_longAnimTime);

        // Fades in only images fetched from the network, not those served from the disk or memory
        // cache.
        BitmapDisplayer bdon = new FadeInBitmapDisplayer(IMAGE_FADE_IN_TIME, true, false, false);
        DisplayImageOptions imgAvatarOption = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).displayer(bdon).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
        ImageLoader.getInstance().displayImage(imgName, iv, imgAvatarOption);
    }
}
