/*
 * Both constructors feed one flow: doInBackground runs the PUT on a worker thread and leaves its
 * outcome in the status code and the error field. onPostExecute then reads both on the main
 * thread. The short constructor leaves the fragment null, so its uploads are reported on the event
 * bus. The longer one carries the entry, view and file name that are handed back to the fragment.
 */
package com.torsalia.urbani.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitSummaryFragment;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.UploadUrlResponse;
import com.torsalia.urbani.model.realm.RealmFileEntry;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.web.bus.UploadResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a file body with PUT to the URL of an UploadUrlResponse, with the file's MIME type as
 * Content-Type (application/octet-stream when unknown). A file stream is sent with its length,
 * any other stream in chunks. The stream is closed at the end. Any 2xx answer is success.
 * The result goes to VisitSummaryFragment.finishUploadingFile when a fragment is given, otherwise
 * an UploadResponse is posted on the application event bus. A cancelled task reports nothing.
 */
public class UploadTask extends AsyncTask<Void, Void, Integer>
{
    private static final int BUFFER_SIZE = 8192;

    private final InputStream inputStream;
    private final UploadUrlResponse uploadUrlResponse;
    private final String mimeType;
    /**
     * These four fields are only set by the longer constructor and are passed back unchanged;
     * fileName also labels the log line and prefixes the error message.
     */
    private RealmFileEntry realmFileEntry;
    private VisitSummaryFragment visitSummaryFragment;
    private View fileView;
    private String fileName;
    /**
     * Written on the worker thread and read in onPostExecute. It is set both when no answer came
     * and when a non-2xx answer came, so its being null means success.
     */
    private IOException error;

    public UploadTask(InputStream inputStream, UploadUrlResponse uploadUrlResponse, String mimeType)
    {
        this.inputStream = inputStream;
        this.uploadUrlResponse = uploadUrlResponse;
        this.mimeType = mimeType;
    }

    public UploadTask(InputStream inputStream, UploadUrlResponse uploadUrlResponse, String mimeType,
                      RealmFileEntry realmFileEntry, VisitSummaryFragment visitSummaryFragment, View fileView,
                      String fileName)
    {
        this(inputStream, uploadUrlResponse, mimeType);
        this.realmFileEntry = realmFileEntry;
        this.visitSummaryFragment = visitSummaryFragment;
        this.fileView = fileView;
        this.fileName = fileName;
    }

    /**
     * Returns the HTTP status, or 0 when no answer came; error then holds the cause.
     */
    @Override
    protected Integer doInBackground(Void... params)
    {
        HttpURLConnection connection = null;
        try
        {
            // A missing response or an empty URL is raised as an IOException, so it goes through
            // the same catch path as a network failure and yields status 0 with the
            // unsupported_URL message.
            String url = uploadUrlResponse != null ? uploadUrlResponse.getUrl() : null;
            if (TextUtils.isEmpty(url))
            {
                throw new IOException(Application.getContext().getString(R.string.unsupported_URL));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType);
            if (inputStream instanceof FileInputStream)
            {
                FileInputStream fileInputStream = (FileInputStream) inputStream;
                // The length is the channel size minus its current position, so a stream already
                // partly read sends only the rest. For example, a 10000-byte file read up to 2000
                // declares 8000 bytes.
                connection.setFixedLengthStreamingMode(fileInputStream.getChannel().size() - fileInputStream.getChannel().position());
            }
            else
            {
                // A chunk length of 0 lets HttpURLConnection choose its default chunk size.
                connection.setChunkedStreamingMode(0);
            }

            OutputStream output = connection.getOutputStream();
            try
            {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = inputStream.read(buffer)) != -1)
                {
                    // Checked after each read, before writing. A cancelled upload returns 0 with
                    // error still null, while the finally block below still closes the stream and
                    // the connection.
                    if (isCancelled())
                    {
                        return 0;
                    }
                    output.write(buffer, 0, count);
                }
            }
            finally
            {
                // Closing the output ends the request body; getResponseCode below waits for the
                // answer to it.
                output.close();
            }

            int statusCode = connection.getResponseCode();
            Logger.d("UploadTask %s statusCode = %s", fileName, statusCode);
            // Integer division keeps the hundreds digit: 204 gives 2 and counts as success, while
            // 403 gives 4 and 302 gives 3, which count as errors. The code itself is still
            // returned.
            if (statusCode / 100 != 2)
            {
                // With an empty reason phrase, a 403 answer becomes the message "HTTP 403".
                error = new IOException(TextUtils.isEmpty(connection.getResponseMessage())
                        ? "HTTP " + statusCode : connection.getResponseMessage());
            }
            return statusCode;
        }
        catch (IOException e)
        {
            Logger.w(e);
            error = e;
            return 0;
        }
        finally
        {
            try
            {
                // The task closes the stream it was given on every path, including an invalid URL
                // and cancellation.
                inputStream.close();
            }
            catch (IOException e)
            {
                Logger.w(e);
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer statusCode)
    {
        String errorMessage = null;
        if (error != null)
        {
            // An exception without a message is shown as the generic unknown_error text.
            errorMessage = TextUtils.isEmpty(error.getMessage())
                    ? Application.getContext().getString(R.string.unknown_error) : error.getMessage();
        }

        if (visitSummaryFragment != null)
        {
            // On an IO failure the fragment gets the upload key, or null without a response, and a
            // message such as "scan.pdf: HTTP 403". On success the message is null.
            visitSummaryFragment.finishUploadingFile(uploadUrlResponse != null ? uploadUrlResponse.getKey() : null, realmFileEntry,
                    errorMessage == null || TextUtils.isEmpty(fileName) ? errorMessage : fileName + ": " + errorMessage,
                    fileView);
        }
        else
        {
            // The bus event carries the status code (0 when no answer came), the wrapped message
            // and the raw exception. On success both error fields are null.
            Application.getEventBus().post(new UploadResponse(statusCode, uploadUrlResponse,
                    errorMessage == null ? null : ErrorResponse.getMessageError(errorMessage), error));
        }
    }
}
