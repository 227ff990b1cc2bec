package collectLogs;

import java.io.BufferedReader;
import java.io.PrintStream;

/**
 * Copies each line read from mIn to mOut until end of stream.
 */
public class StreamReaderThread extends Thread
{
   BufferedReader  mIn  = null;
   PrintStream  mOut = null;

   public StreamReaderThread(PrintStream out, BufferedReader in )
   {
      mIn  = in;
      mOut = out;
   }
   public void run()
   {
      try
      {
         String inLine = null;

         while((inLine = mIn.readLine()) != null)
         {
            mOut.println(inLine);
         }
      } catch(Exception e) {
           // A read failure ends the copy for this stream only.
           e.printStackTrace();
        }
   }
}
