package com.vellaza.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {
    private String fileName;
    private String fileUrl;
    private int bufferSize = 200 * 1024; // 200KB
    private int timeout = 10 * 1000; // 10s, for connecting and for each read

    /**
     * Count of retries made so far; it lives on the instance, so it carries across the nested
     * calls that retry() makes.
     */
    private int retryTime = 0;
    /**
     * retry() refuses once retryTime + 1 reaches this, so with 7 there are at most 6 retries, 7
     * attempts in all: retryTime goes 0 to 6, then 6 + 1 == 7 stops it.
     */
    private static int MAX_RETRY_TIME = 7;

    public Downloader(String fileName, String fileUrl) {
        this.fileName = fileName;
        this.fileUrl = fileUrl;
    }

    public void downloadFileFromUrlWithJavaIO() {
        BufferedInputStream in = null;
        FileOutputStream fout = null;

        try {
            URL url = new URL(fileUrl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            // getContentLength gives -1 when the length is unknown; progress is then negative and
            // never printed, and the completeness check below is skipped.
            int totalFileSize = urlConnection.getContentLength(); // bytes.
            in = new BufferedInputStream(urlConnection.getInputStream());
            File f = new File(fileName);

            // An existing file is deleted; FileOutputStream then creates the file again with empty
            // contents.
            if (!f.exists()) {
                boolean success = f.createNewFile();
                if (!success) {
                    throw new IOException("Create file fail.");
                }
            } else {
                f.delete();
            }

            fout = new FileOutputStream(fileName);

            byte data[] = new byte[bufferSize];
            int count;
            int readSize = 0;
            double progress = 0.0;

            while ((count = in.read(data, 0, bufferSize)) != -1) {
                fout.write(data, 0, count);
                fout.flush();

                readSize += count;
                // Fraction of the total read so far, from 0 to 1; it is printed after each chunk
                // once it passes 1%.
                progress = (double) readSize / totalFileSize;
                if (progress > 0.01) {
                    System.out.println(progress);
                }
            }
            // A short body counts as a failure, so it goes to the catch and is retried like any
            // other I/O error.
            if (totalFileSize > 0 && readSize < totalFileSize) {
                throw new IOException("Download incomplete.");
            }

        } catch (IOException e) {
            e.printStackTrace(System.err);
            // The retry runs the next attempt inside this call, so this attempt's finally block
            // runs only after that attempt returns; with no retries left the process exits with
            // status 1.
            boolean isRetry = retry();
            if (!isRetry) {
                System.exit(1);
            }
        } catch(Throwable t) {
            t.printStackTrace(System.err);
            boolean isRetry = retry();
            if (!isRetry) {
                System.exit(1);
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                e.printStackTrace(System.err);
                System.exit(1);
            }
        }
    }

    private boolean retry() {
        if ((retryTime + 1) == MAX_RETRY_TIME) {
            return false;
        }
        retryTime++;
        System.out.println(new StringBuffer("文件下载失败, 待下载文件是:")
                .append(fileUrl)
                .append(", 第")
                .append(retryTime)
                .append("次重试.")
                .toString());
        // Recursive re-entry; it resets nothing, so retryTime keeps counting up.
        downloadFileFromUrlWithJavaIO();
        return true;
    }

    public static void main(String[] args) {

        // Expects the target file path first and the source URL second.
        if (args == null || args.length < 2) {
            System.out.println("Two arguments required.");
            System.exit(1);
        }

        String fileName = args[0];
        String fileUrl = args[1];

        Downloader d = new Downloader(fileName, fileUrl);
        d.downloadFileFromUrlWithJavaIO();
        // Reached only when no attempt exited with status 1.
        System.exit(0);
    }
}
