package com.lorralio.najwakaram;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTCAST status page (/7.html) of a stream's server, given the stream's URL. The
 * page body holds seven comma-separated values: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and the song title.
 */
final class OnlineMetadataTask extends MetadataLoader<String, StreamMetadata> {

    /**
     * The page could not be fetched.
     */
    static final int ERROR_NO_PAGE = -1;
    /**
     * The page does not hold the seven values.
     */
    static final int ERROR_BAD_PAGE = -3;

    private final MetadataReceiver receiver;
    private String streamUrl;
    private int errorCode;

    OnlineMetadataTask(MetadataReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            page = fetchPage(streamUrl);
        } catch (IOException e) {
            errorCode = ERROR_NO_PAGE;
            return null;
        }
        StreamMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = ERROR_BAD_PAGE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (result != null) {
            receiver.metadataReceived(this, result);
        } else {
            receiver.onPageError(streamUrl, errorCode);
        }
    }

    private static String fetchPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        // The server sends the page only to a client that names itself a browser; others get
        // the audio stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Null when the text of the page has fewer than seven values or a count is not a number. The
     * song title is the rest of the text after the sixth comma, so it may hold commas.
     */
    private static StreamMetadata parse(String page) {
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(
                    Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()),
                    values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
