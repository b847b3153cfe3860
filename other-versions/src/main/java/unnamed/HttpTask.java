package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTask implements Runnable {
	
	private String url, method;
	private DownloadListener listener;
	private int retries;
	private int requestId;
	 
	/**
	 * Taken from the static instanceCount at construction, so tasks get 1, 2, 3 in creation order;
	 * it is passed to every callback.
	 */
	private int serial;
	private boolean useProxy;
	
	private static int instanceCount = 0;
	public static String encoding = "UTF-8";
	public static boolean debugMode = false;
	
	/**
	 * listener must be non-null, because onStarted is called on it before run starts.
	 */
	public HttpTask(int requestId, String url, DownloadListener listener, String _null, String method, boolean proxy, int retries) {
		this.requestId = requestId;
		this.url = url;
		this.listener = listener;
		
		this.method = method;
		this.useProxy = proxy;
		this.serial = ++instanceCount;
		this.listener.onStarted(serial);
		this.retries = retries;
	}
	
	private static HttpConnection openConnection(String url, boolean useProxy) throws Throwable {
		HttpConnection connection = null;
		
		String initial = url.substring(0, "http://".length());
		if (initial.equals("http://") == false) {
			url = StringUtil.concat(new String[] {"http://", ((initial.equals("HTTP://") == true)? (url.substring("http://".length())) : (url))});
		}
		
		if (useProxy == true) {
			int startIndex = "http://".length();
			int endIndex;
			if ((endIndex = url.indexOf('/', startIndex)) == -1) {
				endIndex = url.length();
			}
			
			// Go through the gateway and name the real host in a header
			connection = (HttpConnection) Connector.open("http://10.0.0.172:80" + url.substring(endIndex), Connector.READ_WRITE, true);
			connection.setRequestProperty("X-Online-Host", url.substring(startIndex, endIndex));
			connection.setRequestProperty("Accept", "*/*");
		} else {
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
		}
		
		return connection;
	}
	
	public final void run() {
		
		// The post-decrement test means retries = 2 gives up to three attempts: the tests 2>0 and
		// 1>0 pass, then 0>0 ends the loop with retries at -1.
		do {
			HttpConnection connection = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			DataOutputStream urlOstream = null;
			DataInputStream stream = null;
			boolean success = false;
			int responseCode = -1;
			try {
				connection = openConnection(url, useProxy);
				connection.setRequestMethod(method);
				
				connection.setRequestProperty("User-Agent", "IIC2.0/J2ME 2.0.0");
				
				if (listener != null) {
					listener.onRequest(requestId, serial, connection, dos);
				}
				
				// A POST always sends at least one byte
				if ((baos.size() <= 0) && (method == "POST")) {
					baos.write(1);
				}
				
				// Set after the POST padding so the length counts that byte; no output stream is
				// opened for an empty body.
				connection.setRequestProperty("Content-Length", String.valueOf(baos.size()));
				if (baos.size() > 0) {
					urlOstream = connection.openDataOutputStream();
					urlOstream.write(baos.toByteArray());
				}
				responseCode = connection.getResponseCode();
				
				if (responseCode / 100 == 2) {
					// Success
					if (listener != null) {
						stream = connection.openDataInputStream();
						
						listener.onResponse(requestId, serial, connection, stream);
					}
					success = true;
				} else if (listener != null) {
					// A non-2xx status is reported only on the last attempt; earlier attempts
					// retry silently.
					if (retries <= 0) {
						listener.onHttpError(requestId, serial, connection, responseCode);
					}
				}
			} catch (Throwable t) {
				if (listener != null) {
					if (t instanceof SecurityException) {
						try {
							// A SecurityException or ConnectionNotFoundException is reported at
							// once with code -200 or -300, and retries is set to 0 so no further
							// attempt runs.
							responseCode = -200;
							listener.onHttpError(requestId, serial, connection, -200);
							retries = 0;
						} catch (Throwable err) {
							err.printStackTrace();
						}
					} else if (t instanceof ConnectionNotFoundException) {
						try {
							responseCode = -300;
							listener.onHttpError(requestId, serial, connection, -300);
							retries = 0;
						} catch (Throwable err) {
							err.printStackTrace();
						}
					} else if (retries <= 0) {
						try {
							listener.onError(requestId, serial, connection, t);
						} catch (Throwable err) {
							err.printStackTrace();
						}
					}
				}
			} finally {
				// Each close has its own try, so one failing close does not skip the rest.
				try {
					dos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (urlOstream != null) {
					try {
						urlOstream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (connection != null) {
					try {
						connection.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				connection = null;
			}
			
			// onProgress fires once, on success or on the last attempt, with -1 if no response
			// code arrived; retries = 0 then ends the loop, even if onProgress throws.
			if (listener != null && (success || retries <= 0)) {
				try {
					retries = 0;
					listener.onProgress(requestId, serial, responseCode);
				} catch (Throwable error) {
					// retries was set to 0 just before onProgress, so an exception from it always
					// reaches onError, with a null connection since the connection is already
					// closed.
					if (listener != null) {
						if (retries <= 0) {
							try {
								listener.onError(requestId, serial, null, error);
							} catch (Throwable err) {
								err.printStackTrace();
							}
						}
					}
				}
			}
			
		} while (retries-- > 0);
	}
	
	
}
