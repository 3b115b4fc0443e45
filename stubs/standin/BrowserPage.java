/*
 * Stand-in for the browser with the Java Plug-in, the applet's host: a window plays the
 * page, holds a DropUploader, hands it its parameters and calls init(), start() and,
 * when the window closes, stop() and destroy().
 */
package standin;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JFrame;

import org.jalritor.upload.DropUploader;

public class BrowserPage implements AppletStub {

    /** The applet's parameter names, in command line order */
    private static final String[] NAMES = {"browser", "uploaderurl", "pageid", "loginid", "loginpass"};
    /** The parameter values */
    private final String[] values;

    private BrowserPage(String[] values) {
        this.values = values;
    }

    /**
     * Opens the page with the applet in it.
     * @param args browser, uploaderurl, pageid, loginid, loginpass.
     */
    public static void main(String[] args) {
        open(args).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /**
     * Opens a page window, loads the applet into it and starts it.
     * @param args The applet's parameters, as for main.
     * @return The page window.
     */
    public static JFrame open(String... args) {
        final DropUploader applet = new DropUploader();
        applet.setStub(new BrowserPage(args));
        JFrame page = new JFrame("Page");
        page.add(applet);
        page.setBounds(100, 100, 640, 480);
        page.addWindowListener(
            new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    applet.stop();
                    applet.destroy();
                }
            }
        );
        page.setVisible(true);
        applet.init();
        applet.start();
        return page;
    }

    public String getParameter(String name) {
        int i = Arrays.asList(NAMES).indexOf(name);
        return i >= 0 && i < values.length ? values[i] : null;
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
