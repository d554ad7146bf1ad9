package GaldeTor;

/**
 * This class is Tcp Client component
 */
public class TcpClient extends TcpComponent {

    // log level
    public static final byte LEVEL_ERROR = 0;
    /**
     * These levels are passed to ComponentLog. LEVEL_DATA is used only for dumps of raw incoming
     * bytes.
     */
    public static final byte LEVEL_STATUS = 1;
    public static final byte LEVEL_INFO = 2;
    public static final byte LEVEL_DEBUG = 3;
    public static final byte LEVEL_VERBOSE = 4;
    public static final byte LEVEL_DATA = 99;

    // buffer states
    private static final short STATE_NONE = 0;
    private static final short STATE_PENDING = 2;
    private static final short STATE_DONE = 4;

    // synch flags
    private static final int FLAG_NONE = 0;
    private static final int FLAG_READ = FLAG_NONE + 1;
    private static final int FLAG_WRITE = FLAG_READ + 1;
    private static final int FLAG_CLOSE = FLAG_WRITE + 1;

    // max line length
    public static final int MIN_BUFFER_LINES = 10;
    /**
     * One line of 4096 bytes is the unit for the component's MaxLineLength, for buffer sizing and
     * for the flow-control threshold in onDataIn.
     */
    public static final int MAX_LINE_LENGTH = 4096;

    // logger
    private ComponentLog logger = null;

    // synch
    public Object lock = new Object();

    // cert store and buffers
    private int state;
    private String certStore;
    private byte[] receiveBuffer;
    private int bufferSize;
    private int bufferedLength;
    private DataListener dataListener;
    private String logPrefix;

    /**
     * @param host The name of remote host
     * @param port The name of remote port
     */
    public TcpClient(String host, int port) {
        super();

        config("UseDaemonThreads=true");
        config("MaxLineLength=" + MAX_LINE_LENGTH);

        // setup host and port
        if (host != null && host.indexOf(":") > -1) { // ipv6
            config("UseIPv6=true");
        } else {
            config("UseIPv6=false");
        }

        setConnected(false);

        setRemoteHost(host);

        setRemotePort(port);

        setStartMode("NONE");
        // The default buffer is 40 lines, 40 × 4096 = 163840 bytes.
        bufferSize = 40 * MAX_LINE_LENGTH;
        state = STATE_NONE;
        bufferedLength = 0;
        logPrefix = "ClientPort";
    }

    // buffer size, rounded to whole lines
    public void setBufferSize(int bufferSize) {
        // This gives the smallest multiple of 4096 strictly above the request: 5000 → 8192, 4096 →
        // 8192, 0 → 4096. It affects a buffer only if set before the first onDataIn allocates one.
        this.bufferSize = (bufferSize + MAX_LINE_LENGTH) / MAX_LINE_LENGTH * MAX_LINE_LENGTH;
    }

    // cert store
    public void setCertStore(String certStore) {
        this.certStore = certStore;
    }

    // logger
    public void setLogger(ComponentLog log) {
        this.logger = log;
    }

    // connection label
    public void setConnectionLabel(String connectionLabel) {
        if (connectionLabel != null) {
            // A null label keeps the current prefix.
            logPrefix = "Connection: " + connectionLabel;
        }

    }

    // read data
    public int readData(byte[] buf, int off) {

        int length;

        synchronized (lock) {
            // All buffered bytes are handed over at once. buf must have room for bufferedLength
            // bytes from off.
            length = bufferedLength;
            if (length > 0) {
                System.arraycopy(receiveBuffer, 0, buf, off, length);
            }
            // The buffer array is kept and only its fill level is reset, so the next onDataIn
            // writes from offset 0.
            bufferedLength = 0;

            // This resumes reception that onDataIn paused when the buffer neared full.
            if (!isAcceptingData()) {
                setAcceptingData(true);
            }
        }

        return length;
    }

    /**
     * The result is at least 10 × 4096 = 40960, even when the field is smaller. receiveBuffer
     * itself is sized from the field, not from this value.
     */
    public int getBufferSize() {
        // buffer shall have enough capacity to hold at least one max line data
        return Math.max(bufferSize, MIN_BUFFER_LINES * MAX_LINE_LENGTH);
    }

    // data listener that takes the received data instead of the buffer
    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    /**
     * This read is not taken under lock, so it can be stale while onDataIn runs.
     */
    public int getBufferedLength() {
        return bufferedLength;
    }

    public void sendData(byte[] buf) throws OpException {

        if (logger != null) {
            logger.log(LEVEL_VERBOSE, logPrefix, "Send Begin.");
            logger.log(LEVEL_VERBOSE, logPrefix, "Send Data Length: " + buf.length);
            logger.logData(LEVEL_VERBOSE, logPrefix, buf, -1);
        }

        send(buf);

        if (logger != null) {
            logger.log(LEVEL_VERBOSE, logPrefix, "Sent Length: " + this.getBytesSent());
            logger.log(LEVEL_VERBOSE, logPrefix, "Send End.");
        }
    }

    @Override
    public void onConnected(int statusCode, String description) {
        if (logger != null) {
            logger.log(LEVEL_INFO, logPrefix, "Connected");
            logger.log(LEVEL_DEBUG, logPrefix, "StatusCode: " + statusCode);
            logger.log(LEVEL_DEBUG, logPrefix, "Description: " + description);
        }
    }

    @Override
    public void onSSLServerAuthentication(byte[] certEncoded, String certSubject,
                                           String certIssuer, String status,
                                           boolean[] accept) {
        try {
            // accept[0] is both input and output: the validator receives the current decision and
            // its result replaces it. On OpException, accept[0] keeps its incoming value.
            accept[0] = CertValidator.validate(certStore, null, certEncoded, accept[0]);
        } catch (OpException ex) {
            if (logger != null) {
                logger.log(LEVEL_ERROR, logPrefix, ExceptionText.describe(ex));
            }
        }

        if (logger != null) {
            logger.log(LEVEL_INFO, logPrefix, "SSLServerAuthentication");
            logger.log(LEVEL_DEBUG, logPrefix, "CertEncoded: ");
            logger.logData(LEVEL_DEBUG, logPrefix, certEncoded, -1);
            logger.logValue(LEVEL_DEBUG, logPrefix, "Subject: ", certSubject);
            logger.logValue(LEVEL_DEBUG, logPrefix, "Issuer: ", certIssuer);
            logger.logValue(LEVEL_DEBUG, logPrefix, "Status: ", status);
            logger.logValue(LEVEL_DEBUG, logPrefix, "Accept: ", (accept[0] ? "true" : "false"));
        }
    }

    /**
     * Passes received data to the data listener, or appends it to the receive buffer.
     *
     * @param dataIn     The received data bytes
     * @param endOfPacket Whether this packet is an end of packet or not
     */
    @Override
    public void onDataIn(byte[] dataIn, boolean endOfPacket) {

        if (logger != null) {
            logger.log(LEVEL_VERBOSE, logPrefix, "DataIn");
            // A null dataIn is logged as length 0.
            logger.log(LEVEL_VERBOSE, logPrefix, "Length: " + (dataIn == null ? 0 : dataIn.length));
            logger.logData(LEVEL_DATA, logPrefix, dataIn, -1);
        }

        // When a listener is set, it takes the data and the receive buffer is left untouched. If
        // the listener throws, the same data falls through to the buffer instead.
        if (dataListener != null) {
            try {
                dataListener.onData(dataIn);
                return;
            } catch (Exception ex) {
                if (logger != null) {
                    logger.logValue(LEVEL_ERROR, logPrefix, "Error: FireDataIn", MessageResources.messageOf(ex));
                }
            }
        }

        // process the received bytes in buffer
        synchronized (lock) {
            try {
                // The buffer is allocated once, at the bufferSize current at that moment. After
                // that, incoming data keeps appending until readData drains it.
                if (null != receiveBuffer) {
                    // the data is not read, so continue to receive
                } else {
                    // create the buffer
                    receiveBuffer = new byte[bufferSize];
                    bufferedLength = 0;
                }

                // pending read action
                state = STATE_PENDING;

                // append line
                System.arraycopy(dataIn, 0, receiveBuffer, bufferedLength, dataIn.length);
                // The length grows only after the copy succeeds, so a failed copy leaves
                // bufferedLength unchanged.
                bufferedLength += dataIn.length;

                // stop reading if rest buffer can't hold one line
                if (bufferedLength + MAX_LINE_LENGTH > bufferSize) {
                    setAcceptingData(false);
                }

            } catch (Exception ex) {
                // Copy failures are logged and not rethrown, so the dropped data is not reported
                // to the sender.
                if (logger != null) {
                    logger.logValue(LEVEL_ERROR, logPrefix, "Error: FireDataIn", MessageResources.messageOf(ex));
                }
            }

            // read action done
            state = 1;
        }
    }

    @Override
    public void onConnectionStatus(String connEvent, int statusCode, String description) {
        if (logger != null) {
            logger.log(LEVEL_INFO, logPrefix, "ConnectionStatus");
            logger.log(LEVEL_DEBUG, logPrefix, "ConnectionEvent: " + connEvent);
            logger.log(LEVEL_DEBUG, logPrefix, "StatusCode: " + statusCode);
            logger.log(LEVEL_DEBUG, logPrefix, "Description: " + description);
        }
    }

    @Override
    public void onDisconnected(int statusCode, String description) {
        // fire disconnected
        if (logger != null) {
            logger.log(LEVEL_INFO, logPrefix, "Disconnected");
            logger.logValue(LEVEL_DEBUG, logPrefix, "StatusCode: ", statusCode + "");
            logger.logValue(LEVEL_DEBUG, logPrefix, "Description: ", description);
        }
    }

    @Override
    public void onError(int errorCode, String description) {
        if (logger != null) {
            logger.log(LEVEL_DEBUG, logPrefix, "ErrorCode: " + errorCode);
            logger.log(LEVEL_DEBUG, logPrefix, "Description: " + description);
        }
    }

    @Override
    public void onReadyToSend() {
        // nothing to do
    }

    @Override
    public void onSSLStatus(String message) {
        if (logger != null) {
            logger.log(LEVEL_INFO, logPrefix, "SSLStatus");
            logger.log(LEVEL_DEBUG, logPrefix, "Message: " + message);
        }
    }
}
