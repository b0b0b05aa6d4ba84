package com.lorralio.najwakaram;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files and registers the map it holds
 * with AudioCacheService.putCacheMap under that name, then broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR. Every broadcast carries FILENAME and, when the request
 * had it, MERGE_AND_DELETE, which the cache service uses to merge the map into its own and delete
 * the file.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename=intent.getStringExtra("com.lorralio.najwakaram.extra.FILENAME");
        if(!getFileStreamPath(filename).exists())
        {
            sendResult("com.lorralio.najwakaram.AudioCacheLoader.broadcast.FILE_NOT_FOUND",intent);
            return;
        }
        try
        {
            AudioCacheService.putCacheMap(filename,AudioCacheMap.readFile(this,filename));
            sendResult("com.lorralio.najwakaram.AudioCacheLoader.broadcast.LOADED",intent);
        }
        catch(IOException e)
        {
            sendResult("com.lorralio.najwakaram.AudioCacheLoader.broadcast.ERROR",intent);
        }
    }

    private void sendResult(String action,Intent request)
    {
        Intent intent=new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorralio.najwakaram.extra.FILENAME",request.getStringExtra("com.lorralio.najwakaram.extra.FILENAME"));
        intent.putExtra("com.lorralio.najwakaram.extra.MERGE_AND_DELETE",request.getBooleanExtra("com.lorralio.najwakaram.extra.MERGE_AND_DELETE",false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
