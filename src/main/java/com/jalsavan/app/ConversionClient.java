package com.jalsavan.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one file to the conversion server and saves what it answers in the documents folder. The
 * upload carries its parameters in the query; the answer names a download, which is fetched and
 * then removed from the server. The server is https://paperwork.example unless the system
 * property conversion.server names another address.
 */
final class ConversionClient {
    /**
     * Receives status messages. Each ends in "…", so runTask clears it when the task ends.
     */
    interface Progress { void update(String message); }

    private final String server = System.getProperty("conversion.server", "https://paperwork.example");

    /**
     * Reads the whole stream, failing once more than limit bytes have come.
     */
    static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1 << 14]; int read;
        while ((read = input.read(buffer)) != -1) {
            if (bytes.size() + read > limit) throw new IOException("This file is larger than " + limit / (1024 * 1024) + " MiB. Choose a smaller file.");
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    File convert(File input, String name, String target, File documents, Progress progress) throws IOException, JSONException {
        return process("convert", input, documents, progress, "name", name, "target", target);
    }

    File documentTool(File input, String name, String tool, JSONObject settings, File documents, Progress progress) throws IOException, JSONException {
        return process("tool", input, documents, progress, "name", name, "tool", tool, "settings", settings.toString());
    }

    File translate(File input, String name, String source, String target, String output, boolean ocr, File documents, Progress progress) throws IOException, JSONException {
        return process("translate", input, documents, progress, "name", name, "source", source, "target", target, "output", output, "ocr", Boolean.toString(ocr));
    }

    /**
     * The saved name is a timestamp, "_" and the name that the server gives the result, which ends
     * in the output's extension.
     */
    private File process(String action, File input, File documents, Progress progress, String... parameters) throws IOException, JSONException {
        StringBuilder address = new StringBuilder(server).append("/api/").append(action);
        for (int i = 0; i < parameters.length; i += 2)
            address.append(i == 0 ? '?' : '&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
        progress.update("Uploading…");
        HttpURLConnection upload = open(address.toString(), "POST");
        upload.setDoOutput(true);
        upload.setFixedLengthStreamingMode(input.length());
        try (OutputStream out = upload.getOutputStream()) { Files.copy(input.toPath(), out); }
        progress.update("Processing on the server…");
        JSONObject answer = new JSONObject(new String(answer(upload), StandardCharsets.UTF_8));
        String download = server + "/api/download/" + URLEncoder.encode(answer.getString("id"), "UTF-8");
        progress.update("Downloading…");
        File saved = new File(documents, System.currentTimeMillis() + "_" + answer.getString("name"));
        HttpURLConnection connection = open(download, "GET");
        if (connection.getResponseCode() >= 400) answer(connection);
        try (InputStream in = connection.getInputStream()) { Files.copy(in, saved.toPath()); }
        catch (IOException e) { saved.delete(); throw e; }
        // The server also removes downloads after five minutes, so a failed removal loses nothing.
        try { open(download, "DELETE").getResponseCode(); } catch (IOException ignored) {}
        return saved;
    }

    private static HttpURLConnection open(String address, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(30000);
        return connection;
    }

    /**
     * Returns the body of a successful answer. An error answer's message is thrown.
     */
    private static byte[] answer(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code < 400) try (InputStream in = connection.getInputStream()) { return readLimited(in, 1024 * 1024); }
        String message = "The conversion server could not process this file (error " + code + ").";
        try (InputStream error = connection.getErrorStream()) {
            if (error != null) message = new JSONObject(new String(readLimited(error, 1024 * 1024), StandardCharsets.UTF_8)).optString("error", message);
        } catch (JSONException unreadable) {}
        throw new IOException(message);
    }
}
