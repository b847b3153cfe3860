/*
 * Writes a byte array to a file in a Prinofen folder under the device's tones directory, on a
 * background thread, and reports the result through ScreenFlowController.showAlert. saveFile
 * builds the folder path from the fileconn.dir.tones property, which is read once at class load.
 * It creates the folder if needed, then creates, replaces or appends to the file according to
 * mode. Every connection and stream is closed in a finally block, whether or not the write
 * succeeded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileSaver {
    /**
     * 系统TONE文件目录.
     */
    private static final String toneDirectory = System
            .getProperty("fileconn.dir.tones");

    private FileSaver() {}

    /**
     * When the file already exists, mode 0 deletes and recreates it, 1 appends, 2 fails, and any
     * other value is rejected. A missing file is simply created, whatever the mode. The method
     * returns at once, so the outcome only shows up later as an alert.
     */
    public static void saveFile(final String fileName, final int mode,
            final byte[] data) {
        Thread t = new Thread(new Runnable() {
            public final void run() {
                FileConnection upper = null, fc = null;
                DataOutputStream out = null;
                DataInputStream in = null;

                try {
                    StringBuffer sb = new StringBuffer();
                    // Ensures the tone directory ends in a slash, falling back to root1, then adds
                    // "Prinofen/". Example: ".../tones" gives ".../tones/Prinofen/".
                    sb.append(
                            (FileSaver.getToneDirectory() != null
                                    && FileSaver.getToneDirectory().length() > 0 ? new StringBuffer()
                                    .append(FileSaver.getToneDirectory())
                                    .append(
                                            FileSaver.getToneDirectory()
                                                    .endsWith("/") ? ""
                                                    : "/")
                                    .toString() : "file://localhost/root1/"))
                            .append("Prinofen/");

                    String root = sb.toString();

                    // The folder is opened and created first, so the file connection below has a
                    // parent directory to be created in.
                    upper = (FileConnection) Connector.open(root);
                    if (!upper.exists())
                        upper.mkdir();

                    fc = (FileConnection) Connector.open(root + fileName);

                    byte[] buf = null;

                    new StringBuffer().append("SYSTEM_FILE_DIR = ").append(
                            FileSaver.getToneDirectory());

                    if (!fc.exists()) {
                        fc.create();
                    } else if (mode == 0) {
                        fc.delete();
                        fc.create();
                    } else if (mode == 1) {
                        in = fc.openDataInputStream();
                        // Append mode holds the whole existing file in memory, and its long size
                        // is cast to int to size the array.
                        long size = fc.fileSize();
                        buf = new byte[(int) size];
                        in.readFully(buf);
                    } else if (mode == 2) {
                        // This throw lands in the catch below, so the user gets a failure alert
                        // and the existing file is left untouched.
                        throw new IOException("file has already exitCmd");
                    } else {
                        throw new IllegalArgumentException(StringUtil.concat(new String[] {"invalid mode ",
                                        Integer.toString(mode)}));
                    }
                    
                    // The output stream writes from the start of the file, which is why append
                    // mode writes the old bytes back before writing data.
                    out = fc.openDataOutputStream();

                    if (buf != null) {
                        out.write(buf);
                    }
                    out.write(data);
                    out.close();
                    // Setting out to null keeps the finally block from closing it a second time.
                    out = null;

                    ScreenFlowController.showAlert(StringUtil.concat(new String[] {"文件<",
                            fileName, ">保存成功。"}), (byte) 1);
                } catch (Exception e) {
                    e.printStackTrace();

                    String err = e.toString();
                    // A SecurityException, which means file access was refused, adds a hint to
                    // check the application's permissions. Failures use alert type 0, and success
                    // above uses 1.
                    ScreenFlowController
                            .showAlert(
                                    StringUtil.concat(new String[] {"文件<",
                                            fileName,
                                            ">保存失败。",
                                            (e instanceof SecurityException ? "请检查应用程序权限是否允许文件操作。"
                                                    : "")}), (byte) 0);
                } finally {
                    // Each resource is closed in its own try, so a failing close does not skip the
                    // ones after it.
                    if (null != fc) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            String err = e.toString();
                        }
                    }
                    if (null != upper) {
                        try {
                            upper.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            String err = e.toString();
                        }
                    }
                    if (null != out) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            String err = e.toString();
                        }
                    }
                    if (null != in) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            String err = e.toString();
                        }
                    }
                }

                // This runs after the finally block on both the success and failure paths, once
                // the buffers are no longer referenced.
                System.gc();
            }
        });
        t.start();
    }

    /**
     * @return 系统TONE文件目录.
     */
    public static String getToneDirectory() {
        return toneDirectory;
    }

}
