/*
 * Stand-in for the platform's OpenAPI server, so the project runs here. It fills the in-memory
 * entity store from a JSON file, finds the @ApiController classes in the classpath's class folders
 * and serves each @ApiPostMapping method as POST /<controller value>/<mapping value> on 127.0.0.1.
 * The body is a JSON object keyed by the method's parameter names; the answer is the returned
 * CustomApiResult as JSON.
 *
 * Arguments: [store file, default stubs/sample-data.json] [port, default 8080]
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;

public final class ApiHost {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Served routes: path → [controller instance, method]. */
    private static final Map<String, Object[]> ROUTES = new TreeMap<>();

    private ApiHost() {
    }

    public static void main(String[] args) throws Exception {
        Path store = Paths.get(args.length > 0 ? args[0] : "stubs/sample-data.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        EntityStore.load(new String(Files.readAllBytes(store), StandardCharsets.UTF_8));

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> roots = loader.getResources("");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                addControllers(Paths.get(URLDecoder.decode(root.getPath(), "UTF-8")), loader);
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiHost::handle);
        server.start();
        System.out.println("Serving store " + store + " on http://127.0.0.1:" + port);
        for (String route : ROUTES.keySet()) {
            System.out.println("  POST " + route);
        }
    }

    private static void addControllers(Path root, ClassLoader loader) throws Exception {
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : classes) {
            String name = root.relativize(file).toString().replace(File.separatorChar, '.');
            Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
            ApiController controller = type.getAnnotation(ApiController.class);
            if (controller == null) {
                continue;
            }
            Object instance = type.getDeclaredConstructor().newInstance();
            for (Method method : type.getMethods()) {
                ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                if (mapping != null) {
                    ROUTES.put("/" + controller.value() + "/" + mapping.value(), new Object[]{instance, method});
                }
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Object[] route = ROUTES.get(exchange.getRequestURI().getPath());
        int status;
        String answer;
        JsonNode body = null;
        try {
            body = MAPPER.readTree(exchange.getRequestBody());
        } catch (IOException e) {
            // not JSON: answered with 400 below
        }
        if (route == null || !"POST".equals(exchange.getRequestMethod())) {
            status = 404;
            answer = "{\"message\":\"not found\"}";
        } else if (body == null || !body.isObject()) {
            status = 400;
            answer = "{\"message\":\"the body must be a JSON object\"}";
        } else {
            Method method = (Method) route[1];
            Parameter[] parameters = method.getParameters();
            Object[] values = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                JsonNode value = body.get(parameters[i].getName());
                values[i] = value == null || value.isNull() ? null : value.isValueNode() ? value.asText() : value.toString();
            }
            try {
                status = 200;
                answer = SerializationUtils.toJsonString(method.invoke(route[0], values));
            } catch (Exception e) {
                status = 500;
                answer = SerializationUtils.toJsonString(Collections.singletonMap("message", String.valueOf(e.getCause())));
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
