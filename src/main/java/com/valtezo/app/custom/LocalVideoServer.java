/*
 * Plays a locally stored video that is kept XOR-encoded on disk, by serving it decoded through a
 * small HTTP server on the loopback address. start closes any earlier server, binds a new socket
 * and runs an accept loop on a daemon thread. Each connection gets its own thread running serve,
 * which reads the headers, answers with 200 or 206 and streams the requested bytes decoded. stop
 * closes the socket, which ends the accept loop.
 */
package com.valtezo.app.custom;

import com.valtezo.app.AppController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves one downloaded video file over HTTP on 127.0.0.1 (port chosen by the system), so a
 * player that takes a URL can play it. The file is saved with every byte XORed with
 * AppController.encryptKey, and served decoded. Every path returns that file; a single
 * "Range: bytes=start-[end]" header gives a 206 reply.
 */
public class LocalVideoServer {
    /**
     * Only the most recent server is held here; start replaces it and stop clears it.
     */
    private ServerSocket serverSocket;

    /**
     * Stops any earlier server and returns the URL of the file.
     */
    public String start(final File file) throws IOException {
        stop();
        final ServerSocket socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        serverSocket = socket;
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = socket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client, file);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    // accept() fails once stop() closes the socket.
                }
            }
        });
        // As a daemon, the accept thread does not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/" + file.getName();
    }

    public void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                AppController.logMessage("LocalVideoServer", e.toString());
            }
            serverSocket = null;
        }
    }

    private void serve(Socket client, File file) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            // The request line is skipped: whatever the path, the one file is served.
            String line = reader.readLine();
            // With no Range header the whole file is sent: for a 1000-byte file, start 0, end 999.
            long length = file.length(), start = 0, end = length - 1;
            boolean partial = false;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("range:") && line.contains("bytes=")) {
                    // Example: "Range: bytes=200-" gives start 200 and end 999, so Content-Length
                    // is 800 and Content-Range is "bytes 200-999/1000". An end past the file, as
                    // in "200-5000", is clipped to 999.
                    String[] range = line.substring(line.indexOf("bytes=") + 6).trim().split("-", 2);
                    start = Long.parseLong(range[0].trim());
                    if (range.length > 1 && !range[1].trim().isEmpty())
                        end = Math.min(end, Long.parseLong(range[1].trim()));
                    partial = true;
                }
            }
            String header = (partial ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + end + "/" + length + "\r\n"
                    : "HTTP/1.1 200 OK\r\n")
                    + "Content-Type: video/mp4\r\nAccept-Ranges: bytes\r\nContent-Length: " + (end - start + 1)
                    + "\r\nConnection: close\r\n\r\n";
            OutputStream out = client.getOutputStream();
            out.write(header.getBytes("ISO-8859-1"));
            RandomAccessFile input = new RandomAccessFile(file, "r");
            try {
                // Decoding uses the same key for every byte whatever its offset, so jumping to
                // start still decodes correctly.
                input.seek(start);
                byte[] buffer = new byte[8192];
                long remaining = end - start + 1;
                int read;
                // Each read is capped by the bytes still owed, so the body stops exactly at end
                // even mid-buffer.
                while (remaining > 0 && (read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
                    for (int i = 0; i < read; i++)
                        buffer[i] ^= AppController.getInstance().encryptKey;
                    out.write(buffer, 0, read);
                    remaining -= read;
                }
            } finally {
                input.close();
            }
            out.flush();
        } catch (Exception e) {
            AppController.logMessage("LocalVideoServer", e.toString());
        } finally {
            try {
                // The client is closed on every path, matching the "Connection: close" header.
                client.close();
            } catch (IOException e) {
                AppController.logMessage("LocalVideoServer", e.toString());
            }
        }
    }
}
