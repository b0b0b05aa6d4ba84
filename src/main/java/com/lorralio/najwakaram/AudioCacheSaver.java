package com.lorralio.najwakaram;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to the app's file
 * of that name, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 * It is started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId)
    {
        startInForeground(this,R.id.audio_cache_file_notification);
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Puts the service in the foreground with the saving notification under id; AudioCacheUpdater
     * uses it too.
     */
    static void startInForeground(Service service,int id)
    {
        // The channel is the one AudioCacheService creates.
        service.startForeground(id,new NotificationCompat.Builder(service,"audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename=intent.getStringExtra("com.lorralio.najwakaram.extra.FILENAME");
        AudioCacheMap map=AudioCacheService.getCacheMap(filename);
        String action="com.lorralio.najwakaram.AudioCacheSaver.broadcast.ERROR";
        if(map!=null)
        {
            try
            {
                map.writeFile(this,filename);
                action="com.lorralio.najwakaram.AudioCacheSaver.broadcast.SAVED";
            }
            catch(IOException e)
            {
            }
        }
        Intent result=new Intent();
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lorralio.najwakaram.extra.FILENAME",filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
