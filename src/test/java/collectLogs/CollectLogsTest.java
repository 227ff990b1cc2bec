/*
 * Black-box tests that run the compiled CollectLogs main class in a separate JVM and check its
 * exit status, its console output and the zip it writes. Each test first fills the temporary dir
 * folder, then starts the program through collect or exec with work as the working folder. The
 * merged stdout and stderr of the last run are kept in output, and entries reads the resulting zip
 * back as relative names mapped to their contents. setUp gives every test empty folders, so
 * defaultZip can expect exactly one file in work. Several tests need Linux: /proc/cpuinfo, unshare
 * and rm.
 */
package collectLogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does, in a child process with a temporary working folder and
 * stubs/bin first on its PATH.
 */
public class CollectLogsTest
{
  /**
   * Uses the JVM running the tests, so the child runs on the same Java runtime.
   */
  static final String JAVA    = System.getProperty("java.home") + "/bin/java";
  /**
   * Resolved against the test's own directory and made absolute, because the child runs with work
   * as its current directory.
   */
  static final String CLASSES = new File("target/classes").getAbsolutePath();
  static final String MAIN    = "collectLogs.CollectLogs";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * work is the child's working folder and dir is the folder passed as -logsdir; both are
   * recreated empty before each test.
   */
  File work, dir;
  String output;

  @Before
  public void setUp() throws IOException
  {
    work = tmp.newFolder("work");
    dir  = tmp.newFolder("dir");
  }

  private int exec(String... command) throws Exception
  {
    // Output goes to the temporary root rather than into work, so work holds only what the program
    // itself writes.
    File out = new File(tmp.getRoot(), "out.txt");
    ProcessBuilder pb = new ProcessBuilder(command).directory(work).redirectErrorStream(true)
        .redirectOutput(out);
    // The relative stubs/bin is resolved before launch and prepended, so the stub commands shadow
    // same-named system commands.
    pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator
        + System.getenv("PATH"));
    // Blocks until the child exits, so output and any zip are complete before the assertions run.
    int status = pb.start().waitFor();
    output = read(out);
    return status;
  }

  private int collect(String... args) throws Exception
  {
    // Prepends the java -cp <classes> <main> command line to the program arguments; exec is called
    // directly where extra JVM options are needed.
    ArrayList<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-cp", CLASSES, MAIN));
    command.addAll(Arrays.asList(args));
    return exec(command.toArray(new String[0]));
  }

  private void write(File parent, String name, String text) throws IOException
  {
    File f = new File(parent, name);
    // Creates missing parent folders so names like sub/s.log become files inside subfolders.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  private static String read(File f) throws IOException
  {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  /** The zip's entries, each name with the prefix collectedLogs/<zip name less .zip>/ dropped. */
  private static Map<String, String> entries(File zip) throws IOException
  {
    Map<String, String> entries = new TreeMap<String, String>();
    // For my.logs.zip the prefix becomes collectedLogs/my.logs/; the regex removes only a trailing
    // .zip, with the dot escaped.
    String prefix = "collectedLogs/" + zip.getName().replaceAll("\\.zip$", "") + "/";
    ZipFile zf = new ZipFile(zip);
    for( Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); )
    {
      ZipEntry entry = e.nextElement();
      // Every entry must carry the prefix; otherwise the substring below would cut the name in the
      // wrong place.
      assertTrue(entry.getName(), entry.getName().startsWith(prefix));
      InputStream in = zf.getInputStream(entry);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for( int n; (n = in.read(buf)) != -1; )
        bytes.write(buf, 0, n);
      // The TreeMap keeps names sorted for readable failure messages, and its keySet still equals
      // a HashSet with the same names.
      entries.put(entry.getName().substring(prefix.length()), bytes.toString("UTF-8"));
    }
    zf.close();
    return entries;
  }

  /** The one zip in the working folder, under the default name. */
  private File defaultZip()
  {
    String[] names = work.list();
    assertEquals(Arrays.toString(names), 1, names.length);
    // The default name is dscim-logs- followed by a four-digit year, two-digit date and time
    // fields separated by dots, an AM or PM marker, and .zip.
    assertTrue(names[0], names[0].matches("dscim-logs-\\d{4}\\.\\d\\d\\.\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.(AM|PM)\\.zip"));
    return new File(work, names[0]);
  }

  private static HashSet<String> set(String... names)
  {
    return new HashSet<String>(Arrays.asList(names));
  }

  @Test
  public void helpPrintsUsageAndCollectsNothing() throws Exception
  {
    // -help makes the program exit with status 1 after printing each flag with its value, and it
    // writes nothing to either folder.
    assertEquals(1, collect("-help", "-logsdir", dir.getPath()));
    for( String flag : set("-logsdir  =", "-subfolders  =", "-zipfilename  =", "-zipfilepath  =") )
      assertTrue(output, output.contains(flag));
    assertEquals(0, work.list().length);
    assertEquals(0, dir.list().length);
  }

  @Test
  public void subfoldersGoIntoNamedZipInNewFolder() throws Exception
  {
    // notes.txt must be left out, while SysDiagnostics.log is added by the program.
    for( String name : set("a.log", "b.conf", "app.version", "notes.txt", "sub/s.log") )
      write(dir, name, name);
    // This folder does not exist yet, so the run must create it.
    File folder = new File(tmp.getRoot(), "out/zips");
    assertEquals(0, collect("-logsdir", dir.getPath(), "-subfolders", "-zipfilename", "my.logs.zip",
        "-zipfilepath", folder.getPath()));
    Map<String, String> entries = entries(new File(folder, "my.logs.zip"));
    assertEquals(set("a.log", "b.conf", "app.version", "sub/s.log", "SysDiagnostics.log"),
        entries.keySet());
    assertEquals("sub/s.log", entries.get("sub/s.log"));
  }

  @Test
  public void defaultCollectionLeavesFoldersOutAndNamesEntriesBelowLogsdir() throws Exception
  {
    for( String name : set("a.log", "b.log", "app.version", "notes.txt", "changelog", "log/c.log") )
      write(dir, name, name);
    // The trailing separator on -logsdir must not change the entry names. Without -subfolders,
    // log/c.log is skipped, and notes.txt and changelog are not collected.
    assertEquals(0, collect("-logsdir", dir.getPath() + File.separator));
    Map<String, String> entries = entries(defaultZip());
    assertEquals(set("a.log", "b.log", "app.version", "SysDiagnostics.log"), entries.keySet());
    assertEquals("a.log", entries.get("a.log"));
    assertEquals("b.log", entries.get("b.log"));
  }

  @Test
  public void wrongZipNameStopsAndMissingValueKeepsDefault() throws Exception
  {
    write(dir, "a.log", "a");
    // A name containing a space stops the run with status 1 before any zip is written.
    assertEquals(1, collect("-logsdir", dir.getPath(), "-zipfilename", "bad name.zip"));
    assertTrue(output, output.contains("Wrong zip file name format!"));
    assertEquals(0, work.list().length);

    // A flag given without a value is reported, but the run continues with status 0 and the
    // default zip name.
    assertEquals(0, collect("-logsdir", dir.getPath(), "-zipfilename"));
    assertTrue(output, output.contains("ERROR: Missing value for 'zipfilename' argument"));
    assertTrue(entries(defaultZip()).containsKey("a.log"));
  }

  @Test
  public void nothingFoundWritesNoZip() throws Exception
  {
    // A logs folder that does not exist gives status 0, a message and no zip.
    assertEquals(0, collect("-logsdir", new File(tmp.getRoot(), "missing").getPath()));
    assertTrue(output, output.contains("No log file found in the directory"));
    assertEquals(0, work.list().length);
  }

  @Test
  public void linuxDiagnosticsFollowEachCommandWithItsExitValue() throws Exception
  {
    write(dir, "a.log", "a");
    assertEquals(0, collect("-logsdir", dir.getPath()));
    String diagnostics = entries(defaultZip()).get("SysDiagnostics.log");
    String cpu = read(new File("/proc/cpuinfo"));
    // indexOf('\n') + 1 keeps the newline, so the diagnostics must begin with the whole first
    // cpuinfo line.
    assertTrue(diagnostics, diagnostics.startsWith(cpu.substring(0, cpu.indexOf('\n') + 1)));
    assertTrue(diagnostics.contains("\nCommand exit value: 0\n"));
    // The diagnostics file is written only into the zip and is not left in the logs folder.
    assertFalse(new File(dir, "SysDiagnostics.log").exists());
  }

  @Test
  public void aixCommandsEachWriteTheirLog() throws Exception
  {
    new File(dir, "log").mkdir();
    // Setting os.name in the child JVM selects the AIX branch. The log folder created above is
    // where the per-command logs go.
    assertEquals(0, exec(JAVA, "-Dos.name=AIX", "-cp", CLASSES, MAIN, "-logsdir", dir.getPath(),
        "-subfolders"));
    Map<String, String> entries = entries(defaultZip());
    // The expected content is the command line as the stub prints it, followed by the exit value
    // line.
    assertEquals("oslevel -s\nCommand exit value: 0\n", entries.get("log/oslevel.log"));
    for( String name : set("lslpp", "lscfg", "errpt", "java", "df") )
      assertTrue(entries.keySet().toString(), entries.containsKey("log/" + name + ".log"));
  }

  @Test
  public void dscimcliListsDevicesOverTheConfiguredProtocol() throws Exception
  {
    File user = new File(CollectLogs.essniPWDFile);
    File created = user.getParentFile();
    // Walks up to the topmost missing ancestor of the password file, so the finally block can
    // remove every folder this test creates.
    while( !created.getParentFile().exists() )
      created = created.getParentFile();
    boolean existed = created.exists();
    // Refuses to run if the file already exists, so a real password file is never overwritten or
    // deleted.
    assertFalse("already there: " + user, user.exists());
    try
    {
      // The user name goes on the first line and the password on the second; both must appear in
      // the logged dscimcli command.
      write(user.getParentFile(), user.getName(), "admin\nsecret\n");
      new File(dir, "log").mkdir();
      File lsdev = new File(dir, "log/dscimcli_lsdev_out.log");

      // With enableHttpsConnection=true the device listing uses https on httpsPort, and without it
      // http on httpPort.
      write(dir, "pegasus/cimserver_current.conf", "enableHttpsConnection=true\nhttpsPort=5989\nhttpPort=5988\n");
      collect("-logsdir", dir.getPath());
      String log = read(lsdev);
      assertTrue(log, log.startsWith("Executing command ==> dscimcli lsdev.\n"));
      assertTrue(log, log.matches("(?s).*dscimcli lsdev -l -t 300 -s https://\\S+:5989 -u admin -p secret\n.*"));

      // Deleted so the next read sees only the second run's log.
      lsdev.delete();
      write(dir, "pegasus/cimserver_current.conf", "httpsPort=5989\nhttpPort=5988\n");
      collect("-logsdir", dir.getPath());
      log = read(lsdev);
      assertTrue(log, log.matches("(?s).*dscimcli lsdev -l -t 300 -s http://\\S+:5988 -u admin -p secret\n.*"));
    }
    finally
    {
      user.delete();
      if( !existed )
        exec("rm", "-r", created.getPath());
    }
  }

  @Test
  public void slptoolQueriesTheEth2AddressOrIsSkipped() throws Exception
  {
    write(dir, "a.log", "a");
    new File(dir, "log").mkdir();
    exec("unshare", "-n", "sh", "-c", "ip link set lo name eth2 && ip link set eth2 up && exec " + JAVA
        + " -cp " + CLASSES + " " + MAIN + " -logsdir " + dir.getPath());
    String log = read(new File(dir, "log/slptool_unicastfindsrvs_wbem_out.log"));
    assertTrue(log, log.contains("slptool unicastfindsrvs 127.0.0.1 wbem\n"));

    defaultZip().delete();
    // In a namespace with no eth2 the slptool step is skipped with a message, and the zip is still
    // produced.
    assertEquals(0, exec("unshare", "-n", JAVA, "-cp", CLASSES, MAIN, "-logsdir", dir.getPath()));
    assertTrue(output, output.contains("Cannot obtain the IP address on which the slpd is listening."));
    assertTrue(entries(defaultZip()).containsKey("a.log"));
  }
}
