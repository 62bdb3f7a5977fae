package com.torsalia.urbani.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.model.json.UserData;
import com.torsalia.urbani.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UnpackPhotoTask extends AsyncTask<Void, Void, String>
{
    private final String rawPhoto;

    public UnpackPhotoTask(UserData data)
    {
        this.rawPhoto = data.getRawPhoto();
    }

    @Override
    protected String doInBackground(Void... params)
    {
        if (!TextUtils.isEmpty(rawPhoto))
        {
            // The first decode is outside the try, so input that is not valid Base64 throws out of
            // doInBackground.
            byte[] imageBytes = Base64.decode(rawPhoto, Base64.DEFAULT);
            // If the second decode throws, imageBytes keeps the result of the first, so photos
            // encoded only once still work.
            try
            {
                // the payload may be Base64-encoded twice
                imageBytes = Base64.decode(new String(imageBytes), Base64.DEFAULT);
            }
            catch (Exception e)
            {
                Logger.d(e);
            }

            File cacheDir = Application.getContext().getExternalCacheDir();
            if (cacheDir != null)
            {
                cacheDir.mkdirs();
                // Named by the current time in milliseconds, so each run writes a new file rather
                // than replacing an earlier avatar.
                File avatarFile = new File(cacheDir, Long.toString(System.currentTimeMillis()));

                OutputStream os = null;
                try
                {
                    os = new BufferedOutputStream(new FileOutputStream(avatarFile));
                }
                catch (FileNotFoundException e)
                {
                    Logger.d(e);
                    return null;
                }
                try
                {
                    os.write(imageBytes);
                    os.flush();
                }
                catch (IOException e)
                {
                    Logger.d(e);
                    // The stream is closed through closeFile on both the failure and the success
                    // path; closeFile only logs a close error.
                    closeFile(os);
                    return null;
                }

                closeFile(os);
                return "file://" + avatarFile.getAbsolutePath();
            }
        }

        return null;
    }

    private void closeFile(OutputStream os)
    {
        try
        {
            os.close();
        }
        catch (IOException e)
        {
            Logger.w(e);
        }
    }
}
