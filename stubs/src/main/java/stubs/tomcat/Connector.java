/*
 * Part of the Tomcat stand-in (see TomcatStandIn): its HTTP connector on 127.0.0.1, serving the
 * web application, with the GlobalRequestProcessor, ThreadPool and per-worker RequestProcessor
 * MBeans the server has, every figure counted from the requests it really serves.
 */
package stubs.tomcat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.JMException;

public class Connector {

    /** indexes into requestFailureCount, in the order the monitor names the failure types */
    static final int PARAMETERS_PARSE_FAILURE = 0;

    static final int REQUEST_POST_TOO_LARGE_FAILURE = 1;

    static final int REQUEST_CHUNKED_POST_TOO_LARGE_FAILURE = 2;

    static final int INVALID_CONTENT_TYPE_FAILURE = 4;

    static final int FAILURE_TYPES = 7;

    /** request stages, as the server numbers them */
    static final int STAGE_SERVICE = 3;

    static final int STAGE_ENDED = 7;

    static final int MAX_THREADS = 10;

    static final int MIN_SPARE_THREADS = 2;

    /** the largest form body whose parameters are parsed, in bytes */
    static final int MAX_POST_SIZE = 2 * 1024 * 1024;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String name;

    private final File docBase;

    private final WebappClassLoader webapp;

    private final HttpServer server;

    private final ThreadPoolExecutor executor;

    private final RequestStats global = new RequestStats();

    private final AtomicInteger processors = new AtomicInteger();

    private final ThreadLocal<RequestProcessor> processor = new ThreadLocal<RequestProcessor>() {
        @Override
        protected RequestProcessor initialValue() {
            RequestProcessor created = new RequestProcessor();
            try {
                BeanMBean.register(created, "Catalina:type=RequestProcessor,worker=\"" + name + "\",name=HttpRequest"
                        + processors.incrementAndGet());
            } catch (JMException e) {
                throw new IllegalStateException(e);
            }
            return created;
        }
    };

    Connector(int port, File docBase, WebappClassLoader webapp) throws IOException, JMException {
        this.name = "http-nio-" + port;
        this.docBase = docBase.getCanonicalFile();
        this.webapp = webapp;
        final AtomicInteger threads = new AtomicInteger();
        executor = new ThreadPoolExecutor(MAX_THREADS, MAX_THREADS, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, name + "-exec-" + threads.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
        for (int i = 0; i < MIN_SPARE_THREADS; i++) {
            executor.prestartCoreThread();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Connector.this.handle(exchange);
            }
        });
        BeanMBean.register(global, "Catalina:type=GlobalRequestProcessor,name=\"" + name + "\"");
        BeanMBean.register(new ThreadPool(), "Catalina:type=ThreadPool,name=\"" + name + "\"");
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        long start = System.currentTimeMillis();
        RequestProcessor current = processor.get();
        current.begin(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                exchange.getRequestURI().getRawQuery(), exchange.getRemoteAddress().getAddress().getHostAddress(), start);
        byte[] request = new byte[0];
        int failure = -1;
        Reply reply;
        try {
            request = readAll(exchange.getRequestBody());
            Map<String, String> params = new HashMap<String, String>();
            failure = parseParameters(exchange, request, params);
            reply = failure >= 0 ? Reply.text(failure == INVALID_CONTENT_TYPE_FAILURE ? 415 : 400, "failure " + failure)
                    : serve(exchange.getRequestURI().getPath(), params);
        } catch (Exception e) {
            reply = Reply.text(500, e.toString());
        }
        long time = System.currentTimeMillis() - start;
        current.record(request.length, reply.body.length, time, start, reply.status, failure);
        global.record(request.length, reply.body.length, time, start, reply.status, failure);
        current.end();
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    /** Reads the query and a form body into params; a failure type when it cannot, else -1. */
    private static int parseParameters(HttpExchange exchange, byte[] body, Map<String, String> params) {
        if (!parse(exchange.getRequestURI().getRawQuery(), params)) {
            return PARAMETERS_PARSE_FAILURE;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || contentType == null) {
            return -1;
        }
        if (contentType.startsWith("multipart/form-data") && !contentType.contains("boundary=")) {
            return INVALID_CONTENT_TYPE_FAILURE;
        }
        if (!contentType.startsWith("application/x-www-form-urlencoded")) {
            return -1;
        }
        if (body.length > MAX_POST_SIZE) {
            boolean chunked = "chunked".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Transfer-Encoding"));
            return chunked ? REQUEST_CHUNKED_POST_TOO_LARGE_FAILURE : REQUEST_POST_TOO_LARGE_FAILURE;
        }
        return parse(new String(body, UTF_8), params) ? -1 : PARAMETERS_PARSE_FAILURE;
    }

    private static boolean parse(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return true;
        }
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** /sleep?ms=N waits, /greet?name=N runs the application's code, other paths are its files */
    private Reply serve(String path, Map<String, String> params) throws Exception {
        if ("/sleep".equals(path)) {
            long millis = Long.parseLong(params.get("ms"));
            Thread.sleep(millis);
            return Reply.text(200, "slept " + millis);
        }
        if ("/greet".equals(path)) {
            Class<?> greeting = webapp.loadClass("stubs.tomcat.webapp.Greeting");
            return Reply.text(200, (String) greeting.getMethod("greet", String.class).invoke(null, params.get("name")));
        }
        String root = docBase.getPath() + File.separator;
        File file = new File(docBase, path).getCanonicalFile();
        if (!file.getPath().startsWith(root) || !file.isFile() || file.getPath().startsWith(root + "WEB-INF")
                || file.getPath().startsWith(root + "META-INF")) {
            return Reply.text(404, "not found: " + path);
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return new Reply(200, Files.readAllBytes(file.toPath()), type != null ? type : "application/octet-stream");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static class Reply {

        final int status;

        final byte[] body;

        final String contentType;

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply text(int status, String text) {
            return new Reply(status, text.getBytes(UTF_8), "text/plain; charset=UTF-8");
        }
    }

    /** The counters of the GlobalRequestProcessor, and of each RequestProcessor. */
    public static class RequestStats {

        private long bytesReceived;

        private long bytesSent;

        private long processingTime;

        private long maxTime;

        private long maxStartTime;

        private int requestCount;

        private int errorCount;

        private final int[] requestFailureCount = new int[FAILURE_TYPES];

        synchronized void record(long received, long sent, long time, long start, int status, int failure) {
            bytesReceived += received;
            bytesSent += sent;
            processingTime += time;
            requestCount++;
            if (status >= 400) {
                errorCount++;
            }
            if (failure >= 0) {
                requestFailureCount[failure]++;
            }
            if (time > maxTime) {
                maxTime = time;
                maxStartTime = start;
            }
        }

        public synchronized long getBytesReceived() {
            return bytesReceived;
        }

        public synchronized long getBytesSent() {
            return bytesSent;
        }

        public synchronized long getProcessingTime() {
            return processingTime;
        }

        public synchronized long getMaxTime() {
            return maxTime;
        }

        /** when the longest request started, in epoch milliseconds */
        public synchronized long getMaxStartTime() {
            return maxStartTime;
        }

        public synchronized int getRequestCount() {
            return requestCount;
        }

        public synchronized int getErrorCount() {
            return errorCount;
        }

        public synchronized int[] getRequestFailureCount() {
            return requestFailureCount.clone();
        }

        public synchronized void resetMaxTime() {
            maxTime = 0;
            maxStartTime = 0;
        }
    }

    /** One worker's processor: its counters and the request it serves now, or served last. */
    public static class RequestProcessor extends RequestStats {

        private volatile int stage;

        private volatile String method;

        private volatile String currentUri;

        private volatile String currentQueryString;

        private volatile String remoteAddr;

        private volatile long startTime;

        private volatile String workerThreadName;

        void begin(String method, String uri, String query, String remoteAddr, long startTime) {
            this.method = method;
            this.currentUri = uri;
            this.currentQueryString = query;
            this.remoteAddr = remoteAddr;
            this.startTime = startTime;
            this.workerThreadName = Thread.currentThread().getName();
            this.stage = STAGE_SERVICE;
        }

        void end() {
            stage = STAGE_ENDED;
        }

        public int getStage() {
            return stage;
        }

        /** how long the request now served has run; 0 once it has ended */
        public long getRequestProcessingTime() {
            return stage == STAGE_ENDED ? 0 : System.currentTimeMillis() - startTime;
        }

        public String getMethod() {
            return method;
        }

        public String getCurrentUri() {
            return currentUri;
        }

        public String getCurrentQueryString() {
            return currentQueryString;
        }

        public String getRemoteAddr() {
            return remoteAddr;
        }

        public String getWorkerThreadName() {
            return workerThreadName;
        }
    }

    /** The connector's worker pool. */
    public class ThreadPool {

        public int getCurrentThreadsBusy() {
            return executor.getActiveCount();
        }

        public int getCurrentThreadCount() {
            return executor.getPoolSize();
        }

        public int getMinSpareThreads() {
            return MIN_SPARE_THREADS;
        }

        public int getMaxThreads() {
            return executor.getMaximumPoolSize();
        }
    }
}
