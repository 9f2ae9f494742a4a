import java.net.InetSocketAddress;
import java.net.Socket;

//********************************************************************
//
// Checks that a TCP port answers: the constructor throws when not
//
//********************************************************************

class PortChecker
{
   public PortChecker(String host, int port, int timeout) throws Exception
   {
      try (Socket socket = new Socket())
      {
         socket.connect(new InetSocketAddress(host, port), timeout);
      }
   }
}
