/*
 * Runs the deletes in doInBackground and reports one combined result to the listener on the main
 * thread.
 */
package com.telnoria.happy_asmara_full_album;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. A path whose file is already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface TaskResultListener {
        void onResult(boolean success);
    }

    private final TaskResultListener listener;

    public FileDeleteTask(TaskResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true and turns false only when an existing file fails to delete. Every path is
        // still tried, so ["a", "", "gone"] yields true once a is removed.
        boolean success = true;
        for (String path : paths) {
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists() && !file.delete()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null listener the task runs without reporting its result.
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
