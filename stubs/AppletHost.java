/*
 * Stand-in for the applet host (a browser or applet viewer; none is served for Java 17). It gives
 * Jatoro an AppletStub whose getParameter answers from NAME=VALUE arguments and whose codebase is
 * http://localhost/, and an AppletContext whose showDocument prints the URL it was asked to show
 * (the browser's part); its other members do nothing. It puts the applet in a Frame, calls init()
 * and start(), and when the window is closed calls stop() and destroy() and exits.
 * Run: java -cp target/classes stubs/AppletHost.java Server=localhost Port=6667 NickName=bob AutoStart=yes Channels=#test
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class AppletHost extends Frame implements AppletStub, AppletContext {
    Hashtable parameters = new Hashtable();
    Applet applet;

    AppletHost(Applet applet) {
        super("Jatoro");
        this.applet = applet;
    }

    public static void main(String argv[]) throws Exception {
        AppletHost host = new AppletHost(new Jatoro());
        for (int i = 0; i < argv.length; i++) {
            int p = argv[i].indexOf('=');
            host.parameters.put(argv[i].substring(0, p), argv[i].substring(p + 1));
        }
        host.applet.setStub(host);
        host.add("Center", host.applet);
        host.applet.init();
        host.resize(900, 550);
        host.show();
        host.applet.start();
        // A listener, not handleEvent: once a text field has had focus, the input method context
        // listens on the Frame, and AWT then stops sending it WINDOW_DESTROY.
        host.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                Applet applet = ((AppletHost) e.getWindow()).applet;
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return getCodeBase(); }
    public URL getCodeBase() {
        try {
            return new URL("http://localhost/");
        } catch (Exception e) {
            return null;
        }
    }
    public String getParameter(String name) { return (String) parameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}

    // AppletContext
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration getApplets() { return new Vector().elements(); }
    public void showStatus(String status) {}
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator getStreamKeys() { return new Vector().iterator(); }
}
