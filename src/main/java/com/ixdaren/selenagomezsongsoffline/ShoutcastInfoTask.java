package com.ixdaren.selenagomezsongsoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's classic status page, scheme://host:port/7.html, whose body is
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
 * (the song title is everything after the sixth comma). Run with the stream uri. On success the
 * listener gets the metadata; on failure onError(uri, -1) when the page cannot be read or
 * onError(uri, -3) when it is not in that form, then the empty metadata.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLISECS = 15000;
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final MediaInfoRequest.Listener listener;
    private String uri;
    private int errorCode;

    public ShoutcastInfoTask(MediaInfoRequest.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        uri = uris[0];
        errorCode = -1;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                if (isCancelled() || (connection.getResponseCode() != HttpURLConnection.HTTP_OK))
                    return null;
                ShoutcastMetadata info = parse(read(connection.getInputStream()));
                if (info == null)
                    errorCode = -3;
                return info;
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata info) {
        if (info != null) {
            listener.onMediaInfo(info);
        }
        else {
            listener.onError(uri, errorCode);
            listener.onMediaInfo(ShoutcastMetadata.empty());
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) >= 0)
                out.write(buffer, 0, read);
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    /**
     * Null when the page has no body of six numbers and a title.
     */
    private static ShoutcastMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find())
            return null;
        String[] fields = body.group(1).split(",", 7);
        if (fields.length != 7)
            return null;
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
            return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
