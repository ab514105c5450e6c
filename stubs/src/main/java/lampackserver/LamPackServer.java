// Stand-in for the light apps' pack server (the GPL lists at repo/gpl.<r|d>.<category>.json and the
// packs that they name), which is a remote server. It serves the files of a folder over HTTP on
// 127.0.0.1: a file as it is, with an ETag of its content (a matching If-None-Match gets 304), and a
// folder (a pack, named as its GPL entry's relative_path, "<name>.pack") as the zip of its content, the
// form the pack updater unpacks.
// The app finds it through the setting PREF_PACK_SERVER_URL (shared preferences "lam_config").
package lampackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LamPackServer {
    private final File mRoot;
    private final HttpServer mServer;

    /** Serves the folder root on a free port of 127.0.0.1. */
    public LamPackServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
    }

    /** The base URL to put into the setting, e.g. http://127.0.0.1:40123/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            File file = new File(mRoot, exchange.getRequestURI().getPath()).getCanonicalFile();
            byte[] body = null;
            if (file.getPath().startsWith(mRoot.getCanonicalPath())) {
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else if (file.isDirectory()) {
                    body = zip(file);
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"";
            exchange.getResponseHeaders().add("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                add(zip, child, prefix + child.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }
}
