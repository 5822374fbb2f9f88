package com.mivorio.dev455392.app959679;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The base of the track-info fetches: loads a result off the main thread and hands it, or the
 * error, to the task's callback on the main thread. A cancelled task hands on nothing.
 */
public abstract class AsyncLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** The request was answered with something that is not the expected data; text is the answer. */
    public static final int ERROR_BAD_CONTENT = -1;
    /** The source could not be read; text is the reason. */
    public static final int ERROR_IO = -2;
    /** The server refused the request; text is its status line. */
    public static final int ERROR_HTTP = -3;

    /** A failure with the text and code the callback is given. */
    static final class LoadException extends Exception {
        final int code;

        LoadException(String text, int code) {
            super(text);
            this.code = code;
        }
    }

    /** What a task reads from an HTTP answer. */
    interface BodyReader<T> {
        T read(InputStream body) throws IOException;
    }

    private LoadException failure;

    /** GETs url and reads its body; an HTTP refusal is ERROR_HTTP, a failure to read ERROR_IO. */
    static <T> T fetch(String url, BodyReader<T> reader) throws LoadException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() / 100 != 2)
                    throw new LoadException(connection.getResponseCode() + " " + connection.getResponseMessage(), ERROR_HTTP);
                return reader.read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new LoadException(String.valueOf(e.getMessage()), ERROR_IO);
        }
    }

    protected abstract Result load(Params source) throws LoadException;

    protected abstract void onLoaded(Result result);

    protected abstract void onFailed(String text, int code);

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... sources) {
        try {
            return load(sources[0]);
        } catch (LoadException e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (failure != null)
            onFailed(failure.getMessage(), failure.code);
        else
            onLoaded(result);
    }
}
