package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the document-upload server (documentupload/v1/upload/s3), served by a
 * BackendServer: it takes a multipart form with the "items" field (document_type) and a "file"
 * part, keeps the file under a new name and answers its address as data[].img_url.
 */
public class DocumentUploadService {

    /** Files received, by the name they were stored under. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final BackendServer host;

    public DocumentUploadService(BackendServer host) {
        this.host = host;
        host.handle("documentupload/v1/upload/s3", this::upload);
    }

    private static JsonObject refusal(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseCode", "0");
        reply.addProperty("status", "400");
        reply.addProperty("message", message);
        return reply;
    }

    private Object upload(BackendServer.Request r) {
        if (r.contentType == null || !r.contentType.contains("boundary=")) {
            return refusal("Expected multipart/form-data");
        }
        String boundary = r.contentType.substring(r.contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the split.
        String body = new String(r.raw, StandardCharsets.ISO_8859_1);
        String documentType = null;
        byte[] file = null;
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            if (headers.contains("name=\"items\"")) {
                documentType = JsonParser.parseString(content).getAsJsonObject().get("document_type").getAsString();
            } else if (headers.contains("name=\"file\"") && headers.contains("filename=")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (documentType == null || file == null || file.length == 0) {
            return refusal("The document type and the file are required");
        }
        String name = documentType + "_" + (files.size() + 1) + ".jpg";
        files.put(name, file);
        JsonObject item = new JsonObject();
        item.addProperty("img_url", host.url() + "documents/" + name);
        JsonArray data = new JsonArray();
        data.add(item);
        JsonObject reply = new JsonObject();
        reply.addProperty("responseCode", "1");
        reply.addProperty("message", "Document uploaded");
        reply.add("data", data);
        return reply;
    }
}
