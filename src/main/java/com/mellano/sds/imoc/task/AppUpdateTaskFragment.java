/*
 * Downloads a file from a given URL on a background thread into imoc.apk at the root of external
 * storage, then reports the outcome to the host activity as a Bundle. The fragment is retained, so
 * the download survives activity recreation. isDownloading stays true from startDownload until
 * onPostExecute clears the task, and no cancel method is offered. The Bundle always carries
 * DOWNLOAD_APP_TASK_RESULT, plus either the storage directory path or the error message.
 */
package com.mellano.sds.imoc.task;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdateTaskFragment extends Fragment {

    public interface DownloadListener {
        void onDownloadFinished(Bundle result);
    }

    public enum DownloadResult {
        SUCCESS, FAILED
    }

    private static final String TAG = "imoc.AppUpdateTaskFragment";

    private DownloadTask downloadTask;
    private DownloadListener listener;

    public static AppUpdateTaskFragment newInstance() {
        return new AppUpdateTaskFragment();
    }

    public void startDownload(String url) {
        // A new task each time, because an AsyncTask can be executed only once.
        downloadTask = new DownloadTask(url);
        downloadTask.execute();
    }

    public boolean isDownloading() {
        return this.downloadTask != null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (DownloadListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    class DownloadTask extends AsyncTask <Void, Void, Bundle> {

        final String url;
        final File storageDir;

        DownloadTask(String url) {
            this.url = url;
            // Resolved on the calling thread when the task is built; the downloaded file is
            // written into this directory.
            this.storageDir = Environment.getExternalStorageDirectory();
        }

        protected Bundle download(Void... params) {

            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection;

            Bundle result = new Bundle();
            try {
                URL urlObj = new URL(url);
                connection = (HttpURLConnection) urlObj.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(true);
                connection.connect();

                File appFile = new File(this.storageDir, "imoc.apk");

                // For an error status, HttpURLConnection throws here, so HTTP errors land in the
                // FAILED branch along with network errors.
                input = connection.getInputStream();
                // Creates or overwrites the file, so each download replaces the previous one at
                // the same path.
                output = new FileOutputStream(appFile);

                byte buffer[] = new byte[1024];

                int length;
                // Copies at most 1024 bytes per read until read returns -1. For example, a
                // 2500-byte body can arrive as 1024, 1024 and 452 bytes.
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }

                result.putSerializable("DOWNLOAD_APP_TASK_RESULT", DownloadResult.SUCCESS);
                // Holds the directory, not the file, so readers must append imoc.apk themselves.
                result.putString("APP_FILE_LOCATION", this.storageDir.getCanonicalPath());

            } catch (Exception e) {
                result.putSerializable("DOWNLOAD_APP_TASK_RESULT", DownloadResult.FAILED);
                // getMessage can be null, in which case the stored message is null too.
                result.putString("DOWNLOAD_APP_ERROR_MESSAGE", e.getMessage());
            } finally {
                // Close errors are swallowed so they cannot change the result already put in the
                // Bundle; output is closed before input.
                try {
                    if (output != null)
                        output.close();
                } catch (Exception e) {}
                try {
                    if (input != null)
                        input.close();
                } catch (Exception e) {}
            }

            return result;
        }

        protected void deliverResult(Bundle result) {

            // Cleared before notifying, so isDownloading already returns false inside
            // onDownloadFinished.
            downloadTask = null;

            if (listener != null) {
                listener.onDownloadFinished(result);
            }
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            return download(params);
        }

        @Override
        protected void onPostExecute(Bundle result) {
            deliverResult(result);
        }
    }
}
