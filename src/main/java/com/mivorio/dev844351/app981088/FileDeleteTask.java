package com.mivorio.dev844351.app981088;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread. A file that is gone
 * already counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> implements CancellableTask {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.callback != null)
            this.callback.onComplete(success);
    }
}
