/*
 * Stand-in for the Dropbox API server, which can't be reached here: the SDK's own transport,
 * answering the three calls that the app makes (files/list_folder, files/get_thumbnail and
 * files/download) from a folder on this machine, as Dropbox's HTTP API documents them.
 */
package com.caldarel.indian.livery.stubs;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.files.DownloadError;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderError;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.ThumbnailError;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class LocalDropboxServer extends HttpRequestor {

    private final File root;

    public LocalDropboxServer(File root) {
        this.root = root;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        // Every GET fails here, while the SDK's StandardHttpRequestor would send it.
        throw new IOException("Not served here: " + url);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("Not served here: " + url);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        return new Uploader() {
            private final ByteArrayOutputStream body = new ByteArrayOutputStream();

            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            // Unlike Dropbox, which answers an invalid access token with 401, no Authorization
            // header is read here, so any token works.
            @Override
            public Response finish() throws IOException {
                // Content calls carry their argument in a header, RPC calls in the body.
                String arg = body.toString("UTF-8");
                for (Header header : headers) {
                    if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
                        arg = header.getValue();
                    }
                }
                return answer(url.substring(url.indexOf("/2/") + 3), fields(arg));
            }
        };
    }

    private Response answer(String endpoint, Map<String, String> arg) throws IOException {
        // Only path, size and format are read: a rev passed to files/download is ignored and the
        // current file is served, while Dropbox returns the revision asked for.
        File file = find(arg.get("path"));
        if (endpoint.equals("files/list_folder")) {
            if (file == null || !file.isDirectory()) {
                return error(ListFolderError.path(LookupError.NOT_FOUND), "path/not_found/");
            }
            File[] children = file.listFiles();
            Arrays.sort(children);
            List<Metadata> entries = new ArrayList<>();
            for (File child : children) {
                entries.add(metadata(child));
            }
            // has_more is always false with a fixed cursor, whereas Dropbox may split a large
            // folder over several pages.
            return answer(200, new ListFolderResult(entries, "cursor", false).toString(), null);
        } else if (endpoint.equals("files/get_thumbnail")) {
            BufferedImage image = file == null || !file.isFile() ? null : ImageIO.read(file);
            if (image == null) {
                return file == null ? error(ThumbnailError.path(LookupError.NOT_FOUND), "path/not_found/")
                        : error(ThumbnailError.UNSUPPORTED_EXTENSION, "unsupported_extension/");
            }
            // Scaled down to fit the asked box, as Dropbox's default "strict" mode does.
            Matcher box = Pattern.compile("w(\\d+)h(\\d+)").matcher(arg.get("size"));
            box.matches();
            double scale = Math.min(1, Math.min(Double.parseDouble(box.group(1)) / image.getWidth(), Double.parseDouble(box.group(2)) / image.getHeight()));
            BufferedImage thumbnail = new BufferedImage(Math.max(1, (int) Math.round(image.getWidth() * scale)),
                    Math.max(1, (int) Math.round(image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
            thumbnail.createGraphics().drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), Color.WHITE, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumbnail, "png".equals(arg.get("format")) ? "png" : "jpeg", out);
            return answer(200, out.toByteArray(), metadata(file));
        } else if (endpoint.equals("files/download")) {
            if (file == null || !file.isFile()) {
                return error(DownloadError.path(LookupError.NOT_FOUND), "path/not_found/");
            }
            return answer(200, Files.readAllBytes(file.toPath()), metadata(file));
        }
        throw new IOException("Not served here: " + endpoint);
    }

    /**
     * Dropbox paths ignore case: each part is matched against the folder's real names.
     */
    private File find(String path) {
        File file = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            File match = null;
            for (String name : file.isDirectory() ? file.list() : new String[0]) {
                if (name.equalsIgnoreCase(part)) {
                    match = new File(file, name);
                }
            }
            if (match == null) {
                return null;
            }
            file = match;
        }
        return file;
    }

    private Metadata metadata(File file) {
        String pathDisplay = file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
        String pathLower = pathDisplay.toLowerCase();
        // Ids come from the lower-case path, so they change with a rename, unlike Dropbox ids,
        // which stay with a file when it moves.
        String id = "id:" + Integer.toHexString(pathLower.hashCode());
        if (file.isDirectory()) {
            return FolderMetadata.newBuilder(file.getName(), id).withPathLower(pathLower).withPathDisplay(pathDisplay).build();
        }
        Date modified = new Date(file.lastModified());
        return FileMetadata.newBuilder(file.getName(), id, modified, modified, String.format("%015x", file.lastModified()), file.length())
                .withPathLower(pathLower).withPathDisplay(pathDisplay).build();
    }

    private static Response error(Object error, String summary) {
        return answer(409, "{\"error_summary\":\"" + summary + "\",\"error\":" + error + "}", null);
    }

    private static Response answer(int status, String json, Metadata result) {
        return answer(status, json.getBytes(StandardCharsets.UTF_8), result);
    }

    private static Response answer(int status, byte[] body, Metadata result) {
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (result != null) {
            headers.put("Dropbox-API-Result", Collections.singletonList(result.toString()));
        }
        return new Response(status, new ByteArrayInputStream(body), headers);
    }

    private static Map<String, String> fields(String json) throws IOException {
        Map<String, String> fields = new HashMap<>();
        try (JsonParser parser = new JsonFactory().createParser(json)) {
            parser.nextToken();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                if (parser.nextToken().isScalarValue()) {
                    fields.put(name, parser.getText());
                } else {
                    parser.skipChildren();
                }
            }
        }
        return fields;
    }
}
