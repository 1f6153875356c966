/*
 * Stand-in for the station's servers (weather-station.example, webcam.weather-station.example,
 * forecast.example), which can't be reached from here. It is an HTTPS proxy on loopback: it answers
 * CONNECT, then speaks TLS itself with a certificate it makes for those hosts (with the JDK's
 * keytool), and serves <folder>/<host>/<path> for each GET, query ignored, 404 when absent.
 * The app's URLs stay as written; a JVM reaches this through https.proxyHost, https.proxyPort and
 * javax.net.ssl.trustStore alone. Nothing leaves this machine.
 *
 * Standalone: java stubs/station/StationStub.java <folder> [port]
 */
package station;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Makes a new EC key pair and certificate for the three host names with keytool in a temporary
 * folder, then accepts connections on loopback with one daemon thread each. After the CONNECT line
 * it does the TLS handshake itself and answers only one request per tunnel, sending Connection:
 * close. It never checks the request's method or headers, so any method gets the file's bytes, or
 * an empty 404, and no reply carries a Content-Type.
 */
public final class StationStub implements Closeable {
    private static final String HOSTS = "dns:weather-station.example,dns:webcam.weather-station.example,dns:forecast.example";
    private static final String PASSWORD = "station";

    private final Path folder;
    private final Path keyStore;
    private final SSLContext tls;
    private final ServerSocket server;

    public StationStub(Path folder, int port) throws Exception {
        this.folder = folder.toAbsolutePath();
        keyStore = Files.createTempDirectory("station-stub").resolve("station.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "station", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=weather-station.example", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "station-stub");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The JVM settings that send a JVM's HTTPS through this stand-in and trust its certificate. */
    public String[][] jvmSettings() {
        return new String[][] {
                {"https.proxyHost", "127.0.0.1"},
                {"https.proxyPort", String.valueOf(port())},
                {"javax.net.ssl.trustStore", keyStore.toString()},
                {"javax.net.ssl.trustStorePassword", PASSWORD},
                {"javax.net.ssl.trustStoreType", "PKCS12"}};
    }

    /** Applies jvmSettings to this JVM; it must come before its first HTTPS connection. */
    public void useFromThisJvm() {
        for (String[] setting : jvmSettings()) System.setProperty(setting[0], setting[1]);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread worker = new Thread(() -> serve(client), "station-stub-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket raw = client) {
            String[] connect = head(raw.getInputStream()).split(" ");
            OutputStream out = raw.getOutputStream();
            if (connect.length < 2 || !connect[0].equals("CONNECT")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(raw, host, raw.getPort(), true)) {
                secure.setUseClientMode(false);
                String[] request = head(secure.getInputStream()).split(" ");
                String path = request.length < 2 ? "/" : request[1].split("\\?", 2)[0];
                Path file = folder.resolve(host).resolve(path.substring(1));
                boolean found = Files.isRegularFile(file);
                byte[] body = found ? Files.readAllBytes(file) : new byte[0];
                String status = found ? "200 OK" : "404 Not Found";
                OutputStream answer = secure.getOutputStream();
                answer.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                answer.write(body);
                answer.flush();
            }
        } catch (IOException e) {
            System.err.println("station stub: " + e);
        }
    }

    /** Reads a request's head byte by byte, so nothing past it is taken, and returns its first line. */
    private static String head(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            text.append((char) b);
            if (text.length() >= 4 && text.indexOf("\r\n\r\n", text.length() - 4) >= 0)
                return text.substring(0, text.indexOf("\r\n"));
        }
        throw new IOException("request ended early");
    }

    public static void main(String[] args) throws Exception {
        StationStub stub = new StationStub(new File(args[0]).toPath(), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        StringBuilder options = new StringBuilder();
        for (String[] setting : stub.jvmSettings()) options.append(" -D").append(setting[0]).append('=').append(setting[1]);
        System.out.println("Serving " + args[0] + "; JVM options:" + options);
        Thread.currentThread().join();
    }
}
