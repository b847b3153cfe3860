/*
 * Callback contract for one connection request, identified by an id and a type. It has hooks for
 * status, writing the request body, reading the response, the response code, failure and progress.
 * Every hook except onStatus may throw any Throwable, so the code that calls them must catch it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.StreamConnection;

public interface ConnectionCallback {
	void onStatus(int status);

	void onOutput(int id, int type, StreamConnection connection, DataOutputStream out) throws Throwable;

	void onInput(int id, int type, StreamConnection connection, DataInputStream in) throws Throwable;

	void onCode(int id, int type, StreamConnection connection, int code) throws Throwable;

	void onFailure(int id, int type, StreamConnection connection, Throwable error) throws Throwable;

	void onProgress(int id, int type, int progress) throws Throwable;
}
