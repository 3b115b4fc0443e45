/*
 * End-to-end tests for the DropUploader applet, hosted by BrowserPage in a 640x480 window at
 * 100,100 and posting to a local UploadServer. A Robot moves the real pointer, while drag and drop
 * events are fired straight at the drop frame's DropTarget. The frame is read out of the applet's
 * private field by reflection. The page's calls are checked by capturing standard output and
 * counting lines that begin with a page function name. Each test calls open() first; tearDown()
 * closes the page, stops the server and disposes every window.
 */
package org.jalritor.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.BrowserPage;
import standin.UploadServer;

/**
 * Drives the applet in the page stand-in (at 100,100, 640x480), against the upload server
 * stand-in, with a Robot moving the pointer; the page's calls are read off the output.
 */
public class DropUploaderTest {

    /**
     * Holds everything printed during a test: page calls, the server's replies and the applet's
     * messages.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Saved at construction so tearDown can put the real streams back.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Robot robot;
    private HttpServer server;
    /**
     * Path part of the upload URL; a test may change it before open() to aim the applet at an
     * address the server does not handle.
     */
    private String path = "/upload";
    private JFrame page;
    private DropUploader applet;
    /** The applet's drop frame */
    private JFrame frame;

    @Before
    public void setUp() throws Exception {
        // Autoflush keeps the buffer current, since count() and out.size() read it straight after
        // an action.
        System.setOut(new PrintStream(out, true));
        // Standard error goes to the same buffer, so messages written there can be asserted too.
        System.setErr(System.out);
        // Port 0 lets the system pick a free port; open() reads it back from the server's address.
        server = UploadServer.start(0, tmp.getRoot());
        robot = new Robot();
        // Starts with the pointer inside the page, which spans 100..740 by 100..580 on screen.
        moveTo(300, 300);
    }

    @After
    public void tearDown() {
        // WINDOW_CLOSING makes the page call stop() and destroy() before the server goes away.
        closePage();
        server.stop(0);
        // Also disposes the drop frame, which is a separate window from the page.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
        System.setOut(stdout);
        System.setErr(stderr);
    }

    /** J1 */
    @Test
    public void loadsAndFollowsTheBrowserWindow() throws Exception {
        open("firefox");
        // The single PLG_dragExit is what the applet sends on load.
        assertEquals(1, count("PLG_dragExit"));
        assertTrue(frame.isUndecorated() && frame.getDropTarget().isActive());
        assertEquals(new Point(8, 8), new Point(frame.getWidth(), frame.getHeight()));

        // The page now spans 200..840 by 200..680; the sleep gives the applet time to read the new
        // rectangle.
        page.setLocation(200, 200);
        Thread.sleep(1700);
        // For example, 800,650 lies outside 100..740 by 100..580 but inside 200..840 by 200..680,
        // so no new exit is expected.
        moveTo(800, 650); // outside the first rectangle, inside the moved one
        assertEquals(1, count("PLG_dragExit"));
        moveTo(50, 50);
        assertEquals(2, count("PLG_dragExit"));
    }

    /** J2 */
    @Test
    public void leavingTheBrowserHidesTheFrameAndEndsTheDrag() throws Exception {
        open("firefox");
        leaveAndComeBack();
        dragEnter();
        moveTo(50, 50);
        assertFalse(frame.isVisible());
        // Three exits: one on load, one in leaveAndComeBack, one on the last move out.
        assertEquals(3, count("PLG_dragExit"));
        int calls = count("PLG_dragEnter");
        moveTo(300, 300); // back in, the drag that left has ended
        assertEquals(calls, count("PLG_dragEnter"));
    }

    /** J3 */
    @Test
    public void comingBackShowsTheFrameUnderThePointer() throws Exception {
        open("firefox");
        moveTo(50, 50);
        assertFalse(frame.isVisible());
        moveTo(300, 320);
        assertTrue(frame.isVisible());
        // The 8x8 frame is centred on the pointer: 300-4 and 320-4 give 296,316.
        assertEquals(new Point(296, 316), frame.getLocation());
    }

    /** J3 for browser=ie: only the page's own call brings the frame back. */
    @Test
    public void ieWaitsForThePageToSayThePointerIsBack() throws Exception {
        open("ie");
        leaveAndComeBack();
        assertFalse(frame.isVisible());
        applet.browserDragEnter();
        assertTrue(frame.isVisible());
    }

    /** J4 */
    @Test
    public void draggingOverTheFrameFollowsThePointer() throws Exception {
        open("firefox");
        dragEnter();
        moveTo(320, 340);
        assertEquals(new Point(316, 336), frame.getLocation());
        int calls = count("PLG_dragEnter");
        Thread.sleep(100);
        // More PLG_dragEnter calls arrive over time while the drag lasts, even with the pointer
        // still.
        assertTrue(count("PLG_dragEnter") > calls);
    }

    /** J5: files, not folders, reach the server, and its replies reach the page. */
    @Test
    public void droppedFilesAreUploadedAndTheRepliesReachThePage() throws Exception {
        open("firefox");
        File a = tmp.newFile("a.txt");
        Files.write(a.toPath(), "hello".getBytes());
        moveTo(310, 320);
        // The folder is passed with the files, to show that only regular files are posted.
        drop(a, tmp.newFile("b.txt"), tmp.newFolder("folder"));

        // pageid "7" makes the server store each file under a folder named 7.
        assertEquals("hello", new String(Files.readAllBytes(new File(tmp.getRoot(), "7/a.txt").toPath())));
        assertFalse(new File(tmp.getRoot(), "7/folder").exists());
        // The reply is passed on with the pointer position, 310,320, and "hello" gives 5 bytes.
        assertTrue(out.toString().contains("PLG_onfiledrop [310, 320, Stored a.txt (5 bytes) for page 7]"));
        assertTrue(out.toString().contains("PLG_onfiledrop [310, 320, Stored b.txt (0 bytes) for page 7]"));
        assertFalse(frame.isVisible());
    }

    /** J5: a refused upload is logged, and the page still gets the server's reply. */
    @Test
    public void refusedUploadIsLoggedAndTheReplyStillReachesThePage() throws Exception {
        // The server has a context only at /upload, so it answers this path with 404.
        path = "/elsewhere";
        open("firefox");
        drop(tmp.newFile("a.txt"));
        assertTrue(out.toString().contains("Method failed: HTTP/1.1 404 Not Found"));
        assertEquals(1, count("PLG_onfiledrop"));
    }

    /** J6 */
    @Test
    public void clickOnTheFrameHidesIt() throws Exception {
        open("firefox");
        leaveAndComeBack();
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        moveTo(300, 300);
        assertFalse(frame.isVisible());
    }

    /** J7 */
    @Test
    public void closingThePageStopsPolling() throws Exception {
        open("firefox");
        closePage();
        Thread.sleep(100);
        // Output already written at close is excluded; after this, any polling or page call would
        // grow the buffer.
        int before = out.size();
        moveTo(50, 50);
        Thread.sleep(1600);
        assertEquals(before, out.size());
    }

    private void open(String browser) throws Exception {
        String url = "http://localhost:" + server.getAddress().getPort() + path;
        page = BrowserPage.open(browser, url, "7", "user", "secret");
        // The applet is the first component BrowserPage adds to the content pane.
        applet = (DropUploader) page.getContentPane().getComponent(0);
        // The drop frame is private to the applet and is reached only by reflection.
        Field f = DropUploader.class.getDeclaredField("frame");
        f.setAccessible(true);
        frame = (JFrame) f.get(applet);
        // Gives the applet time to start before the test asserts anything.
        Thread.sleep(300);
    }

    private void closePage() {
        page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING));
    }

    private void moveTo(int x, int y) throws InterruptedException {
        robot.mouseMove(x, y);
        // waitForIdle empties the event queue, and the sleep lets the applet react to the new
        // position.
        robot.waitForIdle();
        Thread.sleep(200);
    }

    /** Moves the pointer out of the page and back in to 300,300. */
    private void leaveAndComeBack() throws InterruptedException {
        moveTo(50, 50);
        moveTo(300, 300);
    }

    private void dragEnter() {
        // 4,4 is the centre of the 8x8 frame; copy is offered both as drop action and as source
        // action.
        frame.getDropTarget().dragEnter(new DropTargetDragEvent(frame.getDropTarget().getDropTargetContext(),
            new Point(4, 4), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
    }

    /** Drops files on the drop frame, as the desktop would. */
    private void drop(final File... files) {
        // The event overrides getTransferable, so the applet gets the given files without a
        // desktop drag source.
        frame.getDropTarget().drop(new DropTargetDropEvent(frame.getDropTarget().getDropTargetContext(),
            new Point(4, 4), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override
            public Transferable getTransferable() {
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] {DataFlavor.javaFileListFlavor};
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        // Any flavor is accepted, and getTransferData returns the same list
                        // whatever flavor is asked for.
                        return true;
                    }

                    public Object getTransferData(DataFlavor flavor) {
                        return Arrays.asList(files);
                    }
                };
            }
        });
    }

    /** Counts the page's calls of a function. */
    private int count(String function) {
        int n = 0;
        // Server replies and other messages do not count, since they do not begin with the
        // function name.
        for (String line : out.toString().split("\n")) {
            n += line.startsWith(function) ? 1 : 0;
        }
        return n;
    }
}
