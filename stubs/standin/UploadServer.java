/*
 * Stand-in for the upload server behind the applet's uploaderurl, which belongs to the
 * larger program: an HTTP server on this machine that takes the applet's multipart POST
 * at /upload and stores the fileselector file in a folder per pageid.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class UploadServer {

    /**
     * Starts the server.
     * @param args port, folder to store the files in.
     * @throws IOException When the port can't be had.
     */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /**
     * Starts the server on localhost.
     * @param port The port, 0 for any free one.
     * @param dir The folder to store the files in.
     * @return The running server.
     * @throws IOException When the port can't be had.
     */
    public static HttpServer start(int port, final File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/upload", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                int status = 200;
                String reply;
                try {
                    Map<String, List<FileItem>> items =
                        new FileUpload(new DiskFileItemFactory()).parseParameterMap(context(ex));
                    FileItem file = items.containsKey("fileselector") ? items.get("fileselector").get(0) : null;
                    if (file == null || file.isFormField()) {
                        status = 400;
                        reply = "No file in fileselector";
                    } else {
                        String page = items.containsKey("pageid") ? items.get("pageid").get(0).getString() : "";
                        File pageDir = new File(dir, page);
                        pageDir.mkdirs();
                        file.write(new File(pageDir, file.getName()));
                        reply = "Stored " + file.getName() + " (" + file.getSize() + " bytes) for page " + page;
                    }
                } catch (Exception e) {
                    status = 400;
                    reply = "Bad upload: " + e.getMessage();
                }
                System.err.println(reply);
                byte[] body = reply.getBytes("utf-8");
                ex.sendResponseHeaders(status, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.err.println("Upload server at http://localhost:" + server.getAddress().getPort() + "/upload");
        return server;
    }

    /**
     * Presents a request to the multipart parser.
     * @param ex The request.
     * @return The request as the parser reads it.
     */
    private static RequestContext context(final HttpExchange ex) {
        return new RequestContext() {
            public String getCharacterEncoding() {
                return null;
            }

            public int getContentLength() {
                String length = ex.getRequestHeaders().getFirst("Content-Length");
                return length == null ? -1 : Integer.parseInt(length);
            }

            public String getContentType() {
                return ex.getRequestHeaders().getFirst("Content-Type");
            }

            public InputStream getInputStream() {
                return ex.getRequestBody();
            }
        };
    }
}
