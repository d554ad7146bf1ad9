package GaldeTor;

/**
 * This class can be used to send alpha-numeric pages using SNPP.
 * 
 */
public class SnppClient extends TcpComponent {

	/**
	 * The current pending action.
	 */
	private int action = 0;

	/**
	 * The unprocessed command string.
	 */
	private String rawCommand = "";

	/**
	 * The callId to identify the message sender.
	 */
	private String callId = "";

	/**
	 * The loginID to log into the SNPP server.
	 */
	private String loginId = "";

	/**
	 * The message to send in the page.
	 */
	private String message = "";

	/**
	 * The pagerId of the destination device.
	 */
	private String pagerId = "";

	/**
	 * Whether or not to send the page as a single line message.
	 */
	private boolean singleLine = false;

	/**
	 * The listener to recieve connection events.
	 */
	private StatusListener listener = null;

	/**
	 * Initializes a new instance of this class.
	 * 
	 * @param handler
	 *            A handler to handle connection events.
	 * @param retriever
	 *            An object to retrieve parameters submitted to the connection.
	 */
	public SnppClient(Object handler, Object retriever) {
		// Action ids used by executeAction: 1 connect, 2 disconnect, 3 send page, 4 reset, 5 raw
		// command.
		super(handler, retriever);

		// Assign listener.
		if (handler instanceof StatusListener) {
			this.listener = (StatusListener) handler;
		}

		// Setup defaults.
		setEol(EOL);
		setLineMode(true);
		// Default SNPP port.
		try {
			// The setter's exception is ignored, so the constructor never fails on the fixed port
			// 444.
			setRemotePort(444);
		} catch (CalendarException e) {
		}
		// Starts with empty page fields, so length checks on them never meet null.
		this.resetState();
	}

	/**
	 * Sets the current event handler.
	 * 
	 * @param handler
	 *            The new handler.
	 */
	@Override
	public void setHandler(Object handler) {
		// Assign listener.
		if (handler instanceof StatusListener) {
			// A handler that is not a StatusListener keeps the previous listener while the base
			// class receives the new handler.
			this.listener = (StatusListener) handler;
		}
		// Default behavior.
		super.setHandler(handler);
	}

	/**
	 * Handle all of the connection options here.
	 * 
	 * @param accessor
	 *            Provides access to the connection option.
	 * @return The current value for the connection option.
	 */
	@Override
	protected String handleOption(OptionAccessor accessor) {
		// Only SingleLineMessage and LoginId are handled here. Setters return "", and every other
		// option falls through to the base class.
		String value = "";
		if (accessor.matches("SingleLineMessage")) {
			// Handle getter.
			if (accessor.isGetter()) {
				value = this.singleLine + "";
			} else {
				// Handle setter.
				this.singleLine = accessor.getBoolean();
			}
		} else if (accessor.matches("LoginId")) {
			// Handle getter.
			if (accessor.isGetter()) {
				value = this.loginId;
			} else {
				// Handle setter.
				this.loginId = accessor.getString();
			}
		} else {
			// Handle default.
			value = super.handleOption(accessor);
		}

		// Return the result.
		return value;
	}

	/**
	 * Connects to the SNPP host.
	 */
	public void connect() throws CalendarException {
		this.executeAction(1);
	}

	/**
	 * Disconnects from the SNPP host.
	 */
	@Override
	public void disconnect() throws CalendarException {
		this.executeAction(2);
	}

	/**
	 * Resets the page properties.
	 */
	@Override
	public void reset() throws CalendarException {
		// Clears pagerId, message, callId and rawCommand only; loginId, singleLine and the
		// connection are kept.
		this.executeAction(4);
	}

	/**
	 * Sends a page to the specified pager.
	 */
	public void sendPage() throws CalendarException {
		this.executeAction(3);
	}

	/**
	 * Sends a RAW command to the SNPP host.
	 * 
	 * @param commandText
	 *            The command to send in the response.
	 * @throws CalendarException
	 *             If the command does not return a valid status code.
	 */
	void sendCommand(String commandText) throws CalendarException {
		// Log the command being sent.
		if (commandText != null) {
			// openConnection passes null to check the reply after connecting, so there is no
			// command text to log. Log level 0 is a sent command, 1 a reply and 2 a connection
			// status.
			log(0, commandText);
		}

		this.sendLine(commandText, EOL);

		// Read replies until a final reply code arrives.
		boolean invalid = false;
		// lastReply is examined before the first readReply call, so readReply only runs while the
		// current reply is not final.
		while (true) {
			this.log(1, this.lastReply);

			if ((this.lastReply.length() > 0)) {
				switch (this.lastReply.charAt(0)) {
				case '1':
					// Keep reading.
					break;
				case '2':
					// 214 replies do not end the command; reading continues until another final
					// reply.
					if (lastReply.startsWith("214")) {
						// Skip 214 replies and keep reading.
						break;
					}
					return;
				case '3':
				// 3xx, 8xx and 9xx replies end the command without raising an error here.
				case '8':
				case '9':
					return;
				default:
					invalid = true;
				}
			} else {
				invalid = true;
			}

			// if the response was invalid, throw exception.
			if (invalid) {
				// An empty reply or any other leading digit fails with code 321 and carries the
				// reply text.
				throw new CalendarException(321, "SNPP protocol error. " + lastReply + ".");
			}

			// Read the next reply.
			this.readReply();
		}
	}

	/**
	 * Pages an alpha-numeric message.
	 */
	private void submitPage() throws CalendarException {
		// Ensure that a pager id was specified.
		if (this.pagerId.length() == 0) {
			// Checked before any command is sent, so a missing pagerId leaves the session
			// untouched.
			throw new CalendarException(324, "Please specify a pagerId.");
		}

		// Construct the page message.
		this.sendCommand("PAGE " + this.pagerId);

		// Send the message.
		if (this.singleLine) {
			// Single-line pages use MESS. Otherwise DATA is sent, then the message ends with a
			// lone "." line; sendLine adds "\r\n", so "hi" goes out as "hi\r\n.\r\n". A line
			// that starts with "." gets a second one (dot-stuffing).
			this.sendCommand("MESS " + this.message);
		} else {
			this.sendCommand("DATA");
			this.sendCommand((message.startsWith(".") ? "." : "") + message.replace("\n.", "\n..") + "\r\n.");
		}

		// Send the page.
		this.sendCommand("SEND");
	}

	/**
	 * Reset the page identification properties.
	 */
	private void resetState() {
		// Reset local properties.
		this.pagerId = "";
		this.message = "";
		this.callId = "";
		this.rawCommand = "";
	}

	/**
	 * Opens a new SNPP connection with the host.
	 */
	private void openConnection() throws CalendarException {
		// Don't connect if already connected.
		if (this.isConnected()) {
			// An open connection is reused, so LOGI and CALL are sent only when the socket is
			// first opened.
			return;
		}

		// Establish a connection.
		this.log(2,
				"Connecting to SNPP server.");
		this.openSocket();

		try {
			this.sendCommand(null);

			if (loginId.length() > 0) {
				this.sendCommand("LOGI " + this.loginId);
			}

			// Send in the necessary callId.
			if (this.callId.length() > 0) {
				this.sendCommand("CALL " + this.callId);
			}

		} catch (CalendarException e) {
			// A failed greeting, LOGI or CALL closes the session before rethrowing. Errors from
			// the close are swallowed so the original error is the one reported.
			try {
				closeConnection();
			} catch (CalendarException e2) {
			}
			throw e;
		}
	}

	/**
	 * Closes a session with the SNPP host.
	 */
	private void closeConnection() throws CalendarException {
		if (this.isConnected()) {
			try {
				this.log(2,
						"Forcing disconnection from SNPP server.");
				this.sendCommand("QUIT");
			} finally {
				// The socket is closed even if QUIT fails or gets a bad reply.
				this.closeSocket(false);
			}
		}
	}

	/**
	 * Returns whether a command is currently executing.
	 * 
	 * @return True if no command is currently executing.
	 */
	public boolean isIdle() {
		return this.action == 0;
	}

	/**
	 * Executes the specified action.
	 * 
	 * @param action
	 *            The command id to execute.
	 */
	public void executeAction(int action) throws CalendarException {
		// Action 0 only processes pending events.
		if (action == 0) {
			// Action 0 skips the busy check and only processes pending events.
			this.doEvents();
			return;
		}
		// Check and set happen under syncLock, so only one action runs at a time and a
		// concurrent call fails with 323.
		synchronized (this.syncLock) {
			if (this.action != 0) {
				throw new CalendarException(323, "Busy performing current action.");
			}
			this.resetCounters();
			this.action = action;
		}
		try {
			switch (action) {
			// Connect.
			case 1:
				this.openConnection();
				break;

			// Disconnect.
			case 2:
				this.closeConnection();
				break;

			// Send a page.
			case 3:
				this.openConnection();
				this.submitPage();
				break;

			// Reset; RESE also clears the pager ids the server holds.
			case 4:
				if (this.isConnected()) {
					this.sendCommand("RESE");
				}
				this.resetState();
				break;

			// Raw command.
			case 5:
				// An empty raw command sends nothing and succeeds.
				if (rawCommand.length() > 0) {
					this.sendCommand(rawCommand);
				}
				break;
			}
		} finally {
			// The inner finally always returns action to 0, so a failed action never leaves the
			// client busy. A lastError with code 201 also aborts the connection before the error
			// is cleared.
			synchronized (this.syncLock) {
				// Clean up after the action and mark it finished.
				try {
					if (this.lastError != null) {
						if (this.lastError.getCode() == 201) {
							try {
								closeSocket(false, false);
							} catch (CalendarException e) {
							}
						}
						clearLastError();
					}
				} finally {
					this.action = 0;
					endAction();
				}
			}
		}
	}

	/**
	 * Returns the SNPP server host.
	 */
	public String getHost() {
		return this.getRemoteHost();
	}
	
	/**
	 * Sets the SNPP server host.
	 * @param value The new host.
	 */
	public void setHost(String value) throws CalendarException {
		this.setRemoteHost(value);
	}

	/**
	 * Returns the SNPP server port.
	 */
	public int getPort() {
		return this.getRemotePort();
	}

	/**
	 * Sets the SNPP server port.
	 * @param value The new port.
	 */
	public void setPort(int value) throws CalendarException {
		this.setRemotePort(value);
	}

	/**
	 * Returns the pagerId for the page recipient.
	 */
	public String getPagerId() {
		return this.pagerId;
	}

	/**
	 * Sets the pagerId for the page recipient.
	 * @param value The new id for the pager.
	 */
	public void setPagerId(String value) {
		// null is stored as "" so the length checks in submitPage and openConnection stay valid.
		this.pagerId = (value != null) ? value : "";
	}

	/**
	 * Returns the page message.
	 */
	public String getMessage() {
		return this.message;
	}
	
	/**
	 * Sets the message for the page.
	 * @param value The new page message.
	 */
	public void setMessage(String value) {
		this.message = (value != null) ? value : "";
	}

	/**
	 * Gets the caller id sent with the CALL command.
	 */
	public String getCallId() {
		return this.callId;
	}
	
	/**
	 * Sets the caller id sent with the CALL command.
	 * @param value The new caller id.
	 */
	public void setCallId(String value) {
		this.callId = (value != null) ? value : "";
	}

	/**
	 * Sends a RAW command to the SNPP host.
	 * 
	 * @param commandText
	 *            The command to send in the response.
	 * @throws CalendarException
	 *             If the command does not return a valid response code.
	 */
	public void sendRaw(String commandText) throws CalendarException {
		// Goes through executeAction, so the same busy rule applies as for the other actions.
		this.rawCommand = (commandText != null) ? commandText : "";
		// Execute raw action.
		this.executeAction(5);
	}

	/**
	 * Raises an event to notify the listener of specified value.
	 * 
	 * @param paramName
	 *            The name of the parameter value.
	 * @param paramCode
	 *            The integer status code associated with the parameter.
	 * @param paramDesc
	 *            The description associated with the parameter code.
	 * @param host
	 *            The host name, not passed on to the listener.
	 */
	@Override
	public void notifyParameter(String paramName, int paramCode, String paramDesc, String host) {
		if (this.listener != null) {
			// host is dropped; the listener receives only name, code and description.
			this.listener.notifyEvent(paramName, paramCode, paramDesc);
		}
	}

	/**
	 * Executes after the connection is established with the host.
	 * 
	 * @param code
	 *            The connection status code.
	 * @param text
	 *            The connection status description.
	 */
	@Override
	public void onConnected(int code, String text) {
		if (code == 0) {
			this.log(
					2, "Connected.");
		} else {
			// Any nonzero code becomes error 322.
			this.raiseError(new CalendarException(
					322, "Error communicating with server."));
		}
	}

	/**
	 * Executes after a connection is closed with the host.
	 * 
	 * @param code
	 *            The disconnection status code.
	 * @param text
	 *            The disconnection status description.
	 */
	@Override
	public void onDisconnected(int code, String text) {
		if (code == 0) {
			this.log(
					2, "Disconnected.");
		} else {
			this.raiseError(new CalendarException(
					322, "Error communicating with server."));
		}
	}

	/**
	 * Passes a log message to the listener.
	 * 
	 * @param code
	 *            The log level.
	 * @param text
	 *            The log message.
	 */
	@Override
	public void log(int code, String text) {
		if (this.listener != null) {
			this.listener.notifyWarning(code, text);
		}
	}

	/**
	 * Passes a status notification to the listener.
	 * 
	 * @param code
	 *            The status code.
	 * @param text
	 *            The message associated with the status code.
	 */
	@Override
	public void onStatus(int code, String text) {
		if (this.listener != null) {
			this.listener.notifyCode(code, text);
		}
	}
}
