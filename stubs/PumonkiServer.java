/*
 * Stand-in for the Pumonki server, which can't be had here. It listens on the port it is given and
 * answers each line with the same line, so a line starting with '.' comes back with its dot.
 * Run: java stubs/PumonkiServer.java 7001
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class PumonkiServer extends Thread {
    Socket socket;

    PumonkiServer(Socket socket) {
        this.socket = socket;
    }

    public void run() {
        try {
            BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            PrintStream out = new PrintStream(socket.getOutputStream(), true, "ISO-8859-1");
            String line;
            while ((line = in.readLine()) != null) {
                out.println(line);
            }
            socket.close();
        } catch (Exception e) {
            System.err.println("Pumonki connection closed: " + e);
        }
    }

    public static void main(String argv[]) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(argv[0]));
        System.out.println("Pumonki stand-in listening on " + server.getLocalPort());
        for (;;) {
            new PumonkiServer(server.accept()).start();
        }
    }
}
