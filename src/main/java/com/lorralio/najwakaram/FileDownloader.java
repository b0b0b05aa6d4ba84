package com.lorralio.najwakaram;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time. ACCEPT_HEADER is
 * sent as the Accept header, and a response whose content type is listed in
 * UNACCEPTABLE_MIME_TYPES, or whose status is not 2xx, is refused. The request broadcasts
 * DOWNLOADING, then PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, 0 when the length is unknown) and
 * finally DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Every broadcast carries all of the
 * request's extras, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT go back to the caller.
 * A file left incomplete is deleted.
 *
 * <p>CANCEL, with FROM_URI and TIMESTAMP, cancels the downloads of that uri requested at or
 * before TIMESTAMP, whether still queued or running; a later request for the uri goes ahead.
 */
public class FileDownloader extends IntentService
{
    /**
     * Milliseconds between two PROGRESS broadcasts; the last one is sent when the data ends.
     */
    private static final long PROGRESS_INTERVAL=500;

    /**
     * The newest cancel time of each uri. Written on the main thread, read on the worker.
     */
    private final Map<String,Long> cancelTimes=new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, on the main thread, so that it reaches a download already running
     * instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId)
    {
        if(intent!=null && "com.lorralio.najwakaram.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            String uri=intent.getStringExtra("com.lorralio.najwakaram.extra.FROM_URI");
            long time=intent.getLongExtra("com.lorralio.najwakaram.extra.TIMESTAMP",System.currentTimeMillis());
            Long previous=cancelTimes.get(uri);
            if(previous==null || previous<time)
            {
                cancelTimes.put(uri,time);
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    private boolean isCancelled(String uri,long requestTime)
    {
        Long cancelTime=cancelTimes.get(uri);
        return (cancelTime!=null && requestTime<=cancelTime);
    }

    private void send(String action,Intent request,Intent extras)
    {
        Intent intent=new Intent();
        intent.setAction("com.lorralio.najwakaram.FileDownloader.broadcast."+action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if(extras!=null)
        {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendProgress(Intent request,long bytes,long total)
    {
        Intent extras=new Intent();
        extras.putExtra("com.lorralio.najwakaram.extra.PROGRESS_BYTES",bytes);
        extras.putExtra("com.lorralio.najwakaram.extra.TOTAL_BYTES",total);
        send("PROGRESS",request,extras);
    }

    private void sendError(Intent request,String message)
    {
        Intent extras=new Intent();
        extras.putExtra("com.lorralio.najwakaram.extra.ERROR_MESSAGE",message);
        send("ERROR",request,extras);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if("com.lorralio.najwakaram.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // handled in onStartCommand
            return;
        }
        String uri=intent.getStringExtra("com.lorralio.najwakaram.extra.FROM_URI");
        String path=intent.getStringExtra("com.lorralio.najwakaram.extra.TO_PATH");
        long requestTime=intent.getLongExtra("com.lorralio.najwakaram.extra.TIMESTAMP",0);
        if(isCancelled(uri,requestTime))
        {
            send("CANCELLED",intent,null);
            return;
        }
        send("DOWNLOADING",intent,null);
        File file=new File(path);
        // Only a file this request began to write is deleted when it fails.
        boolean writing=false;
        HttpURLConnection connection=null;
        try
        {
            connection=(HttpURLConnection)new URL(uri).openConnection();
            String accept=intent.getStringExtra("com.lorralio.najwakaram.extra.ACCEPT_HEADER");
            if(accept!=null)
            {
                connection.setRequestProperty("Accept",accept);
            }
            int code=connection.getResponseCode();
            if(code/100!=2)
            {
                sendError(intent,getString(R.string.download_failed_http,code));
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html"
            String type=connection.getContentType();
            ArrayList<String> unacceptable=intent.getStringArrayListExtra("com.lorralio.najwakaram.extra.UNACCEPTABLE_MIME_TYPES");
            if(type!=null && unacceptable!=null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                sendError(intent,getString(R.string.download_unacceptable_type,type));
                return;
            }
            long total=Math.max(connection.getContentLength(),0);
            long bytes=0;
            boolean cancelled=false;
            InputStream in=connection.getInputStream();
            try
            {
                writing=true;
                OutputStream out=new FileOutputStream(file);
                try
                {
                    byte[] buffer=new byte[8192];
                    long lastProgress=0;
                    int count;
                    while((count=in.read(buffer))!=-1)
                    {
                        if(isCancelled(uri,requestTime))
                        {
                            cancelled=true;
                            break;
                        }
                        out.write(buffer,0,count);
                        bytes+=count;
                        long now=System.currentTimeMillis();
                        if(now-lastProgress>=PROGRESS_INTERVAL)
                        {
                            sendProgress(intent,bytes,total);
                            lastProgress=now;
                        }
                    }
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                in.close();
            }
            if(cancelled)
            {
                file.delete();
                send("CANCELLED",intent,null);
                return;
            }
            sendProgress(intent,bytes,total);
            send("DOWNLOADED",intent,null);
        }
        catch(IOException e)
        {
            if(writing)
            {
                file.delete();
            }
            sendError(intent,getString(R.string.download_failed,e.toString()));
        }
        finally
        {
            if(connection!=null)
            {
                connection.disconnect();
            }
        }
    }
}
