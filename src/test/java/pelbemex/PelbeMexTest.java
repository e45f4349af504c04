/*
 * Runs PelbeMex end to end through its tray menu and its sockets. Class setup opens a loopback
 * server socket on port 9100 that receives what the program prints, then starts one PelbeMex and
 * takes the first tray icon's popup menu. Clients log in on port 9527 with a "name@address" line,
 * and each print job is read by accepting one connection on port 9100 and reading until the sender
 * closes. Menu items are fired by dispatching ActionEvents, on a separate thread when a modal
 * dialog would block. All tests share this one program and printer socket, so a test that stops
 * either restores it before returning.
 */
package pelbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class PelbeMexTest
{

    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    private static ServerSocket printer;
    private static PopupMenu menu;

    @BeforeClass
    public static void startProgram() throws IOException
    {
        assertTrue("no system tray on this display", SystemTray.isSupported());
        // Set before PelbeMex is constructed, so any read of this property during startup sees the
        // loopback address.
        System.setProperty("printer.ip", "127.0.0.1");
        printer = new ServerSocket(9100, 50, LOCAL);
        // A 10 s accept timeout makes printed() throw instead of hanging when no job arrives.
        printer.setSoTimeout(10000);
        new PelbeMex();
        menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
    }

    @Test
    public void clientCommandsReachThePrinterInBig5() throws IOException
    {
        try (Socket client = login("tom"))
        {
            // The first job accepted after these two lines must be empty; the next shows that each
            // '&' becomes a newline, with one after the last command, and that text sent as UTF-8
            // reaches the printer as Big5.
            send(client, "");
            send(client, "CMD@");
            assertArrayEquals(new byte[0], printed());
            send(client, "CMD@CLS&TEXT 30,5,\"TST24.BF2\",0,1,1,\"測試標籤\"&PRINT 1");
            assertArrayEquals("CLS\nTEXT 30,5,\"TST24.BF2\",0,1,1,\"測試標籤\"\nPRINT 1\n".getBytes("Big5"), printed());
            send(client, "CLOSE");
            // -1 shows that the server closed its end after receiving CLOSE.
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    public void clientsThatLeaveBadlyAreDroppedWhileOthersAreServed() throws Exception
    {
        // This client connects and leaves without logging in; SO_LINGER with 0 makes the next
        // close send a reset instead of a normal close.
        new Socket(LOCAL, 9527).close();
        Socket reset = new Socket(LOCAL, 9527);
        reset.setSoLinger(true, 0);
        reset.close();
        try (Socket noSeparator = new Socket(LOCAL, 9527))
        {
            noSeparator.setSoTimeout(10000);
            send(noSeparator, "hello");
            // A first line without '@' ends in the server closing the connection.
            assertEquals(-1, noSeparator.getInputStream().read());
        }
        // This client closes without sending CLOSE; the loop below allows 50 × 100 ms, about 5 s,
        // for its thread to end.
        login("amy").close();
        try (Socket client = login("tom"))
        {
            send(client, "CLOSE");
            assertEquals(-1, client.getInputStream().read());
        }
        for (int i = 0; clientAlive("amy"); i++)
        {
            assertTrue("amy's thread still runs", i < 50);
            Thread.sleep(100);
        }
    }

    @Test
    public void twoClientsPrintingTogetherKeepTheirJobsWhole() throws IOException
    {
        try (Socket ann = login("ann"); Socket bob = login("bob"))
        {
            // The 100 interleaved commands from two clients must arrive as 100 separate jobs, each
            // holding exactly one command.
            for (int i = 0; i < 50; i++)
            {
                send(ann, "CMD@PRINT 1");
                send(bob, "CMD@PRINT 2");
            }
            for (int i = 0; i < 100; i++)
            {
                String job = new String(printed(), "Big5");
                assertTrue(job, job.equals("PRINT 1\n") || job.equals("PRINT 2\n"));
            }
            send(ann, "CLOSE");
            send(bob, "CLOSE");
        }
    }

    @Test
    public void stopSendsCloseToClientsAndStartListensAgain() throws Exception
    {
        Socket client = login("ann");
        send(client, "CMD@CLS");
        // The job is consumed so that later tests do not read it as their own.
        printed();
        // Run on its own thread so this test can read the CLOSE line pushed to the client while
        // the action is still running.
        Thread stop = fireLater("關閉伺服器");
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("CLOSE", in.readLine());
        client.close();
        stop.join(10000);
        assertFalse(stop.isAlive());
        awaitRefused();
        fire("開啟伺服器");
        try (Socket again = login("bob"))
        {
            send(again, "CLOSE");
            assertEquals(-1, again.getInputStream().read());
        }
    }

    @Test
    public void startFailsWhilePortIsTaken() throws Exception
    {
        // The printer item must stay enabled when a start fails because another socket holds 9527;
        // the probe and accept show the port still belongs to that socket.
        fire("關閉伺服器");
        awaitRefused();
        try (ServerSocket other = new ServerSocket(9527))
        {
            other.setSoTimeout(10000);
            fire("開啟伺服器");
            assertTrue(item("開啟伺服器").isEnabled());
            try (Socket probe = new Socket(LOCAL, 9527); Socket taken = other.accept())
            {
            }
        }
        // Restarted once the port is free, so tests that follow find the server listening.
        fire("開啟伺服器");
    }

    @Test
    public void printTestSendsTheLabelFromItsDialogs() throws Exception
    {
        // Three dialogs are answered in order: the product text, the code, then the copy count,
        // which ends up in "PRINT 3 ".
        Thread print = fireLater("列印測試");
        answer("蘋果汁");
        answer("4710001234");
        answer("3");
        String label = new String(printed(), "Big5");
        print.join(10000);
        assertTrue(label, label.startsWith("CLS\n"));
        assertTrue(label, label.contains(",\"蘋果汁\" \n"));
        assertTrue(label, label.contains(",\"4710001234\" \n"));
        assertTrue(label, label.endsWith("\nPRINT 3 \n"));
    }

    @Test
    public void printTestWithThePrinterAwayFailsAndTurnsItselfOff() throws Exception
    {
        // With the printer socket closed, the print attempt fails, and the print item must then be
        // disabled; the finally block reopens port 9100 and re-enables the item for other tests.
        printer.close();
        try
        {
            Thread print = fireLater("列印測試");
            answer("蘋果汁");
            answer("4710001234");
            answer("1");
            print.join(10000);
            assertFalse(item("列印測試").isEnabled());
        } finally
        {
            printer = new ServerSocket(9100, 50, LOCAL);
            printer.setSoTimeout(10000);
            item("列印測試").setEnabled(true);
        }
    }

    @Test
    public void aboutShowsTheCompany() throws Exception
    {
        Thread about = fireLater("關於");
        JDialog dialog = showingDialog();
        boolean found = false;
        for (Component part : parts(dialog))
        {
            // |= keeps found true once any label matches.
            found |= part instanceof JLabel && "Example Technology".equals(((JLabel) part).getText());
        }
        assertTrue(found);
        press(dialog);
        about.join(10000);
        assertFalse(about.isAlive());
    }

    private static Socket login(String name) throws IOException
    {
        Socket client = new Socket(LOCAL, 9527);
        client.setSoTimeout(10000);
        // Logs in with a "name@address" line, using loopback as the address.
        send(client, name + "@127.0.0.1");
        return client;
    }

    private static void send(Socket client, String line) throws IOException
    {
        // Every message is one UTF-8 line ending in '\n'.
        client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] printed() throws IOException
    {
        // One accepted connection is one job; reading stops only when the program closes its side.
        try (Socket job = printer.accept())
        {
            job.setSoTimeout(10000);
            InputStream in = job.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                data.write(buffer, 0, n);
            }
            return data.toByteArray();
        }
    }

    private static void awaitRefused() throws InterruptedException
    {
        // Polls up to 50 × 100 ms, about 5 s; a refused connection means the listener is gone.
        for (int i = 0; i < 50; i++)
        {
            try
            {
                new Socket(LOCAL, 9527).close();
            } catch (IOException refused)
            {
                return;
            }
            Thread.sleep(100);
        }
        fail("9527 still accepts after stop");
    }

    private static boolean clientAlive(String name)
    {
        // A name counts as alive while any live ClientThread in the JVM has a user with that name.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread instanceof PelbeMex.ClientThread && thread.isAlive()
                    && name.equals(((PelbeMex.ClientThread) thread).getUser().getName()))
            {
                return true;
            }
        }
        return false;
    }

    private static MenuItem item(String label)
    {
        for (int i = 0; i < menu.getItemCount(); i++)
        {
            if (label.equals(menu.getItem(i).getLabel()))
            {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    private static void fire(String label)
    {
        MenuItem item = item(label);
        // dispatchEvent runs the item's listeners on the calling thread, so this blocks while an
        // action waits on a modal dialog.
        item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
    }

    private static Thread fireLater(String label)
    {
        Thread thread = new Thread(() -> fire(label));
        thread.start();
        return thread;
    }

    private static JDialog showingDialog() throws InterruptedException
    {
        // Waits up to 100 × 100 ms, about 10 s, and returns the first showing JDialog found.
        for (int i = 0; i < 100; i++)
        {
            for (Window window : Window.getWindows())
            {
                if (window instanceof JDialog && window.isShowing())
                {
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog showing");
    }

    private static List<Component> parts(Container container)
    {
        // Collects components depth first, so nested text fields and buttons are found.
        List<Component> all = new ArrayList<Component>();
        for (Component part : container.getComponents())
        {
            all.add(part);
            if (part instanceof Container)
            {
                all.addAll(parts((Container) part));
            }
        }
        return all;
    }

    private static void answer(String text) throws Exception
    {
        JDialog dialog = showingDialog();
        for (Component part : parts(dialog))
        {
            if (part instanceof JTextField)
            {
                // Fills every text field in the dialog with the same text, on the event dispatch
                // thread.
                SwingUtilities.invokeAndWait(() -> ((JTextField) part).setText(text));
            }
        }
        press(dialog);
    }

    private static void press(JDialog dialog) throws Exception
    {
        for (Component part : parts(dialog))
        {
            if (part instanceof JButton)
            {
                // Clicks only the first button in depth-first order.
                SwingUtilities.invokeAndWait(() -> ((JButton) part).doClick());
                return;
            }
        }
        fail("no button");
    }
}
