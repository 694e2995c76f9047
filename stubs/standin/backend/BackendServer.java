/*
 * Stand-in for the app's backend and the outside hosts it names (the real ones can't be had):
 * a small HTTP server on 127.0.0.1 holding its state in memory, seeded from seed.json.
 * Runs and tests point WebsiteConfig's etohUrl (-Dweike.backend) at getUrl() and the JVM
 * http.proxyHost/http.proxyPort at it, so the hard-coded outside hosts (www.baidu.com,
 * open.sample-host.example, files.example, v0.api.upyun.com, ...) arrive here too and are
 * answered by their host name. Nothing is forwarded anywhere.
 */
package standin.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The backend stand-in: {@link #start(int)}, {@link #getUrl()}, {@link #stop()}, and the test
 * hooks {@link #requests(String)}, {@link #state()}, {@link #file(String)} and {@link #lock()}.
 */
public final class BackendServer {
    private final ServerSocket socket;
    private final ExecutorService workers;
    private final Thread acceptor;
    private final Store store;
    private final Api api;
    private final Hosts hosts;
    private final Map<String, List<Map<String, String>>> requestLog = new LinkedHashMap<String, List<Map<String, String>>>();
    private volatile boolean running = true;

    private BackendServer(int port, JSONObject seed) throws IOException {
        store = new Store(seed);
        api = new Api(store);
        hosts = new Hosts(store);
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        workers = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-standin-worker");
                t.setDaemon(true);
                return t;
            }
        });
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "backend-standin-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a fresh stand-in on 127.0.0.1 (port 0 = any free port) with the seed data. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port, Store.loadSeed());
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start: " + e.getMessage(), e);
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** "http://127.0.0.1:<port>", the etohUrl to use. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        workers.shutdownNow();
    }

    // ---- test hooks ----

    /** The params (query + form fields, file part names, plus "_method" and "_host") of each request to a path, oldest first. */
    public List<Map<String, String>> requests(String path) {
        synchronized (requestLog) {
            List<Map<String, String>> l = requestLog.get(path);
            List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
            if (l != null) {
                for (Map<String, String> m : l) {
                    copy.add(new LinkedHashMap<String, String>(m));
                }
            }
            return copy;
        }
    }

    /** A copy of the whole state (users, classes, circles, shares, notices, ...), with "files": {path: size}. */
    public JSONObject state() {
        synchronized (store) {
            JSONObject copy = JSON.parseObject(JSON.toJSONString(store.db), Feature.OrderedField);
            JSONObject files = new JSONObject(true);
            for (Map.Entry<String, byte[]> e : store.files.entrySet()) {
                files.put(e.getKey(), e.getValue().length);
            }
            copy.put("files", files);
            return copy;
        }
    }

    /** The bytes stored under a path (uploads, UpYun save-keys, seeded files), or null. */
    public byte[] file(String path) {
        synchronized (store) {
            return store.file(path);
        }
    }

    /** The lock every request is answered under: while a test holds it, the answers wait. */
    public Object lock() {
        return store;
    }

    // ---- serving ----

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = socket.accept();
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(s);
                    }
                });
            } catch (IOException e) {
                if (running) {
                    System.err.println("backend stand-in: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        Http.Request req = null;
        try {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Http.Response resp;
            try {
                req = Http.read(in, out);
                if (req == null) {
                    return;
                }
                synchronized (requestLog) {
                    List<Map<String, String>> l = requestLog.get(req.path);
                    if (l == null) {
                        l = new ArrayList<Map<String, String>>();
                        requestLog.put(req.path, l);
                    }
                    l.add(req.all());
                }
                synchronized (store) {
                    resp = route(req);
                }
            } catch (Exception e) {
                resp = Http.Response.text(req == null ? 400 : 500, "text/plain", String.valueOf(e));
            }
            Http.write(out, req, resp, Store.now());
        } catch (IOException e) {
            // peer went away
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Stored files for GET on any host, then the outside hosts, then the API; 404 otherwise. */
    private Http.Response route(Http.Request r) {
        if ("GET".equals(r.method) || "HEAD".equals(r.method)) {
            byte[] f = store.file(r.path);
            if (f != null) {
                return new Http.Response(200, Store.mime(r.path), f);
            }
        }
        Http.Response resp = hosts.handle(r);
        if (resp == null) {
            resp = api.handle(r);
        }
        if (resp == null) {
            JSONObject o = Store.fail("not found: " + r.path);
            resp = Store.json(404, o);
        }
        return resp;
    }

    /** Runs the stand-in on its own: {@code java standin.backend.BackendServer [port]} (default 8080). */
    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in listening on " + server.getUrl());
        server.acceptor.join();
    }
}
