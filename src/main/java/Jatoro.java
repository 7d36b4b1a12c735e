/*
 * Runs an IRC chat client as an applet, or as an application through main, which wraps it in a
 * Frame. init builds the GUI: tab buttons, plus a card panel holding a status card, a setup card
 * and one card per ChatWindow. It fills the setup fields from applet parameters, creates the Limbo
 * window and a watchdog, and connects when AutoStart is yes. connect builds an IrcConnection from
 * the setup fields. Incoming events arrive through synchronized methods that look up the target
 * window in the channels Vector by case-insensitive name. action routes typed lines and button
 * presses.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.net.URL;
import java.util.Vector;

public class Jatoro extends Applet {
   public static final String VERSION =
      "Jatoro with Lisp Engine : version 970526";

   // Fields
   IrcConnection ircConnection;
   ConnectionWatchdog connectionWatcher;
   ChatWindow currentChannel;
   /**
    * Window for text with no matching channel and the fallback after close or reset; resetChannels
    * makes it element 0.
    */
   ChatWindow limboChannel;
   /**
    * All ChatWindow objects, searched linearly; lookups stop at the first case-insensitive name
    * match.
    */
   Vector channels = new Vector();
   boolean autoStart = false;
   /**
    * Set true by a successful connect and false by the Disconnect button or setConnected.
    */
   boolean connected = false;

   // GUI
   NickActionPanel statusPanel;
   Button setupButton, clearButton;
   Panel setupPanel;
   Label servLabel, portLabel, pwdLabel,
      nickLabel, userNameLabel, realNameLabel,
      channelsLabel, isonLabel;
   TextField serverField, portField, passwordField,
      nickField, userNameField, realNameField,
      channelsField, isonField;
   TextArea pasteArea;
   Panel connectPanel;
   Button connectButton;
   Label statusLabel;
   Panel mainPanel, buttonPanel, cardPanel;
   TextField inputField;
   Label infoLabel;
   /**
    * Window cards are keyed by channel name and the setup card by the Setup label, so this status
    * key must equal none of those.
    */
   static final String STATUS_CARD_KEY = "!##@$$#%^";

   public Jatoro() {
      super();
   }

   /**
    *
    * Initialization
    *
    */
   public void init() {

      // Set basic stuff
      int fontSize = 15;
      try {
         // A missing or non-numeric FontSize throws and leaves 15. With no applet stub, as under
         // main, getParameter itself throws.
         fontSize = Integer.valueOf(getParameter("FontSize")).intValue();
      } catch (Exception e){
      }
      setFont(new Font("SansSerif",Font.PLAIN, fontSize));
      setLayout(new BorderLayout());

      // Create top connectPanel
      connectPanel = new Panel();
      connectPanel.setLayout(new BorderLayout());

      connectButton = new Button("  Connect  ");
      connectPanel.add("West", connectButton);

      statusLabel = new Label();
      connectPanel.add("Center", statusLabel);

      add("North", connectPanel);

      // Create main panel
      mainPanel = new Panel();
      mainPanel.setLayout(new BorderLayout());

      // Create button panel
      buttonPanel = new Panel();
      mainPanel.add("North", buttonPanel);

      // Create output cardPanel
      cardPanel = new Panel();
      cardPanel.setLayout(new CardLayout());
      mainPanel.add("Center", cardPanel);

      // Create main input
      inputField = new TextField();
      mainPanel.add("South", inputField);

      add("Center", mainPanel);

      // Create info
      infoLabel = new Label();
      add("South", infoLabel);

      //
      // Create status cardPanel (it is not on a button)
      //

      statusPanel = new NickActionPanel(this);
      getCardPanel().add(STATUS_CARD_KEY, statusPanel);

        //
      // Create setup cardPanel
      //

      setupPanel = new Panel();
      setupPanel.setLayout(new BorderLayout());

        Panel servPanel = new Panel();

        servPanel.add(servLabel = new Label("Serv"));
        servPanel.add(serverField = new TextField(30));

        servPanel.add(portLabel = new Label("Port"));
        servPanel.add(portField = new TextField(10));

        servPanel.add(pwdLabel = new Label("Pwd"));
        servPanel.add(passwordField = new TextField(10));
        passwordField.setEchoCharacter('*');

        setupPanel.add("North", servPanel);

        Panel nickPanel = new Panel();

        nickPanel.add(nickLabel = new Label("Nick"));
        nickPanel.add(nickField = new TextField(10));

        nickPanel.add(userNameLabel = new Label("UserName"));
        nickPanel.add(userNameField = new TextField(10));

        nickPanel.add(realNameLabel = new Label("RealName"));
        nickPanel.add(realNameField = new TextField(30));

        setupPanel.add("Center", nickPanel);

        Panel miscPanel = new Panel();
        miscPanel.setLayout(new BorderLayout());

        pasteArea = new TextArea();
        miscPanel.add("Center",pasteArea);
        clearButton = new Button("clear");
        miscPanel.add("West", clearButton);

        Panel misc2Panel = new Panel();

        misc2Panel.add(channelsLabel = new Label("Channels"));
        misc2Panel.add(channelsField = new TextField(30));

        misc2Panel.add(isonLabel = new Label("Ison"));
        misc2Panel.add(isonField = new TextField(30));

        miscPanel.add("South", misc2Panel);

      setupPanel.add("South", miscPanel);
      setupPanel.validate();

      setupButton = new Button("Setup");
      getButtonPanel().add(setupButton);
      // The setup card is keyed by the button's label, and showSetupCard looks it up the same way.
      getCardPanel().add(setupButton.getLabel(), setupPanel);

        //
      // Setup user info
      //

      statusLabel.setText("Put the Nick and press Connect Button");
      showSetupCard();

      // Any exception stops filling the remaining fields. A missing Server falls back to the host
      // the code was loaded from.
      try {
         if (getParameter("Server") != null)
            serverField.setText(getParameter("Server"));
         else
            serverField.setText(getCodeBase().getHost());

         if (getParameter("Port") != null)
            portField.setText(getParameter("Port"));

         if (getParameter("Password") != null)
            passwordField.setText(getParameter("Password"));

         if (getParameter("NickName") != null)
            nickField.setText(getParameter("NickName"));

         if (getParameter("UserName") != null)
            userNameField.setText(getParameter("UserName"));

         if (getParameter("RealName") != null)
            realNameField.setText(getParameter("RealName"));

         // AutoStart is set only for the value yes, in any letter case.
         if (getParameter("AutoStart") != null &&
             getParameter("AutoStart").equalsIgnoreCase("yes"))
            autoStart = true;

         if (getParameter("Ison") != null)
            isonField.setText(getParameter("Ison"));

         if (getParameter("Channels") != null)
            channelsField.setText(getParameter("Channels"));

      } catch (Exception e) {}

      // Limbo is shown first so that currentChannel is set before any connection exists.
      limboChannel = new ChatWindow("Limbo", this);
      switchChannel(limboChannel);
      connectionWatcher = new ConnectionWatchdog(this);

      if (autoStart) {
         System.out.println("AutoStart");
         connect();
      }
   }
   //
   // Application
   //
   public static void main(String argv[]) {
      // init runs before the applet is placed in the Frame, and start runs after the Frame is
      // shown.
      Frame f = new Frame("Jatoro");
      Jatoro jatoro = new Jatoro();

      jatoro.init();

      f.add("Center", jatoro);
      f.resize(900, 550);
      f.show();
      jatoro.start();
    }


   //
   // Functions
   //
   Panel getButtonPanel() { return buttonPanel; }
   Panel getCardPanel() { return cardPanel; }
   Vector getChannels() { return channels; }
   ChatWindow getCurrentChannel() { return currentChannel; }
   ChatWindow getLimboChannel() { return limboChannel; }
   IrcConnection getIrcConnection() { return ircConnection; }
   String getChannelsText() { return channelsField.getText(); }
   String getIsonText() { return isonField.getText(); }
   void setConnected(boolean connected) { this.connected = connected; }

   synchronized void showInfo(String s) {
      infoLabel.setText(s);
   }
   /**
    * If s1 occurs in the label, everything from it on is replaced by s2; otherwise s2 is appended
    * after a space. Joined #a with s1 #a and s2 #b becomes Joined #b.
    */
   synchronized void replaceInfo(String s1, String s2) {
      int p1 = infoLabel.getText().indexOf(s1);
      if (p1 == -1)
    infoLabel.setText(infoLabel.getText() + " " + s2);
      else
        infoLabel.setText(infoLabel.getText().substring(0,p1)+s2);
   }

    /**
     * Climbs the parent chain to the nearest Frame, so the applet must have a Frame ancestor.
     */
    Frame getFrame(){
        Component c = getParent();
        while (!(c instanceof Frame)){
            c = c.getParent();
        }
        return (Frame) c;
    }

   synchronized void setNick(String nick){
       nickField.setText(nick);
   }

    //
    // IRC Connect & Disconnect
    //

    // called from action either manually
    // or on AutoStart

   synchronized void connect(){
      // A call while a connection exists does nothing.
      if (ircConnection != null) return;

      try {

        String nick = nickField.getText();

        // generate unique nick ...
        if (nick.trim().length() == 0) {
            // A random letter a to z. The "+" then makes the next step add four digits.
            nick = (char)('a' + (int)(Math.random() * 26)) + "+";
        }

        // A trailing + becomes 1000 to 9999: Math.random()*9000 truncates to 0..8999, plus 1000,
        // so guest+ may become guest4821. The field is updated because the connection reads the
        // nick from nickField.
        if (nick.charAt(nick.length()-1) == '+'){
            //replaces + with a 4-digit number
            String tempNick = nick.substring(0,nick.length()-1);
            nick = tempNick + ((int)(Math.random() * 9000) + 1000);
            nickField.setText(nick);
        }

        // A non-numeric port throws here, and the catch reports it and leaves no connection.
        ircConnection = new IrcConnection(this,
                                        serverField.getText(),
                                        Integer.valueOf(portField.getText()).intValue(),
                                        passwordField.getText(),
                                        nickField.getText(),
                                        userNameField.getText(),
                                        realNameField.getText());

      } catch (Exception e) {
         connectButton.setLabel("Connect");
          showInfo("Server connect error "+e);
         ircConnection = null;
         return;
      }
      connectButton.setLabel("Disconnect");
      connected = true;

   }

   //
   // Channels
   //
   synchronized void open(String chan) {
      // Opens a window and makes it current; both panels are revalidated so the layout picks up
      // the change.
      switchChannel(new ChatWindow(chan, this));
      validate();
      getButtonPanel().validate();
   }

   synchronized void close(String chan) {
      // Deletes only the first name match and then shows Limbo; no match only reports an error.
      for (int n = 0;  n < channels.size(); n ++) {
    ChatWindow jc = (ChatWindow) channels.elementAt(n);
    if (jc.getName().equalsIgnoreCase(chan)) {
       jc.delete(true);
       switchChannel(limboChannel);
       validate();
       getButtonPanel().validate();
       return;
    }
      }
      showInfo("ERROR in finding JatoroChan for close : " + chan);
   }

   synchronized void resetChannels() {
     // With more than Limbo present, the Channels field is rebuilt from the other windows' names,
     // so Limbo, #a, #b give #a #b plus a trailing space. With Limbo alone the field is left
     // unchanged.
     if (channels.size() > 1) channelsField.setText("");
      for (int n = 0;  n < channels.size(); n ++) {
    ChatWindow jc = (ChatWindow) channels.elementAt(n);
    if (jc != limboChannel) {
      channelsField.setText(channelsField.getText()+jc.getName()+" ");
      jc.delete(false);
    }
      }
      // Emptying the list and re-adding Limbo makes it element 0, which switchToNextChannel relies
      // on.
      channels.removeAllElements();
      channels.addElement(limboChannel);
      validate();
      getButtonPanel().validate();
      connectButton.setLabel("Connect");
      switchChannel(limboChannel);
      showSetupCard();
   }

   /**
    * Like the per-channel handlers below, acts on the first window with a matching name and
    * reports an unknown channel in the info label.
    */
   public synchronized void nickJoined(String channel, String nick) {
      for (int n = 0;  n < channels.size(); n ++) {
    ChatWindow chat = (ChatWindow) channels.elementAt(n);
    if (chat.getName().equalsIgnoreCase(channel)) {
       chat.sendHi(nick);
       return;
    }
      }
      showInfo("ERROR in finding JatoroChan for joinedNick : " + channel);
   }

   synchronized void addUpdateNick(String channel, String nick, boolean op, String host) {
    for (int n = 0;  n < channels.size(); n ++) {
      ChatWindow jc = (ChatWindow) channels.elementAt(n);
      if (jc.getName().equalsIgnoreCase(channel)) {
        jc.addOrUpdateNick(nick, op, host);
        return;
    }
      }
      showInfo("ERROR in finding JatoroChan for addUpdateNick : " + channel);
   }

   synchronized void joinCheck(String channel, String nick) {
      for (int n = 0;  n < channels.size(); n ++) {
    ChatWindow chat = (ChatWindow) channels.elementAt(n);
    if (chat.getName().equalsIgnoreCase(channel)) {
      chat.opIfNeeded(nick);
         return;
    }
      }
      showInfo("ERROR in finding JatoroChan for joinCheck : " + channel);
   }

   synchronized void removeNick(String channel, String nick) {
    for (int n = 0;  n < channels.size(); n ++) {
      ChatWindow jc = (ChatWindow) channels.elementAt(n);
      if (jc.getName().equalsIgnoreCase(channel)) {
        jc.removeNick(nick);
        return;
    }
      }
      showInfo("ERROR in finding JatoroChan for removeNick : " + channel);
   }

   synchronized void quitNick(String nick, String message) {
    // Visits every window rather than stopping at the first, so each window whose removeNick
    // returns true gets the quit notice.
    for (int n = 0;  n < channels.size(); n ++) {
      ChatWindow jc = (ChatWindow) channels.elementAt(n);
      if (jc.removeNick(nick)) {
        jc.output("  "+nick+" QUITed - " + message);
      }
    }
   }

   synchronized void changeNick(String oldnick, String newnick){
      for (int n = 0;  n < channels.size(); n ++) {
        ChatWindow jc = (ChatWindow) channels.elementAt(n);
        if (jc.changeNick(oldnick,newnick)) {
        jc.output("  "+oldnick+" changed NICK to "+newnick);
      }
      }
   }

   /**
    * Counts activity for the nick in the named channel; an unknown channel is ignored without a
    * message.
    */
   synchronized void setNickStatus(String channel, String nick) {
    for (int n = 0;  n < channels.size(); n ++) {
      ChatWindow jc = (ChatWindow) channels.elementAt(n);
      if (jc.getName().equalsIgnoreCase(channel)) {
        jc.incrementNick(nick);
        return;
      }
    }
   }

   /**
    * Sets the host of a nick in the window named after the channel of a WHO reply. No match is
    * silent.
    */
   synchronized void setHost(String channel, String nick, String host) {
    for (int n = 0;  n < channels.size(); n ++) {
      ChatWindow jc = (ChatWindow) channels.elementAt(n);
      if (jc.getName().equalsIgnoreCase(channel)) {
        jc.setHost(nick, host);
        return;
      }
    }
   }

   synchronized void setTopic(String channel, String topic) {
    for (int n = 0;  n < channels.size(); n ++) {
         ChatWindow jc = (ChatWindow) channels.elementAt(n);
       if (jc.getName().equalsIgnoreCase(channel)) {
              jc.setTopic(topic);
         return;
       }
    }
      showInfo("ERROR in finding JatoroChan for setTopic : " + channel);
   }

   void updateTitle() {
      String s = " " + currentChannel.getName() + " " + currentChannel.getTopic();
     statusLabel.setText(s);
   }
	
   void outputToCurrentChannel(String s){
    currentChannel.output(s);
   }

   void setCurrentChannelJoinBeep(boolean joinBeep) {
    currentChannel.setJoinBeep(joinBeep);
   }

   /**
    * With no matching window and no connection, the text is redirected to Limbo. Otherwise a
    * window titled title is opened and the call repeats, so the new window receives the text.
    */
   synchronized void output(String text, String title) {
      for (int i = 0; i < channels.size(); i++) {
    ChatWindow chan = (ChatWindow) channels.elementAt(i);
    if (chan.getName().equalsIgnoreCase(title)){
      chan.output(text);
         inputField.requestFocus();
      return;
    }
      }
      // for no channel
      if (ircConnection == null) {
         output(text, limboChannel.getName());
       return;
      }
      // do on-the-fly
      open(title);
      // A title not starting with # gets both nicks added to the new window, and /i title is sent
      // through the connection.
      if (title.charAt(0) != '#') {
         addUpdateNick(title, ircConnection.getNick(), false, null);
       addUpdateNick(title, title, false, null);
       ircConnection.sendText("/i "+title,title);
      }
      output(text, title);
   }

   //
   // Switch
   //
   void showSetupCard() {
      ((CardLayout)getCardPanel().getLayout()).show(getCardPanel(), setupButton.getLabel());
   }
   void showStatusCard() {
      ((CardLayout)getCardPanel().getLayout()).show(getCardPanel(), STATUS_CARD_KEY);
   }

   /**
    * Shows the card keyed by the window's name, so each ChatWindow needs a card under exactly that
    * name. It then clears unread state, refreshes the title and focuses input.
    */
   void switchChannel(ChatWindow channel) {
      ((CardLayout)getCardPanel().getLayout()).show(getCardPanel(), channel.getName());
      currentChannel = channel;
      currentChannel.resetUnread();
      currentChannel.appendNewline();
      updateTitle();
      inputField.requestFocus();
   }

   /**
    * Moves to the window after the current one. If the current window is last or not listed, it
    * wraps to element 1, the first after Limbo; with Limbo alone the index error falls back to
    * Limbo. With Limbo, #a, #b and #b current, #a is chosen.
    */
   void switchToNextChannel() {
      boolean switchnext = false;
      ChatWindow cw = null;
      for (int n = 0; n < channels.size(); n++) {
         cw = (ChatWindow) channels.elementAt(n);
         if (switchnext) {
            switchChannel(cw);
            return;
         }
         if (cw == getCurrentChannel())
            switchnext = true;
      }
      try {
       switchChannel((ChatWindow)channels.elementAt(1));
       // first is the Limbo channel
      } catch (Exception e) {
       switchChannel(limboChannel);
      }
   }

   void openUrl(String url) {
      try {
         // The URL comes from another user, so only a web page is shown.
         if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
            throw new Exception(url);
         currentChannel.output("  A browser with URL will pop up!");
         // A malformed URL or a missing applet context also ends in the catch and prints Incorrect
         // URL.
         getAppletContext().showDocument(new URL(url),"_blank");
      } catch (Exception e) {
         currentChannel.output("  Incorrect URL");
      }
   }

   // Always call the applet's destroy()
   public void destroy() {
    // kill IRC connection
    System.out.println("Applet::destroy()");
    // quit is sent before disconnect, and only when a connection exists.
    if (ircConnection != null) {
      ircConnection.quit();
      ircConnection.disconnect();
    }
    super.destroy();
   }

   //
   // Events
   //
   public boolean action(Event e, Object arg) {

      // An empty line cycles to the next window instead of sending. Other text goes out with the
      // current window's name as target, and the field is cleared whether or not a connection
      // exists.
      if ((e.target == inputField) &&
          (e.id == Event.ACTION_EVENT)) {
         showInfo("");
         if (((String)e.arg).length() == 0) {
            switchToNextChannel();
            return true;
         }
         if (ircConnection == null) {
             showInfo("Not Connected");
         } else {
             ircConnection.sendText((String)e.arg, currentChannel.getName());
         }
         inputField.setText("");
         return true;
      }

      else if ((e.target == connectButton) && (e.id ==Event.ACTION_EVENT)) {
          // Toggles: with a connection it quits, disconnects, shows the setup card and drops the
          // connection; without one it calls connect.
          if (ircConnection != null) {
              connected = false;
              ircConnection.quit();
              ircConnection.disconnect();
              connectButton.setLabel("Connect");
              showSetupCard();
              ircConnection = null;
          } else {
              connect();
          }
          return true;
      }

      else if ((e.target == setupButton) &&
               (e.id ==Event.ACTION_EVENT)) {
         showSetupCard();
         return true;
      }

      else if ((e.target == clearButton) &&
               (e.id ==Event.ACTION_EVENT)) {
         pasteArea.setText("");
         return true;
      }

      else if ((e.target instanceof Button) &&
        (e.id == Event.ACTION_EVENT)) {
         for (int n = 0; n < channels.size(); n++) {
             ChatWindow chan = (ChatWindow) channels.elementAt(n);
         if (e.target == chan.getTabButton()) {
           switchChannel(chan);
               return true;
         }
       }
       showInfo("ERROR in finding JatoroChan for switch");
       return true;
      }

      // Events not handled above return false.
      return false;
   }
}
