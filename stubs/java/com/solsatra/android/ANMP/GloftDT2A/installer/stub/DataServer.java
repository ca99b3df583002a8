/*
 * Stand-in for the game's data server, which the data installer (installer.GameInstaller) reads
 * the pack list and the packs from. It runs on localhost and serves a folder given to it: each
 * folder at its top is one pack (its files at the top form the pack "data"), and the pack list is
 * built from the files as they are at the time of the request, in the format AssetListReader
 * reads. The system property installer.server (or R.string.gi_data_server_url) points the
 * installer at getUrl().
 *   GET /packs.lst    the pack list
 *   GET /pack/<name>  the pack: its files one after the other, at the positions of the list
 */
package com.solsatra.android.ANMP.GloftDT2A.installer.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class DataServer {
    private final File folder;
    private final HttpServer server;
    private int bytesPerSecond = 0;

    /** Serves the folder on the port (0: any free port) of 127.0.0.1. */
    public DataServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getRawPath();
                    System.out.println("data server: GET " + path);
                    if (path.equals("/packs.lst")) {
                        reply(exchange, 200, packList());
                    } else if (path.startsWith("/pack/") && packs().containsKey(URLDecoder.decode(path.substring(6), "UTF-8"))) {
                        sendPack(exchange, packs().get(URLDecoder.decode(path.substring(6), "UTF-8")));
                    } else {
                        reply(exchange, 404, "not found".getBytes("UTF-8"));
                    }
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sends the packs at most this fast, as a slow network would (0: as fast as it can). */
    public void setRate(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The packs by name, each with its files in order. */
    Map<String, List<File>> packs() {
        Map<String, List<File>> packs = new LinkedHashMap<String, List<File>>();
        File[] children = folder.listFiles();
        if (children == null) {
            return packs;
        }
        Arrays.sort(children);
        List<File> top = new ArrayList<File>();
        for (File child : children) {
            if (child.isDirectory()) {
                List<File> files = new ArrayList<File>();
                collect(child, files);
                if (!files.isEmpty()) {
                    packs.put(child.getName(), files);
                }
            } else if (child.isFile()) {
                top.add(child);
            }
        }
        if (!top.isEmpty()) {
            packs.put("data", top);
        }
        return packs;
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if (child.isFile()) {
                files.add(child);
            }
        }
    }

    /** Per pack: its name and file count, then per file type, size, position, name, CRC32, MD5. */
    byte[] packList() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String root = folder.getCanonicalPath() + File.separator;
        for (Map.Entry<String, List<File>> pack : packs().entrySet()) {
            out.writeUTF(pack.getKey());
            out.writeInt(pack.getValue().size());
            long position = 0;
            for (File file : pack.getValue()) {
                byte[] data = Files.readAllBytes(file.toPath());
                CRC32 crc = new CRC32();
                crc.update(data);
                out.writeInt(0);
                out.writeInt(data.length);
                out.writeLong(position);
                out.writeUTF(file.getCanonicalPath().substring(root.length()).replace(File.separatorChar, '/'));
                out.writeInt((int) crc.getValue());
                out.writeUTF(md5(data));
                position += data.length;
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void sendPack(HttpExchange exchange, List<File> files) throws IOException {
        long length = 0;
        for (File file : files) {
            length += file.length();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, length);
        OutputStream out = exchange.getResponseBody();
        byte[] buffer = new byte[4096];
        for (File file : files) {
            InputStream in = new FileInputStream(file);
            try {
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    if (bytesPerSecond > 0) {
                        out.flush();
                        try {
                            Thread.sleep(n * 1000L / bytesPerSecond);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                }
            } finally {
                in.close();
            }
        }
        out.close();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
