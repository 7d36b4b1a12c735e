/*
 * Offers actions on one ChannelNick. show stores the nick and labels it with its last-active time
 * and level. action turns a button press into a slash-command line sent through the client's IRC
 * connection to the nick's channel. show must run before any button press, since action reads the
 * stored nick. After any handled press, the client switches back to its current channel.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Event;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

class NickActionPanel extends Panel {
  Jatoro client;
  /**
   * Set only by show; null until show has run.
   */
  ChannelNick jatoroNick;
  Label actionlabel;
  Button cancel;
  Button who;
  Button privateb;
  Button ping;
  Button version;
  Button showurl;
  Button finger;
  Button clientinfo;
  Button userinfo;
  Button time;
  Button ope;
  Button deope;
  Button kick;
  TextField url;

  NickActionPanel(Jatoro client1) {
    client = client1;
    setLayout(new BorderLayout());
    add("North", actionlabel  = new Label());

    Container p = new Panel();
    p.add(cancel      = new Button("Cancel"));
    p.add(who         = new Button("Who"));
    p.add(privateb    = new Button("Private"));
    p.add(ping        = new Button("Ping"));
    p.add(version     = new Button("Version"));
    p.add(finger      = new Button("Finger"));
    p.add(clientinfo  = new Button("ClientInfo"));
    p.add(userinfo    = new Button("UserInfo"));
    p.add(time        = new Button("Time"));
    p.add(ope         = new Button("Ope"));
    p.add(showurl     = new Button("ShowUrl"));
    // Its text is appended to the /showurl command after the nick's name.
    p.add(url         = new TextField("http://", 50));
    p.add(deope       = new Button("Deope"));
    p.add(kick        = new Button("Kick"));
    add("Center", p);
  }
  
    
  /**
   * The label reads the nick's display string, then its last-active hours, minutes and seconds
   * joined by colons, then its level.
   */
  void show(ChannelNick n) {
    jatoroNick = n;
    actionlabel.setText(
      new StringBuffer()
          .append(jatoroNick)
          .append(" last spoken at ")
          .append(FormatUtil.twoDigits(jatoroNick.getLastActive().getHours()))
          .append(":")
          .append(FormatUtil.twoDigits(jatoroNick.getLastActive().getMinutes()))
          .append(":")
          .append(FormatUtil.twoDigits(jatoroNick.getLastActive().getSeconds()))
          .append(" Level ")
          .append(jatoroNick.getLevel()).toString());
  }

  /**
   * Each branch matches one button with an ACTION_EVENT; done marks the press as handled.
   */
  public boolean action(Event e, Object arg) {
    boolean done = false;

    if (e.target == cancel && e.id == Event.ACTION_EVENT) {
      done = true;

    } else if (e.target == who && e.id == Event.ACTION_EVENT) {
      client.getIrcConnection().send(new StringBuffer("/i ").append(jatoroNick.getName()).toString(),
                  jatoroNick.getChannel().getName());
      done = true;

    } else if (e.target == ping && e.id == Event.ACTION_EVENT) {
      client.getIrcConnection().send(new StringBuffer("/ping ").append(jatoroNick.getName()).toString(),
                  jatoroNick.getChannel().getName());
      done = true;

    } else if (e.target == version && e.id == Event.ACTION_EVENT) {
      client.getIrcConnection().send(new StringBuffer("/version ").append(jatoroNick.getName()).toString(),
                  jatoroNick.getChannel().getName());
      done = true;

    } else if (e.target == finger && e.id == Event.ACTION_EVENT) {
      client.getIrcConnection().send(new StringBuffer("/finger ").append(jatoroNick.getName()).toString(),
                  jatoroNick.getChannel().getName());
      done = true;

    } else if (e.target == clientinfo && e.id == Event.ACTION_EVENT) {
      client.getIrcConnection().send(new StringBuffer("/clientinfo ").append(jatoroNick.getName()).toString(),
                  jatoroNick.getChannel().getName());
      done = true;

    } else if (e.target == userinfo && e.id == Event.ACTION_EVENT) {
      client.getIrcConnection().send(new StringBuffer("/userinfo ").append(jatoroNick.getName()).toString(),
                  jatoroNick.getChannel().getName());
      done = true;

    } else if (e.target == time && e.id == Event.ACTION_EVENT) {
      client.getIrcConnection().send(new StringBuffer("/time ").append(jatoroNick.getName()).toString(),
                  jatoroNick.getChannel().getName());
      done = true;

    } else if (e.target == privateb && e.id == Event.ACTION_EVENT) {
      // Private sends no command; it calls the client's output with empty text and the nick's name
      // as the window.
      client.output("", jatoroNick.getName());
      done = true;

    } else if (e.target == showurl && e.id == Event.ACTION_EVENT) {
      client.getIrcConnection().send(new StringBuffer("/showurl ").append(jatoroNick.getName()).append(" ").append(url.getText()).toString(),
                  jatoroNick.getChannel().getName());
      done = true;

    } else if (e.target == ope && e.id == Event.ACTION_EVENT) {
      // With channel "#x" and nick "bob" this sends "/mode #x +o bob" to "#x"; Deope differs only
      // in "-o".
      client.getIrcConnection().send(new StringBuffer("/mode ").append(jatoroNick.getChannel().getName()).append(" +o ").append(jatoroNick.getName()).toString(),
                  jatoroNick.getChannel().getName());
      done = true;

    } else if (e.target == deope && e.id == Event.ACTION_EVENT) {
      client.getIrcConnection().send(new StringBuffer("/mode ").append(jatoroNick.getChannel().getName()).append(" -o ").append(jatoroNick.getName()).toString(),
                  jatoroNick.getChannel().getName());
      done = true;

    } else if (e.target == kick && e.id == Event.ACTION_EVENT) {
      // With channel "#x" and nick "bob" this sends "/kick #x bob" to "#x".
      client.getIrcConnection().send(new StringBuffer("/kick ").append(jatoroNick.getChannel().getName()).append(" ").append(jatoroNick.getName()).toString(),
                  jatoroNick.getChannel().getName());
      done = true;
    }
    
    if (done) {
      // Returning true stops the event here; false lets it pass to the enclosing container.
      client.switchChannel(client.currentChannel);
      return true; 

    } else {
      return false;
    } 
  }
}
