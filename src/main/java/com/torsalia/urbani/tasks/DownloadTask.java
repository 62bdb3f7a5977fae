/*
 * Downloads a RealmFileEntry's server file into app storage while a progress view is shown, then
 * records the local URI and opens the file. The constructors append the access token to the
 * entry's URL and keep the views to toggle. onPreExecute shows progress, doInBackground streams
 * the body and publishes percentages, and onPostExecute stores the URI through the realm helper
 * and restores the views. Failures are reported as events: UpdateForbiddenLink for HTTP 403 goes
 * to EventBus.getDefault(), and DownloadErrorResponse for other statuses and exceptions goes to
 * Application.getEventBus(). responseCode is set in the background and read in onPostExecute.
 */
package com.torsalia.urbani.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.UpdateForbiddenLink;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.realm.RealmFileEntry;
import com.torsalia.urbani.utils.FileUtils;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.bus.DownloadErrorResponse;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask extends AsyncTask<Void, Integer, File>
{
    private Context context;
    private String serverFileUrl = null;
    private String fileName = null;
    private FrameLayout progressView;
    private RealmFileEntry realmFileEntry;
    /**
     * When false, a 403 leaves the progress view visible after onPostExecute, so a subscriber to
     * UpdateForbiddenLink can take over; when true, progress is hidden as for any other result.
     */
    private boolean ignoreForbiddenLink = false;
    private View selectedIcon;
    /**
     * Stays 0 when no request is made, for example when the URL or the file name is empty.
     */
    private int responseCode;

    /**
     * The token is joined with "&", so it extends a query string the stored URL already has. With
     * a null entry, both the URL and the file name stay null and doInBackground does nothing.
     */
    public DownloadTask(Context context, RealmFileEntry realmFileEntry, String token,
                        View progressView)
    {
        this.context = context;
        this.progressView = (FrameLayout) progressView;

        if (realmFileEntry != null)
        {
            serverFileUrl = realmFileEntry.getServerFileUrl();
            if (!TextUtils.isEmpty(serverFileUrl))
            {
                serverFileUrl = serverFileUrl + "&token=" + token;
            }
            fileName = realmFileEntry.getFileName();
            this.realmFileEntry = realmFileEntry;
        }
    }

    /**
     * Same as the first constructor, but it also hides selectedIcon while the download runs and
     * shows it again when the download is done.
     */
    public DownloadTask(Context context, RealmFileEntry realmFileEntry,String token,
                        View progressView, View selectedIcon)
    {
        this.context = context;
        this.progressView = (FrameLayout) progressView;
        this.selectedIcon = selectedIcon;

        if (realmFileEntry != null)
        {
            serverFileUrl = realmFileEntry.getServerFileUrl();
            if (!TextUtils.isEmpty(serverFileUrl))
            {
                serverFileUrl = serverFileUrl + "&token=" + token;
            }
            fileName = realmFileEntry.getFileName();
            this.realmFileEntry = realmFileEntry;
        }
    }

    /**
     * Same as the first constructor, with the 403 behaviour set by ignoreForbiddenLink.
     */
    public DownloadTask(Context context, RealmFileEntry realmFileEntry,String token,
                        View progressView, boolean ignoreForbiddenLink)
    {
        this.context = context;
        this.ignoreForbiddenLink = ignoreForbiddenLink;
        this.progressView = (FrameLayout) progressView;

        if (realmFileEntry != null)
        {
            serverFileUrl = realmFileEntry.getServerFileUrl();
            if (!TextUtils.isEmpty(serverFileUrl))
            {
                serverFileUrl = serverFileUrl + "&token=" + token;
            }
            fileName = realmFileEntry.getFileName();
            this.realmFileEntry = realmFileEntry;
        }
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if(selectedIcon != null){
            selectedIcon.setVisibility(View.GONE);
        }
        // The constructors cast progressView to FrameLayout; its first child is tinted here before
        // the view is shown.
        ViewUtils.setPrimaryColor(progressView.getChildAt(0));
        progressView.setVisibility(View.VISIBLE);
        // the URL carries the access token, so only the file name is logged
        Logger.d("DownloadTask fileName = " + fileName);
    }

    @Override
    protected File doInBackground(Void... params)
    {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        File file = null;
        try
        {
            // With no URL or file name the method returns null without posting an error, so
            // onPostExecute only restores the views.
            if (!TextUtils.isEmpty(serverFileUrl) && !TextUtils.isEmpty(fileName))
            {
                connection = (HttpURLConnection) new URL(serverFileUrl).openConnection();
                connection.connect();

                responseCode = connection.getResponseCode();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();
                    file = new File(context.getFilesDir(), fileName);
                    // Marks the downloaded file for deletion when the VM exits.
                    file.deleteOnExit();

                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(file);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    // Progress is a percentage of the reported length. With fileLength 8192 and
                    // 2048 bytes read, it is 2048*100/8192 = 25. total is a long, so the
                    // multiplication does not overflow for large files.
                    while ((count = input.read(data)) != -1)
                    {
                        // allow canceling
                        if (isCancelled())
                        {
                            input.close();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                        {
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(data, 0, count);
                    }
                }
                else
                {
                    // A 403 posts UpdateForbiddenLink with the entry and the flag instead of an
                    // error response; file stays null.
                    if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
                    {
                        Logger.e("Server returned HTTP " + connection.getResponseCode() +
                                " " + connection.getResponseMessage());
                        EventBus.getDefault().post(
                                new UpdateForbiddenLink(realmFileEntry, ignoreForbiddenLink));

                    }
                    else
                    {
                        // Other statuses are wrapped in an ErrorResponse holding the server's
                        // reason phrase and are posted with the real status code.
                        ErrorResponse errorResponse = new ErrorResponse();
                        errorResponse.error = new ErrorResponse.Error(connection.getResponseMessage());

                        Logger.e("DownloadTask statusCode = %s, error = %s", connection.getResponseCode(), errorResponse.error.message);

                        Application.getEventBus().post(new DownloadErrorResponse(connection.getResponseCode(), errorResponse));
                    }

                }
            }
        }
        catch (MalformedURLException e)
        {
            // A malformed URL is reported as a 400 with the unsupported_URL string.
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.error = new ErrorResponse.Error(context.getString(R.string.unsupported_URL));

            Logger.d("DownloadTask error = %s", errorResponse.error.message);

            Application.getEventBus().post(new DownloadErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, errorResponse));

            Logger.e(e);
        }
        catch (Exception e)
        {
            // Any other failure, including an I/O error during the copy, clears file so
            // onPostExecute neither records nor opens a partial download. It is reported as a 400
            // with the exception's message.
            file = null;
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.error = new ErrorResponse.Error(e.getLocalizedMessage());

            Logger.d("DownloadTask error = %s", errorResponse.error.message);

            Application.getEventBus().post(new DownloadErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, errorResponse));

            Logger.e(e);
        }
        finally
        {
            try
            {
                // Streams are closed before disconnecting; a close failure is logged and does not
                // change the returned file.
                if (output != null)
                {
                    output.close();
                }
                if (input != null)
                {
                    input.close();
                }
            }
            catch (IOException ignored)
            {
                Logger.e(ignored);
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return file;
    }

    @Override
    protected void onPostExecute(File file)
    {
        super.onPostExecute(file);
        Logger.d("DownloadTask fileUri = " + file);
        try
        {
            if (file != null)
            {
                Application.getRealmHelper().updateVisitFileLocalUrl(realmFileEntry, Uri.fromFile(file).toString());

                Logger.d("DownloadTask realmFileEntry.getLocalFileUrl() = " + realmFileEntry.getLocalFileUrl());
                FileUtils.openFile(context, file);
            }
        }
        catch (Exception e)
        {
            Logger.e(e);
        }
        finally
        {
            // Progress is hidden and the icon shown again for every outcome except a 403 without
            // ignoreForbiddenLink.
            if(responseCode != HttpURLConnection.HTTP_FORBIDDEN || ignoreForbiddenLink){
                progressView.setVisibility(View.GONE);
                if(selectedIcon != null){
                    selectedIcon.setVisibility(View.VISIBLE);
                }
            }
            // Runs on every path, so getRealmFileEntry returns null once the task has finished.
            realmFileEntry = null;
        }
    }

    public RealmFileEntry getRealmFileEntry()
    {
        return realmFileEntry;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        // Both cancel callbacks hide progress. hideProgress leaves selectedIcon hidden rather than
        // showing it again.
        hideProgress();
    }

    @Override
    protected void onCancelled(File file)
    {
        super.onCancelled(file);
        hideProgress();
    }

    public void hideProgress()
    {
        if (progressView != null)
        {
            progressView.setVisibility(View.GONE);
            if(selectedIcon != null){
                selectedIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Completion is judged by the progress view's visibility, so this stays false after a 403
     * handled without ignoreForbiddenLink and turns true after cancellation.
     */
    public boolean isDownloadFinished(){
        return progressView.getVisibility() == View.GONE;
    }
}
