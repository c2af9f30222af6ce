// Host stand-in for YouTube's resumable upload (the YouTube Data API's videos.insert at
// https://www.googleapis.com/upload/youtube/v3/videos), which can't be had here. LocalHosts points
// www.googleapis.com at it: the HTTPS client's CONNECT is answered, then TLS is served with the
// certificate that build-res.sh made, which the host's HTTPS client trusts besides the JDK's own.
// It checks the sign-in stand-in's bearer token ("token-" + account name), stores the uploaded
// bytes, and answers the Video with an id, the snippet and status it was sent and a statistics
// part. An account that has no channel here gets the error YouTube gives a channel-less account.
package kr.dravevel.papertube.host;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoStatistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kr.dravevel.papertube.LocalHosts;

/**
 * Imitates the resumable video upload in memory behind a CONNECT tunnel and TLS. A POST with the
 * Video metadata opens a session keyed by a random UUID. PUTs append media bytes until the
 * announced length is reached. The finished Upload is then kept in DONE and answered as JSON with
 * an id and zeroed statistics.
 */
public final class YoutubeUploadServer {
    private static final String HOST = "www.googleapis.com";
    private static final char[] PASSWORD = "papertube".toCharArray();
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    /** An upload: the account, the Video it was sent (with the id given), and the bytes received. */
    public static final class Upload {
        public final String account;
        public final Video video;
        public final long length;
        public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Upload(String account, Video video, long length) {
            this.account = account;
            this.video = video;
            this.length = length;
        }
    }

    private static final Set<String> CHANNELS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Upload> SESSIONS = new ConcurrentHashMap<>();
    private static final List<Upload> DONE = new CopyOnWriteArrayList<>();
    private static SSLContext tls;

    private YoutubeUploadServer() {
    }

    /** Starts the server once and routes www.googleapis.com to it. */
    public static synchronized void start() {
        if (tls != null) {
            return;
        }
        try (InputStream in = YoutubeUploadServer.class.getResourceAsStream("/host/googleapis.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(keyManagers.getKeyManagers(), null, null);
            trustForClients(keys.getCertificate("googleapis"));
            ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (true) {
                    Socket socket = listener.accept();
                    daemon(() -> serve(socket));
                }
            });
            tls = server;
            LocalHosts.route(HOST, listener.getLocalPort());
        } catch (Exception e) {
            throw new IllegalStateException("YouTube replacement failed to start", e);
        }
    }

    /** From now on, uploads of this account's token are accepted (its channel exists). */
    public static void addChannel(String accountName) {
        CHANNELS.add(accountName);
    }

    /** The completed uploads, oldest first. */
    public static List<Upload> uploads() {
        return new ArrayList<>(DONE);
    }

    // The HTTPS client (HttpsURLConnection, which NetHttpTransport uses) trusts the JDK's
    // authorities and this certificate.
    private static void trustForClients(Certificate certificate) throws Exception {
        KeyStore local = KeyStore.getInstance(KeyStore.getDefaultType());
        local.load(null, null);
        local.setCertificateEntry("googleapis", certificate);
        X509TrustManager ours = trustManager(local);
        X509TrustManager jdk = trustManager(null);
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                jdk.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    ours.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    jdk.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] all = Arrays.copyOf(jdk.getAcceptedIssuers(), jdk.getAcceptedIssuers().length + 1);
                all[all.length - 1] = (X509Certificate) certificate;
                return all;
            }
        };
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[]{both}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    private static X509TrustManager trustManager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // The connection closed.
            }
        }, "youtube-replacement");
        thread.setDaemon(true);
        thread.start();
    }

    // A proxy tunnel: "CONNECT www.googleapis.com:443", then TLS as the server, then HTTP/1.1.
    private static void serve(Socket socket) throws IOException {
        try (Socket plain = socket) {
            InputStream in = plain.getInputStream();
            String connect = readLine(in);
            for (String line = connect; line != null && !line.isEmpty(); line = readLine(in)) {
                // The tunnel request and its headers.
            }
            if (connect == null || !connect.startsWith("CONNECT ")) {
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, HOST, 443, true);
            secure.setUseClientMode(false);
            InputStream sin = secure.getInputStream();
            OutputStream sout = secure.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(sin)) != null && !requestLine.isEmpty()) {
                Map<String, String> headers = new HashMap<>();
                for (String line = readLine(sin); line != null && !line.isEmpty(); line = readLine(sin)) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                byte[] body = readBody(sin, headers);
                String[] parts = requestLine.split(" ");
                answer(sout, handle(parts[0], URI.create(parts[1]), headers, body));
            }
        }
    }

    private static String[] handle(String method, URI target, Map<String, String> headers, byte[] body) throws IOException {
        String auth = headers.getOrDefault("authorization", "");
        // Any token with this prefix is accepted, and the account is read from it, unlike the real
        // service, which validates OAuth tokens.
        if (!auth.startsWith("Bearer token-")) {
            return error(401, "Invalid Credentials", "global", "authError");
        }
        String account = auth.substring("Bearer token-".length());
        if (!CHANNELS.contains(account)) {
            return error(401, "Unauthorized", "youtube.header", "youtubeSignupRequired");
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : target.getRawQuery() == null ? new String[0] : target.getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        // Only resumable video inserts are served; any other path or upload type gets 404
        // notFound.
        if (!"/upload/youtube/v3/videos".equals(target.getPath()) || !"resumable".equals(query.get("uploadType"))) {
            return error(404, "Not Found", "global", "notFound");
        }
        String sessionId = query.get("upload_id");
        if ("POST".equals(method) && sessionId == null) {
            // The start of a resumable upload: the Video's metadata; the media follows by PUT.
            Video video = JSON.fromString(new String(body, StandardCharsets.UTF_8), Video.class);
            // Sessions are held only in memory and never expire; a later PUT finds its session by
            // upload_id alone, then it is checked against the token's account.
            sessionId = UUID.randomUUID().toString();
            SESSIONS.put(sessionId, new Upload(account, video, Long.parseLong(headers.get("x-upload-content-length"))));
            String location = "https://" + HOST + target.getRawPath() + "?" + target.getRawQuery() + "&upload_id=" + sessionId;
            return new String[]{"200 OK", "Location: " + location, ""};
        }
        Upload upload = SESSIONS.get(sessionId);
        if (!"PUT".equals(method) || upload == null || !upload.account.equals(account)) {
            return error(404, "Not Found", "global", "notFound");
        }
        // Appends the body whatever its Content-Range header says, unlike the real protocol, which
        // reads that header for each chunk; bytes past the announced length still complete the
        // upload.
        upload.bytes.write(body);
        long received = upload.bytes.size();
        if (received < upload.length) {
            return new String[]{"308 Resume Incomplete", received > 0 ? "Range: bytes=0-" + (received - 1) : null, ""};
        }
        SESSIONS.remove(sessionId);
        upload.video.setId(sessionId.substring(0, 11));
        upload.video.setStatistics(new VideoStatistics().setViewCount(BigInteger.ZERO)
                .setLikeCount(BigInteger.ZERO).setCommentCount(BigInteger.ZERO));
        DONE.add(upload);
        return new String[]{"200 OK", "Content-Type: application/json; charset=UTF-8", JSON.toString(upload.video)};
    }

    // Google's JSON error, as GoogleJsonResponseException reads it.
    private static String[] error(int code, String message, String domain, String reason) {
        String json = "{\"error\":{\"errors\":[{\"domain\":\"" + domain + "\",\"reason\":\"" + reason
                + "\",\"message\":\"" + message + "\"}],\"code\":" + code + ",\"message\":\"" + message + "\"}}";
        return new String[]{code + " " + message, "Content-Type: application/json; charset=UTF-8", json};
    }

    // The response: {status line, one header or null, body}.
    private static void answer(OutputStream out, String[] response) throws IOException {
        byte[] body = response[2].getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + response[0] + "\r\n" + (response[1] != null ? response[1] + "\r\n" : "")
                + "Content-Length: " + body.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size = Integer.parseInt(readLine(in).trim(), 16); size > 0; size = Integer.parseInt(readLine(in).trim(), 16)) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) {
                // Trailers.
            }
        } else if (headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
        }
        if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) {
            return new GZIPInputStream(new ByteArrayInputStream(body.toByteArray())).readAllBytes();
        }
        return body.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
