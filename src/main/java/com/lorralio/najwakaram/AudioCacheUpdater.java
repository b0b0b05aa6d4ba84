package com.lorralio.najwakaram;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the cache service's current one.
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the file named AUDIO_CACHE_FILENAME: in the
 * map registered under that name when there is one, else in the map read from the file, or a new
 * map when there is no file yet. The map is then written to the file and SAVED is broadcast with
 * the request's extras, so AUTOPLAY and AUTOPLAY_INTENT come back to the service. A failed read
 * or write broadcasts ERROR. It is started with startForegroundService, so it runs in the
 * foreground while it works.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId)
    {
        AudioCacheSaver.startInForeground(this,R.id.audio_cache_update_notification);
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(!"com.lorralio.najwakaram.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String filename=intent.getStringExtra("com.lorralio.najwakaram.extra.AUDIO_CACHE_FILENAME");
        String key=intent.getStringExtra("com.lorralio.najwakaram.extra.KEY");
        String path=intent.getStringExtra("com.lorralio.najwakaram.extra.PATH");
        String action="com.lorralio.najwakaram.AudioCacheUpdater.broadcast.SAVED";
        try
        {
            AudioCacheMap map=AudioCacheService.getCacheMap(filename);
            if(map==null)
            {
                map=(getFileStreamPath(filename).exists()?AudioCacheMap.readFile(this,filename):new AudioCacheMap(null));
            }
            map.setPath(key,path);
            map.setFlag(key,true);
            map.setStatus(key,CacheItem.Status.DOWNLOADED);
            map.writeFile(this,filename);
        }
        catch(IOException e)
        {
            action="com.lorralio.najwakaram.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result=new Intent();
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
