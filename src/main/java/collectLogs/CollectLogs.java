/*
 * Gathers diagnostic command output and log files into one zip archive. main builds a timestamped
 * default archive name and lets initialize override it and the directories from command-line
 * flags. It then runs AIX or Linux system commands, plus the dscimcli and slptool commands, each
 * through collectCmdOutput, which writes files under the logs directory. findLogFiles selects
 * files by regular expression, attachLinuxSysLogFiles appends fixed system logs, adjustPath maps
 * each path to an archive entry name, and zipFiles writes the entries by pairing the two lists by
 * index. The static fields are shared state, and initialize must run before adjustPath reads
 * zipFileName.
 */
package collectLogs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("rawtypes")
public class CollectLogs
{
  /**
   * Read by gen_dscimcli_output, which takes the first line of this file as the user name and the
   * second as the password.
   */
  final static String essniPWDFile          = "/opt/essni/etc/cimAgentUser";
  /**
   * Appended as plain text to the logs directory path, so it resolves inside logsDir.
   */
  final static String pegasusCurrentConfFile = "/pegasus/cimserver_current.conf"; 
  /**
   * Set by -subfolders. When false, findLogFiles skips directories, so command output written to
   * logsDir/log is archived only when this is true.
   */
  static boolean subfolders          = false;

  // the default directory where the log files are
  static String  logsDir             = new File("").getAbsolutePath();

  // the zip file name with the collected logs
  static String  zipFileName;

  // the path where to put the zip file
  static String  zipFilePath         = logsDir;

  private static void logError( String msg )
  {
    System.out.println("ERROR: " + msg);
  }

  private static boolean isOsAix()
  {
    return (System.getProperty("os.name").toUpperCase().indexOf("AIX") != -1);
  }

  private static boolean isOsLinux()
  {
    return (System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1);
  }

  private static void initialize(String[] args)
  {

    // Flags match case-insensitively, and a value flag consumes the next argument through ++i, so
    // '-logsdir -subfolders' sets logsDir to '-subfolders'. A value flag given last only prints an
    // error and keeps the default. Unknown arguments are ignored, and a repeated flag overrides
    // the earlier one.
    for( int i = 0; i < args.length; i++ )
    {
      if( args[i].equalsIgnoreCase("-logsdir") )
        if( i + 1 == args.length )
          logError("Missing value for 'logsdir' argument");
        else
          logsDir = args[++i];
      else if( args[i].equalsIgnoreCase("-zipfilename") )
        if( i + 1 == args.length )
          logError("Missing value for 'zipfilename' argument");
        else
          zipFileName = args[++i];
      else if( args[i].equalsIgnoreCase("-zipfilepath") )
        if( i + 1 == args.length )
          logError("Missing value for 'zipfilepath' argument");
        else
          zipFilePath = args[++i];
      else if( args[i].equalsIgnoreCase("-subfolders") )
        subfolders = true;
      else if( args[i].equalsIgnoreCase("-help") )
      {
        System.out.println("\nCommon parameters:\n"
            + "-logsdir  = the folder where the log files are located (default - the root folder of the project)\n"
            + "-subfolders  = look into subfolders (default - do not look into subfolders)\n"
            + "-zipfilename  = the name of the output zip file (default - dscim-logs-[date]-[time].zip)\n"
            + "-zipfilepath  = the path where to put the output zip file (default - the root folder of the project)");
        // Help exits with status 1 before anything is collected.
        System.exit(1);
      }
    }
  }

  public static void main(String[] args)
  {
    //generating default zip file name: dscim-logs-[date]-[time].zip
    Calendar calendar = Calendar.getInstance();
    String year = "" + calendar.get(Calendar.YEAR);
    // MONTH is zero-based, hence the +1. Prefixing '0' and keeping the last two characters pads to
    // two digits, e.g. 7 gives '07' and 11 gives '011', which becomes '11'.
    String month = "0" + (calendar.get(Calendar.MONTH) + 1);
    month = month.substring(month.length() - 2);
    String day = "0" + calendar.get(Calendar.DAY_OF_MONTH);
    day = day.substring(day.length() - 2);
    // HOUR is the 12-hour field (0 to 11), so noon and midnight both give '00'. The AM/PM suffix
    // added below tells them apart.
    String hour = "0" + calendar.get(Calendar.HOUR);
    hour = hour.substring(hour.length() - 2);
    String min = "0" + calendar.get(Calendar.MINUTE);
    min = min.substring(min.length() - 2);
    String sec = "0" + calendar.get(Calendar.SECOND);
    sec = sec.substring(sec.length() - 2);
    String ampm = "PM";
    if (calendar.get(Calendar.AM_PM)==Calendar.AM) ampm ="AM";
    
    zipFileName = "dscim-logs-" + year + "." + month + "." + day + "-" + hour + "." + min +"." + sec +"."+ ampm +".zip"; 
    
    // Runs after the default name is built, so -zipfilename replaces it, and the format check
    // below applies to either name.
    initialize(args);

    // The name must start with a word character and end in lower-case '.zip'. For example
    // 'my-logs.zip' passes, while '-logs.zip' or 'logs.ZIP' fails. adjustPath relies on that
    // four-character suffix.
    try {
    // check if the input zipFileName has the correct format
    if(!zipFileName.matches("[\\w][\\w-.]*[.][z][i][p]"))
    {
    	System.out.println("Wrong zip file name format!");
    	System.out.println("The correct file name format is:");
    	System.out.println("starts with one letter or digit or _, then follows any numbers of letter or digit or _ or - or ., ends with .zip");
    	System.exit(1);
    }
    } catch (Exception e) {
    	e.printStackTrace();
    }

    Vector hiddenPaths = new Vector(); 
    Vector visiblePaths = new Vector(); 
    
    // Each pattern must match the whole path string, not just the file name, because findLogFiles
    // tests File.toString(). A path containing a character outside the bracket class is not
    // collected.
    Vector regexpFileFilters = new Vector();
    //
    // Changing the names of the log files in CIM might lead to ZIP file without the
    // appropriate logs. If you change/add log name files in CIM then change the
    // regexp expression
    //
    regexpFileFilters.add("[\\w-: .\\\\/]*[.]log");
    regexpFileFilters.add("[\\w-: .\\\\/]*[.]version");
    regexpFileFilters.add("[\\w-: .\\\\/]*[.]configuration");
    regexpFileFilters.add("[\\w-: .\\\\/]*.javacore.[\\w.]*.txt");
    regexpFileFilters.add("[\\w-: .\\\\/]*[.]conf");
    //
    // based on the 'logsDir' and 'regexpFileFilters' variables generate
    // the list of files satisfying the folder/file patterns
    //
    try
    {
      //
      // 'logsDirFolder' is the list of log files in the
      // 'logsDir' directory and its subfolders
      //
      File f = new File(logsDir);

      // The commands run before the scan so the files they write under logsDir exist when
      // findLogFiles looks. On a system that is neither AIX nor Linux, both are skipped, but
      // dscimcli and slptool still run.
      if(isOsAix())
         collectAixSysInfo( f );

      if(isOsLinux())
         collectLinuxSysInfo( f );
       
      //Run dscimcli command and save the output to 'log/dscimcli_lsdev_out.log' file.
      gen_dscimcli_output(f); 
      
      //Run slptool command and save the output to 'log/slptool_unicastfindsrvs_wbem_out.log' file.
      gen_slptool_output(f);

      Vector logsDirFolder = attachLinuxSysLogFiles( findLogFiles(f, regexpFileFilters) );

      // Exit status 0 here means there was nothing to archive, and no zip file is written.
      if( logsDirFolder.isEmpty() )
      {
        System.out.println("\nNo log file found in the directory '"+f+"'");
        System.exit(0);
      }
      
      visiblePaths.addAll(logsDirFolder);
      // hiddenPaths is built from the same list in the same order, so index i in both vectors
      // names the same file, which zipFiles depends on.
      hiddenPaths.addAll(adjustPath(logsDirFolder, f.toString()));

      //
      // creating zip file
      f = new File(zipFilePath);
      // The output directory and any missing parents are created. Failure to create them ends the
      // program with status 1.
      if( !f.exists() )
        if( !f.mkdirs() )
        {
          System.out.println("Failed to create the output directory '"+zipFilePath+"'");
          System.exit(1);
        }

      if( zipFiles(visiblePaths, hiddenPaths, zipFilePath + "/" + zipFileName)!=0 )
      {
        System.out.println("Failed to create zipfile!");
        System.exit(1);
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  //
  // recursive
  //
  private static Vector findLogFiles(File f, Vector regexpFileFilters) throws IOException
  {
    Vector logFiles = new Vector();
    String fileName = null;
    File[] folderFiles = null;

    // A null File, or one that listFiles cannot list (not a directory, or unreadable), yields an
    // empty list, which also ends the recursion.
    if( f == null ||
        (folderFiles = f.listFiles()) == null )
      return logFiles;

    for( int i = 0; i < folderFiles.length; i++ )
    {
      File folderFile = folderFiles[i];
      // Without -subfolders, directories are left out.
      if( subfolders && folderFile.isDirectory() )
        logFiles.addAll(findLogFiles(folderFile, regexpFileFilters));
      else if( !folderFile.isDirectory() )
      {
        fileName = folderFile.toString();
        // A path is added once per pattern it matches. Entries are File.toString() paths, which
        // start with logsDir.
        for( int j = 0; j < regexpFileFilters.size(); j++ )
          if( fileName.matches((String) regexpFileFilters.get(j)) )
            logFiles.add(fileName);
      }
    }
    return logFiles;
  }

  private static Vector attachLinuxSysLogFiles(Vector logsDirFolder) throws IOException
  {
	// Only files existing at call time are added. They lie outside logsDir, so adjustPath keeps
	// their full path beneath the archive folder. The given vector is changed in place and
	// returned.
	String[] logPaths = { "/var/log/messages", "/var/log/warn" };
    for (int i = 0; i < logPaths.length; i++)
    {
       File logFile = new File(logPaths[i]);
       if (logFile.exists())
       {
          logsDirFolder.add(logPaths[i]);
       }
    }
    return logsDirFolder; 
  }
  
  //
  // create zip file
  //
  private static int zipFiles(Vector files, Vector header, String output)
  { int returnCode = 0;
    // Returns 0 on success and 1 if any step throws. The output file is created or truncated, and
    // header supplies the entry name for the file at the same index in files.
    try
    {
      BufferedInputStream origin = null;
      FileOutputStream dest = new FileOutputStream(output);
      ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
          dest));
      int BUFFER = 2048;
      byte data[] = new byte[BUFFER];

      // Any path containing '.zip' anywhere is skipped, so an earlier archive in logsDir is not
      // nested in the new one. The index still advances in both vectors, which keeps them aligned.
      for( int i = 0; i < files.size(); i++ )
      {
    	// zip files are skipped
    	if ((files.elementAt(i)).toString().indexOf(".zip") < 0)
    	{
            System.out.println("Adding file: '" + files.elementAt(i) + "'");
            FileInputStream fi = new FileInputStream(files.elementAt(i)
                .toString());
            origin = new BufferedInputStream(fi, BUFFER);
            ZipEntry entry = new ZipEntry(header.elementAt(i).toString());
            // putNextEntry closes the previous entry, so no explicit closeEntry is needed. Data is
            // copied in 2048-byte chunks.
            out.putNextEntry(entry);
            int count;

            while( (count = origin.read(data, 0, BUFFER)) != -1 )
              out.write(data, 0, count);
            origin.close();
    	}
      }
      // Closing the ZipOutputStream writes the archive directory and closes the file stream
      // beneath it. The success banner prints only after this.
      out.close();
      System.out
          .println("\n--------------------------------------------------------------------------------------------------");
      System.out.println("Zipfile has been created and can be found in: '"+output+"'");
      System.out
          .println("--------------------------------------------------------------------------------------------------\n");
    }
    catch( Exception e )
    { returnCode = 1;
      e.printStackTrace();
    }
    return returnCode;
  }

  private static Vector adjustPath(Vector path, String sourcePath)
  {
    String currentPath;
    Vector hiddenPath = new Vector();

    for( int i = 0; i < path.size(); i++ )
    {
      currentPath = path.elementAt(i).toString();
      // Strips logsDir plus a separator from paths under it, then prefixes 'collectedLogs/<zip
      // name without .zip>/'. For example, with logsDir /opt/a and logs.zip, /opt/a/log/x.log
      // gives collectedLogs/logs/log/x.log. /var/log/messages gives
      // collectedLogs/logs//var/log/messages, which new File normalises to
      // collectedLogs/logs/var/log/messages on Unix.
      if( currentPath.startsWith(sourcePath + File.separator) )
        currentPath = currentPath.substring(sourcePath.length() + 1, 
                                           currentPath.length());
      // Dropping the last four characters removes '.zip', which main has already verified is
      // present.
      hiddenPath.addElement(new File("collectedLogs/"
          + zipFileName.substring(0, zipFileName.length() - 4) + "/"
          + currentPath).toString());
    }
   
    return hiddenPath;
  }

  private static void collectCmdOutput( String command, String outData )
  {
      try
      {
         // Runtime.exec(String) splits the command on whitespace and starts it without a shell, so
         // quoting, pipes and redirection do not apply.
         Process process = Runtime.getRuntime().exec(command);

         InputStream stdErr  = process.getErrorStream();
         InputStream inStrm  = process.getInputStream();

         // Append mode lets repeated calls with the same file, as collectLinuxSysInfo makes,
         // accumulate each command's output in turn.
         FileOutputStream fos      = new FileOutputStream(outData, true);
         PrintStream ps            = new PrintStream (fos); 

         if (-1 != command.indexOf("dscimcli lsdev"))
        	 ps.print("Executing command ==> dscimcli lsdev.\n");
         
         //Setup a thread to catch the error stream of the process, and print to
         //the output file.
         InputStreamReader isr = new InputStreamReader(stdErr) ;
         BufferedReader br =  new BufferedReader(isr);
         // Both threads share one PrintStream, so stdout and stderr lines can interleave in the
         // file. Reading both streams at once keeps the child from blocking on a full pipe.
         StreamReaderThread errThread = new StreamReaderThread(ps, br);

         //Setup a thread to catch the output stream of the process, and print to
         //the output file.
         InputStreamReader isrIn = new InputStreamReader(inStrm) ;
         BufferedReader brIn =  new BufferedReader(isrIn);
         StreamReaderThread inThread = new StreamReaderThread(ps, brIn);

         errThread.start();
         inThread.start();
         
         int processCompletionVal = process.waitFor();
         
         // Joining both readers after waitFor ensures every output line is written before the exit
         // value line, which then closes each command's block.
         errThread.join();
         inThread.join();
         ps.println("Command exit value: "+processCompletionVal);
    
         fos.close();
      }
      catch (Throwable t)
      {
         // Any failure, including a command that cannot start or an output file that cannot be
         // opened, is printed and swallowed, so callers move on to the next command.
         t.printStackTrace();
      }

  }

//Collect system information specific to AIX system.
//1. The operating system version and maintenance level.
//2. The list of all software packages installed
//3. Configuration information for all devices
//4. The AIX error log
//5. Java version
//6. info regards to the file space
//All the information is stored in the log subdirectory of the product root directory.

  private static void collectAixSysInfo(File f)
  {
     String[] aixCommandList = 
     {
        "oslevel -s",
        "lslpp -La",
        "lscfg -vp",
        "errpt -a",
        "java -version",
        "df -k"
     };

     String currentCommand = "No command";
     int arraySize = aixCommandList.length;
     
     // Collect output for each command
     for (int arrayIndex = 0; arrayIndex < arraySize; arrayIndex++)
     {
       try
       {
          // Each command writes to logsDir/log/<first word>.log, e.g. 'lslpp -La' goes to
          // log/lslpp.log. The log directory is not created here, so if it is absent, opening the
          // file fails inside collectCmdOutput.
          String aixLogFile = f.toString() + File.separator + "log" + File.separator;

          currentCommand = aixCommandList[arrayIndex];
          // Every listed command contains a space. One without a space would make substring throw,
          // and the per-command catch would absorb it.
          int firstSpace = currentCommand.indexOf(' ');

          // "oslevel", "lslpp", "lscfg", "errpt", "java", "df"
          String aixLogFileName = currentCommand.substring(0, firstSpace);

          String currentAixLogFile = aixLogFile + aixLogFileName + ".log";
          collectCmdOutput(aixCommandList[arrayIndex], currentAixLogFile);

       } catch (Throwable t)
           {
              t.printStackTrace();
           }
     }
  }

  //Collect system information specific to Linux system.
  //1. hardware information
  //2. system kernel
  //3. network information

  private static void collectLinuxSysInfo(File f)
  {
     String[] linuxCommandList =
     {
        "cat /proc/cpuinfo",
        "cat /proc/meminfo",
        "cat /proc/net/dev",
        "ifconfig -a",
        "netstat -nr",
        "df -ahiT",
        "cat /proc/partitions",
        "uname -a",
        "env",
        "cat /proc/version",
        "cat /proc/modules",
        "cat /proc/locks",
        "ps huxefww",
        "rpm -qa",
        "netstat -a",
        "cat /proc/net/arp",
        "cat /proc/net/snmp",
        "df -ahkT",
        "cat /proc/mounts"
     };

     String currentCommand = "No command";
     int arraySize = linuxCommandList.length;
     // All commands append to this one file at the top of logsDir, so the scan finds it even
     // without -subfolders.
     String linuxLogFile = f.toString() + File.separator + "SysDiagnostics.log";

     File ff = new File(linuxLogFile);
     // The file is deleted when the JVM ends normally, including through System.exit, which
     // happens after it has been archived.
     ff.deleteOnExit();

     // Collect output for each command
     try
     {
        for (int arrayIndex = 0; arrayIndex < arraySize; arrayIndex++)
        {
           currentCommand = linuxCommandList[arrayIndex];
           collectCmdOutput(currentCommand, linuxLogFile);
        }
     }
     catch (Throwable t)
     {
        t.printStackTrace();
     }
  }
  
  private static void gen_dscimcli_output(File f)
  { 
      try
      {  String username = "";
         String password = "";
      	 // If this file is missing, the exception skips the whole dscimcli run.
      	 DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(essniPWDFile)));
      	 BufferedReader br = new BufferedReader(new InputStreamReader(in)); 
      	 username = br.readLine();
      	 password = br.readLine();
      	 br.close();
      	 String endpoint = "";
      	 String protocol = "";
      	 
      	 // f and the constant are joined as strings, giving
      	 // logsDir/pegasus/cimserver_current.conf.
      	 DataInputStream in1 = new DataInputStream(new BufferedInputStream(new FileInputStream(f + pegasusCurrentConfFile)));
      	 Properties p = new Properties();
      	 p.load(in1);
      	 in1.close();
      	 String port = "";
      	 
      	 // HTTPS is chosen only when enableHttpsConnection equals 'true', ignoring case. A missing
      	 // port property appears as the text 'null' in the endpoint.
      	 if ("true".equalsIgnoreCase(p.getProperty("enableHttpsConnection"))) {
      	    protocol += "https://";
      	 	port = p.getProperty("httpsPort");
      	 } 	   	
      	 else {
      	    protocol += "http://";
      	    port = p.getProperty("httpPort");  
      	 }  
      	
      	 String localIP = getLocalIP();
      	 endpoint = protocol+localIP+":"+port ;
         String dscim_lsdev_outFile = f.toString() + File.separator + "log" + File.separator+"dscimcli_lsdev_out.log";
         // Output goes to logsDir/log/dscimcli_lsdev_out.log, which collectCmdOutput heads with a
         // marker line because the command contains 'dscimcli lsdev'.
         collectCmdOutput("dscimcli lsdev -l -t 300 "+"-s "+endpoint+" -u "+username+" -p "+password, dscim_lsdev_outFile);          
      }
      catch (Throwable t)
      {
         t.printStackTrace();
      }
  }

  private static String getLocalIP() throws Exception {
      // Returns the first address, in interface enumeration order, that is not a wildcard,
      // link-local or loopback address, or null if there is none.
      String ipAddr = null;
      // Get all network interfaces.
      Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
      while (en.hasMoreElements()) {
         NetworkInterface intf = en.nextElement();
         // Get addresses for all interfaces
         Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
         while (enumIpAddr.hasMoreElements()) {
        	 InetAddress inetAddress = enumIpAddr.nextElement();
        	 // we are interested in IPv6 as well as IPv4
        	 if (inetAddress != null && inetAddress instanceof Inet4Address) {
        		 // continue skips an unusable address, and the break below stops at the first
        		 // usable one on this interface. The ipAddr check after the inner loop then ends
        		 // the scan of interfaces.
        		 if (inetAddress.isAnyLocalAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress()) {
        			 continue;
        		 } else { 
                    ipAddr = inetAddress.getHostAddress();
        	     }
                // we have found the interface address of eg. eth0
        	    break;
             } else if (inetAddress != null && inetAddress instanceof Inet6Address) {
            	 if (inetAddress.isAnyLocalAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress()) {
        			 continue;
        		 } else { 
                    // Brackets let the IPv6 literal serve as the host part of the URL built by
                    // gen_dscimcli_output.
                    ipAddr = "[" + inetAddress.getHostAddress() + "]";
        	     }
            	    break;
             } 
         }
         if (ipAddr != null) {
			break;
		 }
      }
      return ipAddr;
  }

  private static String getSlpdListeningOnIPAddr() {
     String ipAddr = null;
     // Only the interface named eth2 is examined. Its first IPv4 address is returned, or null if
     // the interface is absent, has no IPv4 address, or listing the interfaces throws.
     String iface = "eth2";

     Enumeration<NetworkInterface> enumIface;
	 try {
		 // Get enumeration of all available interfaces (eg. lo0, eth0, eth1 etc.) 	
	 	enumIface = NetworkInterface.getNetworkInterfaces();
        while(enumIface.hasMoreElements())
       	{
            // Returns the next element in this enumeration as NetworkInterface element.
          NetworkInterface intf = enumIface.nextElement();
          // Get the name of the interface.
          String name = intf.getName();
          // Is the interface name eth2 (the name, we are interested in).
          if (name.equals(iface) == false)
        	  continue;
      
          // Get addresses for all interfaces. 
          Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
          // Is this an IPv4 address.
          while (enumIpAddr.hasMoreElements()) {
        	  InetAddress inetAddress = enumIpAddr.nextElement();
  		      if (inetAddress != null && inetAddress instanceof Inet4Address && null != inetAddress.getHostAddress()) {
  				  ipAddr = inetAddress.getHostAddress();
  		          break;
  		      } 
  		  }
          if (ipAddr != null) {
  			break;
  		  }
       }	
     } catch (Exception e) {
    	 e.printStackTrace();
     }
      return ipAddr;
  }

  private static void gen_slptool_output(File f)
  {
	  String slptool_unicastfindsrvs_wbem_outFile = "slptool_unicastfindsrvs_wbem_out.log";
	  String command = "slptool unicastfindsrvs";
	  String slpMessage = "wbem";
      try
      {  
    	 String slpdListeningOnIPAddr = getSlpdListeningOnIPAddr();
    	 // Check if IP address is valid or not.
    	 if (null == slpdListeningOnIPAddr) {
    		 System.out.println("Cannot obtain the IP address on which the slpd is listening.");
    		 return;
    	 }
    	 String slptool_outFile = f.toString() + File.separator + "log" + File.separator+slptool_unicastfindsrvs_wbem_outFile;
         collectCmdOutput(command+" "+ slpdListeningOnIPAddr +" "+ slpMessage, slptool_outFile);        
      }
      catch (Throwable t)
      {
         t.printStackTrace();
      }
  }
}
