package org.jalritor.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.BrowserPage;

/**
 * Drives the applet as the page stand-in hosts it, with the pointer moved by a Robot.
 * The page is at 100,100 and 640x480 on screen; the page's calls are read off its output.
 */
public class DropUploaderTest {

    /** What the page and the applet print */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private Robot robot;
    private JFrame page;
    private DropUploader applet;
    /** The applet's drop frame */
    private JFrame frame;

    @Before
    public void setUp() throws Exception {
        PrintStream both = new PrintStream(out, true);
        System.setOut(both);
        System.setErr(both);
        robot = new Robot();
        moveTo(300, 300);
    }

    @After
    public void tearDown() {
        closePage();
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
        System.setOut(stdout);
        System.setErr(stderr);
    }

    /** J1: the applet loads, tells the page the drag is out and adopts the page's rectangle. */
    @Test
    public void loadsAndFollowsTheBrowserWindow() throws Exception {
        open("firefox");
        assertEquals(1, count("PLG_dragExit"));
        assertTrue(frame.isUndecorated());
        assertEquals(new Point(8, 8), new Point(frame.getWidth(), frame.getHeight()));
        assertTrue(frame.getDropTarget().isActive());

        page.setLocation(200, 200);
        Thread.sleep(1700);
        moveTo(800, 650); // outside the first rectangle, inside the moved one
        assertEquals(1, count("PLG_dragExit"));
        moveTo(50, 50);
        assertEquals(2, count("PLG_dragExit"));
    }

    /** J2: leaving the page hides the frame, ends the drag and tells the page once. */
    @Test
    public void leavingTheBrowserHidesTheFrame() throws Exception {
        open("firefox");
        moveTo(50, 50);
        moveTo(300, 300);
        assertTrue(frame.isVisible());

        moveTo(50, 50);
        Thread.sleep(200);
        assertFalse(frame.isVisible());
        assertEquals(3, count("PLG_dragExit"));
    }

    /** J3: coming back into the page shows the frame under the pointer. */
    @Test
    public void comingBackShowsTheFrameUnderThePointer() throws Exception {
        open("firefox");
        moveTo(50, 50);
        assertFalse(frame.isVisible());
        moveTo(300, 320);
        assertTrue(frame.isVisible());
        assertEquals(new Point(296, 316), frame.getLocation());
    }

    /** J3 for browser=ie: only the page's own call brings the frame back. */
    @Test
    public void ieWaitsForThePageToSayThePointerIsBack() throws Exception {
        open("ie");
        moveTo(50, 50);
        moveTo(300, 300);
        assertFalse(frame.isVisible());
        applet.browserDragEnter();
        assertTrue(frame.isVisible());
    }

    /** J6: a click on the frame hides it. */
    @Test
    public void clickOnTheFrameHidesIt() throws Exception {
        open("firefox");
        moveTo(50, 50);
        moveTo(300, 300);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        Thread.sleep(200);
        assertFalse(frame.isVisible());
    }

    /** J7: once the page is closed the applet calls it no more. */
    @Test
    public void closingThePageStopsPolling() throws Exception {
        open("firefox");
        closePage();
        Thread.sleep(100);
        int before = out.size();
        moveTo(50, 50);
        Thread.sleep(1600);
        assertEquals(before, out.size());
    }

    private void open(String browser) throws Exception {
        page = BrowserPage.open(browser, "http://localhost:1/upload", "7", "user", "secret");
        applet = (DropUploader) page.getContentPane().getComponent(0);
        Field f = DropUploader.class.getDeclaredField("frame");
        f.setAccessible(true);
        frame = (JFrame) f.get(applet);
        Thread.sleep(300);
    }

    private void closePage() {
        if (page != null) {
            page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING));
        }
    }

    private void moveTo(int x, int y) throws InterruptedException {
        robot.mouseMove(x, y);
        robot.waitForIdle();
        Thread.sleep(200);
    }

    /** Counts the page's calls of a function. */
    private int count(String function) {
        int n = 0;
        for (String line : out.toString().split("\n")) {
            if (line.startsWith(function)) {
                n++;
            }
        }
        return n;
    }
}
