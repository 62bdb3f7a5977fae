/*
 * Scales down a photo that is wider than a size limit and writes it as JPEG to the external cache,
 * returning the new path. The original path is returned when no scaling is needed, when the file
 * cannot be decoded, or when the cache or the output file is unavailable.
 */
package com.torsalia.urbani.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*
    Resize photo down and save it to cache folder
 */

public class ShrinkPhotoTask extends AsyncTask<Void, Void, String>
{
    private final String photoPath;

    public ShrinkPhotoTask(String photoPath)
    {
        this.photoPath = photoPath;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        // check whether the photo need to be shrink
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath);

        if (bitmap != null)
        {
            // Landscape or square photos (width >= height) are limited to 640 pixels wide,
            // portrait ones to 480.
            int maxWidth = 0;

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // range of aspect ration is taken to define the optimal size
            if (w / (float) h >= 1.0f)
            {
                maxWidth = 640;
            }
            else
            {
                maxWidth = 480;
            }

            int targetWidth = 0;
            int targetHeight = 0;
            // Height scales by the same factor, which keeps the aspect ratio: 1920x1080 gives a
            // factor of 640/1920 and a 640x360 result. A photo at or below the limit keeps both
            // targets at 0 and is returned unchanged.
            if (w > maxWidth)
            {
                // scale photo down to the optimal size
                float scaleFactor = (float) maxWidth / w;
                targetWidth = (int) (w * scaleFactor);
                targetHeight = (int) (h * scaleFactor);
            }
            if (targetWidth > 0 && targetHeight > 0 && (targetWidth != w || targetHeight != h))
            {
                Bitmap compressed = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight,
                        true);

                Context context = Application.getContext();
                File origPhoto = new File(photoPath);

                File dir = context.getExternalCacheDir();
                if (dir == null)
                {
                    // external storage is unavailable, keep the original photo
                    return photoPath;
                }
                dir.mkdirs();

                // The copy keeps the original file name, so shrinking the same photo again
                // overwrites the earlier cached copy.
                File photo = new File(dir, origPhoto.getName());
                FileOutputStream out = null;
                try
                {
                    out = new FileOutputStream(photo);
                }
                catch (FileNotFoundException e1)
                {
                    Logger.w(e1);
                    return photoPath;
                }
                if (out != null)
                {
                    // The smaller size comes from the new dimensions; quality 100 keeps added JPEG
                    // loss to a minimum.
                    compressed.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    try
                    {
                        // A close failure is only logged, and the new path is still returned.
                        out.close();
                    }
                    catch (IOException e)
                    {
                        Logger.w(e);
                    }
                }

                return photo.getAbsolutePath();
            }
        }

        return photoPath;
    }
}
