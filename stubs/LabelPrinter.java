// Stand-in for the network label printer (a device): listens on TCP port 9100
// and prints each job it receives to standard output, decoded from Big5.
// Start it with: java stubs/LabelPrinter.java
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class LabelPrinter
{

    public static void main(String[] args) throws IOException
    {
        ServerSocket server = new ServerSocket(9100);
        System.out.println("Label printer stand-in listening on port 9100");
        while (true)
        {
            Socket job = server.accept();
            InputStream in = job.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                data.write(buffer, 0, n);
            }
            job.close();
            System.out.println("--- job ---");
            System.out.print(data.toString("Big5"));
            System.out.flush();
        }
    }
}
