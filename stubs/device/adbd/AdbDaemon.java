// Stand-in for the TV's own ADB daemon (network debugging on localhost:5555), a device service that
// is not rebuilt here: it speaks the ADB wire format on loopback, accepts a connection without
// authentication and serves the two shell commands the detector runs, "logcat -c" and
// "logcat -v raw -e <regex>", from a log that the test writes with log(line).
package adbd;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdbDaemon implements Closeable {
    private static final int CNXN = 0x4e584e43;
    private static final int OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f;
    private static final int CLSE = 0x45534c43;
    private static final int WRTE = 0x45545257;
    private static final long OPEN_DELAY_MILLIS = 100;
    private static final Pattern LOGCAT_FILTER = Pattern.compile("^shell:logcat -v raw -e \"(.*)\"$");

    private final ServerSocket server;
    private final List<String> log = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private int logStart = 0;
    private int openStreams = 0;

    public AdbDaemon(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptClients, "adbd");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Adds a line to the device log, as the system would. */
    public synchronized void log(String line) {
        log.add(line);
        notifyAll();
    }

    /** Waits until a client streams the filtered log. */
    public synchronized void awaitLogStream(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (openStreams == 0 && System.currentTimeMillis() < end) {
            wait(end - System.currentTimeMillis());
        }
    }

    public synchronized int connections() {
        return clients.size();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (this) {
            for (Socket client : clients) {
                client.close();
            }
            notifyAll();
        }
    }

    private void acceptClients() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                synchronized (this) {
                    clients.add(client);
                }
                Thread connection = new Thread(() -> serve(client), "adbd-client");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Reads the client's messages until it hangs up; each logcat stream writes from a thread of its own. */
    private void serve(Socket client) {
        Map<Integer, Semaphore> acks = new ConcurrentHashMap<>();
        List<Thread> streams = new ArrayList<>();
        int nextId = 1;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                byte[] header = new byte[24];
                in.readFully(header);
                ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = fields.getInt();
                int arg0 = fields.getInt();
                int arg1 = fields.getInt();
                byte[] payload = new byte[fields.getInt()];
                in.readFully(payload);
                if (command == CNXN) {
                    send(out, CNXN, 0x01000000, 4096, "device::\0");
                } else if (command == OPEN) {
                    // A device answers after its shell has started; adblib's open() begins to wait
                    // for the answer only after sending the request, so an instant one can be missed.
                    Thread.sleep(OPEN_DELAY_MILLIS);
                    int localId = nextId++;
                    send(out, OKAY, localId, arg0, null);
                    String destination = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                    Matcher filter = LOGCAT_FILTER.matcher(destination);
                    if (filter.matches()) {
                        Semaphore ack = new Semaphore(0);
                        acks.put(localId, ack);
                        Thread stream = new Thread(() -> streamLog(out, localId, arg0, Pattern.compile(filter.group(1)), ack), "adbd-logcat");
                        stream.setDaemon(true);
                        stream.start();
                        streams.add(stream);
                    } else {
                        // Any other shell command, and a logcat filter not set in double quotes,
                        // gets OKAY and then CLSE at once with no output, whereas a real daemon
                        // runs the command. Of these, only "logcat -c" has an effect, and it hides
                        // the earlier lines.
                        if (destination.equals("shell:logcat -c")) {
                            synchronized (this) {
                                logStart = log.size();
                            }
                        }
                        send(out, CLSE, localId, arg0, null);
                    }
                } else if (command == OKAY && acks.containsKey(arg1)) {
                    acks.get(arg1).release();
                } else if (command == WRTE) {
                    // Data the client writes is acknowledged and then dropped, where a real daemon
                    // passes it to the shell.
                    send(out, OKAY, arg1, arg0, null);
                } else if (command == CLSE) {
                    acks.remove(arg1);
                }
            }
        } catch (IOException | InterruptedException hungUp) {
            for (Thread stream : streams) {
                stream.interrupt();
            }
            synchronized (this) {
                clients.remove(client);
                notifyAll();
            }
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sends each log line that the filter finds, one write a line, each after the last was acknowledged. */
    private void streamLog(OutputStream out, int localId, int remoteId, Pattern filter, Semaphore ack) {
        int next;
        synchronized (this) {
            next = logStart;
            openStreams++;
            notifyAll();
        }
        try {
            while (true) {
                String line;
                synchronized (this) {
                    next = Math.max(next, logStart);
                    while (next >= log.size() && !server.isClosed()) {
                        wait();
                    }
                    if (server.isClosed()) return;
                    line = log.get(next++);
                }
                if (filter.matcher(line).find()) {
                    send(out, WRTE, localId, remoteId, line + "\n");
                    ack.acquire();
                }
            }
        } catch (IOException | InterruptedException ended) {
            // The client hung up.
        } finally {
            synchronized (this) {
                openStreams--;
            }
        }
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, String text) throws IOException {
        byte[] payload = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        int checksum = 0;
        for (byte b : payload) {
            checksum += b & 0xff;
        }
        ByteBuffer message = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(checksum).putInt(~command);
        message.put(payload);
        synchronized (out) {
            out.write(message.array());
            out.flush();
        }
    }
}
