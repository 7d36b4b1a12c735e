/*
 * Wraps one TCP socket to a host and port as a line-oriented connection: println writes a line and
 * readLine blocks for the next.
 */
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.Socket;

class ServerConnection {
  String name;
  String host;
  int port;
  Socket socket;
  DataInputStream input;
  PrintStream output;

  public ServerConnection(String name1, String host1, int port1) throws Exception { 
    name = name1;
    host = host1;
    port = port1;

    // Connecting happens in the constructor, so a failed connect throws to the caller and no
    // object is made.
    socket = new Socket(host, port);
    input = new DataInputStream(socket.getInputStream());
    output = new PrintStream(socket.getOutputStream());
  }

  public void close() throws Exception {
    socket.close();
  }

  public void println(String line) throws Exception {
    output.println(line);
  }

  public String readLine() throws Exception {
    return input.readLine(); 
  }

  public String getHost() {
    return host;
  } 

  public int getPort() {
    return port;
  } 
}
