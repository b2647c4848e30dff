package flickr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for Flickr's REST API on a loopback port: flickr.photos.search and getSizes over the
 * files in stubs/flickr/images, and the files. start() returns the endpoint for flickr.api.url.
 */
public class FlickrStandIn implements HttpHandler {

    private static final File IMAGES = new File("stubs/flickr/images");
    private final File[] files = IMAGES.listFiles();
    private String base;

    public static String start() throws IOException {
        FlickrStandIn standIn = new FlickrStandIn();
        Arrays.sort(standIn.files);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", standIn);
        server.start();
        standIn.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/";
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/rest/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.startsWith("/images/") ? Files.readAllBytes(new File(IMAGES, path.substring(8)).toPath())
                : respond(exchange.getRequestURI().getQuery()).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Unlike Flickr, the api_key, text and extras are ignored: every file is a result, its title
     * equals its id, and no key is checked.
     */
    private String respond(String query) throws IOException {
        String method = param(query, "method", "");
        if (method.equals("flickr.photos.search")) {
            int page = Integer.parseInt(param(query, "page", "1"));
            int perPage = Integer.parseInt(param(query, "per_page", "100"));
            StringBuilder photos = new StringBuilder();
            for (int i = (page - 1) * perPage; i < Math.min(page * perPage, files.length); i++) {
                String id = files[i].getName().replace(".png", "");
                photos.append(photos.length() > 0 ? "," : "").append(String.format(
                        "{\"id\":\"%s\",\"title\":\"%s\",\"url_q\":\"%s%s\"}", id, id, base, files[i].getName()));
            }
            return "{\"photos\":{\"page\":" + page + ",\"photo\":[" + photos + "]},\"stat\":\"ok\"}";
        }
        File file = new File(IMAGES, param(query, "photo_id", "") + ".png");
        // Flickr lists several sizes per photo; this reply holds one, at the file's own width.
        if (method.equals("flickr.photos.getSizes") && file.isFile()) {
            BufferedImage image = ImageIO.read(file);
            return String.format("{\"sizes\":{\"size\":[{\"width\":%d,\"source\":\"%s%s\"}]},\"stat\":\"ok\"}",
                    image.getWidth(), base, file.getName());
        }
        return "{\"stat\":\"fail\",\"code\":1,\"message\":\"Not found\"}";
    }

    private static String param(String query, String name, String otherwise) {
        Matcher matcher = Pattern.compile("(^|&)" + name + "=([^&]*)").matcher(query);
        return matcher.find() ? matcher.group(2) : otherwise;
    }
}
