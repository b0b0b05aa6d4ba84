package com.lorralio.najwakaram;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached tracks of one cache file, keyed by uri. The map is read and written on the main
 * thread and saved on a worker thread, so every access to the entries holds its lock.
 *
 * <p>A cache file, written by AudioCacheSaver and AudioCacheUpdater and read by
 * AudioCacheLoader, holds FILE_VERSION, the entry count, then per entry its key, path, stored
 * flag, status name and playback position (DataOutputStream encodings).
 */
public class AudioCacheMap
{
    /**
     * Told the result of deleting a file that the map dropped.
     */
    public interface DeleteListener
    {
        void onDeleted(String uri,String path,boolean success);
    }

    /**
     * Stands for no cache; a service replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY=new AudioCacheMap(null);

    static final int FILE_VERSION=1;

    DeleteListener deleteListener;
    CacheManager.StatusListener statusListener;
    private final Map<String,CacheItem> items=new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener=deleteListener;
    }

    /**
     * Returns an empty item for a key that is not in the map, never null.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item=items.get(key);
        return (item!=null?item:CacheItem.empty());
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /**
     * True when the key's file has been downloaded completely. The file itself may have been
     * removed since.
     */
    public synchronized boolean isStored(String key)
    {
        CacheItem item=items.get(key);
        return (item!=null && item.available);
    }

    public synchronized String getPath(String key)
    {
        CacheItem item=items.get(key);
        return (item!=null?item.path:"");
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        CacheItem item=items.get(key);
        return (item!=null?item.status:CacheItem.Status.NONE);
    }

    /**
     * The setters add the key when it is not in the map yet, except setPlaybackPosition.
     */
    private CacheItem getOrAdd(String key)
    {
        CacheItem item=items.get(key);
        if(item==null)
        {
            item=new CacheItem(key);
            items.put(key,item);
        }
        return item;
    }

    public synchronized void setFlag(String key,boolean flag)
    {
        getOrAdd(key).available=flag;
    }

    /**
     * The status listener hears only of real changes, on the thread that made them.
     */
    public void setStatus(String key,CacheItem.Status status)
    {
        synchronized(this)
        {
            CacheItem item=getOrAdd(key);
            if(item.status==status)
            {
                return;
            }
            item.status=status;
        }
        CacheManager.StatusListener listener=statusListener;
        if(listener!=null)
        {
            listener.onStatusChanged(key,status);
        }
    }

    public synchronized void setProgress(String key,int progress)
    {
        getOrAdd(key).progress=progress;
    }

    public synchronized void setPath(String key,String path)
    {
        getOrAdd(key).path=path;
    }

    /**
     * Only a track already in the map keeps a position.
     */
    public synchronized void setPlaybackPosition(String key,int position)
    {
        CacheItem item=items.get(key);
        if(item!=null)
        {
            item.playbackPosition=position;
        }
    }

    /**
     * The folder on external storage that cached tracks are downloaded to.
     */
    public String getCacheDir()
    {
        return new File(Environment.getExternalStorageDirectory(),"Android/data/com.lorralio.najwakaram/cache/audio").getAbsolutePath();
    }

    /**
     * The path in the cache folder that a download of uri is written to. The name is the last
     * segment of the uri's path, kept readable for the progress notification, after a hash of the
     * whole uri that keeps tracks of the same name apart. For example
     * "http://host/a/song.mp3?x=1" gives a name like "5d2c0b1e-song.mp3".
     */
    public String getTempPath(String uri)
    {
        String name=uri;
        int query=name.indexOf('?');
        if(query>=0)
        {
            name=name.substring(0,query);
        }
        name=name.substring(name.lastIndexOf('/')+1).replaceAll("[^A-Za-z0-9._-]","_");
        return new File(getCacheDir(),Integer.toHexString(uri.hashCode())+"-"+name).getAbsolutePath();
    }

    /**
     * Adds the entries of other to this map. For a key in both, other's entry wins unless only
     * this map's entry is stored. When both are stored in different files, the file of the entry
     * dropped is deleted and the delete listener is told.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        List<CacheItem> otherItems;
        synchronized(other)
        {
            otherItems=new ArrayList<>(other.items.values());
        }
        List<CacheItem> dropped=new ArrayList<>();
        synchronized(this)
        {
            for(CacheItem item:otherItems)
            {
                CacheItem own=items.get(item.fileName);
                if(own==null || item.available || !own.available)
                {
                    items.put(item.fileName,item);
                    if(own!=null && own.available && !own.path.equals(item.path))
                    {
                        dropped.add(own);
                    }
                }
            }
        }
        for(final CacheItem item:dropped)
        {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onResult(boolean success)
                {
                    DeleteListener listener=deleteListener;
                    if(listener!=null)
                    {
                        listener.onDeleted(item.fileName,item.path,success);
                    }
                }
            }).execute(item.path);
        }
    }

    /**
     * Writes the entries in the cache file format.
     */
    public synchronized void write(DataOutputStream out) throws IOException
    {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for(CacheItem item:items.values())
        {
            out.writeUTF(item.fileName);
            out.writeUTF(item.path);
            out.writeBoolean(item.available);
            out.writeUTF(item.status.name());
            out.writeInt(item.playbackPosition);
        }
    }

    /**
     * Reads a map in the cache file format, with no listeners attached. A file of another
     * version, or with an unknown status name, fails.
     */
    public static AudioCacheMap read(DataInputStream in) throws IOException
    {
        int version=in.readInt();
        if(version!=FILE_VERSION)
        {
            throw new IOException("Unknown audio cache file version "+version);
        }
        AudioCacheMap map=new AudioCacheMap(null);
        int count=in.readInt();
        for(int i=0;i<count;i++)
        {
            CacheItem item=new CacheItem(in.readUTF());
            item.path=in.readUTF();
            item.available=in.readBoolean();
            try
            {
                item.status=CacheItem.Status.valueOf(in.readUTF());
            }
            catch(IllegalArgumentException e)
            {
                throw new IOException(e);
            }
            item.playbackPosition=in.readInt();
            map.items.put(item.fileName,item);
        }
        return map;
    }

    /**
     * Reads the map in the app's file of that name, as read does.
     */
    public static AudioCacheMap readFile(Context context,String filename) throws IOException
    {
        DataInputStream in=new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename))));
        try
        {
            return read(in);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes the map to the app's file of that name. MODE_PRIVATE replaces any existing file of
     * the same name.
     */
    public void writeFile(Context context,String filename) throws IOException
    {
        DataOutputStream out=new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename,Context.MODE_PRIVATE)));
        try
        {
            write(out);
        }
        finally
        {
            out.close();
        }
    }
}
