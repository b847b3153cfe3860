/*
 * Runs one HTTP request with retries on whatever thread executes it. Each attempt opens a
 * connection, directly or through a proxy with the real host in X-Online-Host. The listener writes
 * the body into a buffer through onOutput, the buffer is sent with a Content-Length, and a 2xx
 * reply's stream goes to onInput. Non-2xx codes and failures go to onCode or onFailure, and
 * onProgress reports the final code. Every constructed task takes the next serial from a static
 * counter shared by all instances.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequestTask implements Runnable {
  /**
   * When false, the X-UP-CALLING-LINE-ID header is sent with callingLineId; when true it is left
   * out.
   */
  public static boolean useUpCallingLineId = true;
  public static boolean sendUserAgent = true; // 是否发送User-Agent
  public static byte version = 0;
  private String url;
  private ConnectionCallback listener;
  private int taskId;
  private String callingLineId;
  private String method;
  private boolean useProxy; // 是否通过代理网关连接
  private static int instanceCounter = 0;
  private int serial;
  private int retries; // 重试次数
  public static String encoding = "UTF-8";

  public static boolean logEnabled = false;

  public HttpRequestTask(int taskId, String url, ConnectionCallback listener, String callingLineId,
      String method, boolean useProxy, int retries) {
    this.taskId = taskId;
    this.url = url;
    this.listener = listener;
    this.callingLineId = callingLineId;
    this.method = method;
    this.useProxy = useProxy;
    this.serial = ++instanceCounter; // 任务串号
    // The listener must be non-null here, because onStatus is called on it without a check.
    this.listener.onStatus(this.serial); // 申请到串号后通知界面
    this.retries = retries;
  }

  public final void run() {
    HttpConnection dc = null;
    
    // The loop makes at most retries+1 attempts: with retries=2 the attempts run with retries 2, 1
    // and 0, then the check 0 > 0 ends it.
    do {
      // The body is buffered for each attempt so its size is known for Content-Length before the
      // output stream is opened.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream headWriter = new DataOutputStream(baos);
      DataOutputStream dos = null;
      DataInputStream dis = null;
      boolean succeeded = false;
      int code = -1;

      try {
        dc = openConnection(url, useProxy);
        PrinofenMIDlet.soundOn = false;
        dc.setRequestMethod(method);

        if (!useUpCallingLineId)
          dc.setRequestProperty("X-UP-CALLING-LINE-ID", callingLineId);
        if (sendUserAgent)
          dc.setRequestProperty("User-Agent", "IIC2.0/J2ME 2.0.0"); // 默认提供一个User-Agent

        // Anything onOutput throws is swallowed, so the request still goes out with whatever it
        // wrote.
        if (listener != null) {
          try {
            listener.onOutput(taskId, serial, dc, headWriter);
          } catch (Exception e) {
          } catch (Error e) {
          }
        }

        // This is a reference comparison, so it applies only when method is the
        // HttpConnection.POST constant itself; an empty POST then sends one byte with
        // Content-Length 1.
        if (baos.size() <= 0 && method == HttpConnection.POST) {
          baos.write(1); // 空的POST请求写入一个字节
        }
        dc.setRequestProperty("Content-Length", String.valueOf(baos.size()));

        if (baos.size() > 0) {
          dos = dc.openDataOutputStream();
          dos.write(baos.toByteArray());
        }

        // 上行完毕，准备接收下行
        try {
          // If getResponseCode throws, code stays -1, which is not 2xx and so takes the onCode
          // path.
          code = dc.getResponseCode();
        } catch (IOException e) {
        }
        if (code / 100 == 2) {
          if (listener != null) {
            dis = dc.openDataInputStream();
            listener.onInput(taskId, serial, dc, dis);
          }
          succeeded = true;
        } else {
          // A non-2xx code is reported only on the last attempt; earlier attempts retry without
          // telling the listener.
          if (listener != null && retries <= 0)
            listener.onCode(taskId, serial, dc, code);
        }
      } catch (Throwable e) {
        PrinofenMIDlet.soundOn = false;
        if (listener != null) {
          // Security and connection-not-found errors are reported at once as -200 and -300, and
          // retries is cleared so no further attempt is made.
          if (e instanceof java.lang.SecurityException) {
            try {
              code = -200;
              (listener).onCode(taskId, serial, dc, -200);
              retries = 0;
            } catch (Throwable e2) {
            }
          } else if (e instanceof ConnectionNotFoundException) {
            try {
              code = -300;
              (listener).onCode(taskId, serial, dc, -300);
              retries = 0;
            } catch (Throwable e2) {
            }
          } else if (retries <= 0) {
            try {
              listener.onFailure(taskId, serial, dc, e);
            } catch (Throwable e2) {
            }
          }
        }
      } finally {
        try {
          headWriter.close();
        } catch (Exception e2) {
        }
        try {
          baos.close();
        } catch (Exception e2) {
        }

        if (dos != null)
          try {
            dos.close();
          } catch (Exception e2) {
          }
        if (dis != null)
          try {
            dis.close();
          } catch (Exception e2) {
          }
        if (dc != null)
          try {
            dc.close();
          } catch (Exception e2) {
          }
        dc = null;
      }

      // onProgress fires once, after a success or after the last attempt. Setting retries to 0
      // here, even if onProgress throws, is what ends the loop after a success.
      if (listener != null && (succeeded || retries <= 0)) {
        try {
          retries = 0;
          (listener).onProgress(taskId, serial, code);
        } catch (Throwable e) {
          // A failure inside onProgress is reported with a null connection, because the connection
          // was already closed in the finally block.
          if (listener != null && retries <= 0) {
            try {
              (listener).onFailure(taskId, serial, null, e);
            } catch (Throwable e2) {
            }
          }
        }
      }
    } while (retries-- > 0);
  }

  /**
   * 
   * @param link
   * @param proxy
   *            是否通过代理网关连接。
   * @throws Throwable
   */
  private static HttpConnection openConnection(String link, boolean proxy) throws Throwable {
    HttpConnection hc = null;
    String scheme = link.substring(0, "http://".length());
    if (!scheme.equals("http://")) {
      link =
          StringUtil.concat(new String[] {"http://",
              scheme.equals("HTTP://") ? link.substring("http://".length()) : link});
    }
    if (proxy) {
      int slash = link.indexOf('/', "http://".length());
      if (slash == -1) {
        slash = link.length();
      }
      // The JAD property Proxy-Address (host:port), when set, replaces the WAP gateway.
      String proxyAddress = PrinofenMIDlet.instance.getAppProperty("Proxy-Address");
      hc =
          (HttpConnection) Connector.open(new StringBuffer().append("http://")
              .append(proxyAddress == null ? "10.0.0.172:80" : proxyAddress).append(link.substring(slash)).toString(), Connector.READ_WRITE, true);
      hc.setRequestProperty("X-Online-Host", link.substring("http://".length(), slash));
      hc.setRequestProperty("Accept", "*/*");
    } else {
      // The third argument asks Connector to raise timeout exceptions, which run handles like any
      // other failure.
      hc = (HttpConnection) Connector.open(link, Connector.READ_WRITE, true);
    }
    return hc;
  }

}
