/*
 * Manages one TCP client connection and its events: openSocket resolves and connects, optionally
 * layers TLS, and fires the connect events, while send writes through the current stream. Incoming
 * bytes reach readInput either from doEvents, polled by the caller for up to pollInterval
 * milliseconds, or from the reader thread, which waits without limit; readInput hands raw chunks
 * to onDataIn or, in line mode, queues complete lines that readReply moves into lastReply. Errors
 * stored by reportError in lastError are rethrown by doEvents until endAction or clearLastError,
 * and the deadline armed by updateTimer bounds each action. closeSocket nulls the socket before
 * closing it so an in-flight read can tell a local close from a failure.
 */
package GaldeTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The socket component base: a TCP connection with optional TLS (implicit, or started on the open
 * socket), options given as "Name=Value", and event hooks for the subclasses. Received data is read
 * by the caller in doEvents and readReply, or by a reader thread that setConnected(true) starts.
 */
public class TcpComponent
{
  /**
   * Empty byte array handed to a SASL client to get its initial response.
   */
  static final byte[] EMPTY = new byte[0];
  static final String EOL = "\r\n";

  /** The event target. */
  Object owner;
  /** The lock of one action at a time. */
  final Object syncLock;
  /** How long an action may wait for the server, in milliseconds; 0 does not block. */
  long waitTimeout = 60000L;
  /** 0 plain, 1 TLS from the start, 2 TLS started by the protocol (StartTLS). */
  int sslStartMode = 0;
  /**
   * Port that getRemotePort falls back to while remotePort is 0.
   */
  int defaultPort = 0;
  /** Bytes sent since the counters were reset. */
  int transferCount = 0;
  /**
   * Error recorded by reportError; doEvents rethrows it on every call until endAction,
   * clearLastError or reset clears it.
   */
  CalendarException lastError = null;
  PendingRequest pendingRequest = null;
  /** The last line received in line mode. */
  String lastReply = "";
  /**
   * Converts between text and bytes for sendLine and for splitting received lines; the platform
   * default charset unless replaced.
   */
  TextCodec textCodec = new TextCodec(Charset.defaultCharset());

  private String remoteHost = "";
  private int remotePort = 0;
  /**
   * Socket read timeout used by doEvents; setPollInterval keeps it at 1 or more.
   */
  private int pollInterval = 50;
  /**
   * Size of each read buffer in readInput; it does not cap the length of a line, since lineBytes
   * grows as needed.
   */
  private int maxLineLength = 4096;
  private boolean useDaemonThreads = false;
  private boolean useIPv6 = false;
  private boolean active = true;
  /**
   * volatile because the reader thread reads it while another thread changes it through
   * setAcceptingData.
   */
  private volatile boolean acceptingData = true;
  private boolean lineMode = false;
  /**
   * Line terminator matched in line mode, as bytes in the platform default charset.
   */
  private byte[] eolBytes = EOL.getBytes();
  private int protocol = 0;
  private String servicePrincipal = "";
  /**
   * Absolute time in milliseconds after which doEvents throws a timeout; 0 means no deadline.
   */
  private long deadline = 0L;
  /**
   * volatile: written on connect and close by one thread and read by the reader thread; replaced
   * by the SSLSocket after a handshake.
   */
  private volatile Socket socket = null;
  private InputStream input;
  private OutputStream output;
  /**
   * Monitor used to pause and wake the reader thread.
   */
  private final Object flowLock = new Object();
  /**
   * Complete lines waiting for readReply; lineBytes and lineLength below hold the partial line
   * gathered so far.
   */
  private final ArrayDeque<String> lines = new ArrayDeque<String>();
  private byte[] lineBytes = new byte[256];
  private int lineLength = 0;
  /**
   * State of an authentication exchange in progress, kept across computeAuthToken calls and
   * dropped by openSocket on each new connection.
   */
  private SaslClient authClient = null;
  private GSSContext authContext = null;
  private Subject authSubject = null;

  public TcpComponent()
  {
    this(null, null);
  }

  /**
   * lock may be shared between components so that their actions serialize on one monitor; null
   * gives this component a private lock.
   */
  public TcpComponent(Object owner, Object lock)
  {
    this.owner = owner;
    this.syncLock = (lock != null ? lock : new Object());
  }

  /** Local charset text conversion. */
  static final class TextCodec
  {
    private final Charset charset;

    TextCodec(Charset charset)
    {
      this.charset = charset;
    }

    String charsetName()
    {
      return charset.name();
    }

    byte[] encode(String text)
    {
      return text.getBytes(charset);
    }

    String decode(byte[] data)
    {
      return new String(data, charset);
    }
  }

  // options

  /**
   * Sets ("Name=Value") or gets ("Name") a configuration option.
   */
  public String config(String setting) throws CalendarException
  {
    return handleOption(new OptionAccessor(setting));
  }

  /**
   * Matches the option name, then either returns the current value as text or sets it from the
   * value part and returns ""; an unknown name raises code 203.
   */
  protected String handleOption(OptionAccessor option) throws CalendarException
  {
    if (option.isNamed("UseDaemonThreads"))
    {
      if (option.isGetter())
        return "" + useDaemonThreads;
      useDaemonThreads = option.getBoolean();
    }
    else if (option.isNamed("MaxLineLength"))
    {
      if (option.isGetter())
        return "" + maxLineLength;
      maxLineLength = option.getInt();
    }
    else if (option.isNamed("UseIPv6"))
    {
      if (option.isGetter())
        return "" + useIPv6;
      useIPv6 = option.getBoolean();
    }
    else
      throw new CalendarException(203, "Unknown configuration setting: " + option.getName() + ".");
    return "";
  }

  /** Back to the default settings; an open connection is closed. */
  public void reset() throws CalendarException
  {
    // Closes first, as a normal disconnect with events, while remoteHost still names the host for
    // the status text; the options set through config, the poll interval and the charset are left
    // as they are.
    closeSocket(false);
    remoteHost = "";
    remotePort = 0;
    waitTimeout = 60000L;
    sslStartMode = 0;
    protocol = 0;
    servicePrincipal = "";
    lastError = null;
  }

  public void setHandler(Object owner)
  {
    this.owner = owner;
  }

  // properties

  public String getRemoteHost()
  {
    return remoteHost;
  }

  public void setRemoteHost(String host) throws CalendarException
  {
    remoteHost = (host != null ? host : "");
  }

  public String getHost()
  {
    return getRemoteHost();
  }

  public void setHost(String host) throws CalendarException
  {
    setRemoteHost(host);
  }

  public int getRemotePort()
  {
    // A remotePort of 0 selects defaultPort: with remotePort 0 and defaultPort 1234 the result is
    // 1234.
    return (remotePort > 0 ? remotePort : defaultPort);
  }

  public void setRemotePort(int port) throws CalendarException
  {
    // Port 0 is accepted and means the default port.
    if ((port < 0) || (port > 65535))
      throw new CalendarException(204, "Invalid port: " + port + ".");
    remotePort = port;
  }

  /** The action timeout in seconds. */
  public int getTimeoutValue()
  {
    // Whole seconds, truncated: 1500 ms reads as 1.
    return (int) (waitTimeout / 1000L);
  }

  public void setTimeoutValue(int seconds) throws CalendarException
  {
    if (seconds < 0)
      throw new CalendarException(204, "Invalid timeout: " + seconds + ".");
    // Multiplying by 1000L keeps the product in long, so a large count of seconds does not
    // overflow int.
    waitTimeout = seconds * 1000L;
  }

  /** How long one doEvents call waits for input, in milliseconds. */
  public void setPollInterval(int millis)
  {
    // At least 1, because a socket timeout of 0 would make doEvents wait without limit.
    pollInterval = Math.max(1, millis);
  }

  /** NONE, IMPLICIT (TLS from the start) or EXPLICIT (TLS started by the protocol). */
  public void setStartMode(String mode) throws CalendarException
  {
    // The list index is the code stored in sslStartMode: "explicit" upper-cased matches at index
    // 2; a null mode fails on toUpperCase.
    int index = Arrays.asList("NONE", "IMPLICIT", "EXPLICIT").indexOf(mode.toUpperCase());
    if (index < 0)
      throw new CalendarException(204, "Invalid start mode: " + mode + ".");
    sslStartMode = index;
  }

  public int getProtocol()
  {
    return protocol;
  }

  public void setProtocol(int protocol)
  {
    this.protocol = protocol;
  }

  public String getServicePrincipal()
  {
    return servicePrincipal;
  }

  public void setServicePrincipal(String value)
  {
    servicePrincipal = (value != null ? value : "");
  }

  public String getCharset()
  {
    return textCodec.charsetName();
  }

  public boolean isActive()
  {
    return active;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public boolean isAcceptingData()
  {
    return acceptingData;
  }

  /** false pauses the reader thread until it is set true again. */
  public void setAcceptingData(boolean accepting)
  {
    // notifyAll under flowLock wakes a reader thread paused in readLoop, so it sees the new value
    // at once rather than after its 100 ms wait.
    synchronized (flowLock)
    {
      acceptingData = accepting;
      flowLock.notifyAll();
    }
  }

  public int getBytesSent()
  {
    return transferCount;
  }

  void setEol(String eol)
  {
    // Encoded in the platform default charset and matched byte for byte against incoming data.
    eolBytes = eol.getBytes();
  }

  /** In line mode received data is split into lines for readReply. */
  void setLineMode(boolean lineMode)
  {
    this.lineMode = lineMode;
  }

  // connection

  public boolean isConnected()
  {
    // The volatile field is read once so the null check and isClosed refer to the same socket even
    // if another thread closes it meanwhile.
    Socket current = socket;
    return (current != null) && !current.isClosed();
  }

  /**
   * true connects and starts a reader thread that delivers data to onDataIn; false disconnects.
   */
  public void setConnected(boolean connected) throws CalendarException
  {
    // A reader thread starts only when not yet connected, so a repeated true does nothing; a
    // failing openSocket throws before any thread exists.
    if (connected && !isConnected())
    {
      openSocket();
      // The thread runs readLoop until the socket closes or a read fails; its daemon status
      // follows UseDaemonThreads.
      Thread reader = new Thread(this::readLoop, "TcpComponent " + remoteHost);
      reader.setDaemon(useDaemonThreads);
      reader.start();
    }
    else if (!connected)
      closeSocket(false);
  }

  /** Connects; the caller reads the data (doEvents, readReply). */
  void openSocket() throws CalendarException
  {
    String target = remoteHost + ":" + getRemotePort();
    try
    {
      // Takes the first address of the wanted family, else the first address: [IPv4, IPv6] with
      // UseIPv6 true connects to the IPv6 one, while a lone IPv4 address is used either way.
      InetAddress[] addresses = InetAddress.getAllByName(remoteHost);
      InetAddress address = addresses[0];
      for (InetAddress candidate : addresses)
        if ((candidate instanceof Inet6Address) == useIPv6)
        {
          address = candidate;
          break;
        }
      Socket plain = new Socket();
      // waitTimeout also bounds the TCP connect; 0 lets it wait without limit.
      plain.connect(new InetSocketAddress(address, getRemotePort()), (int) waitTimeout);
      input = plain.getInputStream();
      output = plain.getOutputStream();
      // The socket is published last, so isConnected turns true only once both streams are set.
      socket = plain;
    }
    catch (IOException E)
    {
      // A connect failure fires onConnected with code 201 before throwing, so listeners see the
      // failure as well as the caller.
      String text = "Cannot connect to " + target + ". " + ExceptionText.describe(E);
      onConnected(201, text);
      throw new CalendarException(201, text);
    }
    // Clears lines, the partial line and authentication state left from an earlier connection.
    lines.clear();
    lineLength = 0;
    authClient = null;
    authContext = null;
    if (sslStartMode == 1)
    {
      try
      {
        startSecureSocket();
      }
      catch (CalendarException E)
      {
        // Closed quietly: the failure is reported by onConnected alone, with the handshake's code,
        // and no disconnect event fires.
        closeSocket(true, true);
        onConnected(E.getCode(), E.getMessage());
        throw E;
      }
    }
    // Success events in this order; onReadyToSend comes last, once the socket and any TLS layer
    // are in place.
    onConnected(0, "OK");
    onConnectionStatus("Connected", 0, target);
    onStatus(0, "Connected to " + target + ".");
    onLog(socket.getLocalAddress().getHostAddress(), socket.getLocalPort(), "Connected", target);
    onReadyToSend();
  }

  /** Connects, with TLS when the start mode is implicit; subclasses add their StartTLS step. */
  void beginExplicitTls() throws CalendarException
  {
    openSocket();
  }

  /** A TLS handshake over the open socket. */
  void startSecureSocket() throws CalendarException
  {
    try
    {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] { new ServerTrust() }, null);
      // Layers TLS over the already connected socket; autoClose true means closing the TLS socket
      // also closes the plain one underneath.
      SSLSocket secure = (SSLSocket) context.getSocketFactory().createSocket(socket, remoteHost, getRemotePort(), true);
      // Bounds the handshake reads by waitTimeout.
      secure.setSoTimeout((int) waitTimeout);
      secure.startHandshake();
      // Streams and socket are all replaced, so later sends and reads go through TLS.
      input = secure.getInputStream();
      output = secure.getOutputStream();
      socket = secure;
      onSSLStatus("Secure connection: " + secure.getSession().getProtocol() + " " + secure.getSession().getCipherSuite());
    }
    catch (IOException | GeneralSecurityException E)
    {
      // Recorded through reportError as code 270, so doEvents also rethrows it until it is
      // cleared.
      throw reportError(new CalendarException(270, "SSL handshake failed. " + ExceptionText.describe(E)));
    }
  }

  /** Checks the server certificate with the default trust, then lets onSSLServerAuthentication decide. */
  private final class ServerTrust implements X509TrustManager
  {
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      // A one-element array lets onSSLServerAuthentication change the verdict; it starts true and
      // a failed default check sets it false.
      boolean[] accept = { true };
      String status = "OK";
      try
      {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore initialises the factory from the platform's default trust store.
        factory.init((KeyStore) null);
        ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
      }
      catch (GeneralSecurityException E)
      {
        accept[0] = false;
        status = E.getMessage();
      }
      // Only the leaf certificate chain[0] reaches the handler, with the default check's status
      // text, "OK" or the failure message.
      onSSLServerAuthentication(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(), chain[0].getIssuerX500Principal().getName(), status, accept);
      if (!accept[0])
        throw new CertificateException("Server certificate rejected: " + status);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      throw new CertificateException("Client certificates are not checked here.");
    }

    public X509Certificate[] getAcceptedIssuers()
    {
      return new X509Certificate[0];
    }
  }

  public void disconnect() throws CalendarException
  {
    closeSocket(false);
  }

  void closeSocket(boolean lost) throws CalendarException
  {
    closeSocket(lost, false);
  }

  /** Closes the socket; lost gives the disconnect event code 201, quiet leaves the events out. */
  void closeSocket(boolean lost, boolean quiet)
  {
    // Read once; returning on null makes a second close do nothing and fire no repeated events.
    Socket current = socket;
    if (current == null)
      return;
    // Nulled before closing so a read that fails in readInput sees socket != current and returns
    // without reporting an error.
    socket = null;
    try
    {
      current.close();
    }
    catch (IOException E)
    {
    }
    // Wakes a reader thread paused by setAcceptingData(false), so it notices the closed socket and
    // ends.
    setAcceptingData(true);
    if (!quiet)
    {
      // lost gives code 201 with "Connection lost.", otherwise code 0 with "OK".
      onDisconnected(lost ? 201 : 0, lost ? "Connection lost." : "OK");
      onStatus(0, "Disconnected from " + remoteHost + ".");
    }
  }

  // sending and receiving

  public void send(byte[] data) throws CalendarException
  {
    // output is taken before the check; once closed, isConnected is false and nothing is written.
    OutputStream out = output;
    if (!isConnected())
      throw new CalendarException(201, "Not connected.");
    try
    {
      out.write(data);
      out.flush();
      // Counted only after a successful flush.
      transferCount += data.length;
    }
    catch (IOException E)
    {
      // The error is recorded before the socket is closed as lost, then thrown to the caller.
      CalendarException error = reportError(new CalendarException(201, "Send failed. " + ExceptionText.describe(E)));
      closeSocket(true);
      throw error;
    }
  }

  /** Sends text with its line end (nothing when text is null), then reads one reply line. */
  void sendLine(String text, String eol) throws CalendarException
  {
    // A null text sends nothing and only reads the next reply line.
    if (text != null)
      send(textCodec.encode(text + eol));
    readReply();
  }

  /** Reads the next line into lastReply. */
  void readReply() throws CalendarException
  {
    // Lines already queued are returned even after the connection closed; only an empty queue on a
    // closed socket throws 201.
    while (lines.isEmpty())
    {
      if (!isConnected())
        throw reportError(new CalendarException(201, "Connection closed by " + remoteHost + "."));
      // Each round may throw a stored error or the action timeout, which ends the wait.
      doEvents();
    }
    lastReply = lines.poll();
  }

  /** Processes the input that arrives within one poll interval; throws on an error or the deadline. */
  void doEvents() throws CalendarException
  {
    // A stored error wins over the deadline, and no read is tried after either.
    if (lastError != null)
      throw lastError;
    if ((deadline != 0L) && (System.currentTimeMillis() > deadline))
      throw reportError(new CalendarException(301, "Timeout."));
    if (isConnected())
      readInput(pollInterval);
  }

  // reads one chunk (0 waits without limit) and hands it on
  private void readInput(int waitMillis) throws CalendarException
  {
    Socket current = socket;
    // A fresh buffer each call; one read may bring less than a line, or several lines.
    byte[] buffer = new byte[maxLineLength];
    int count;
    try
    {
      // waitMillis 0 sets no socket timeout, so the reader thread blocks until data arrives or the
      // socket closes.
      current.setSoTimeout(waitMillis);
      count = input.read(buffer);
    }
    catch (SocketTimeoutException E)
    {
      // No data within the wait is not an error; the caller simply loops.
      return;
    }
    catch (IOException E)
    {
      if (socket != current)
        return; // closed here
      CalendarException error = reportError(new CalendarException(201, "Receive failed. " + ExceptionText.describe(E)));
      closeSocket(true);
      throw error;
    }
    // -1 means the peer closed the stream: a normal disconnect with code 0 events.
    if (count < 0)
    {
      closeSocket(false);
      return;
    }
    // Copied to the exact count so the handed-on array holds only the received bytes.
    byte[] chunk = Arrays.copyOf(buffer, count);
    // Outside line mode each read is passed on whole, with endOfPacket always true.
    if (!lineMode)
    {
      onDataIn(chunk, true);
      return;
    }
    for (byte b : chunk)
    {
      // Doubling when full keeps appends cheap: 256, then 512, then 1024 bytes.
      if (lineLength == lineBytes.length)
        lineBytes = Arrays.copyOf(lineBytes, lineLength * 2);
      lineBytes[lineLength++] = b;
      // Tests whether the bytes gathered so far end with the terminator: with "\r\n" and input
      // "OK\r\n", after the fourth byte start is 2, bytes 2 and 3 match, and "OK" is queued
      // without the terminator.
      int start = lineLength - eolBytes.length;
      if ((start >= 0) && Arrays.equals(lineBytes, start, lineLength, eolBytes, 0, eolBytes.length))
      {
        lines.add(textCodec.decode(Arrays.copyOf(lineBytes, start)));
        // A partial line stays in lineBytes across reads until its terminator arrives.
        lineLength = 0;
      }
    }
  }

  private void readLoop()
  {
    try
    {
      while (isConnected())
      {
        synchronized (flowLock)
        {
          // Waits in 100 ms steps, so a closed socket ends the pause even without a notify.
          while (!acceptingData && isConnected())
            flowLock.wait(100);
        }
        if (isConnected())
          readInput(0);
      }
    }
    catch (CalendarException E)
    {
      // The reader thread has no caller to throw to, so the error goes to onError and
      // notifyParameter and the thread ends.
      handleError(E);
    }
    catch (InterruptedException E)
    {
      Thread.currentThread().interrupt();
    }
  }

  // action bookkeeping

  /** Arms the action deadline (none when waitTimeout is 0). */
  void updateTimer()
  {
    // With waitTimeout 60000 the deadline is one minute from now; doEvents checks it on every
    // call.
    deadline = (waitTimeout > 0L ? System.currentTimeMillis() + waitTimeout : 0L);
  }

  void resetCounters()
  {
    // Zeroes the sent-byte count and arms a fresh deadline for the action about to start.
    transferCount = 0;
    updateTimer();
  }

  void endAction()
  {
    // Clears both so the next action starts without a stale error or deadline.
    lastError = null;
    deadline = 0L;
  }

  // errors

  CalendarException reportError(CalendarException error)
  {
    // Returns the same error so a caller can record and throw in one statement: throw
    // reportError(...).
    lastError = error;
    return error;
  }

  void handleError(CalendarException error)
  {
    // Fires onError, then notifyParameter with "host:port" as the name.
    onError(error.getCode(), error.getMessage());
    notifyParameter(remoteHost + ":" + getRemotePort(), error.getCode(), error.getMessage(), remoteHost);
  }

  void raiseError(CalendarException error)
  {
    reportError(error);
    handleError(error);
  }

  void clearLastError()
  {
    lastError = null;
  }

  // authentication

  /**
   * Computes the next token of an authentication exchange, Base64 in and out; an empty input
   * token starts a new exchange. "Kerberos" is SPNEGO over Kerberos: with a password the user logs
   * in first, without one the caller's Kerberos credentials are used. Other schemes (NTLM) go
   * through the JDK's SASL clients. Returns null when there is nothing to send.
   */
  String computeAuthToken(String scheme, String user, String password, String spn, String inputToken) throws CalendarException
  {
    // An empty input token decodes to zero bytes, which starts a new exchange below.
    byte[] challenge = Base64.getDecoder().decode(inputToken);
    int slash = user.indexOf('\\');
    String domain = (slash < 0 ? "" : user.substring(0, slash));
    String name = user.substring(slash + 1);
    // Answers whichever name, password and realm callbacks the login module or SASL client asks;
    // other callback types are left unanswered.
    CallbackHandler credentials = (Callback[] callbacks) -> {
      for (Callback callback : callbacks)
        if (callback instanceof NameCallback)
          ((NameCallback) callback).setName(name);
        else if (callback instanceof PasswordCallback)
          ((PasswordCallback) callback).setPassword(password.toCharArray());
        else if (callback instanceof RealmCallback)
          ((RealmCallback) callback).setText(domain);
    };
    try
    {
      byte[] token;
      if (scheme.equals("Kerberos"))
      {
        // A new context is built for an empty challenge or when none exists yet; otherwise the
        // challenge continues the existing context.
        if ((challenge.length == 0) || (authContext == null))
        {
          authSubject = null;
          // With a password a Kerberos login runs through KERBEROS_LOGIN and its Subject is used
          // for the context step; without one authSubject stays null and the step runs with the
          // caller's own credentials.
          if (password.length() > 0)
          {
            LoginContext login = new LoginContext("", new Subject(), credentials, KERBEROS_LOGIN);
            login.login();
            authSubject = login.getSubject();
          }
          GSSManager manager = GSSManager.getInstance();
          // The SPN's slash becomes @ to give the host-based service form, so "HTTP/srv" becomes
          // "HTTP@srv"; mutual authentication is then requested.
          authContext = manager.createContext(manager.createName(spn.replace('/', '@'), GSSName.NT_HOSTBASED_SERVICE), new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
          authContext.requestMutualAuth(true);
        }
        PrivilegedExceptionAction<byte[]> step = () -> authContext.initSecContext(challenge, 0, challenge.length);
        // Subject.doAs runs the step under the logged-in Subject so its Kerberos credentials are
        // used.
        token = (authSubject != null ? Subject.doAs(authSubject, step) : step.run());
      }
      else if ((challenge.length == 0) || (authClient == null))
      {
        // The JDK picks a SASL client by scheme name, given "ldap" as protocol and the remote host
        // as server name; null means no client supports that scheme.
        authClient = Sasl.createSaslClient(new String[] { scheme }, null, "ldap", remoteHost, new HashMap<String, Object>(), credentials);
        if (authClient == null)
          throw new CalendarException(206, "Authentication scheme not supported: " + scheme + ".");
        // A first token is produced only when the mechanism has an initial response; otherwise
        // null tells the caller to send nothing.
        token = (authClient.hasInitialResponse() ? authClient.evaluateChallenge(EMPTY) : null);
      }
      else
        token = authClient.evaluateChallenge(challenge);
      // A null token stays null; any bytes, even none, are returned as Base64.
      return (token == null ? null : Base64.getEncoder().encodeToString(token));
    }
    catch (CalendarException E)
    {
      // Own errors pass through unchanged; every other failure, login and GSS ones included,
      // becomes code 206.
      throw E;
    }
    catch (Exception E)
    {
      throw new CalendarException(206, "Authentication failed. " + ExceptionText.describe(E));
    }
  }

  /** A Kerberos login with user and password. */
  private static final Configuration KERBEROS_LOGIN = new Configuration()
  {
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name)
    {
      // Every login name maps to the same required Kerberos login module, with refreshKrb5Config
      // so the Kerberos configuration is read again.
      return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("refreshKrb5Config", "true")) };
    }
  };

  // events, overridden by the subclasses

  /** Received data. */
  public void onDataIn(byte[] data, boolean endOfPacket)
  {
  }

  /**
   * The event hooks here do nothing; they run on whichever thread raised them, which for data and
   * read errors may be the reader thread.
   */
  public void onConnected(int code, String text)
  {
  }

  public void onDisconnected(int code, String text)
  {
  }

  public void onConnectionStatus(String event, int code, String text)
  {
  }

  public void onReadyToSend()
  {
  }

  public void onSSLStatus(String message)
  {
  }

  /** accept[0] holds the default verdict and may be changed. */
  public void onSSLServerAuthentication(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept)
  {
  }

  public void onError(int code, String text)
  {
  }

  public void onLog(String localAddress, int localPort, String direction, String data)
  {
  }

  public void onWarning(int code, String text)
  {
  }

  public void onInfo(int code, String text)
  {
  }

  public void onStatus(int code, String text)
  {
  }

  public void log(int level, String text)
  {
  }

  public void notifyParameter(String name, int code, String description, String host)
  {
  }
}
