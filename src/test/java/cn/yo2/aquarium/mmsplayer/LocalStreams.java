/*
 * Supplies the streams and channels file the tests play from. tone, http and mms are created on
 * first use, cached in static fields and synchronized, so concurrent callers share one copy. http
 * serves the tone's bytes, and mms streams a separate, longer tone. The HTTP server and VLC keep
 * running until the JVM exits; writeChannels writes the file the demos read their channels from.
 */
package cn.yo2.aquarium.mmsplayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams on this machine for the tests: a 4 s wmav2 tone made by Debian's ffmpeg, as a file and
 * from a local HTTP server, and a longer one from Debian's VLC over MMS over HTTP. Each is made
 * once per run.
 */
public final class LocalStreams {
    /**
     * The file that writeChannelsFile writes and the tests delete afterwards.
     */
    public static final File CHANNELS = new File("/sdcard/droidmms.xml");
    private static File tone;
    private static String http;
    private static String mms;

    public static synchronized File tone() throws Exception {
        if (tone == null) {
            // A 4 second tone, the length the player tests assert on.
            tone = makeTone(4);
        }
        return tone;
    }

    private static File makeTone(int seconds) throws Exception {
        // The directory is made executable and the file readable for all users, so a process under
        // another user, as VLC running as nobody in mms, can open the file.
        File dir = Files.createTempDirectory("mmsplayer").toFile();
        dir.setExecutable(true, false);
        File file = new File(dir, "tone.wma");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-ac", "2", "-ar", "44100", "-c:a", "wmav2",
                "-b:a", "64k", file.getPath()).inheritIO().start();
        // ffmpeg shares the test's console through inheritIO; a nonzero exit aborts the caller.
        if (ffmpeg.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed");
        }
        file.setReadable(true, false);
        return file;
    }

    public static String file() throws Exception {
        return "file://" + tone().getPath();
    }

    public static synchronized String http() throws Exception {
        if (http == null) {
            byte[] data = Files.readAllBytes(tone().toPath());
            // Port 0 lets the system choose a free port, which is read back into the URL.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Any path gets the whole tone with its exact length, then the exchange is closed.
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
                exchange.close();
            });
            server.start();
            http = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wma";
        }
        return http;
    }

    /**
     * A 10 minute tone, live from VLC from the first call on. VLC refuses to run as root: as root
     * it runs as nobody.
     */
    public static synchronized String mms() throws Exception {
        if (mms == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // A separate 600 second tone, so the live stream outlasts any test.
            List<String> command = new ArrayList<String>(List.of("cvlc", "-I", "dummy",
                    makeTone(600).getPath(), "--sout", "#std{access=mmsh,mux=asfh,dst=127.0.0.1:" + port + "}"));
            // Under root the command is prefixed to run as nobody.
            if ("root".equals(System.getProperty("user.name"))) {
                command.addAll(0, List.of("runuser", "-u", "nobody", "--"));
            }
            Process vlc = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // At JVM exit VLC's descendants are stopped first, since under runuser VLC is itself a
            // child process.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                vlc.descendants().forEach(ProcessHandle::destroy);
                vlc.destroy();
            }));
            // Connects every 100 ms until VLC accepts; gives up with an exception on the 201st
            // failure, about 20 seconds, or as soon as VLC has exited.
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if (i == 200 || !vlc.isAlive()) {
                        throw new IllegalStateException("VLC does not serve on " + port, e);
                    }
                    Thread.sleep(100);
                }
            }
            mms = "mms://127.0.0.1:" + port + "/";
        }
        return mms;
    }

    /** A URL whose connection is refused. */
    public static String refused() throws Exception {
        // The port is taken from a socket that is closed again, so nothing listens there when the
        // URL is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/tone.wma";
        }
    }

    /** Writes /sdcard/droidmms.xml with a channel for each name and URL pair. */
    public static void writeChannels(String... nameUrl) throws Exception {
        StringBuilder xml = new StringBuilder("<channels>\n");
        // Arguments alternate name, URL; names and URLs go into the XML as given, without
        // escaping.
        for (int i = 0; i < nameUrl.length; i += 2) {
            xml.append("<channel name=\"").append(nameUrl[i]).append("\" url=\"")
                    .append(nameUrl[i + 1]).append("\"/>\n");
        }
        writeChannelsFile(xml.append("</channels>\n").toString());
    }

    public static void writeChannelsFile(String xml) throws Exception {
        // Creates the parent directory first, so the write does not fail when it is missing.
        CHANNELS.getParentFile().mkdirs();
        Files.writeString(CHANNELS.toPath(), xml);
    }
}
