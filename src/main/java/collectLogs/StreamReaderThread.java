package collectLogs;

import java.io.BufferedReader;
import java.io.PrintStream;

/**
 * Copies each line read from mOut to mIn until end of stream.
 */
public class StreamReaderThread extends Thread
{
   BufferedReader  mOut = null;
   PrintStream  mIn  = null;

   public StreamReaderThread(PrintStream in, BufferedReader out )
   {
      mOut = out;
      mIn  = in;
   }
   public void run()
   {
      try
      {
         String inLine = null;

         while((inLine = mOut.readLine()) != null)
         {
            mIn.println(inLine);
         }
      } catch(Exception e) {
           // A read failure ends the copy for this stream only.
           e.printStackTrace();
        }
   }
}
