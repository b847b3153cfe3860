package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Callbacks for one request over a StreamConnection. Every method except onStarted may throw.
 */
public interface DataHandler {

    public void onStarted(int id);

    /**
     * Prepares the request, e.g. sets its headers.
     */
    public void onRequest(int id, int err, StreamConnection conn, DataOutputStream dos)
            throws Throwable;

    /**
     * Reads the response body.
     */
    public void onResponse(int id, int err, StreamConnection conn, DataInputStream dis)
            throws Throwable;

    /**
     * Called with the HTTP status code of a failed request.
     */
    public void onHttpError(int id, int err, StreamConnection conn, int errCode)
            throws Throwable;

    /**
     * Called with the exception raised by a failed request.
     */
    public void onError(int id, int err, StreamConnection conn, Throwable t)
            throws Throwable;

    /**
     * AudioDownloader leaves this empty and tracks its own progress field instead.
     */
    public void onProgress(int id, int err,  int progress)
            throws Throwable;

}
