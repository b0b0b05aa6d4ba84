package com.lorralio.najwakaram;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a type (ringtone, notification sound or alarm): copies its
 * audio to the public folder for that type, registers the copy with the media store as that kind
 * of sound and sets it as the default. Answers through the local broadcast manager with
 * RINGTONE_SET, or RINGTONE_ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(Audio584399.EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(Audio584399.EXTRA_AUDIO_FOLDER);
        int ringtoneType = intent.getIntExtra(Audio584399.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_RINGTONE);
        String result = Audio584399.RINGTONE_SET;
        try {
            File file = copyTrack(item, folder, ringtoneType);
            Uri uri = addToMediaStore(file, item.title, ringtoneType);
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = Audio584399.RINGTONE_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Copies the asset (folder/uri, or the uri alone without a folder), the address of a URL
     * track or the file at the item's uri into the public folder for the type, under the
     * source's file name.
     */
    private File copyTrack(AudioItem item, String folder, int ringtoneType) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(ringtoneType));
        directory.mkdirs();
        File file = new File(directory, new File(item.uri).getName());
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder)
                        ? folder + "/" + item.uri : item.uri)
                : item.type == AudioItem.Type.URL ? new URL(item.uri).openStream()
                : new FileInputStream(item.uri);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Registers the file as a sound of the type only. A row left by an earlier copy to the same
     * path is replaced.
     */
    private Uri addToMediaStore(File file, String title, int ringtoneType) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.Media.IS_RINGTONE,
                ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
                ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        return uri;
    }

    private static String getDirectoryName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
