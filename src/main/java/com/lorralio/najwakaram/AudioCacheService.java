/*
 * Keeps an in-memory map of cached audio items for one cache file, drives helper services that
 * load, save, download and update cache files, and reacts to their local broadcasts. A download
 * goes from download(), which marks the item QUEUED, raises the foreground notification and starts
 * the downloader, to FileDownloaderReceiver or AudioCacheUpdaterReceiver, which record the
 * outcome, shrink pendingUris and activeCount, and save and drop the notification once no counted
 * download is left. Loading a file goes through startLoader and the loader's LOADED broadcast,
 * which makes setCacheFile switch to the map for that file. The static cacheMaps registry hands
 * maps to the saver by filename and keeps them across service instances. lastChangeTime and
 * lastSaveTime decide whether a save is needed, and onCreate must run before any broadcast is sent
 * because it creates broadcastManager.
 */
package com.lorralio.najwakaram;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager
{
    /**
     * Registry of cache maps keyed by cache filename, shared by every instance of the service and
     * kept after one is destroyed. It is created on the first putCacheMap, so it is null until
     * then. ConcurrentHashMap accepts no null keys or values, so putCacheMap filters empty names
     * and turns a null map into a removal.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    // this broadcast manager is used for sending internal broadcasts within the application
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Receives the saver's SAVED, CANCELLED and ERROR broadcasts, and is registered in onCreate
     * and unregistered in onDestroy, as are the three receivers below it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in progress, or "" when none. While it is set, startSaver
     * drops a second save of the same name instead of queueing it.
     */
    private String savingFile;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file the loader is reading, or "" when none. startLoader ignores requests for
     * this name until a loader broadcast clears it.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock time of the last status change in the current map, set by statusListener and by
     * merges in the loader receiver.
     */
    private long lastChangeTime;
    /**
     * Wall-clock time at which the saver last reported SAVED for savingFile. Together with
     * lastChangeTime it drives hasChanges.
     */
    private long lastSaveTime;
    /**
     * Downloads counted for the foreground notification. download() adds one per started download
     * and each counted completion, cancellation or error takes one away. The count is clamped at
     * zero, so extra completions cannot push it negative.
     */
    private int activeCount;
    /**
     * URIs whose downloads were started here or reported as DOWNLOADING. It is set back to null
     * instead of being left empty, so every user checks for null first.
     */
    private Set<String> pendingUris;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Cache filename whose map is cacheMap. It is sent with each download request, so the
     * downloader receiver can tell whether a result belongs to this map.
     */
    String currentFile="";
    /**
     * A load to start once the running save ends; each saver receiver branch starts it and then
     * clears it.
     */
    private String queuedFile="";
    /**
     * Optional extra recipient of status changes, called after the STATUS_CHANGE broadcast.
     */
    private CacheManager.StatusListener listener;
    /**
     * Shared by every map this service uses. It turns deletion results reported by a map into
     * DELETED or ERROR broadcasts that carry the uri and path.
     */
    private AudioCacheMap.DeleteListener deleteListener=new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String uri,String path,boolean success)
        {
            if(success)
            {
                sendDeleted(uri,path);
            }
            else
            {
                sendErrorMessage(uri,getString(R.string.unable_to_delete_file,path));
            }
        }
    };
    /**
     * Starting map before onCreate runs. onCreate keeps it unless it is null or
     * AudioCacheMap.EMPTY, and then attaches statusListener, which this initializer does not do.
     */
    AudioCacheMap cacheMap=new AudioCacheMap(deleteListener);

    /**
     * Attached to every map the service switches to, so a status change in any of them marks the
     * cache dirty and is broadcast.
     */
    private CacheManager.StatusListener statusListener = new CacheManager.StatusListener()
    {
        @Override
        public final void onStatusChanged(String uri,CacheItem.Status status)
        {
            // Setting this time is what makes hasChanges true, so the next saveIfChanged writes
            // the map.
            lastChangeTime=System.currentTimeMillis();

            // send broadcasts to indicate the status change
            {
                Intent intent=new Intent();
                intent.setAction("com.lorralio.najwakaram.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status travels as its enum name, so receivers must turn it back with
                // CacheItem.Status.valueOf.
                intent.putExtra("com.lorralio.najwakaram.extra.STATUS",status.name());
                intent.putExtra("com.lorralio.najwakaram.extra.FILE",uri);
                broadcastManager.sendBroadcast(intent);
            }
            // notify the listener
            if(listener!=null)
            {
                listener.onStatusChanged(uri,status);
            }
        }
    };

    /**
     * A null or empty filename makes this do nothing. A null map removes the entry for the name.
     */
    public static void putCacheMap(String filename,AudioCacheMap map)
    {
        if(filename!=null && filename.length()>0)
        {
            if(cacheMaps==null)
            {
                cacheMaps=new ConcurrentHashMap<>();
            }
            if(map!=null)
            {
                cacheMaps.put(filename,map);
            }
            else
            {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if(filename!=null && filename.length()>0 && cacheMaps!=null)
        {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the persisted "notfound_" flag for uri from the "AudioCacheService" preferences. The
     * uri must not be null, an empty uri gives false, and a name never marked gives false.
     */
    static boolean wasNotFound(Context context,String uri)
    {
        if(uri.length()>0)
        {
            SharedPreferences prefs=context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if(prefs!=null)
            {
                return prefs.getBoolean("notfound_"+uri,false);
            }
        }
        return false;
    }

    /**
     * Persists a true "notfound_" flag for uri. apply() writes in the background, so a read
     * straight away from the same preferences still sees the new value in memory. Nothing here
     * ever clears the flag.
     */
    private static void markNotFound(Context context,String uri)
    {
        if(uri!=null && uri.length()>0)
        {
            SharedPreferences prefs=context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if(prefs!=null)
            {
                SharedPreferences.Editor editor=prefs.edit();
                if(editor!=null)
                {
                    editor.putBoolean("notfound_"+uri,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Example: a change at 5000 ms and a last save at 4000 ms give true. A SAVED broadcast at 6000
     * ms moves lastSaveTime past the change, and this gives false until the next status change.
     */
    private boolean hasChanges()
    {
        return (lastChangeTime>lastSaveTime);
    }

    /**
     * Saves cacheMap under currentFile. startSaver drops the request if currentFile is empty or a
     * save of it is already running.
     */
    private void saveIfChanged()
    {
        if(hasChanges())
        {
            startSaver(currentFile,cacheMap);
        }
    }

    /**
     * Built once and then reused, so each later call changes the same builder. The content text
     * and progress set for one download stay until the next call overwrites them. The
     * "audio_cache" channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder==null)
        {
            notificationBuilder=new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a uri that is already in the set changes nothing.
     */
    private void addPending(String uri)
    {
        if(pendingUris==null)
        {
            pendingUris=new android.support.v4.util.ArraySet<String>();
        }
        pendingUris.add(uri);
    }

    /**
     * Only the filename goes to AudioCacheLoader. The result comes back as a LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR broadcast to AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename)
    {
        if(filename!=null && filename.length()>0)
        {
            if(!filename.equals(loadingFile))
            {
                Intent intent=new Intent(this,AudioCacheLoader.class);
                intent.putExtra("com.lorralio.najwakaram.extra.FILENAME",filename);
                // Recorded before the loader starts, so a repeated request for the same name is
                // dropped until a loader broadcast resets loadingFile.
                loadingFile=filename;
                startService(intent);
                // The deferred load is now running, so the saver receiver must not start it again.
                if(filename.equals(queuedFile))
                {
                    queuedFile="";
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved.
     */
    private void startSaver(String cacheFile,AudioCacheMap cache)
    {
        if(cacheFile!=null && cacheFile.length()>0 && cache!=null)
        {
            if(!cacheFile.equals(savingFile))
            {
                // save the cache file to disk
                Intent intent=new Intent(this,AudioCacheSaver.class);
                // The saver intent carries only the filename, so the map is published in the
                // static registry under that name before the saver starts.
                putCacheMap(cacheFile,cache);
                intent.putExtra("com.lorralio.najwakaram.extra.FILENAME",cacheFile);
                savingFile=cacheFile;
                // ContextCompat starts the saver as a foreground service on API 26 and later, and
                // with startService on older versions.
                android.support.v4.content.ContextCompat.startForegroundService(this,intent);
            }
        }
    }

    /**
     * Each send helper below builds a local broadcast with CATEGORY_DEFAULT, so only receivers
     * registered through broadcastManager in this process get it.
     */
    final void sendLoaded(String filename)
    {
        Intent intent=new Intent();
        intent.setAction("com.lorralio.najwakaram.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorralio.najwakaram.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename)
    {
        Intent intent=new Intent();
        intent.setAction("com.lorralio.najwakaram.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorralio.najwakaram.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message. The FILE extra is an empty string, not left out, so receivers
     * reading it get "" and not null.
     */
    final void sendError()
    {
        Intent intent=new Intent();
        intent.setAction("com.lorralio.najwakaram.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorralio.najwakaram.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one uri, with a readable message, used by the delete paths.
     */
    final void sendErrorMessage(String uri,String error)
    {
        Intent intent=new Intent();
        intent.setAction("com.lorralio.najwakaram.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorralio.najwakaram.extra.ERROR_MESSAGE",error);
        intent.putExtra("com.lorralio.najwakaram.extra.FILE",uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String uri,String path)
    {
        Intent intent=new Intent();
        intent.setAction("com.lorralio.najwakaram.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorralio.najwakaram.extra.FROM_URI",uri);
        intent.putExtra("com.lorralio.najwakaram.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String uri,String path)
    {
        Intent intent=new Intent();
        intent.setAction("com.lorralio.najwakaram.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorralio.najwakaram.extra.FROM_URI",uri);
        intent.putExtra("com.lorralio.najwakaram.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Accepts a null uri, and gives false before any uri was added or after the set was emptied
     * and set back to null.
     */
    final boolean isPending(String uri)
    {
        return (pendingUris!=null && uri!=null && pendingUris.contains(uri));
    }

    /**
     * Saves the current map under any name, which may differ from currentFile. The map is then
     * also published in the registry under that name.
     */
    final void saveCache(String filename)
    {
        startSaver(filename,cacheMap);
    }

    /**
     * Switches the service to the map for filename. If none is registered yet, a fresh empty map
     * is created, registered and handed to the loader, and the previous map is replaced, not
     * merged. If one is registered, it gets this service's listeners and becomes current.
     */
    final void setCacheFile(String filename,boolean reload)
    {
        // check if the cache for the requested file has been stored in a previous invocation
        AudioCacheMap map=getCacheMap(filename);
        if(map==null)
        {
            // create a new cache map for this file
            cacheMap=new AudioCacheMap(deleteListener);
            cacheMap.statusListener=statusListener;
            // save the reference to the new map to be reused later
            putCacheMap(filename,cacheMap);
            // start loading the new file to memory
            startLoader(filename);
        }
        else
        {
            map.deleteListener=deleteListener;
            map.statusListener=statusListener;
            // When reload is set, in-memory changes are carried into the stored map. The identity
            // check stops a map from being merged into itself when the loader's LOADED broadcast
            // finds the map registered by the branch above.
            if(reload && cacheMap!=null && (map!=cacheMap))
            {
                // merge information from the current map into the stored one
                map.mergeFrom(cacheMap);
            }
            // the map for this file has been retrieved from a previous invocation, use it from now on
            cacheMap=map;
        }
        // overwrite with the new file
        currentFile=filename;
    }

    /**
     * Each accessor and setter below uses the current map. After onDestroy has nulled cacheMap,
     * the accessors give empty defaults and the setters do nothing.
     */
    public final CacheItem getCacheItem(String key)
    {
        return (cacheMap!=null?cacheMap.getItem(key):CacheItem.empty());
    }

    public final boolean hasItem(String key)
    {
        return (cacheMap!=null?cacheMap.contains(key):false);
    }

    public final boolean isStored(String key)
    {
        return (cacheMap!=null?cacheMap.isStored(key):false);
    }

    public final String getFilePath(String key)
    {
        return (cacheMap!=null?cacheMap.getPath(key):"");
    }

    public final void setFlag(String key,boolean flag)
    {
        if(cacheMap!=null)
        {
            cacheMap.setFlag(key,flag);
        }
    }

    public final void setStatus(String key,CacheItem.Status status)
    {
        if(cacheMap!=null)
        {
            cacheMap.setStatus(key,status);
        }
    }

    public final void setProgress(String key,int progress)
    {
        if(cacheMap!=null)
        {
            cacheMap.setProgress(key,progress);
        }
    }

    public final void setPlaybackPosition(String key,int position)
    {
        if(cacheMap!=null)
        {
            cacheMap.setPlaybackPosition(key,position);
        }
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadUri(String uri)
    {
        return download(uri,false,false,null);
    }

    /**
     * Returns true when the uri is already pending, already cached with its file present, or a
     * download was started. Returns false with no cache map, an empty uri, or no network.
     * activeCount counts the downloads started; the notification is removed only when it drops
     * back to zero.
     */
    public final boolean download(String uri,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent)
    {
        // An already pending uri is reported as success before any other check, even if cacheMap
        // is null, so no second download is started.
        if(isPending(uri))
        {
            return true;
        }

        // With a null map, a null or empty uri, or no network, nothing is started and the method
        // returns false.
        if(cacheMap!=null && uri!=null && uri.length()>0)
        {
            // With overwrite set, this shortcut is skipped and a stored item is downloaded again.
            if(!overwrite && cacheMap.isStored(uri))
            {
                // check if the file exists on the filesystem
                String path=cacheMap.getPath(uri);
                // A stored entry whose file has gone from disk falls through and is downloaded
                // again.
                if((new File(path)).exists())
                {
                    // The file exists in the cache already
                    cacheMap.setStatus(uri,CacheItem.Status.NONE);
                    Intent intent=new Intent();
                    intent.setAction("com.lorralio.najwakaram.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorralio.najwakaram.extra.FROM_URI",uri);
                    intent.putExtra("com.lorralio.najwakaram.extra.TO_PATH",path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // The item is marked QUEUED only if the network is available, so no item is left
            // queued when no download can start.
            if(NetworkUtils.isAvailable())
            {
                // show the downloading notification, although this could be a future download that might take long to start
                {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Each increment here is matched by one decrement in a downloader or updater
                    // receiver, and the notification is removed only when the count reaches zero.
                    activeCount++;
                    // Calling startForeground again with the same id replaces the shown
                    // notification and does not add a second one.
                    startForeground(R.id.audio_download_notification,notification);
                }
                // add the URI in the download queue
                cacheMap.setStatus(uri,CacheItem.Status.QUEUED);
                // create the directory structure where the cached file will be saved
                new File(cacheMap.getCacheDir()).mkdirs();
                // The map records the temporary path before the download starts, and the
                // downloader is told to write to the path read back from the map.
                String path=cacheMap.getTempPath(uri);
                cacheMap.setPath(uri,path);
                // download the item
                Intent intent=new Intent(this,FileDownloader.class);
                intent.putExtra("com.lorralio.najwakaram.extra.FROM_URI",uri);
                intent.putExtra("com.lorralio.najwakaram.extra.TO_PATH",cacheMap.getPath(uri));
                intent.putExtra("com.lorralio.najwakaram.extra.ACCEPT_HEADER","audio/*");
                intent.putExtra("com.lorralio.najwakaram.extra.AUTOPLAY",autoplay);
                // Tags the request with the current cache filename, so FileDownloaderReceiver can
                // tell whether a result belongs to this map or must go to the updater.
                intent.putExtra("com.lorralio.najwakaram.extra.AUDIO_CACHE_FILENAME",currentFile);
                intent.putExtra("com.lorralio.najwakaram.extra.TIMESTAMP",System.currentTimeMillis());
                if(autoplayIntent!=null)
                {
                    intent.putExtra("com.lorralio.najwakaram.extra.AUTOPLAY_INTENT",autoplayIntent);
                }
                // Sent as false whatever overwrite was passed in, so the overwrite choice takes
                // effect only in the existence check above.
                intent.putExtra("com.lorralio.najwakaram.extra.OVERWRITE",false);
                ArrayList<String> mimeTypes=new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lorralio.najwakaram.extra.UNACCEPTABLE_MIME_TYPES",mimeTypes);
                startService(intent);
                // Marked pending after the downloader is started. Until a result broadcast removes
                // it, a repeated download of this uri returns true at once.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Handles loader results. A MERGE_AND_DELETE broadcast folds an older cache file into the
     * current map and removes that file. Any other broadcast finishes a load that startLoader
     * requested.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action=intent.getAction();
            if("com.lorralio.najwakaram.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // get the file name
                String filename=intent.getStringExtra("com.lorralio.najwakaram.extra.FILENAME");
                // A missing or empty filename makes the LOADED broadcast do nothing.
                if(filename!=null && filename.length()>0)
                {
                    // This is a special synchronization action.
                    // Its purpose is to retrieve the cache info from previous sessions and merge it with the info
                    // in memory, and then delete the on-disk file.
                    if(intent.getBooleanExtra("com.lorralio.najwakaram.extra.MERGE_AND_DELETE",false))
                    {
                        // True only when a registered map for filename was found and merged.
                        // Otherwise the merge broadcast changes nothing.
                        boolean merged=false;
                        // don't process the current file
                        if(filename!=null && filename.length()>0 && !filename.equals(currentFile))
                        {
                            // check if the map for the filename has been previously stored in memory
                            AudioCacheMap map=getCacheMap(filename);
                            // The loader is expected to have registered the map it read under
                            // filename. Without it, the whole merge is skipped.
                            if(map!=null)
                            {
                                // attach the listeners of this service to the map
                                map.deleteListener=deleteListener;
                                // The loaded map becomes current, so it needs this service's
                                // status and delete listeners, or its changes would go unseen.
                                map.statusListener=statusListener;
                                // Changes already in memory are carried into the loaded map before
                                // it replaces cacheMap.
                                if(map!=cacheMap && cacheMap!=null)
                                {
                                    // merge info from the current cache map to the new one
                                    map.mergeFrom(cacheMap);
                                }
                                // now overwrite the map
                                cacheMap=map;
                                // save the reference to the new cache map, to be reused next time
                                putCacheMap(currentFile,cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where this deletes the old cache file
                                // from.
                                File file=getFileStreamPath(filename);
                                // get file info before the file gets deleted
                                String path=file.getAbsolutePath();
                                // Deletion runs asynchronously through FileDeleteTask, and its
                                // outcome does not change what happens next.
                                if(file.exists())
                                {
                                    // delete the file, the result is ignored
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                        }
                                    }).execute(path);
                                }
                                // mark this filename as not found
                                markNotFound(AudioCacheService.this,filename);
                                // remove the audio cache map from memory
                                if(filename!=null && filename.length()>0 && cacheMaps!=null)
                                {
                                    // The merged data now lives under currentFile, so the entry
                                    // for the old name is dropped.
                                    cacheMaps.remove(filename);
                                }
                                merged=true;
                            }
                        }
                        // Marking a change makes the next saveIfChanged write the merged map to
                        // currentFile.
                        if(merged)
                        {
                            lastChangeTime=System.currentTimeMillis();
                            // notify listeners of the changes
                            sendLoaded(filename);
                        }
                    }
                    else
                    if(filename.equals(currentFile))
                    {
                        // Make sure the cache from the previous session is loaded before attempting to schedule
                        // downloads that depend on the cache info.
                        // If the cache was previously loaded then create a mapping between the filename and the cache map
                        setCacheFile(filename,true);
                        // Clearing queuedFile stops the saver receiver from loading this file
                        // again after a save ends.
                        if(filename.equals(queuedFile))
                        {
                            queuedFile="";
                        }
                        lastChangeTime=System.currentTimeMillis();
                        // notify listeners of the changes
                        sendLoaded(filename);
                        // Clearing loadingFile lets later LOAD_CACHE requests for this name start
                        // the loader again.
                        loadingFile="";
                    }
                }
            }
            else
            if("com.lorralio.najwakaram.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // get the file name
                String filename=intent.getStringExtra("com.lorralio.najwakaram.extra.FILENAME");
                // Only the load this service is tracking is reported and cleared. Cancellations
                // for other names are ignored.
                if(filename!=null && filename.equals(loadingFile))
                {
                    sendCancelled(filename);
                    loadingFile="";
                }
            }
            else
            if("com.lorralio.najwakaram.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // get the file name
                String filename=intent.getStringExtra("com.lorralio.najwakaram.extra.FILENAME");
                // For a merge request, a missing file is only remembered through the not-found
                // flag. For a normal load, it is reported as an error if it is the tracked load.
                if(intent.getBooleanExtra("com.lorralio.najwakaram.extra.MERGE_AND_DELETE",false))
                {
                    markNotFound(AudioCacheService.this,filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
            else
            if("com.lorralio.najwakaram.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // get the file name
                String filename=intent.getStringExtra("com.lorralio.najwakaram.extra.FILENAME");
                // Errors during a merge request are dropped. Errors for the tracked normal load
                // are broadcast and clear loadingFile.
                if(!intent.getBooleanExtra("com.lorralio.najwakaram.extra.MERGE_AND_DELETE",false))
                {
                    if(filename!=null && filename.equals(loadingFile))
                    {
                        sendError();
                        loadingFile="";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result is applied to cacheMap when it was requested for
     * currentFile or its uri is already in the map. A DOWNLOADED result for another cache file is
     * also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action=intent.getAction();
            // check if the download request corresponds to the current cache file
            String filename=intent.getStringExtra("com.lorralio.najwakaram.extra.AUDIO_CACHE_FILENAME");
            final boolean forCurrentFile;
            // A null filename compares as not current.
            if(filename!=null && filename.equals(currentFile))
            {
                forCurrentFile=true;
            }
            else
            {
                forCurrentFile=false;
            }
            // From here on each branch handles one downloader action.
            if("com.lorralio.najwakaram.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri=intent.getStringExtra("com.lorralio.najwakaram.extra.FROM_URI");
                // The DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR branches all ignore a
                // missing or empty uri.
                if(uri!=null && uri.length()>0)
                {
                    // check if the uri is a result of a download from the current file, or it appears already in
                    // the cache
                    if(forCurrentFile || cacheMap.contains(uri))
                    {
                        String path=intent.getStringExtra("com.lorralio.najwakaram.extra.TO_PATH");
                        // The status change fires statusListener, which marks the cache dirty and
                        // broadcasts STATUS_CHANGE before the DOWNLOADING broadcast below.
                        cacheMap.setStatus(uri,CacheItem.Status.DOWNLOADING);
                        // The uri becomes pending even if the download was started elsewhere, but
                        // activeCount is not raised here. A later result may then lower the count
                        // below what was added, which the clamp at zero absorbs.
                        addPending(uri);
                        Intent broadcast=new Intent();
                        broadcast.setAction("com.lorralio.najwakaram.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.lorralio.najwakaram.extra.FROM_URI",uri);
                        broadcast.putExtra("com.lorralio.najwakaram.extra.TO_PATH",path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else
            if("com.lorralio.najwakaram.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // get the uri
                String uri=intent.getStringExtra("com.lorralio.najwakaram.extra.FROM_URI");
                if(uri!=null && uri.length()>0)
                {
                    // check if the uri is a result of a download from the current file, or it appears already in
                    // the cache
                    if(forCurrentFile || cacheMap.contains(uri))
                    {
                        // get the file path
                        String path=intent.getStringExtra("com.lorralio.najwakaram.extra.TO_PATH");
                        // The flag is set first and then the status, so STATUS_CHANGE listeners
                        // see the item already flagged.
                        cacheMap.setFlag(uri,true);
                        cacheMap.setStatus(uri,CacheItem.Status.DOWNLOADED);
                        if(intent.getBooleanExtra("com.lorralio.najwakaram.extra.AUTOPLAY",false))
                        {
                            // A failed send, because the PendingIntent was cancelled, is swallowed
                            // and does not stop the rest of the handling.
                            PendingIntent pending=intent.getParcelableExtra("com.lorralio.najwakaram.extra.AUTOPLAY_INTENT");
                            if(pending!=null)
                            {
                                try
                                {
                                    pending.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // countedAsActive must be computed before the uri is taken out of
                        // pendingUris below, because isPending returns false once it has been
                        // removed.
                        boolean countedAsActive=(forCurrentFile || isPending(uri));
                        // Emptying the set resets it to null, which is the state isPending and
                        // addPending expect.
                        if(pendingUris!=null)
                        {
                            pendingUris.remove(uri);
                            if(pendingUris.isEmpty())
                            {
                                pendingUris=null;
                            }
                        }
                        sendDownloaded(uri, path);
                        // Example: two downloads raise activeCount to 2. The first DOWNLOADED
                        // lowers it to 1 and the notification stays. The second lowers it to 0,
                        // which saves the map if it changed and removes the notification.
                        if(countedAsActive)
                        {
                            activeCount--;
                            if(activeCount<=0)
                            {
                                activeCount=0;
                                // The save runs before stopForeground, so the saver starts while
                                // the service is still in the foreground.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the branch above did, so a uri from another cache
                    // file that also appears in cacheMap updates both.
                    if(!forCurrentFile)
                    {
                        // the download was from a non-current cache file
                        String path=intent.getStringExtra("com.lorralio.najwakaram.extra.TO_PATH");
                        // Nothing is forwarded unless the cache filename, uri and path are all
                        // present.
                        if(filename!=null && filename.length()>0 && uri!=null && uri.length()>0 && path!=null && path.length()>0)
                        {
                            // let the updater service store the download in that cache file,
                            // started in the foreground for API>=26
                            {
                                Intent updaterIntent=new Intent(AudioCacheService.this,AudioCacheUpdater.class);
                                updaterIntent.setAction("com.lorralio.najwakaram.AudioCacheUpdater.action.SET_DOWNLOADED");
                                // bundle the extras
                                if(intent!=null)
                                {
                                    // All of the downloader's extras, including the autoplay ones,
                                    // are copied before the key, path and filename are put in over
                                    // them.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.lorralio.najwakaram.extra.AUDIO_CACHE_FILENAME",filename);
                                updaterIntent.putExtra("com.lorralio.najwakaram.extra.KEY",uri);
                                updaterIntent.putExtra("com.lorralio.najwakaram.extra.PATH",path);
                                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                            }
                        }
                    }
                }
            }
            else
            if("com.lorralio.najwakaram.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri=intent.getStringExtra("com.lorralio.najwakaram.extra.FROM_URI");
                if(uri!=null && uri.length()>0)
                {
                    // check if the uri is a result of a download from the current file, or it appears already in
                    // the cache
                    if(forCurrentFile || cacheMap.contains(uri))
                    {
                        // Missing byte counts default to 0. The casts to int are what setProgress
                        // accepts.
                        long bytes=intent.getLongExtra("com.lorralio.najwakaram.extra.PROGRESS_BYTES",0);
                        long total=intent.getLongExtra("com.lorralio.najwakaram.extra.TOTAL_BYTES",0);
                        String path=intent.getStringExtra("com.lorralio.najwakaram.extra.TO_PATH");
                        // Example: "/data/files/a/song.mp3" gives "song.mp3". A path with only
                        // backslashes is split at the last backslash, and a path with no separator
                        // is used whole.
                        String filePart="";
                        if(path!=null)
                        {
                            int sep=path.lastIndexOf('/');
                            if(sep<0)
                            {
                                sep=path.lastIndexOf('\\');
                            }
                            if(sep>=0)
                            {
                                filePart=path.substring(sep+1);
                            }
                            else
                            {
                                filePart=path;
                            }
                        }
                        // update the notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int)total,(int)bytes,false)
                                .build();
                        // Posting with the same id as startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification,notification);
                    }
                }
            }
            else
            if("com.lorralio.najwakaram.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // get the uri
                String uri=intent.getStringExtra("com.lorralio.najwakaram.extra.FROM_URI");
                if(uri!=null && uri.length()>0)
                {
                    // check if the uri is a result of a download from the current file, or it appears already in
                    // the cache
                    if(forCurrentFile || cacheMap.contains(uri))
                    {
                        // Cancellation does the same counting as completion, but sends no
                        // DOWNLOADED broadcast.
                        cacheMap.setStatus(uri,CacheItem.Status.CANCELLED);
                        // Results for currentFile are counted even if the uri is not pending,
                        // matching how download() counts every start.
                        if(forCurrentFile || isPending(uri))
                        {
                            if(pendingUris!=null)
                            {
                                pendingUris.remove(uri);
                                if(pendingUris.isEmpty())
                                {
                                    pendingUris=null;
                                }
                            }
                            activeCount--;
                            if(activeCount<=0)
                            {
                                activeCount=0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else
            if("com.lorralio.najwakaram.FileDownloader.broadcast.ERROR".equals(action))
            {
                // get the uri
                String uri=intent.getStringExtra("com.lorralio.najwakaram.extra.FROM_URI");
                if(uri!=null && uri.length()>0)
                {
                    // check if the uri is a result of a download from the current file, or it appears already in
                    // the cache
                    if(forCurrentFile || cacheMap.contains(uri))
                    {
                        // The failure is recorded in the map before any broadcast goes out.
                        cacheMap.setStatus(uri,CacheItem.Status.ERROR);
                        String error=intent.getStringExtra("com.lorralio.najwakaram.extra.ERROR_MESSAGE");
                        // The error broadcast built here carries the message but no FILE extra.
                        // Without a message, sendError sends an empty FILE instead.
                        if(error!=null && error.length()>0)
                        {
                            Intent broadcast=new Intent();
                            broadcast.setAction("com.lorralio.najwakaram.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.lorralio.najwakaram.extra.ERROR_MESSAGE",error);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                            sendError();
                        }
                        // The pending and active counting here is the same as in the DOWNLOADED
                        // and CANCELLED branches.
                        if(forCurrentFile || isPending(uri))
                        {
                            if(pendingUris!=null)
                            {
                                pendingUris.remove(uri);
                                if(pendingUris.isEmpty())
                                {
                                    pendingUris=null;
                                }
                            }
                            activeCount--;
                            if(activeCount<=0)
                            {
                                activeCount=0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the save tracked in savingFile and then starts a load queued in queuedFile. Broadcasts
     * for any other filename are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action=intent.getAction();
            if("com.lorralio.najwakaram.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // get the file name
                String filename=intent.getStringExtra("com.lorralio.najwakaram.extra.FILENAME");
                if(filename!=null && filename.equals(savingFile))
                {
                    // Only SAVED moves lastSaveTime. After CANCELLED or ERROR, hasChanges stays
                    // true and the next saveIfChanged tries again.
                    lastSaveTime=System.currentTimeMillis();
                    // notify listeners
                    Intent broadcast=new Intent();
                    broadcast.setAction("com.lorralio.najwakaram.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lorralio.najwakaram.extra.FILENAME",filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // there is nothing to do any more
                    savingFile="";
                    // check if a file load call was queued while the file was being saved
                    if(queuedFile!=null && queuedFile.length()>0)
                    {
                        // The queued load waits for the save, so the loader reads the file only
                        // after the saver has written it.
                        startLoader(queuedFile);
                        queuedFile="";
                    }
                }
            }
            else
            if("com.lorralio.najwakaram.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // get the file name
                String filename=intent.getStringExtra("com.lorralio.najwakaram.extra.FILENAME");
                // The name is only checked against savingFile here. A cancelled save still reaches
                // the queued load below.
                if(filename!=null && filename.equals(savingFile))
                {
                    // notify listeners
                    sendCancelled(filename);
                    // there is nothing to do any more
                    savingFile="";
                    // check if a file load call was queued while the file was being saved
                    if(queuedFile!=null && queuedFile.length()>0)
                    {
                        startLoader(queuedFile);
                        queuedFile="";
                    }
                }
            }
            else
            if("com.lorralio.najwakaram.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // get the file name
                String filename=intent.getStringExtra("com.lorralio.najwakaram.extra.FILENAME");
                // After an error, savingFile is cleared the same way, so a later save of this name
                // can start.
                if(filename!=null && filename.equals(savingFile))
                {
                    // notify listeners
                    sendError();
                    // there is nothing to do any more
                    savingFile="";
                    // check if a file load call was queued while the file was being saved
                    if(queuedFile!=null && queuedFile.length()>0)
                    {
                        startLoader(queuedFile);
                        queuedFile="";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to another cache file. Each
     * result that matches a pending uri lowers activeCount, and the last one saves the map and
     * removes the notification, as in the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action=intent.getAction();
            if("com.lorralio.najwakaram.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // The updater names the item with the KEY extra instead of FROM_URI.
                String uri=intent.getStringExtra("com.lorralio.najwakaram.extra.KEY");
                if(uri!=null && uri.length()>0)
                {
                    String path=intent.getStringExtra("com.lorralio.najwakaram.extra.PATH");
                    // check if the file <code>uri</code> was supposed to start playback
                    if(intent.getBooleanExtra("com.lorralio.najwakaram.extra.AUTOPLAY",false))
                    {
                        // The autoplay PendingIntent is sent even when the uri was not pending
                        // here.
                        PendingIntent pending=intent.getParcelableExtra("com.lorralio.najwakaram.extra.AUTOPLAY_INTENT");
                        if(pending!=null)
                        {
                            try
                            {
                                pending.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // check if the file <code>uri</code> was started to be downloaded from here
                    if(isPending(uri))
                    {
                        // The pending and active counting here mirrors FileDownloaderReceiver.
                        if(pendingUris!=null)
                        {
                            pendingUris.remove(uri);
                            if(pendingUris.isEmpty())
                            {
                                pendingUris=null;
                            }
                        }
                        // Both branches send DOWNLOADED. Only a pending uri also lowers
                        // activeCount.
                        sendDownloaded(uri, path);
                        // decrease the active downloads count
                        activeCount--;
                        if(activeCount<=0)
                        {
                            activeCount=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        sendDownloaded(uri, path);
                    }
                }
            }
            else
            if("com.lorralio.najwakaram.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update sends no broadcast and only releases the pending slot and its
                // count.
                String uri=intent.getStringExtra("com.lorralio.najwakaram.extra.KEY");
                if(uri!=null && uri.length()>0)
                {
                    // check if the file <code>uri</code> was started to be downloaded from here
                    if(isPending(uri))
                    {
                        if(pendingUris!=null)
                        {
                            pendingUris.remove(uri);
                            if(pendingUris.isEmpty())
                            {
                                pendingUris=null;
                            }
                        }
                        activeCount--;
                        if(activeCount<=0)
                        {
                            activeCount=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if("com.lorralio.najwakaram.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // A failed update is handled like a cancellation: no broadcast, only the counting.
                String uri=intent.getStringExtra("com.lorralio.najwakaram.extra.KEY");
                if(uri!=null && uri.length()>0)
                {
                    // check if the file <code>uri</code> was started to be downloaded from here
                    if(isPending(uri))
                    {
                        if(pendingUris!=null)
                        {
                            pendingUris.remove(uri);
                            if(pendingUris.isEmpty())
                            {
                                pendingUris=null;
                            }
                        }
                        activeCount--;
                        if(activeCount<=0)
                        {
                            activeCount=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the uri is stored in the map and the network is available, even if the
     * path is empty or the deletion later fails. The real outcome arrives as a DELETED or ERROR
     * broadcast. A null map, an empty uri, an unstored uri or no network give false.
     */
    public final boolean deleteCachedFile(String uri)
    {
        if(cacheMap!=null && uri!=null && uri.length()>0)
        {
            // Deletion is refused when NetworkUtils reports no network, even though it only
            // touches local files.
            if(NetworkUtils.isAvailable())
            {
                // check if the uri already appears in the cache
                if(cacheMap.isStored(uri))
                {
                    // delete the file
                    String path=cacheMap.getPath(uri);
                    // A stored entry with an empty path changes nothing, yet still returns true
                    // below.
                    if(path!=null && path.length()>0)
                    {
                        if((new File(path)).exists())
                        {
                            // Deletion is asynchronous. The callback updates the map the file
                            // was deleted from, which stays set after onDestroy.
                            final AudioCacheMap map=cacheMap;
                            // The map is changed only when deletion succeeds. On failure the item
                            // keeps its flag and status and an error naming the path is broadcast.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void onResult(boolean success)
                                {
                                    if(success)
                                    {
                                        map.setFlag(uri,false);
                                        map.setStatus(uri,CacheItem.Status.NONE);
                                        sendDeleted(uri,path);
                                    }
                                    else
                                    {
                                        sendErrorMessage(uri,getString(R.string.unable_to_delete_file,path));
                                    }
                                }
                            }).execute(path);
                        }
                        else
                        {
                            // The file is already gone, so the entry is cleared at once, with no
                            // DELETED broadcast. Listeners see only STATUS_CHANGE.
                            cacheMap.setFlag(uri,false);
                            cacheMap.setStatus(uri,CacheItem.Status.NONE);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Expects an intent with an action on every start. START_NOT_STICKY keeps the system from
     * restarting the service with a null intent after it is killed. START and SET_ITEM only leave
     * the service started and do nothing more.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId)
    {
        String action=intent.getAction();
        if(action.equals("com.lorralio.najwakaram.AudioCache.action.START"))
        {
        }
        else
        if(action.equals("com.lorralio.najwakaram.AudioCache.action.SAVE_CACHE"))
        {
            // get the file name
            String cacheFile=intent.getStringExtra("com.lorralio.najwakaram.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // ignores the request.
            if((cacheFile==null || cacheFile.length()==0) && currentFile!=null && currentFile.length()>0)
            {
                cacheFile=currentFile;
            }
            // when requested, save the cache only if it has changed since the last save
            boolean onlyIfChanged=intent.getBooleanExtra("com.lorralio.najwakaram.extra.ONLY_IF_CHANGED",false);
            // ONLY_IF_CHANGED skips the save when no status change came after the last SAVED.
            // Without it, the save always runs.
            if(!onlyIfChanged || hasChanges())
            {
                saveCache(cacheFile);
            }
        }
        else
        if(action.equals("com.lorralio.najwakaram.AudioCache.action.LOAD_CACHE"))
        {
            // get the file name
            String cacheFile=intent.getStringExtra("com.lorralio.najwakaram.extra.FILENAME");
            // The same fallback to currentFile applies, and startLoader ignores an empty name or a
            // file already loading.
            if((cacheFile==null || cacheFile.length()==0) && currentFile!=null && currentFile.length()>0)
            {
                cacheFile=currentFile;
            }
            // schedule loading this file in the cache
            startLoader(cacheFile);
        }
        else
        if(action.equals("com.lorralio.najwakaram.AudioCache.action.SET_ITEM"))
        {
        }
        else
        if(action.equals("com.lorralio.najwakaram.AudioCache.action.DOWNLOAD"))
        {
            String uri=intent.getStringExtra("com.lorralio.najwakaram.extra.FROM_URI");
            boolean overwrite=intent.getBooleanExtra("com.lorralio.najwakaram.extra.OVERWRITE",false);
            boolean autoplay=intent.getBooleanExtra("com.lorralio.najwakaram.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent=intent.getParcelableExtra("com.lorralio.najwakaram.extra.AUTOPLAY_INTENT");
            // The result of download is not used. Failures show up only as a missing DOWNLOADING
            // broadcast or status change.
            download(uri,overwrite,autoplay,autoplayIntent);
        }
        else
        if(action.equals("com.lorralio.najwakaram.AudioCache.action.DELETE"))
        {
            String uri=intent.getStringExtra("com.lorralio.najwakaram.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // START_NOT_STICKY: the service is not recreated after being killed unless a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Must run before anything that broadcasts, because every send helper and receiver
     * registration uses broadcastManager.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // create the broadcast manager to be used by this service
        broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // notification manager used when downloading files to display progress
        notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // create notification channel for API>=26
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id "audio_cache" is the one the notification builder uses. Low
            // importance, no lights, no vibration and secret lockscreen visibility keep download
            // progress quiet.
            NotificationChannel channel=new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY is replaced because the service needs a map it can change and attach listeners to.
        if(cacheMap==null || cacheMap==AudioCacheMap.EMPTY)
        {
            cacheMap=new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener=statusListener;

        // Each receiver is registered only if not already present, and onDestroy sets each back to
        // null after unregistering it.
        if(downloaderReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.lorralio.najwakaram.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorralio.najwakaram.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorralio.najwakaram.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorralio.najwakaram.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorralio.najwakaram.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.lorralio.najwakaram.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorralio.najwakaram.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorralio.najwakaram.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The tracking name is reset together with registration, so no save is treated as
            // running when the receiver starts.
            savingFile="";
        }
        if(loaderReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.lorralio.najwakaram.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorralio.najwakaram.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorralio.najwakaram.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorralio.najwakaram.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // The same reset for loads: no load is treated as running when the loader receiver
            // starts.
            loadingFile="";
        }
        if(updaterReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.lorralio.najwakaram.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorralio.najwakaram.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorralio.najwakaram.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Each bind hands out a new ServiceBinder holding this service, which clients use to call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Only the base behaviour runs: removing the task does not stop downloads or save the cache
     * here.
     */
    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered before the final save. The SAVED result for that save is
     * therefore never handled, and lastSaveTime is not updated by it.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if(saverReceiver!=null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFile="";
        }
        if(loaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFile="";
        }
        if(updaterReceiver!=null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        // The final save is asked for while listeners are still attached and cacheMap still points
        // to the current map.
        saveIfChanged();
        // Detaching the listeners keeps a map left in the registry from reaching this destroyed
        // instance. A later instance attaches its own listeners in setCacheFile.
        if(cacheMap!=null)
        {
            cacheMap.statusListener=null;
            cacheMap.deleteListener=null;
        }
        // The map may still be in the static registry under its filename, so a later instance can
        // pick it up through setCacheFile.
        cacheMap=null;
        super.onDestroy();
    }

    /**
     * Only the base behaviour runs: cached maps are not released when memory is low.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
}
