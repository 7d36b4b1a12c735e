/*
 * Shows one chat channel: a read-only text area of lines, a nick list kept in step with a vector
 * of ChannelNick objects, and a tab button whose label counts unread lines. Every displayed line
 * goes through output. Output logs the line to a per-window file and shows it. It may also hand
 * the line to a per-channel ChannelBuiltins interpreter or to a Pumonki server, and sends their
 * answers back to the channel through the client's IRC connection. Nick methods search the vector
 * case-insensitively and find the matching list row by the nick's display string.
 * handlePumonkiCommand sets the socket, target nick and all-flag that output and sendHi read.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each instance registers itself with the client in its constructor, so creating one also adds a
 * tab button, a card and a channel entry.
 */
class ChatWindow extends Panel {
  TextArea outputArea;
  List nickList;
  /**
   * One ChannelNick per nick; nickList must hold a row equal to each element's toString, since
   * every nick method finds its row by that text.
   */
  Vector nicks;
  String windowName;
  Jatoro client;
  Button tabButton;
  /**
   * Lines output since the last trim; output trims the text area once this passes 300.
   */
  int lineCount;
  /**
   * Lines output while this window is not the client's current channel; shown on the tab and
   * zeroed by resetUnread.
   */
  int unreadCount;
  String topic = "";
  String logFileName;
  PrintStream logStream;

  /**
   * Receives what the interpreter prints through captureStream; output reads it after each
   * evaluation and then resets it.
   */
  ByteArrayOutputStream captureBuffer;
  PrintStream captureStream;
  ChannelBuiltins interpreter;
  
  Socket pumonkiSocket;
  DataInputStream pumonkiInput;
  PrintStream pumonkiOutput;
  ChannelNick pumonkiNick;
  boolean joinBeep = true;
  /**
   * True makes every speaker's lines go to the Pumonki server; otherwise only pumonkiNick's lines
   * go.
   */
  boolean pumonkiAll = false;

  public ChatWindow(String windowName, Jatoro client) {
    this.windowName = windowName;
    this.client = client;
    nicks = new Vector();

    setLayout(new BorderLayout());
    outputArea = new TextArea();
    outputArea.setEditable(false);
    add("Center", outputArea);

    nickList = new List();
    add("East", nickList);
   
    tabButton = new Button();
    this.client.getButtonPanel().add(tabButton);
    // The card is keyed by windowName, and the window joins the client's channel vector, which
    // delete(true) undoes.
    this.client.getCardPanel().add(this.windowName, this);
    this.client.getChannels().addElement(this);

    // capture the interpreter output so it can be sent to this channel
    if (!this.windowName.equals("Limbo")) {
      // The Limbo window gets no capture buffer or interpreter, so output never evaluates there.
      // The buffer must exist before the interpreter and before the two lines below, which output
      // evaluates.
      captureBuffer = new ByteArrayOutputStream();
      captureStream = new PrintStream(captureBuffer);

      // create a separate interpreter for this channel
      interpreter = new ChannelBuiltins(this);
      // Output always passes lines starting with '<' to the interpreter, so this runs (load 'name)
      // and then (initialise), sending any printed result to the channel. logStream is still null
      // here, so these lines are not logged.
      output(new StringBuffer("<")
                 .append(this.client.getIrcConnection().getNick())
                 .append("> (load '")
                 .append(this.windowName)
                 .append(")").toString());
      output(new StringBuffer("<")
                 .append(this.client.getIrcConnection().getNick())
                 .append("> (initialise)")
                 .toString());
    }    
    
    try {
      logFileName = new StringBuffer("log").append(File.separatorChar).append(this.windowName).append(FormatUtil.timestampNow()).append(".log").toString();
      String logDirPath = new File("log").getCanonicalPath();
      // Both paths are canonical, so a window name whose separators or '..' segments resolve
      // outside the log folder is refused; the exception lands in the catch below and the window
      // runs without a log.
      if (!new File(logFileName).getCanonicalPath().startsWith(logDirPath + File.separator)) {
        throw new Exception("log file name outside log folder");
      }
      FileOutputStream dFileOut = new FileOutputStream(logFileName);
      logStream = new PrintStream(dFileOut);   
      client.showInfo(new StringBuffer("log file : ")
                          .append(logFileName)
                          .toString());
    } catch (Exception e) {
      // With logStream null, output neither writes a file nor echoes lines to standard output.
      client.showInfo("No log file");
      logStream = null;
    }

    // This is the first line written to the log, since logStream is set by now.
    output(new StringBuffer(this.windowName)
               .append(" window started at ")
               .append(new Date())
               .toString());
  }

  /**
   * Beeps when joinBeep is on, and greets the nick in the channel only while a Pumonki server is
   * connected and set to all.
   */
  public synchronized void sendHi(String nick) {
    if (joinBeep)
      getToolkit().beep();
    if (pumonkiSocket != null && pumonkiAll) {
      client.getIrcConnection().send(new StringBuffer("hi ").append(nick).toString(),
                  getName());
    }
  }

  /**
   * A known nick gets its operator flag updated, gets its host updated when host is non-null, and
   * has its list row rewritten; an unknown nick is appended to both the vector and the list.
   */
  public synchronized void addOrUpdateNick(String nickName, boolean operator, String host) {
    int i;
    String orig;
    ChannelNick jatoroNick;
    // search to see if we know this nick
    for (i = 0; i < nicks.size(); i++) {
      jatoroNick = (ChannelNick)nicks.elementAt(i);
      if (jatoroNick.getName().equalsIgnoreCase(nickName)) {
        // update existing nick info
        orig = jatoroNick.toString();

        // orig keeps the old display string, because the row is found by the text it showed before
        // these changes.
        jatoroNick.setOperator(operator);
        if (host != null)
          jatoroNick.setHost(host);
  
        // tried updating existing nick
        for (i = 0; i < nickList.countItems(); i++) {
          if (nickList.getItem(i).equals(orig)) {
            nickList.replaceItem(jatoroNick.toString(), i);
            return;
          }
        }
  
        // Reached when no row equals the old display string; the nick object keeps its changes but
        // the list does not show them.
        client.showInfo("ERROR Vector out of sync with List (addUpdateNick)");
        return;
      }
    }
    // add new nick info
    jatoroNick= new ChannelNick(nickName, operator, this);
    if (host != null)
      jatoroNick.setHost(host);
    nicks.addElement(jatoroNick);
    nickList.addItem(jatoroNick.toString());
  }

  /**
   * Delegates to the first case-insensitive match; an unknown name does nothing.
   */
  public synchronized void opIfNeeded(String name) {
    int i;
    ChannelNick n;
    // search to see if we know this nick
    for (i = 0; i < nicks.size(); i++) {
      n= (ChannelNick)nicks.elementAt(i);
      if (n.getName().equalsIgnoreCase(name)) {
        n.opIfNeeded();
        return;
      }
    }
  }

  /**
   * Returns true after removing the nick from both the vector and the list; returns false if the
   * name is unknown or its row is missing, and then the vector keeps the nick.
   */
  public synchronized boolean removeNick(String name) {
    int i;
    ChannelNick n;
    // search to see if we know this nick
    for (i = 0; i < nicks.size(); i++) {
      n= (ChannelNick)nicks.elementAt(i);
      if (n.getName().equalsIgnoreCase(name)) {
        // remove it
        for (int j = 0; j < nickList.countItems(); j++) {
          if (nickList.getItem(j).equals(n.toString())) {
            nickList.delItem(j);
            // The vector entry is removed only after a row matched, so the two stay in step.
            nicks.removeElementAt(i);
            return true;
          }
        }
  
        client.showInfo("ERROR Vector out of sync with List (removeNick)");
        return false;
      }
    }
    return false;
  }

  /**
   * Renames the first match and rewrites its row; returns false when the old name is unknown or
   * its row is missing.
   */
  public synchronized boolean changeNick(String from, String to) {
    int i;
    String orig;
    ChannelNick jatoroNick;
    // search to see if we know this nick
    for (i = 0; i < nicks.size(); i++) {
      jatoroNick= (ChannelNick)nicks.elementAt(i);
      if (jatoroNick.getName().equalsIgnoreCase(from)) {
        orig = jatoroNick.toString();

        // take the existing info and change it
        jatoroNick.setName(to);
  
        // tried updating existing nick
        for (i = 0; i < nickList.countItems(); i++) {
          if (nickList.getItem(i).equals(orig)) {
            nickList.replaceItem(jatoroNick.toString(), i);
            return true;
          }
        }
        client.showInfo("ERROR Vector out of sync with List (changeNick)");
        return false;
      }
    }
    return false;
  }
   
  /**
   * If no row matches the old text, the outer search simply continues and no error is shown.
   */
  public synchronized void incrementNick(String name) {
    int i;
    String orig;
    ChannelNick jatoroNick;
    // search to see if we know this nick
    for (i = 0; i < nicks.size(); i++) {
      jatoroNick = (ChannelNick)nicks.elementAt(i);
      if (jatoroNick.getName().equalsIgnoreCase(name)) {
        // update existing nick info
        orig = jatoroNick.toString();
        jatoroNick.increment();

        // tried updating existing nick
        for (int j = 0; j < nickList.countItems(); j++) {
          if (nickList.getItem(j).equals(orig)) {
            nickList.replaceItem(jatoroNick.toString(), j);
            return;
          }
        }
      }
    }
  }

  /**
   * Changes only the nick object, not its list row; a null host or an unknown name changes
   * nothing.
   */
  public synchronized void setHost(String name, String host) {
    int i;
    ChannelNick jatoroNick;
    // search to see if we know this nick
    for (i = 0; i < nicks.size(); i++) {
      jatoroNick = (ChannelNick)nicks.elementAt(i);
      if (jatoroNick.getName().equalsIgnoreCase(name)) {
        // update existing nick info

        if (host != null)
          jatoroNick.setHost(host);

        return;
      }
    }
  }

  void setJoinBeep(boolean joinBeep) {
    this.joinBeep = joinBeep; 
    client.showInfo(new StringBuffer("JoinBeep is ")
                        .append(this.joinBeep?"On":"Off")
                        .toString());
  }

  /**
   * Reads whitespace-separated words: none reports status; close drops the socket and targets; off
   * clears targets but keeps the socket; on takes a nick or '*'; open takes a host and a port.
   * Each further word is read only after its count check passes.
   */
  void handlePumonkiCommand(String command) {

    StringTokenizer st = new StringTokenizer(command);
    int paramCount = st.countTokens();
    int i;
    String subCommand, nickOrHost, portText;

    if (paramCount < 1) {
      if (pumonkiSocket == null)
        client.showInfo("Pumonki is currently inactive");
      else if (pumonkiAll)
        client.showInfo("Pumonki is currrently active on all");
      else if (pumonkiNick == null)
        client.showInfo("Pumonki is currrently active on nobody");
      else
        client.showInfo(new StringBuffer("Pumonki is currrently active on ").append(pumonkiNick.getName()).toString());
      return;
    }

    if (paramCount < 1) {
      client.showInfo("ERROR Pumonki command syntax, no parameters.");
      return;
    } 
     
    subCommand = st.nextToken();

    // If close throws, the method returns before the fields are cleared, so the socket stays set.
    if (subCommand.equalsIgnoreCase("close")) {
      // close the connection to the Pumonki server
      try {
        if (pumonkiSocket != null) pumonkiSocket.close();
      } catch (Exception e) {
        client.showInfo(new StringBuffer("ERROR can't close to Pumonki server : ").append(e).toString());
        return;
      }
      pumonkiSocket = null;
      pumonkiNick = null;
      pumonkiAll = false;
      client.showInfo("Pumonki is now stopped");
      return;
    } else if (subCommand.equalsIgnoreCase("off")) {
      client.showInfo("Pumonki is off");
      pumonkiNick = null;
      pumonkiAll = false;
      return;
    }

    if (paramCount < 2) {
      client.showInfo("ERROR Pumonki command syntax.");
      return;
    } 
  
    nickOrHost = st.nextToken();

    if (subCommand.equalsIgnoreCase("on")) {
      // '*' forwards every speaker; otherwise the nick must be in this channel's vector, and that
      // ChannelNick object becomes the target.
      if (nickOrHost.equalsIgnoreCase("*")) { 
        client.showInfo("Pumonki is on all");
        pumonkiAll = true;
        return;
      }
      for (i = 0; i < nicks.size(); i++) {
        ChannelNick n = (ChannelNick)nicks.elementAt(i);
        if (n.getName().equalsIgnoreCase(nickOrHost)) {
          pumonkiAll = false;
          pumonkiNick = n;
          client.showInfo(new StringBuffer("Pumonki is on ").append(pumonkiNick.getName()).toString());
          return;
        }
      }
      client.showInfo("ERROR Pumonki invalid nick");
      return;
    } 

    if (paramCount < 3) {
      client.showInfo("ERROR Pumonki command syntax.");
      return;
    } 

    portText = st.nextToken();

    if (subCommand.equalsIgnoreCase("open")) {
      // check for existing server
      if (pumonkiSocket != null) {
        client.showInfo("Pumonki server is already connected");
        return;
      }
      // The port goes through Double, so "6667.9" gives 6667; a non-numeric port throws
      // NumberFormatException to the caller, since the parse is outside the try.
      int port = (int)((Double.valueOf(portText)).doubleValue());

      // try and connect to the Pumonki server
      try {
        pumonkiSocket = new Socket(nickOrHost, port);
        pumonkiInput = new DataInputStream(pumonkiSocket.getInputStream());
        pumonkiOutput = new PrintStream(pumonkiSocket.getOutputStream());
      } catch (Exception e) {
        client.showInfo(new StringBuffer("ERROR can't connect to Pumonki server : ").append(e).toString());
        return;
      }
      // A new connection starts with no target, so nothing is forwarded until an on command is
      // given.
      pumonkiAll = false;
      pumonkiNick = null;
      client.showInfo("Connected to Pumonki server");
      return;
    } 

    client.showInfo("ERROR Pumonki command syntax.");
    return;
}

  /**
   * Writes the line to the log with an hours-and-minutes prefix, shows it, may evaluate it and may
   * forward it to Pumonki, then trims the text area and counts the line as unread.
   */
  public synchronized void output(String text) {
    if (logStream != null) {
      Date n = new Date();
      logStream.print(new StringBuffer(FormatUtil.twoDigits(n.getHours())).append(FormatUtil.twoDigits(n.getMinutes())).append(" ").append(text).append("\r\n").toString());
      logStream.flush();  
      System.out.println(new StringBuffer(windowName).append(" ").append(text).toString());
    }
    String timeStamp = "";
    // If client requested timestamps.
    if (client.getIrcConnection() != null && client.getIrcConnection().timeStampEnabled == true) {
      // The on-screen prefix depends on the connection's timeStampEnabled flag, while the log
      // prefix is always written.
      Date d = new Date();
      timeStamp = new StringBuffer(FormatUtil.twoDigits(d.getHours())).append(FormatUtil.twoDigits(d.getMinutes())).append(" ").toString();
    }

    outputArea.appendText(new StringBuffer(timeStamp).append(text).append("\r\n").toString());
    int i;

    // Only lines of two or more characters starting with '[', '*' or '<' can be evaluated.
    if (interpreter != null && text.length() > 1 && (text.charAt(0) == '[' || text.charAt(0) == '*' || text.charAt(0) == '<')) {
      boolean passOn = false;
      String rest = text; 
      String speaker;
      speaker = "";
      StringTokenizer st = new StringTokenizer(rest);
      if (st.hasMoreTokens()) {
        speaker = st.nextToken();
        // For "<bob> (+ 1 2)" the first word is "<bob>", rest becomes "(+ 1 2)", and speaker
        // becomes "bob" once the first and last characters are dropped.
        rest= rest.substring(speaker.length() + 1);
        speaker = speaker.substring(1, speaker.length() - 1);
      }
     
      // '<' lines are always evaluated; '[' and '*' lines only when the speaker is a known nick of
      // level 7 or more.
      if (text.charAt(0) == '<')
        passOn = true;

      if (!passOn) {
        for (i = 0; i < nicks.size(); i++) {
          ChannelNick n = (ChannelNick)nicks.elementAt(i);
          if (n.getName().equalsIgnoreCase(speaker)) { 
            if (n.getLevel() >= 7)
              passOn = true; 
            break;
          }
        }
      } 
      if (passOn && rest.length() > 1 && rest.charAt(0) == '(') {
        try {
          // Printed output goes into captureBuffer. On failure "oops!" is sent to the channel and
          // the method returns, skipping Pumonki, trimming and unread counting.
          interpreter.process(captureStream, new StringBuffer(rest).append("))))))))))))))))))))))").toString());
        } catch(Exception e1) {
          System.err.println(new StringBuffer("ERROR (jco) Exp : ").append(e1).toString());
          client.getIrcConnection().send("oops!", getName());
          return;
        }
        // Each non-blank printed line becomes one message to the channel.
        StringTokenizer st2 = new StringTokenizer(captureBuffer.toString(), "\r\n");
        captureBuffer.reset();
        String tok = "";
        while(st2.hasMoreTokens()) { 
            tok = st2.nextToken();
            if (tok.trim().length() == 0)
              continue;

            // announce commands first when command echo is on
            if (tok.charAt(0) == '/' && interpreter.echoCommands()) {
              // When the interpreter's echoCommands is on, a line starting with '/' is first
              // announced as Command "..." and then sent itself.
              client.getIrcConnection().send(
                  new StringBuffer("Command \"").append(tok).append("\"").toString(),
                  getName());
            }
            
            client.getIrcConnection().send(tok, getName());
        }
      }
    }

    // Only '[' and '*' lines are handled here, so '<' lines never reach the server.
    if (pumonkiSocket != null && text.length() > 1 && (text.charAt(0) == '[' || text.charAt(0) == '*')) {
      String rest = text; 
      String speaker;
      speaker = "";
      StringTokenizer st = new StringTokenizer(rest);
      boolean passOn = false;
      if (st.hasMoreTokens()) {
        speaker = st.nextToken();
        rest= rest.substring(speaker.length() + 1);
        speaker = speaker.substring(1, speaker.length() - 1);
      }

      if (pumonkiAll) {
        passOn = true;
      } else if (pumonkiNick != null && speaker.equalsIgnoreCase(pumonkiNick.getName())) { 
           passOn = true; 
      }

      // If rest begins with the user's nick, its first word is dropped: with nick "bob", "bob: hi"
      // becomes "hi".
      if (passOn && rest.length() > (client.getIrcConnection().getNick().length()) && rest.substring(0, client.getIrcConnection().getNick().length()).equalsIgnoreCase(client.getIrcConnection().getNick())) { 
        st = new StringTokenizer(rest);
        if (st.hasMoreTokens()) {
          rest= rest.substring(st.nextToken().length() + 1);
        }
      }

      // Text containing ':' is still sent to the server, but its reply is shown only in this
      // window.
      if (passOn && rest.indexOf(':') != -1) { 
           passOn = false; 
      }

      String reply = "";

      // send the text to the Pumonki server and read its answer
      try {
        // Every qualifying line is sent even when passOn is false; readLine then blocks, holding
        // this window's lock, until the server answers.
        pumonkiOutput.println(rest);
        reply = pumonkiInput.readLine();
        // A reply starting with '.' stays local; every reply is prefixed with the speaker, e.g.
        // "bob: hello".
        if (reply.startsWith(".")) {
          passOn = false;
        } 
        reply = new StringBuffer(speaker).append(": ").append(reply).toString();
      } catch (Exception e) {
        client.showInfo(new StringBuffer("ERROR talking to Pumonki Server :").append(e).toString());
        // The server has closed or broken the connection: the bridge stops, as with close.
        try { pumonkiSocket.close(); } catch (Exception e2) {}
        // The return also skips trimming and unread counting for this line.
        pumonkiSocket = null;
        return;
      }

      // A local reply is appended in parentheses to this window only and is not logged.
      if (passOn) 
        client.getIrcConnection().send(reply, getName());
      else 
        outputArea.appendText(new StringBuffer("( ").append(reply).append(" )\r\n").toString());
    }

    // trim the text area once it has grown too long
    lineCount++;
    // Past 300 lines, the first two thirds of the text by characters become a marker: with 9000
    // characters, 0 to 6000 are replaced. The count is then set to 200, not recounted.
    if (lineCount > 300) {
      String temp = outputArea.getText();
      int len = temp.length();
      outputArea.replaceText("---trimmed---\r\n", 0, len * 2 / 3);
      lineCount = 200;
    }

    // Lines for a window other than the current channel bump the tab label, e.g. "#x 3".
    if (client.getCurrentChannel() != this) {
      unreadCount++;
      tabButton.setLabel(new StringBuffer(windowName).append(" ").append(unreadCount).toString());
    }
  }

  /**
   * Puts the padded plain name back on the tab.
   */
  public synchronized void resetUnread() { 
    unreadCount = 0;
    tabButton.setLabel(new StringBuffer("   ").append(windowName).append("   ").toString());
  }

  public synchronized void appendNewline() {
    outputArea.appendText("\n");
  }

  /**
   * Evaluates (save 'name), then closes the log and removes the tab and card; when all is true it
   * also drops the window from the client's channel vector. A save failure is reported to Limbo
   * and the teardown still runs.
   */
  public synchronized void delete(boolean all) {
    try { 
      interpreter.process(captureStream, new StringBuffer("(save '").append(windowName).append(")").toString());
    } catch(Exception e1) {
      System.err.println(new StringBuffer("ERROR (jcd) Exp : ").append(e1).toString());
      client.getIrcConnection().send(new StringBuffer("ERROR saving at ").append(windowName).toString(), "Limbo");
    }
    if (logStream != null)
      logStream.close();
    client.getButtonPanel().remove(tabButton);
    client.getCardPanel().remove(this);
    if (all) {
      client.getChannels().removeElement(this);
    }
  }

  public Button getTabButton() {
    return tabButton;
  }

  /**
   * Overrides Component.getName to return the window name, which is the target of every send in
   * this class.
   */
  public String getName() {
    return windowName;
  }

  public String getTopic() {
    return topic;
  }

  public Vector getNicks() {
    return nicks;
  }

  public void setTopic(String t) {
    topic = t;
  }

  /**
   * An ACTION_EVENT from nickList opens the status card on the ChannelNick whose display string
   * equals the selected row. Any nickList action returns true so the event stops here; other
   * events return false.
   */
  public boolean action(Event e, Object arg) {
    if (e.target == nickList && e.id == Event.ACTION_EVENT) {
      String selectedName = nickList.getSelectedItem();
      int i;
      ChannelNick n; 
      for (i = 0; i < nicks.size(); i++) {
        n = (ChannelNick)nicks.elementAt(i);
        if ((n.toString()).equals(selectedName)) {
          client.showStatusCard(); 
          client.statusPanel.show(n);
          return true;
        }
      }
      client.showInfo("ERROR no jatoroNick found in the list action");
      return true;
    }  
   
    return false;
  }

  public Jatoro getClient() {
    return client;
  }
}
