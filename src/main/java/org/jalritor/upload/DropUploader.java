/*
 * An applet that lets files dragged from the desktop be dropped onto a web page and uploaded. A
 * tiny undecorated 8x8 frame is kept under the pointer so the system drag lands on it, and drop()
 * posts each dropped plain file as a multipart request, then hands the pointer position and server
 * reply to the page's PLG_onfiledrop function. A 1500 ms timer task fetches the browser window
 * rectangle from the page, and a 10 ms task compares the pointer to it to hide the frame (calling
 * PLG_dragExit) or show it again. init must run before start because the timer tasks and drop use
 * the frame, and the tasks rely on jso set in start.
 */
package org.jalritor.upload;

import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * The applet is itself the listener that init registers on the frame's DropTarget, so the drag and
 * drop callbacks below run on the event thread.
 */
public class DropUploader extends Applet implements DropTargetListener {
 
    // ------------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------------
    /** True when dragging is active */
    private boolean dragging = false;
    /** True when the cursor is outside the browser */
    private boolean isOutOfBrowser = false;
    /** Javascript object */
    private JSObject jso = null;
    /** Browser x coordinate */
    private int browserX = 0;
    /** Browser y coordinate */
    private int browserY = 0;
    /** Browser width */
    private int browserWidth = 100;
    /** Browser height */
    private int browserHeight = 100;
    /** Small undecorated frame that follows the cursor and acts as the drop surface */
    private JFrame frame = null;
    /** The type of browser */
    private String browser = "";
    /** Timer polling the browser window rectangle and the mouse position */ 
    private Timer jsTimer = null;
    /** The mouse location during move */
    private Point mouseMoveLoc = null;

    /**
     * Entering into the drop target.
     * @param e The drop target drag event.
     */
    public void dragEnter(DropTargetDragEvent e) {
        System.out.println("Enter");
        // While dragging is true, the 10 ms task calls PLG_dragEnter on every tick until a drop or
        // browserDragLeave clears it.
        dragging = true;
    }

    /**
     * Leaving the drop target.
     * @param e The drop target event.
     */
    public void dragExit(DropTargetEvent e) {
        // Not used
    }

    /**
     * Moving over the drop target.
     * @param e The drop target drag event.
     */
    public void dragOver(DropTargetDragEvent e) {
        // Not used
    }

    /**
     * Drop action changed.
     * @param ev The drop target drag event.
     */
    public void dropActionChanged(DropTargetDragEvent ev) {
        // Not used
    }
       
    /**
     * Drop files into the dropfile target.
     * @param ev The drop target event.
     */
    public void drop(DropTargetDropEvent ev) {
        // Only the first file-list flavor is used; acceptDrop is called before getTransferData,
        // and each upload runs synchronously here, so the event thread waits until every post has
        // finished.
        try {
            Transferable tr = ev.getTransferable();
            DataFlavor[] flavors = tr.getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++) {
                if (flavors[i].isFlavorJavaFileListType()) {
                    ev.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                    @SuppressWarnings("unchecked")
                    List<File> files = (List<File>) tr.getTransferData(flavors[i]);
                    for (int k = 0; k < files.size(); k++) {
                        File f = files.get(k);
                        // Directories are skipped rather than walked, so a dropped folder uploads
                        // nothing.
                        if (!f.isDirectory()) {
                            postFile(f);
                        }
                    }
                    ev.dropComplete(true);

                    // Returning here skips rejectDrop, but the finally block still resets the drag
                    // state.
                    return;
                }
            }
            // Reached only when no offered flavor is a Java file list.
            ev.rejectDrop();
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            e.printStackTrace();
            ev.dropComplete(false);
        } finally {
            // On every path the frame is hidden and parked at the origin; the move task moves it
            // back under the pointer on its next tick.
            dragging = false;
            frame.setLocation(0, 0);
            frame.setVisible(false);
        }
    }  
    
    /**
     * Uploads the file.
     * @param f The file to upload.
     */
    private void postFile(File f) {
        // The pointer position is read per file, before the upload, and is reported in screen
        // coordinates to PLG_onfiledrop.
        Point drop_xy = MouseInfo.getPointerInfo().getLocation();
        String response = "";
        String uploaderurl = getParameter("uploaderurl");
        PostMethod filePost = new PostMethod(uploaderurl);
        try {
           // Form fields come from the applet parameters pageid, loginid and loginpass, plus a
           // fromapplet marker, with the file under the field name fileselector.
           Part[] parts = {
                    new StringPart("pageid",  getParameter("pageid")),
                    new StringPart("loginid", getParameter("loginid")),
                    new StringPart("loginpass", getParameter("loginpass")),
                    new StringPart("fromapplet", "true"),
                    new FilePart("fileselector", f)
                };
            filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
            // The header keeps the multipart type and boundary from the entity and appends a
            // charset.
            filePost.setRequestHeader("Content-type", filePost.getRequestEntity().getContentType() + "; charset=ISO-8859-1");
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            e.printStackTrace();
            return;
        }
        // Up to three retries, and a request that was already fully sent is not retried.
        filePost.getParams().setParameter(
                HttpMethodParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler(3, false)
            );

        HttpClient client = new HttpClient();
        try {
            int status = client.executeMethod(filePost);
            // A status other than 200 is only logged; the body is still read and passed on to the
            // page.
            if (status != HttpStatus.SC_OK) {
                System.err.println("Method failed: " + filePost.getStatusLine());
            }

            // The body is decoded as UTF-8 and its lines are concatenated into response.
            BufferedReader br = new BufferedReader(  
                    new InputStreamReader(filePost.getResponseBodyAsStream(), "utf-8")  
                );
            String line;  
            String nl = "";
            while ((line = br.readLine()) != null) {  
                response += line + nl;  
            }            
            System.err.println(response);
        } catch (Exception e) {
            System.err.println(e.getMessage());            
            e.printStackTrace();
        } finally {
            // Releasing in finally frees the connection whether or not reading succeeded.
            filePost.releaseConnection();
        }

        try {
            // The page is notified even after a failed upload, in which case response may be
            // empty.
            jso.call("PLG_onfiledrop", new Object[] {(int) drop_xy.getX(), (int) drop_xy.getY(), response});
        } catch (Exception e) {
            System.err.println(e.getMessage());            
            e.printStackTrace();
        }

    }
    
    /** 
     * Overrides repaint.
     */
    @Override
    public void repaint() {
        // Not used
    }
 
    /** 
     * Overrides update.
     * @param g The graphics.
     */
    @Override
    public void update(Graphics g) {
        // Not used
    }
    /**
      * Overrides paint.
      * @param g The graphics.
      */
    @Override
    public void paint(Graphics g) {
        // Not used
    }
    
    /** 
     * Overrides applet's stop.
     */
    @Override
    public void stop() {
        System.err.println("Stop");
        // A cancelled Timer cannot be reused, which is why start builds a new one each time.
        jsTimer.cancel();
    }    

    /** 
     * Overrides applet's destroy: disposes the drop frame.
     */
    @Override
    public void destroy() {
        frame.dispose();
    }
    
    public void browserDragEnter() {
        // The guard makes repeated calls a no-op until browserDragLeave sets isOutOfBrowser again;
        // the 4-pixel offset centres the 8x8 frame on the pointer.
        if (isOutOfBrowser) {
            System.err.println("In");
            isOutOfBrowser = false;
            frame.setLocation(mouseMoveLoc.x - 4, mouseMoveLoc.y - 4);
            frame.setVisible(true);
            frame.toFront();
        }
    }
    
    public void browserDragLeave() {
        // Runs once per exit: it hides the frame, ends the drag, and tells the page, and later
        // calls do nothing until the pointer re-enters.
        if (!isOutOfBrowser) {
            System.err.println("Out");
            frame.setVisible(false);
            dragging = false;
            isOutOfBrowser = true;
            try {
                jso.call("PLG_dragExit", null);
            } catch (Exception e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /** 
     * Connects to the page's JavaScript and starts the polling timers.
     */
    @Override
    public void start() {
        System.err.println("Start");
        try {
            jso = JSObject.getWindow(this);
            // Calling PLG_dragExit at start resets the page to its not-dragging state.
            jso.call("PLG_dragExit", null);
        } catch (Exception e) {
            System.err.println("1" + e.getMessage());            
            e.printStackTrace();
        }
        
        // A daemon timer does not keep the JVM alive, and both tasks share its single thread.
        jsTimer = new Timer(true);
        jsTimer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The page must return "x,y,width,height"; for example "10,20,800,600"
                        // gives an inside area with x from 10 to 810 and y from 20 to 620. On any
                        // failure the previous values, initially 0,0,100,100, stay in use.
                        String rect = (String) jso.call("PLG_getWindowRect", null);
                        String[] rectParts = rect.split(",");
                        browserX = Integer.parseInt(rectParts[0]);
                        browserY = Integer.parseInt(rectParts[1]);
                        browserWidth = Integer.parseInt(rectParts[2]);
                        browserHeight = Integer.parseInt(rectParts[3]);
                    } catch (Exception e) {
                        System.err.println(e.getMessage());
                        e.printStackTrace();
                    }
                }
            },
            0, 1500
        );

        jsTimer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    // Each tick on the timer thread just queues this same task on the event
                    // thread, where the second run does the work.
                    if (!EventQueue.isDispatchThread()) {
                        // the drop frame and the drag state are the event thread's
                        EventQueue.invokeLater(this);
                        return;
                    }
                    PointerInfo pi = MouseInfo.getPointerInfo();
                    mouseMoveLoc = pi.getLocation();        
                    frame.setLocation(mouseMoveLoc.x - 4, mouseMoveLoc.y - 4);
                    //=================== If move outside browser =============================
                    if (isOutOfBrowser) {
                        // With the browser parameter "ie" nothing happens here, so the frame is
                        // not shown again by this check.
                        if (browser.equals("ie")) {
                            // Internet Explorer
                        } else {
                            // Strict comparisons: with the rectangle above, (500,300) re-enters,
                            // but a pointer exactly at x 10 counts as neither inside here nor
                            // outside below.
                            if (mouseMoveLoc.x > browserX && mouseMoveLoc.x < (browserX + browserWidth) && mouseMoveLoc.y > browserY && mouseMoveLoc.y < (browserY + browserHeight)) {
                                browserDragEnter();
                            }
                        }
                    } else {
                        if (dragging) {
                            frame.setLocation(mouseMoveLoc.x - 4, mouseMoveLoc.y - 4);
                            try {
                                jso.call("PLG_dragEnter", null);
                            } catch (Exception e) {
                                System.err.println(e.getMessage());                
                                e.printStackTrace();
                            }
                        }
                        // Leaving is detected only strictly beyond an edge, so a pointer on the
                        // border keeps the current state.
                        if (mouseMoveLoc.x < browserX || mouseMoveLoc.x > (browserX + browserWidth) || mouseMoveLoc.y < browserY || mouseMoveLoc.y > (browserY + browserHeight)) {
                            browserDragLeave();
                        }
                    }
                }
            },
            0, 10
        );
    }
      
    /**
     * Creates the drop frame and registers it as a drop target.
     */
    @Override
    public void init() {
        browser = getParameter("browser");       
        System.err.println(browser);

        frame = new JFrame();
        frame.setUndecorated(true);
        // The frame starts at the origin and stays hidden until browserDragEnter shows it.
        frame.setBounds(0, 0, 8, 8);
        frame.addMouseListener(
            new MouseAdapter() {
                public void mousePressed(MouseEvent e) 
                {
                    System.err.println("Pressed");
                    // A press hides the frame, and it reappears only after the pointer leaves the
                    // browser rectangle and comes back.
                    frame.setVisible(false);
                }
            }
        );

        // The DropTarget constructor registers this applet as the frame's listener, with
        // copy-or-move as its default actions.
        new DropTarget(frame, this); // connect DT to surface
    }
}
