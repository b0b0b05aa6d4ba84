package com.lorralio.najwakaram;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the callback, on the main
 * thread, whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback=callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success=true;
        for(String path:paths)
        {
            if(!(new File(path)).delete())
            {
                success=false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onResult(success);
    }
}
