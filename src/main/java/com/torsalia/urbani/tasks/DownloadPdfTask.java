/*
 * Runs the download in doInBackground and reports failure only through the returned String. After
 * a null result, the caller reads the saved file under the same resource name.
 */
package com.torsalia.urbani.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads fileLink into private app storage under the name from R.string.visit_summury_pdf_name.
 * Returns the server's response message on a non-200 status, an error message after a logged
 * IOException (the partial file is removed), and null on success.
 */
public class DownloadPdfTask extends AsyncTask<Void, Void, String>
{
    String fileLink;
    private Context context;

    public DownloadPdfTask(Context context, String fileLink)
    {
        this.fileLink = fileLink;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        FileOutputStream fos = null;
        HttpURLConnection c = null;
        try
        {
            // The output file is opened before connecting, so it already exists, empty, when the
            // status check runs; MODE_PRIVATE truncates any earlier download of the same name.
            fos = context.openFileOutput(context.getString(R.string.visit_summury_pdf_name), Context.MODE_PRIVATE);

            c = (HttpURLConnection) new URL(fileLink).openConnection();
            // Caches are turned off so each run fetches the current file from the server.
            c.setUseCaches(false);
            c.connect();
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                context.deleteFile(context.getString(R.string.visit_summury_pdf_name));
                return c.getResponseMessage();
            }

            InputStream inputStream = c.getInputStream();
            try
            {
                byte[] buffer = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read returns no more bytes; the inner finally closes
                // the input stream even if a write fails.
                while ((len = inputStream.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, len);
                }
            }
            finally
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
        }
        catch (IOException e)
        {
            Logger.e(e);
            context.deleteFile(context.getString(R.string.visit_summury_pdf_name));
            return context.getString(R.string.unknown_error);
        }
        finally
        {
            // The connection is released and the file flushed and closed on every path, including
            // the early returns; a close failure is only logged and does not change the returned
            // value.
            if (c != null)
            {
                c.disconnect();
            }
            if (fos != null)
            {
                try
                {
                    fos.flush();
                    fos.close();
                }
                catch (IOException e)
                {
                    Logger.e(e);
                }
            }
        }

        return null;
    }

}
