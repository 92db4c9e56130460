/*
 * Fetches an M3U8 playlist over HTTP with the app's user agent, parses it leniently as UTF-8
 * extended M3U, and reports it to a LoadCallback. The callback hears of a master playlist, a media
 * playlist, or one of three error types. loadAsync runs the fetch and parse on
 * AppExecutors.infoExecutor through an AsyncTask and calls back on the main thread. loadSync does
 * both on the caller's thread. userData is passed through to the callback untouched.
 */
package valnonix.apps.vd.playlist;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.MasterPlaylist;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;

import valnonix.apps.http.HttpResponse;
import valnonix.apps.vd.application.AppExecutors;
import valnonix.apps.vd.useragent.UserAgentRequest;

public class M3u8Loader {

    /**
     * FILE_NOT_FOUND is a 404 reply, CANT_CONNECT is any other non-200 reply or an I/O failure
     * while connecting, and BAD_M3U8_FORMAT is everything else.
     */
    public enum M3u8ErrorType {
        BAD_M3U8_FORMAT,
        FILE_NOT_FOUND,
        CANT_CONNECT
    }

    public void loadAsync(String url, LoadCallback callback) {
        loadAsync(url, callback, null);
    }

    public void loadAsync(String url, LoadCallback callback, Object userData) {
        // executeOnExecutor runs the task on the shared executor instead of AsyncTask's default
        // serial one.
        new LoadTask(url, callback, userData).executeOnExecutor(AppExecutors.infoExecutor);
    }

    public void loadSync(String url, LoadCallback callback) {
        loadSync(url, callback, null);
    }

    public void loadSync(String url, LoadCallback callback, Object userData) {
        ParseResult result = parse(url);
        notifyResult(result, callback, userData);
    }

    /**
     * doInBackground does the network and parse work off the main thread. onPostExecute then runs
     * on the main thread, so the callbacks may touch views.
     */
    private static class LoadTask extends AsyncTask<Void, Void, ParseResult> {

        private String url;
        private LoadCallback callback;
        private Object userData;

        public LoadTask(String url, LoadCallback callback, Object userData) {
            this.url = url;
            this.callback = callback;
            this.userData = userData;
        }

        @Override
        protected ParseResult doInBackground(Void... voids) {
            return doLoad(voids);
        }

        protected ParseResult doLoad(Void... voids) {
            return parse(url);
        }

        @Override
        protected void onPostExecute(ParseResult result) {
            deliver(result);
        }

        protected void deliver(ParseResult result) {
            notifyResult(result, callback, userData);
        }

    }

    public interface LoadCallback {
        void onMasterPlaylist(String url, MasterPlaylist list, Object userData);
        void onMediaPlaylist(String url, MediaPlaylist list, Object userData);
        void onError(String url, M3u8ErrorType error, Object userData);
    }

    /**
     * Never throws. Each outcome, success or failure, comes back as a ParseResult.
     */
    private static ParseResult parse(String url) {
        InputStream inputStream = null;
        try {
            inputStream = openStream(url);
            PlaylistParser parser = new PlaylistParser(inputStream, Format.EXT_M3U,
                    Encoding.UTF_8, ParsingMode.LENIENT);
            Playlist playlist = parser.parse();
            return new ParseResult(url, playlist);
        } catch (ParseFailure e) {
            // ParseFailure is caught before the general Exception, so a not-found or connect error
            // keeps its type and does not become a format error.
            return new ParseResult(url, e.getError());
        } catch (Exception e) {
            // Any other exception, parser failures included, is reported as a format error.
            return new ParseResult(url, M3u8ErrorType.BAD_M3U8_FORMAT);
        } finally {
            // The stream is closed whatever the outcome. A failure to close is ignored because the
            // result is already decided.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Media playlists are checked before master ones; the parser already rejects a playlist with
     * tags of both kinds. One with neither counts as a format error.
     */
    private static void notifyResult(ParseResult result, LoadCallback callback, Object userData) {
        if (result.hasError()) {
            callback.onError(result.url, result.error, userData);
        } else if (result.playlist.hasMediaPlaylist()) {
            callback.onMediaPlaylist(result.url, result.playlist.getMediaPlaylist(), userData);
        } else if (result.playlist.hasMasterPlaylist()) {
            callback.onMasterPlaylist(result.url, result.playlist.getMasterPlaylist(), userData);
        } else {
            callback.onError(result.url, M3u8ErrorType.BAD_M3U8_FORMAT, userData);
        }
    }

    private static InputStream openStream(String url) throws ParseFailure {
        try {
            HttpResponse response = new UserAgentRequest().setUrl(url).connect();
            // Only 200 counts as success: 404 becomes FILE_NOT_FOUND, and any other code, such as
            // 500, becomes CANT_CONNECT.
            if (response.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new ParseFailure(M3u8ErrorType.FILE_NOT_FOUND);
            }
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ParseFailure(M3u8ErrorType.CANT_CONNECT);
            }
            return response.getInputStream();
        } catch (IOException e) {
            throw new ParseFailure(M3u8ErrorType.CANT_CONNECT);
        }
    }

    /**
     * Exactly one of playlist or error is set, depending on which constructor built it.
     */
    private static class ParseResult {

        public String url;
        public Playlist playlist;
        public M3u8ErrorType error;

        public ParseResult(String url, Playlist playlist) {
            this(url, playlist, null);
        }

        public ParseResult(String url, M3u8ErrorType error) {
            this(url, null, error);
        }

        private ParseResult(String url, Playlist playlist, M3u8ErrorType error) {
            this.url = url;
            this.playlist = playlist;
            this.error = error;
        }

        public boolean hasError() {
            return error != null;
        }

    }

    /**
     * A RuntimeException, so it can carry an error type through parse until the catch that matches
     * it.
     */
    private static class ParseFailure extends RuntimeException {

        private M3u8ErrorType error;

        public ParseFailure(M3u8ErrorType error) {
            this.error = error;
        }

        public M3u8ErrorType getError() {
            return error;
        }

    }

}
