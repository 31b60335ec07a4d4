/*
 * Turns a configured endpoint string into a factory that opens a new byte connection to the Docker
 * engine on each call, over a Unix domain socket, a Windows named pipe, or TCP with optional TLS.
 * The endpoint is parsed once, when the opener is created, so an address without a host fails
 * there and not on first use. Each connection hands out a request stream and a response stream
 * that share one channel, file or socket, and its close releases that resource, ending both
 * streams.
 */
package de.dn.synapse.llmgateway;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Byte-Verbindung zur Docker-Engine — über den konfigurierten Endpunkt:
 * <ul>
 *   <li>{@code unix:///var/run/docker.sock} – Docker-Daemon ({@code UnixDomainSocketAddress},
 *       Linux/macOS),</li>
 *   <li>{@code npipe:////./pipe/docker_engine} – Docker Desktop (Windows),</li>
 *   <li>{@code tcp://host}, {@code http://host} oder {@code https://host} – remote; ohne Port
 *       gilt 2375, mit TLS-Kontext 2376.</li>
 * </ul>
 * Ohne konfigurierten Endpunkt gilt das lokale Standard-Ziel: unter Windows
 * die Docker-Desktop-Pipe, sonst der Unix-Socket.
 */
interface DockerConnection extends AutoCloseable {

    /** Antwort-Strom (HTTP-Status + Header + Body des {@code DockerClient}). */
    InputStream in();

    /** Anfrage-Strom. */
    OutputStream out();

    @Override
    void close() throws IOException;

    /** Lokaler Standard-Endpunkt dieses Betriebssystems. */
    static String localEndpoint() {
        // The check is a substring match on "win" after lowercasing; if the property is absent,
        // the empty default selects the Unix socket.
        return System.getProperty("os.name", "").toLowerCase().contains("win")
                ? "npipe:////./pipe/docker_engine" : "unix:///var/run/docker.sock";
    }

    /** Stellt pro Bedarf eine frische Verbindung her — der {@code DockerClient} baut auf
     * {@code Connection: close}, also ohne Pipelining und mit je genau einem Roundtrip. */
    interface Opener {
        DockerConnection open() throws IOException;
    }

    /** Liefert einen {@link Opener} für {@code endpoint} (leer → lokaler Standard). */
    static Opener opener(String endpoint, SSLContext tls) {
        // A null or blank endpoint falls back to the local default; otherwise whitespace is
        // trimmed before the scheme prefixes are tested.
        String target = endpoint == null || endpoint.isBlank() ? localEndpoint() : endpoint.trim();
        if (target.startsWith("unix://")) {
            Path socket = Path.of(target.substring("unix://".length()));
            return () -> unix(socket);
        }
        if (target.startsWith("npipe://")) {
            String pipe = target.substring("npipe://".length()).replace('/', '\\');
            return () -> pipe(pipe);
        }
        // All three schemes are rewritten to tcp so that URI parsing is uniform. An https scheme
        // does not switch on TLS by itself; only a non-null tls context does.
        URI uri = URI.create(target.replaceFirst("^(tcp|http|https)://", "tcp://"));
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("Docker-Adresse nicht verständlich: " + target);
        }
        int port = uri.getPort() > 0 ? uri.getPort() : (tls == null ? 2375 : 2376);
        return () -> tcp(uri.getHost(), port, tls);
    }

    private static DockerConnection unix(Path socket) throws IOException {
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(UnixDomainSocketAddress.of(socket));
        } catch (IOException e) {
            // The channel is closed before rethrowing so that a failed connect does not leak it.
            // The message names the socket path.
            channel.close();
            throw new IOException("Docker nicht erreichbar über " + socket + ": " + e.getMessage(), e);
        }
        // Both adapters wrap the same channel. A freshly opened SocketChannel is in blocking mode,
        // which these stream adapters require.
        InputStream in = Channels.newInputStream(channel);
        OutputStream out = Channels.newOutputStream(channel);
        return new DockerConnection() {
            @Override
            public InputStream in() {
                return in;
            }

            @Override
            public OutputStream out() {
                return out;
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }
        };
    }

    private static DockerConnection pipe(String pipe) throws IOException {
        RandomAccessFile file = null;
        for (int attempt = 0; file == null; attempt++) {
            try {
                file = new RandomAccessFile(pipe, "rw");
            } catch (FileNotFoundException e) {
                // Attempts run from 0 to 10, so there are up to eleven opens and ten 100 ms
                // pauses, roughly one second, before giving up.
                if (attempt >= 10) {
                    throw new IOException("Docker nicht erreichbar über " + pipe
                            + " (läuft Docker Desktop?)", e);
                }
                try {
                    Thread.sleep(100); // kurz warten, dann erneut versuchen
                } catch (InterruptedException e2) {
                    // The interrupt flag is restored so that callers further up still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw new IOException("unterbrochen", e2);
                }
            }
        }
        // A final copy is needed because the anonymous stream classes cannot capture the
        // reassigned loop variable.
        RandomAccessFile own = file;
        InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                return own.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return own.read(b, off, len);
            }
        };
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                own.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                own.write(b, off, len);
            }
        };
        return new DockerConnection() {
            @Override
            public InputStream in() {
                return in;
            }

            @Override
            public OutputStream out() {
                return out;
            }

            @Override
            public void close() throws IOException {
                own.close();
            }
        };
    }

    private static DockerConnection tcp(String host, int port, SSLContext tls) throws IOException {
        // The socket is created unconnected so that connect below can take a timeout. With TLS, it
        // comes from the context's socket factory.
        Socket socket = tls == null ? new Socket() : tls.getSocketFactory().createSocket();
        try {
            // 10_000 ms bounds only the connect step. No read timeout is set, so later reads can
            // block until the engine answers or closes.
            socket.connect(new InetSocketAddress(host, port), 10_000);
        } catch (IOException e) {
            socket.close();
            throw new IOException("Docker nicht erreichbar unter " + host + ":" + port + ": "
                    + e.getMessage(), e);
        }
        if (socket instanceof SSLSocket ssl) {
            // The handshake runs explicitly, so TLS failures surface while connecting and not on
            // the first write. The certificate must also name the host that was dialled.
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
        }
        // The streams are taken after the handshake, so writes go through an already established
        // TLS session.
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        return new DockerConnection() {
            @Override
            public InputStream in() {
                return in;
            }

            @Override
            public OutputStream out() {
                return out;
            }

            @Override
            public void close() throws IOException {
                socket.close();
            }
        };
    }
}
