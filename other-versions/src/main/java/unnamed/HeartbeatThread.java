package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wakes every sleepInterval ms to expire pending requests, send a keep-alive, and fire due
 * callbacks.
 */
public final class HeartbeatThread extends Thread 
{
	/**
	 * The thread starts inside the constructor. initialDelay and interval are written to static
	 * fields, so the last instance built sets them for all instances.
	 */
	public HeartbeatThread( String serverAddress, String deviceToken, long initialDelay, int  interval, long timeout) {
		stopped = false;
		this.serverAddress = serverAddress;
		this.requestId      = initialDelay;
		this.sendSeq        = interval;
		this.idleTimeout    = timeout;
		this.connector      = ConfigSession.connectionState;
		this.pendingRequests = connector.pending;
		start();
	}

	/**
	 * Starts paused: only the callback expiry loop runs until paused is cleared.
	 */
	public HeartbeatThread() {
 		stopped = false;
		this.paused = true;
		start();

	}

	/**
	 * The key is an absolute deadline in ms. A second callback with the same deadline replaces the
	 * first.
	 */
	public static void addCallback(Long key, MessageCallback callback)
    {
        callbacks.put(key, callback);
    }

	public static void removeCallback(Long key)
    {
		callbacks.remove(key);
    }

	public void shutdown()
    {
        synchronized (callbacks)
        {
			stopped = true;
            callbacks.clear();
        }
    }
    public void run()
    {
    	try
    	{
			StringUtil.concat(new String[]{"------ 启动心跳进程 ------Rg3HandlerIsStop = ", (new Boolean(stopped)).toString()});
 			while(!stopped) {
				try {
				Thread.sleep(sleepInterval);

				if(!paused) {
					if(stopped) {
						break;
					}

					tickCount++;

					// With the default 1000 ms sleep, pending requests are checked about every 20
					// s.
					if(tickCount== 20) {
						tickCount = 0;
						if(pendingRequests != null) {
							if(!pendingRequests.isEmpty()) {
								SipMessage message;
								Enumeration enumeration = ((Vector) pendingRequests.clone()).elements();
								while (enumeration.hasMoreElements()) {
									message = (SipMessage)enumeration.nextElement();
									if (System.currentTimeMillis() > message.expiresAt) {
										message.flagged = true;
										pendingRequests.removeElement(message);
										if(connector.listener != null) {
											connector.listener.onTimeout(message);
										}
									}
								}
							}
						}
					}

					idleCounter++;
					// With the defaults, 510000 / 1000 = 510, so a keep-alive goes out after 511
					// idle ticks.
					if(idleCounter> idleTimeout/ sleepInterval && ConfigSession.getInstance().connected && !stopped) 
					{
						if(McpConnectionThread.getInstance() != null) 
						{
							McpConnectionThread.getInstance().sendMessage(MessageFactory.buildRequest52(serverAddress, requestId, sendSeq, token));
						}

						// Keeps sendSeq within 1..65535: once it passes 65534 it restarts at 1.
						sendSeq= sendSeq > 65534 ? 1 : ++sendSeq;
						idleCounter = 0;
					}
				}

				// expired callbacks are removed and then fired
				synchronized (callbacks) {
					Enumeration hKex = callbacks.keys();
					while (hKex.hasMoreElements()) {
						Long key = (Long)hKex.nextElement();
						if (System.currentTimeMillis() > key.longValue()) {
							MessageCallback callback = (MessageCallback)callbacks.get(key);
							HeartbeatThread.removeCallback(key);
							callback.onComplete();
						}
					}
				}
				}
				catch(InterruptedException ie) {
					throw ie;
				}
				catch(Throwable t) {
					t.printStackTrace();
				}
			}

			StringUtil.concat(new String[]{"------ RG3 Closed ------Rg3HandlerIsStop = ", (new Boolean(stopped)).toString()});
		} 
		catch(Throwable t) 
		{
            t.printStackTrace();
			t.getMessage();
       	}
    }

	private byte tickCount;
	public int  idleCounter;
	public long idleTimeout            = 510000L;
	public long sleepInterval          = 1000L;
	public String serverAddress;
	public static long requestId;
	public static int  sendSeq;
	public boolean stopped;
	public boolean paused;
    public String token                = null;

	public Vector pendingRequests;
	public static final Hashtable callbacks = new Hashtable();

	public ProtocolReceiver connector;

}
