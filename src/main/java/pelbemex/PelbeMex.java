/*
 * Runs a system-tray program that accepts TCP clients on a local port and forwards the label
 * commands they send to a network printer. The constructor builds the tray icon and menu, attaches
 * the listeners, then starts the server. ServerThread accepts sockets and turns each one into a
 * ClientThread after reading a handshake line. A ClientThread reads "@"-separated lines: CLOSE
 * ends the session, and CMD sends its "&"-separated lines to the printer as Big5 bytes. Both that
 * path and the menu's test print open a printer socket for each job, write, then close it, all
 * while holding the lock on the outer instance, which guards content, printerWriter and
 * isPrinterConnected.
 */
package pelbemex;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class PelbeMex
{

    // SystemTray
    private TrayIcon trayIcon;
    /**
     * Stays null when the platform has no system tray; in that case trayIcon is never created and
     * the server is not started.
     */
    private SystemTray tray = null;
    private final Image icon;
    private PopupMenu popup;

    /**
     * Created by setMenu, which must run before setEvent attaches listeners and before startServer
     * or stopServer toggles their enabled state.
     */
    private MenuItem startItem = null;
    private MenuItem stopItem = null;
    private MenuItem printItem = null;
    private MenuItem aboutItem = null;
    private MenuItem exitItem = null;

    // Socket Server and Printer
    private ServerSocket serverSocket;
    /**
     * Each startServer call replaces the clients list with a new synchronized list. ServerThread
     * adds to it, ClientThread.closeConnection removes from it, and stopServer drains it.
     */
    private ServerThread serverThread;
    private List<ClientThread> clients;
    /**
     * Read by the exit item to decide whether stopServer must run first.
     */
    private boolean isStart = false;
    private int serverPort = 9527;

    /**
     * The printer socket, writer and connected flag are changed only inside blocks synchronized on
     * the PelbeMex instance. The flag tracks whether printerSocket and printerWriter are currently
     * open.
     */
    private Socket printerSocket;
    private BufferedOutputStream printerWriter;
    private boolean isPrinterConnected = false;
    /**
     * Rebuilt for each print job, whether from the menu or from a client's CMD line, and written
     * only while holding the instance lock.
     */
    private StringBuilder content = new StringBuilder();
    /**
     * The printer.ip system property, when set, replaces the built-in default.
     */
    private String printerIp = System.getProperty("printer.ip", "192.168.137.160");
    private int printerPort = 9100;

    /**
     * Sets the dialog fonts and the platform look and feel before any window exists, so later
     * JOptionPane dialogs use them. If the look and feel cannot be set, the error is logged and
     * Swing's default stays in place.
     */
    public static void main(String[] args)
    {
        Font f13 = new Font("Microsoft Jhenghei", Font.PLAIN, 13);
        UIManager.put("OptionPane.buttonFont", f13);
        UIManager.put("OptionPane.messageFont", f13);
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException ex)
        {
            Logger.getLogger(PelbeMex.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex)
        {
            Logger.getLogger(PelbeMex.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex)
        {
            Logger.getLogger(PelbeMex.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex)
        {
            Logger.getLogger(PelbeMex.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The object is not kept; once the server has started, the non-daemon ServerThread keeps
        // the JVM running after main returns.
        new PelbeMex();
    }

    public PelbeMex()
    {
        // The icon is loaded from the classpath, so the image must be packaged with the classes.
        icon = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/image/icon.png"));
        popup = new PopupMenu();
        if (SystemTray.isSupported())
        {
            tray = SystemTray.getSystemTray();
            // The menu items must exist before setEvent attaches listeners to them.
            setMenu();
            trayIcon = new TrayIcon(icon, "PrintClient", popup);

            trayIcon.setImageAutoSize(true);
            try
            {
                // If adding fails, only a console line is printed and setup continues, so the
                // server still starts without a visible icon.
                tray.add(trayIcon);
            } catch (AWTException ex)
            {
                System.out.println("TrayIcon could not be added.");
            }

            setEvent();
            try
            {
                // startServer has already shown the tray error, so here the failure is only logged
                // and the server stays stopped.
                startServer(serverPort);
            } catch (BindException ex)
            {
                Logger.getLogger(PelbeMex.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else
        {
            JOptionPane.showMessageDialog(null, "SystemTray not support!");
        }

    }

    /**
     * The order of the add calls sets the menu order, with a separator between the server and
     * print items and the about and exit items.
     */
    private void setMenu()
    {
        startItem = new MenuItem("開啟伺服器");
        stopItem = new MenuItem("關閉伺服器");
        printItem = new MenuItem("列印測試");
        aboutItem = new MenuItem("關於");
        exitItem = new MenuItem("結束");

        popup.add(startItem);
        popup.add(stopItem);
        popup.add(printItem);
        popup.addSeparator();
        popup.add(aboutItem);
        popup.add(exitItem);
    }

    private void setEvent()
    {
        MouseListener mouseListener = new MouseListener()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only the primary button shows a hint balloon; the platform opens the popup menu
                // itself on the other button.
                if (e.getButton() == MouseEvent.BUTTON1)
                {
                    trayIcon.displayMessage("提示:", "滑鼠右鍵則可以顯示選單。", TrayIcon.MessageType.INFO);
                }
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
            }
        };
        ActionListener startListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                try
                {
                    // Retries on the same serverPort; a port that is still taken fails again the
                    // same way.
                    startServer(serverPort);
                } catch (BindException ex)
                {
                    Logger.getLogger(PelbeMex.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        ActionListener stopListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                stopServer();
            }
        };
        ActionListener printListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // The three prompts run before the lock is taken, so a user typing here does not
                // block clients' CMD jobs.
                String name = JOptionPane.showInputDialog("請輸入產品名稱： ");
                String barcode = JOptionPane.showInputDialog("請輸入要列印的條碼： ");
                String num = JOptionPane.showInputDialog("請輸入數量： ");
                // This is the same lock the CMD path in ClientThread uses, so two jobs never
                // rebuild content or write printer bytes at the same time.
                synchronized (PelbeMex.this)
                {
                    try
                    {
                        if (!isPrinterConnected)
                        {
                            openPrinterConnection();
                        }
                        content = new StringBuilder();
                        // The dialog values are inserted as typed; for example, num "3" yields the
                        // final line "PRINT 3 ".
                        content.append("CLS\n")
                                .append("DIRECTION 1\n")
                                .append("SIZE 32 mm, 25 mm\n")
                                .append("GAP 2mm, 0\n")
                                .append("TEXT 30, 5,\"TST24.BF2\",0,1,1,\"").append(name).append("\" \n")
                                .append("BARCODE 30,40,\"128\",100,1,0,2,2,\"").append(barcode).append("\" \n")
                                .append("PRINT ").append(num).append(" \n");
                        System.out.println(content.toString());
                        // Big5 encoding lets the product name carry Chinese characters, which the
                        // TEXT line places on the label.
                        printerWriter.write(content.toString().getBytes("Big5"));
                        printerWriter.flush();
                        trayIcon.displayMessage("提示:", "列印完成！", TrayIcon.MessageType.INFO);
                        // The connection is closed after each job, so the next job opens a new
                        // one.
                        closePrinterConnection();
                    } catch (IOException ex)
                    {
                        trayIcon.displayMessage("錯誤:", "列印失敗！，請嘗試重新連線。", TrayIcon.MessageType.ERROR);
                        if (isPrinterConnected)
                        {
                            closePrinterConnection();
                        }
                        isPrinterConnected = false;
                        // Printing stays disabled after a failure until a later successful
                        // startServer enables the item again.
                        printItem.setEnabled(false);
                    }
                }
            }
        };
        ActionListener aboutListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                JOptionPane.showMessageDialog(null, "範例科技\nExample Technology\n\n");
            }
        };
        ActionListener exitListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Each resource is released only if it is currently active, and then the JVM is
                // ended directly.
                if (isStart)
                {
                    stopServer();
                }
                if (isPrinterConnected)
                {
                    closePrinterConnection();
                }
                System.exit(0);
            }
        };
        startItem.addActionListener(startListener);
        stopItem.addActionListener(stopListener);
        printItem.addActionListener(printListener);
        aboutItem.addActionListener(aboutListener);
        exitItem.addActionListener(exitListener);
        trayIcon.addMouseListener(mouseListener);

    }

    public void startServer(int port) throws BindException
    {
        try
        {
            // Assigned before the socket is opened, so even after a failed bind, clients is a
            // usable empty list for stopServer.
            clients = Collections.synchronizedList(new ArrayList<ClientThread>());

            serverSocket = new ServerSocket(port);
            serverThread = new ServerThread(serverSocket);
            serverThread.start();

            // The flag and the menu state change only after the accept thread is running.
            isStart = true;
            startItem.setEnabled(false);
            stopItem.setEnabled(true);
            printItem.setEnabled(true);
            trayIcon.displayMessage("提示:", "伺服器開啟成功！", TrayIcon.MessageType.INFO);
        } catch (BindException e)
        {
            isStart = false;
            trayIcon.displayMessage("錯誤:", "伺服器開啟失敗！", TrayIcon.MessageType.ERROR);
            // Both failure branches throw a BindException with a new message, so callers see one
            // exception type whatever the cause.
            throw new BindException("port used, please use another port");
        } catch (Exception e)
        {
            e.printStackTrace();
            isStart = false;
            trayIcon.displayMessage("錯誤:", "伺服器開啟失敗！", TrayIcon.MessageType.ERROR);
            throw new BindException("unknown exception");
        }
    }

    public void stopServer()
    {
        try
        {
            if (serverThread != null)
            {
                // The flag is cleared before the server socket is closed. When the close makes the
                // blocked accept throw, the loop then exits instead of calling accept again on a
                // closed socket.
                serverThread.stopThread();// stop the server thread
            }

            synchronized (clients)
            {
                // There is no increment because remove(i) shifts the next client into index 0, so
                // every pass handles the first element until the list is empty.
                for (int i = 0; i < clients.size();)// close all connection
                {
                    ClientThread tmp = clients.get(i);
                    // Sends the same CLOSE word that ClientThread treats as an end-of-session
                    // command.
                    tmp.getWriter().println("CLOSE"); // notify client to stop
                    tmp.getWriter().flush();
                    tmp.stopThread(); // stop client thread
                    tmp.bin.close(); // close inputstream
                    tmp.wout.close(); // close outputStream
                    // Closing the socket makes that client's blocked readLine throw, so its thread
                    // leaves through its IOException branch.
                    tmp.socket.close(); // Close socket
                    clients.remove(i);
                }
            }
            if (serverSocket != null)
            {
                serverSocket.close();// close serverSocket
            }

            isStart = false;
            startItem.setEnabled(true);
            stopItem.setEnabled(false);
            trayIcon.displayMessage("提示:", "伺服器己關閉！", TrayIcon.MessageType.INFO);
        } catch (Exception e)
        {
            e.printStackTrace();
            // If any close fails, the server is still reported as running and the menu items keep
            // their state, so stop or exit can try again.
            isStart = true;
            trayIcon.displayMessage("錯誤:", "伺服器關閉失敗！", TrayIcon.MessageType.ERROR);
        }
    }

    /**
     * Opens a new socket for each call. The failure is logged and rethrown so the caller's catch
     * can reset the printer state.
     */
    public void openPrinterConnection() throws IOException
    {
        try
        {
            printerSocket = new Socket(printerIp, printerPort);
            printerWriter = new BufferedOutputStream(printerSocket.getOutputStream());
            isPrinterConnected = true;
        } catch (IOException ex)
        {
            Logger.getLogger(PelbeMex.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }

    }

    /**
     * Callers check isPrinterConnected before calling, because printerWriter is null when no
     * connection is open. Closing the buffered stream flushes it first. If closing throws, the
     * flag stays true.
     */
    public void closePrinterConnection()
    {
        try
        {
            printerWriter.close();
            printerWriter = null;
            printerSocket.close();
            printerSocket = null;
            isPrinterConnected = false;
        } catch (IOException ex)
        {
            isPrinterConnected = true;
        }
    }

    class ServerThread extends Thread
    {

        private ServerSocket serverSocket;
        /**
         * Volatile because stopThread runs on the AWT event thread while run reads the flag on
         * this thread.
         */
        private volatile boolean isRunning = true;

        public ServerThread(ServerSocket serverSocket)
        {
            this.serverSocket = serverSocket;
        }

        @Override
        public void run()
        {
            while (isRunning)
            {
                try
                {
                    // The ClientThread constructor reads the handshake line right here on the
                    // accepting thread, so the next accept waits until that line arrives or the
                    // read fails.
                    Socket socket = serverSocket.accept();
                    ClientThread client = new ClientThread(socket);
                    // A null user means the handshake failed inside the ClientThread constructor,
                    // so the socket is dropped without starting a thread.
                    if (client.getUser() == null)
                    {
                        socket.close();
                        continue;
                    }
                    client.start();
                    clients.add(client);
                    String msg = "System> " + client.getUser().getName() + " has connected";
                    System.out.println(msg);
                } catch (IOException ex)
                {
                    Logger.getLogger(PelbeMex.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        public void stopThread()
        {
            isRunning = false;
        }
    }

    /**
     * Serves one client socket. It reads UTF-8 lines until CLOSE, end of stream, an I/O error, or
     * until the closeflag is checked after a line arrives.
     */
    class ClientThread extends Thread
    {

        private Socket socket;
        private BufferedReader bin;
        private PrintWriter wout;
        private User user;
        private boolean closeflag = false;

        public ClientThread(Socket socket)
        {
            try
            {
                this.socket = socket;
                bin = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                wout = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);

                // The handshake must contain at least two "@"-separated tokens; for example,
                // "pos1@abc" gives User("pos1", "abc"). A null line or a single token throws a
                // RuntimeException, which is caught, so user stays null.
                String inf = bin.readLine();
                StringTokenizer st = new StringTokenizer(inf, "@");
                user = new User(st.nextToken(), st.nextToken());
            } catch (SocketException ex)
            {
                Logger.getLogger(PelbeMex.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException | RuntimeException ex)
            {
                Logger.getLogger(PelbeMex.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        public void closeConnection() throws IOException
        {
            // Releases the streams and socket first, then removes the client from the shared list.
            String msg = "System> " + user.getName() + " has disconnect";
            System.out.println(msg);

            bin.close();
            wout.close();
            socket.close();

            synchronized (clients)
            {
                for (int i = 0; i < clients.size(); i++)
                {
                    // Matches by user name rather than by object, so every entry with the same
                    // name as this client is removed.
                    if (clients.get(i).getUser().getName().equals(user.getName()))
                    {
                        clients.remove(i);
                        // Steps back so the element shifted into slot i is checked on the next
                        // pass.
                        i--;
                    }
                }
            }
            closeflag = true;
        }

        @Override
        public void run()
        {
            String msg = null;
            while (!closeflag)
            {
                try
                {
                    // readLine blocks; it returns null when the peer has closed its output, which
                    // ends the session.
                    msg = bin.readLine();
                    if (msg == null)
                    {
                        closeConnection();
                        break;
                    }

                    StringTokenizer st = new StringTokenizer(msg, "@");
                    // An empty line yields an empty command, which matches neither branch and is
                    // ignored.
                    String cmd = st.hasMoreTokens() ? st.nextToken() : "";
                    if (cmd.equals("CLOSE"))
                    {
                        closeConnection();
                        break;
                    } else if (cmd.equals("CMD"))
                    {
                        //Process command user input
                        synchronized (PelbeMex.this)
                        {
                            content = new StringBuilder();
                            // Only the second "@" token is used, and "&" separates the printer
                            // lines. For example, "CMD@CLS&PRINT 1" sends "CLS\nPRINT 1\n". This
                            // means no printer line can contain "@" or "&".
                            String c = st.hasMoreTokens() ? st.nextToken() : "";
                            StringTokenizer sc = new StringTokenizer(c, "&");
                            while (sc.hasMoreTokens())
                            {
                                content.append(sc.nextToken()).append("\n");
                            }
                            if (!isPrinterConnected)
                            {
                                openPrinterConnection();
                            }
                            printerWriter.write(content.toString().getBytes("Big5"));
                            printerWriter.flush();
                            closePrinterConnection();
                        }
                    }
                } catch (IOException se)
                {
                    System.out.println(se.toString());
                    synchronized (PelbeMex.this)
                    {
                        if (isPrinterConnected)
                        {
                            closePrinterConnection();
                        }
                        isPrinterConnected = false;
                    }
                    break; //exit the main loop
                }
            }
        }

        /**
         * Only sets the flag; a thread blocked in readLine notices it after the next line arrives
         * or once its socket is closed.
         */
        public void stopThread()
        {
            closeflag = true;
        }

        public BufferedReader getReader()
        {
            return bin;
        }

        /**
         * stopServer uses this writer to send CLOSE before shutting the client down.
         */
        public PrintWriter getWriter()
        {
            return wout;
        }

        public User getUser()
        {
            return user;
        }
    }
}
