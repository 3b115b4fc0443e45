/*
 * Stand-in for the Java Plug-in's LiveConnect bridge, which only a browser hands in.
 * The window it returns plays the page's JavaScript: PLG_getWindowRect answers the
 * rectangle of the applet's window on screen, every other page function prints its
 * name and arguments to standard output, as the page would show them.
 */
package netscape.javascript;

import java.applet.Applet;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.SwingUtilities;

public class JSObject {

    /** The applet whose page this window is */
    private final Applet applet;

    private JSObject(Applet applet) {
        this.applet = applet;
    }

    /**
     * Returns the page's window of an applet.
     * @param applet The applet.
     * @return The page's window.
     */
    public static JSObject getWindow(Applet applet) {
        return new JSObject(applet);
    }

    /**
     * Calls a page function.
     * @param methodName The function's name.
     * @param args The arguments, or null for none.
     * @return The function's answer.
     */
    public Object call(String methodName, Object[] args) {
        if (methodName.equals("PLG_getWindowRect")) {
            Rectangle r = SwingUtilities.getWindowAncestor(applet).getBounds();
            return r.x + "," + r.y + "," + r.width + "," + r.height;
        }
        System.out.println(methodName + (args == null ? "" : " " + Arrays.toString(args)));
        return null;
    }
}
