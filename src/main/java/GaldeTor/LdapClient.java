package GaldeTor;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * LDAP client on top of TcpComponent. One action runs at a time, marked by busyAction. Responses
 * are parsed in onDataIn and passed on to the owner when it implements LdapListener.
 */
public class LdapClient extends TcpComponent
{
  private static final byte[] pagedResultsOid = LdapUtil.toBytes("1.2.840.113556.1.4.319");
  private static final byte[] sortRequestOid = LdapUtil.toBytes("1.2.840.113556.1.4.473");
  private static final byte[] startTlsOid = LdapUtil.toBytes("1.3.6.1.4.1.1466.20037");
  /**
   * 0 is no StartTLS, 1 is waiting for the StartTLS response, 2 is after the secure socket was
   * started.
   */
  private int tlsStage = 0;
  /**
   * null means the first bind round; otherwise it holds the token for the next round.
   */
  private byte[] saslToken = null;
  private NtlmClient saslClient = null;

  private int protocolVersion = 2;
  /**
   * 0 when idle, else the number of the running action. It is read while encoding and while
   * handling entries.
   */
  private int busyAction = 0;
  private int abandonMessageId = 0;
  private int nextMessageId = 1;
  private int maxAttributes = -1;
  private Vector<Object> attributes = new Vector<Object>();
  /**
   * Attribute names of the first page request. Follow-up pages replay them because attributes is
   * overwritten by every returned entry.
   */
  private Vector<Object> lastAttributeNames = new Vector<Object>();
  private Vector<Object> results = new Vector<Object>();
  private boolean collectReferrals = false;
  /**
   * Set only while a follow-up page is being sent from the response handler.
   */
  private boolean pagingInProgress = false;
  private String baseDn = "";
  private String newRdn = "";
  private boolean deleteOldRdn = true;
  private String newSuperior = "";
  private String bindPassword = "";

  // results
  private int resultCode = 0;
  private String resultDesc = "";
  private String matchedDn = "";

  // search
  private int searchScope = 0;
  private String filter = "";
  private boolean attributeValuesWanted = true;
  private int derefAliases = 2;
  private int sizeLimit = 0;
  private int timeLimit = 0;

  // incoming data
  private BerBuffer inputBuffer = new BerBuffer(EMPTY);

  // sorting and paging
  private String sortKeysText = "";
  private BerBuffer sortControl = new BerBuffer();
  private int pageSize = 0;
  private byte[] pageCookie = EMPTY;
  private BerBuffer pagingControl = new BerBuffer();

  // extended
  private byte[] extendedOid = EMPTY;
  private byte[] extendedValue = EMPTY;

  // controls
  private boolean ignoreUnidentified = false;
  private Vector<Object> responseControls = new Vector<Object>();
  private Vector<Object> responseControlValues = new Vector<Object>();
  private Vector<Object> requestControls = new Vector<Object>();
  private Vector<Object> requestControlValues = new Vector<Object>();

  // enumeration
  private boolean friendlyGuid = false;
  private boolean friendlySid = false;
  private boolean suppressEntryEvents = false;
  private String groupFilter = "objectclass=group";
  private String userFilter = "objectclass=user";
  private String computerFilter = "objectclass=computer";

  private LdapListener listener = null;


  public LdapClient(Object owner, Object lock)
  {
    super(owner, lock);
    if (owner instanceof LdapListener)
      listener = (LdapListener) owner;
    resetState();
  }


  // reset state to defaults
  @Override
  public void reset()
  {
    resetState();
  }

  /**
   * Must match the field initializers. The list filters and suppressEntryEvents are not touched,
   * so they survive a reset.
   */
  private void resetState()
  {
    // state default
    tlsStage = 0;
    saslToken = null;
    saslClient = null;
    protocolVersion = 2;
    busyAction = 0;
    abandonMessageId = 0;
    nextMessageId = 1;
    maxAttributes = -1;
    attributes = new Vector<Object>();
    lastAttributeNames = new Vector<Object>();
    results = new Vector<Object>();
    collectReferrals = false;
    pagingInProgress = false;
    baseDn = "";
    newRdn = "";
    deleteOldRdn = true;
    newSuperior = "";
    bindPassword = "";
    // results
    resultCode = 0;
    resultDesc = "";
    matchedDn = "";
    // search
    searchScope = 0;
    filter = "";
    attributeValuesWanted = true;
    derefAliases = 2;
    sizeLimit = 0;
    timeLimit = 0;
    // incoming data
    inputBuffer = new BerBuffer(EMPTY);
    // sort/page
    sortKeysText = "";
    sortControl = new BerBuffer();
    pageSize = 0;
    pageCookie = EMPTY;
    pagingControl = new BerBuffer();
    // extended
    extendedOid = EMPTY;
    extendedValue = EMPTY;
    // controls
    ignoreUnidentified = false;
    responseControls = new Vector<Object>();
    responseControlValues = new Vector<Object>();
    requestControls = new Vector<Object>();
    requestControlValues = new Vector<Object>();
    // other defaults
    friendlyGuid = false;
    friendlySid = false;
    // A failure to set the port is ignored so that reset cannot throw.
    try
    {
      setRemotePort(389);
    }
    catch (CalendarException E)
    {
    }
    setPollInterval(60);
    // default port
    defaultPort = 389;
  }


  // switch listener and pass the owner on
  @Override
  public void setHandler(Object owner)
  {
    // The listener is only replaced when the new owner implements LdapListener; otherwise the old
    // one stays.
    if (owner instanceof LdapListener)
      listener = (LdapListener) owner;
    super.setHandler(owner);
  }


  // get attribute extract from conn
  public String getAttribute(String key)
  {
    // Returns the first attribute whose name matches exactly, case included, or "" when none does.
    String attrval = "";
    int i = 0;
    // get attribute
    for (i = 0; i < attributes.size(); i++)
    {
      // find attribute
      if (((LdapAttribute) attributes.elementAt(i)).getName().equals(key))
      {
        // get decoded value
        attrval = decodeString(((LdapAttribute) attributes.elementAt(i)).getValue());
        break;
      }
    }
    return attrval;
  }


  // abandon search
  public void abandon(int messageId) throws CalendarException
  {
    // Stored first because the encoder reads the id from this field.
    abandonMessageId = messageId;
    perform(9);
  }


  // add dn entry
  public void add() throws CalendarException
  {
    perform(6);
  }


  // logon
  public void bind() throws CalendarException
  {
    perform(1);
  }


  // compare dn attribute
  public void compare() throws CalendarException
  {
    perform(8);
  }


  // delete dn entry
  public void delete() throws CalendarException
  {
    perform(7);
  }


  // modify dn attributes
  public void modify() throws CalendarException
  {
    perform(4);
  }


  // rename dn
  public void rename(String newName) throws CalendarException
  {
    // newSuperior is cleared so a rename never moves the entry, and the old RDN is always deleted.
    newRdn = newName;
    newSuperior = "";
    deleteOldRdn = true;
    perform(5);
  }


  // move dn
  public void moveTo(String newParent) throws CalendarException
  {
    newSuperior = newParent;
    // Keeps the entry's own RDN under the new parent. Example: baseDn "cn=A,ou=B" gives newRdn
    // "cn=A".
    newRdn = firstRdn(baseDn);
    deleteOldRdn = true;
    try
    {
      perform(5);
    }
    finally
    {
      // Cleared even on failure so that a later rename does not carry the new parent.
      newSuperior = "";
    }
  }


  // search dns
  public void search(String filter) throws CalendarException
  {
    // Parentheses are added when missing: "cn=x" becomes "(cn=x)" and "(cn=x)" is kept; null
    // becomes an empty filter.
    if (filter == null)
      this.filter = "";
    else
      this.filter = filter.startsWith("(") && filter.endsWith(")") ? filter : "(" + filter + ")";
    perform(3);
  }


  // logout
  public void unbind() throws CalendarException
  {
    perform(2);
  }


  // extended request
  public void extended(String oid, byte[] value) throws CalendarException
  {
    extendedOid = LdapUtil.toBytes(oid);
    extendedValue = value;
    perform(10);
  }


  // get protocol version
  public int getVersion()
  {
    return protocolVersion;
  }


  // set protocol version
  public void setVersion(int protocolVersion)
  {
    this.protocolVersion = protocolVersion;
  }


  // get or set options
  @Override
  protected String handleOption(OptionAccessor option) throws CalendarException
  {
    if (option.isNamed("IgnoreUnidentifiedPackets"))
    {
      if (option.isGetter())
        return "" + ignoreUnidentified;
      else
        ignoreUnidentified = option.getBoolean();
    }
    else if (option.isNamed("RequestControls"))
    {
      if (option.isGetter())
        return formatControls(requestControls, requestControlValues);
      else
        parseControlSpec(option.getText(), requestControls, requestControlValues);
    }
    else if (option.isNamed("ResponseControls"))
    {
      if (option.isGetter())
        return formatControls(responseControls, responseControlValues);
      else
        parseControlSpec(option.getText(), responseControls, responseControlValues);
    }
    else if (option.isNamed("MaxAttributes"))
    {
      if (option.isGetter())
        return "" + maxAttributes;
      else
        maxAttributes = option.getInt();
    }
    else if (option.isNamed("AuthMechanism") || option.isNamed("AuthScheme"))
    {
      if (option.isGetter())
        return "" + getProtocol();
      else
        setProtocol(option.getInt());
    }
    else if (option.isNamed("FriendlyGUID"))
    {
      if (option.isGetter())
        return "" + isFriendlyGuid();
      else
        setFriendlyGuid(option.getBoolean());
    }
    else if (option.isNamed("FriendlySID"))
    {
      if (option.isGetter())
        return "" + isFriendlySid();
      else
        setFriendlySid(option.getBoolean());
    }
    else if (option.isNamed("ListGroupsFilter"))
    {
      if (option.isGetter())
        return groupFilter;
      else
        groupFilter = option.getString();
    }
    else if (option.isNamed("ListGroupMembersFilter"))
    {
      if (option.isGetter())
        return userFilter;
      else
        userFilter = option.getString();
    }
    else if (option.isNamed("ListComputersFilter"))
    {
      if (option.isGetter())
        return computerFilter;
      else
        computerFilter = option.getString();
    }
    else
      return super.handleOption(option);
    // Setters that are handled here return an empty string.
    return "";
  }


  // set active state and process any buffered input
  @Override
  public void setActive(boolean active)
  {
    super.setActive(active);
    // An empty chunk makes onDataIn process messages that were buffered while inactive.
    if (isActive())
      onDataIn(EMPTY, false);
  }


  // get idle state
  public boolean isIdle()
  {
    return (busyAction == 0);
  }


  // connect, then negotiate starttls when requested
  @Override
  void beginExplicitTls() throws CalendarException
  {
    super.beginExplicitTls();
    // When sslStartMode is 2, StartTLS is sent as an extended request right after connecting. The
    // loop below matters when waitTimeout is 0, because sendRequest then does not block; the
    // response handler moves tlsStage away from 1.
    if (sslStartMode == 2)
    {
      extendedOid = startTlsOid;
      extendedValue = EMPTY;
      tlsStage = 1;
      // Without this, onDataIn returns before reading the StartTLS response.
      setActive(true);
      try
      {
        sendRequest(10);
      }
      catch (CalendarException E)
      {
        // Error 336 gets a StartTLS-specific message; other errors pass through unchanged.
        if (E.getCode() == 336)
          throw new CalendarException(336, "Explicit SSL Failed. Protocol Error.");
        else
          throw E;
      }
      // block until response
      while (tlsStage == 1)
      {
        if (!isConnected())
          throw new CalendarException(336, "Explicit SSL Failed. Protocol Error.");
        doEvents();
      }
      // a refused StartTLS moves tlsStage back to 0 with its error reported
      if (tlsStage == 0)
        throw lastError;
    }
  }


  // clear counters
  @Override
  void resetCounters()
  {
    super.resetCounters();
    transferCount = 0;
  }


  // perform ldap action
  public void perform(int action) throws CalendarException
  {
    // Runs one action at a time. Only the busy check and setup run inside syncLock; the action
    // itself runs outside it, so a second caller arriving mid-action gets exception 334 at once
    // instead of waiting. For any action but bind or unbind on a closed connection, the nested
    // perform(1) re-enters the same monitor and clears busyAction in its own finally before
    // this action claims it.
    // short circuit if checking status
    if (action == 0)
    {
      doEvents();
      return;
    }
    // block until no other action in progress
    synchronized (syncLock)
    {
      // busy or corrupted previous action
      if (busyAction != 0)
        throw new CalendarException(334, "Busy performing current action.");
      // zero counters
      resetCounters();
      if (waitTimeout == 0L)
        updateTimer();
      // ensure connect for all but bind and unbind
      if (!isConnected() && ((action != 1) && (action != 2)))
        perform(1);
      // begin action
      busyAction = action;
    }
    // blank status vars
    matchedDn = "";
    // Status is blanked before sending, so values read after perform belong to this action.
    resultDesc = "";
    resultCode = 0;
    // A new action never starts from an earlier page's cookie.
    pageCookie = EMPTY;
    buildPagingControl();
    try
    {
      // execute action
      switch (action)
      {
        case 1 : // bind
        {
          // Bind needs the client active to read its response; the earlier active state is
          // restored in finally.
          boolean oldActive = isActive();
          try
          {
            // ensure connect
            if (!isConnected())
            {
              beginExplicitTls();
            }
            setActive(true);
            // sasl bind loop
            saslToken = null;
            // The SASL loop repeats while the server answers 14. A simple bind leaves saslToken
            // null and ends after one round. With waitTimeout 0 nothing waits, resultCode is still
            // 0 and the loop also ends after one round.
            do
            {
              buildBindToken();
              sendRequest(action);
            }
            while (isConnected() && (resultCode == 14)); // sasl bind in progress
          }
          finally
          {
            setActive(oldActive);
          }
          break;
        }
        case 2 : // unbind
        {
          // only unbind if connected
          if (isConnected())
          {
            sendRequest(action);
            // No response is awaited for unbind; the connection is marked closed right after
            // sending.
            setConnected(false);
          }
          break;
        }
        case 3 : // search (also paging/sorting)
        case 4 : // modify
        case 5 : // modifyRdn
        case 6 : // add
        case 7 : // delete
        case 8 : // compare
        case 9 : // abandon
        case 10 : // extended
        {
          sendRequest(action);
          break;
        }
        case 11 : // list groups
        {
          // List actions go out as plain searches, but busyAction keeps 11, 12 or 13 so the entry
          // handler raises onGroup, onGroupMember or onComputer.
          filter = groupFilter.startsWith("(") ? groupFilter : "(" + groupFilter + ")";
          sendRequest(3);
          break;
        }
        case 12 : // list group members
        {
          filter = userFilter.startsWith("(") ? userFilter : "(" + userFilter + ")";
          sendRequest(3);
          break;
        }
        case 13 : // list computers
        {
          filter = computerFilter.startsWith("(") ? computerFilter : "(" + computerFilter + ")";
          sendRequest(3);
          break;
        }
        case 14 : // sent as modify
        {
          // Sent as a modify while busyAction stays 14.
          sendRequest(4);
          break;
        }
      }
    }
    finally
    {
      synchronized (syncLock)
      {
        try
        {
          // disconnect if socket error
          if (lastError != null)
          {
            if (lastError.getCode() == 201)
            {
              try
              {
                // disconnect socket
                closeSocket(false, true);
              }
              catch (CalendarException E)
              {
              }
            }
            endAction();
          }
        }
        finally
        {
          // end action
          busyAction = 0;
          if (waitTimeout != 0L)
            updateTimer();
        }
      }
    }
  }


  // create next sasl bind message token
  private void buildBindToken() throws CalendarException
  {
    // The first round starts from an empty token; later rounds feed back the server challenge
    // stored in saslToken.
    String inputToken = LdapUtil.encodeToken(saslToken == null ? EMPTY : saslToken);
    String authorizationId = "u:" + getBaseDn();
    String outputToken = null;
    switch (getProtocol())
    {
      case 1 : // digest
      {
        if (saslToken == null)
        {
          // The client is created only on the first round and reused for every later round of the
          // same bind.
          saslClient = new NtlmClient();
          saslClient.setMode(1);
          saslClient.setInputToken(inputToken);
          outputToken = saslClient.firstResponse(getBaseDn(), getBindPassword(), authorizationId);
        }
        else
        {
          saslClient.setInputToken(inputToken);
          outputToken = saslClient.nextResponse();
        }
        break;
      }
      case 2 : // ntlm
      case 3 : // kerberos
      case 6 :
      {
        // derive service name if necessary
        String serviceName = getServicePrincipal();
        // Example: with no principal set and host "dc1", the service name is "LDAP/dc1". Protocols
        // 3 and 6 both pass "Kerberos".
        if ((serviceName == null) || (serviceName.length() == 0))
          serviceName = "LDAP/" + getHost();
        // compute token
        outputToken = computeAuthToken((getProtocol() == 2 ? "NTLM" : "Kerberos"), getBaseDn(), getBindPassword(), serviceName, inputToken);
        break;
      }
    }
    // A null token is what the bind request encoder treats as sending no credentials.
    if (outputToken != null)
    {
      saslToken = LdapUtil.decodeToken(LdapUtil.toBytes(outputToken));
    }
    else
    {
      saslToken = null;
    }
  }


  // generate request message
  private void sendRequest(int action) throws CalendarException
  {
    // A pending request exists only when waitTimeout is nonzero; without one, encodeAndSend
    // returns right after sending.
    pendingRequest = (waitTimeout != 0L ? new PendingRequest(nextMessageId) : null);
    encodeAndSend(action, pendingRequest);
  }


  // encode request tags, values and controls, then send
  private void encodeAndSend(int action, PendingRequest request) throws CalendarException
  {
    // Layout: message id, protocol op, optional controls tagged 0xA0, all wrapped in one sequence.
    // The id is written and then incremented, so nextMessageId - 1 below is this request's id.
    DebugLog humanDebugMessage = new DebugLog();
    // clear response controls
    responseControls.setSize(0);
    responseControlValues.setSize(0);
    // encode request
    BerBuffer msg = new BerBuffer();
    BerBuffer protocolOp = new BerBuffer();
    BerBuffer dataBuf = new BerBuffer();
    // always message id first
    msg.writeInt(nextMessageId++);
    // then encode ldap operation
    switch (action)
    {
      case 1 : // bind
      {
        appendOperation("bindRequest", nextMessageId - 1, humanDebugMessage);
        appendNamedValue(null, baseDn, humanDebugMessage);
        // Bind request: version, name, then authentication as [0] simple or [3] SASL.
        protocolOp.writeInt(protocolVersion);
        protocolOp.writeOctets(encodeString(baseDn));
        if (getProtocol() == 0) // simple
        {
          appendNamedValue("simple", null, humanDebugMessage);
          // Encoded with encodeString, so the password charset follows the protocol version.
          protocolOp.writeTaggedOctets(encodeString(bindPassword), 0x80);
        }
        else // sasl
        {
          BerBuffer saslParam = new BerBuffer();
          String mechanismType = null;
          switch (getProtocol())
          {
            case 1 :
            {
              mechanismType = "DIGEST-MD5";
              appendNamedValue("sasl DIGEST-MD5", null, humanDebugMessage);
              break;
            }
            case 2 :
            case 3 :
            case 6 :
            {
              mechanismType = "GSS-SPNEGO";
              appendNamedValue("sasl GSS-SPNEGO", null, humanDebugMessage);
              break;
            }
          }
          // mechanismType is always set here, because setProtocol only lets 1, 2, 3 and 6 through
          // besides 0.
          saslParam.writeOctets(encodeString(mechanismType));
          if (saslToken != null)
          {
            saslParam.writeOctets(saslToken);
            appendNamedValue("saslToken", toPrintable(saslToken), humanDebugMessage);
          }
          protocolOp.writeTaggedBytes(saslParam.toByteArray(), 0xA3);
        }
        protocolOp.setTag(0x60);
        break;
      }
      case 2 : // unbind
      {
        appendOperation("unbindRequest", nextMessageId - 1, humanDebugMessage);
        // Unbind is a NULL with its own application tag.
        protocolOp.writeNull(0x42);
        break;
      }
      case 3 : // search
      {
        appendOperation("searchRequest", nextMessageId - 1, humanDebugMessage);
        appendNamedValue(null, baseDn, humanDebugMessage);
        protocolOp.writeOctets(encodeString(baseDn));
        protocolOp.writeEnum(searchScope);
        protocolOp.writeEnum(derefAliases);
        protocolOp.writeInt(sizeLimit);
        protocolOp.writeInt(timeLimit);
        // typesOnly is the inverse of attributeValuesWanted.
        protocolOp.writeBoolean(!attributeValuesWanted);
        protocolOp.append(new FilterEncoder(encodeString(filter), 0).encode());
        appendNamedValue("filter", filter, humanDebugMessage);
        // attr list encoding
        if (pagingInProgress) // retrieving a page
        {
          // Follow-up page: attributes now holds the last entry's values, so the names saved on
          // the first page are sent again.
          appendNamedValue("size", pageSize + "", humanDebugMessage);
          appendNamedValue("pageCookie", toPrintable(pageCookie), humanDebugMessage);
          // same attr list as last page
          for (int i = 0; i < lastAttributeNames.size(); i++)
            dataBuf.writeOctets(encodeString((String) lastAttributeNames.get(i)));
        }
        else // search and maybe first page
        {
          // current attr list
          for (int i = 0; i < getAttrCount(); i++)
            dataBuf.writeOctets(encodeString(getAttr(i).getName()));
          // begin paging search
          if (pageSize > 0)
          {
            // The names are kept here for the follow-up pages.
            appendNamedValue("size", pageSize + "", humanDebugMessage);
            // preserve attr name list for subsequent pages
            lastAttributeNames.clear();
            for (int i = 0; i < getAttrCount(); i++)
              lastAttributeNames.add(getAttr(i).getName());
          }
        }
        dataBuf.endSequence();
        protocolOp.append(dataBuf);
        protocolOp.setTag(0x63);
        break;
      }
      case 4 : // modify
      {
        appendOperation("modifyRequest", nextMessageId - 1, humanDebugMessage);
        appendNamedValue(null, baseDn, humanDebugMessage);
        protocolOp.writeOctets(encodeString(baseDn));
        // Modify passes true so each attribute carries its modification type; add passes false.
        protocolOp.append(encodeAttributes(true));
        protocolOp.setTag(0x66);
        break;
      }
      case 5 : // modifyRDN
      {
        appendOperation("modifyRDNRequest", nextMessageId - 1, humanDebugMessage);
        appendNamedValue(null, baseDn, humanDebugMessage);
        appendNamedValue("newRDN", newRdn, humanDebugMessage);
        protocolOp.writeOctets(encodeString(baseDn));
        protocolOp.writeOctets(encodeString(newRdn));
        protocolOp.writeBoolean(deleteOldRdn);
        if (newSuperior.length() != 0)
        {
          // New parent, sent only when set.
          protocolOp.writeTaggedOctets(encodeString(newSuperior), 0x80);
        }
        protocolOp.setTag(0x6C);
        break;
      }
      case 6 : // add
      {
        appendOperation("addRequest", nextMessageId - 1, humanDebugMessage);
        appendNamedValue(null, baseDn, humanDebugMessage);
        protocolOp.writeOctets(encodeString(baseDn));
        protocolOp.append(encodeAttributes(false));
        protocolOp.setTag(0x68);
        break;
      }
      case 7 : // delete
      {
        appendOperation("delRequest", nextMessageId - 1, humanDebugMessage);
        appendNamedValue(null, baseDn, humanDebugMessage);
        // Delete carries only the DN, as a primitive with the application tag.
        protocolOp.writeTaggedOctets(encodeString(baseDn), 0x4A);
        break;
      }
      case 8 : // compare
      {
        appendOperation("compareDNRequest", nextMessageId - 1, humanDebugMessage);
        appendNamedValue(null, baseDn, humanDebugMessage);
        // Compare uses attribute 0 as the assertion; with no attributes getAttr throws 202.
        dataBuf.writeOctets(encodeString(getAttr(0).getName()));
        dataBuf.writeOctets(getAttr(0).getEncodedValue());
        dataBuf.endSequence();
        protocolOp.writeOctets(encodeString(baseDn));
        protocolOp.append(dataBuf);
        protocolOp.setTag(0x6E);
        break;
      }
      case 9 : // abandon
      {
        appendOperation("abandonRequest", nextMessageId - 1, humanDebugMessage);
        appendNamedValue("abandonMessageId", abandonMessageId + "", humanDebugMessage);
        protocolOp.writeTaggedInt(abandonMessageId, 0x50);
        break;
      }
      case 10 : // extended
      {
        appendOperation("extendedReq", nextMessageId - 1, humanDebugMessage);
        protocolOp.setTag(0x77);
        // The tag is set before the fields; the value is written only when non-empty.
        protocolOp.writeTaggedOctets(extendedOid, 0x80);
        if ((extendedValue != null) && (extendedValue.length > 0))
          protocolOp.writeTaggedOctets(extendedValue, 0x81);
        break;
      }
    }
    // append request protocol op to main message
    msg.append(protocolOp);
    // build request controls
    BerBuffer controls = null;
    // paging and sorting
    if (action == 3)
    {
      // Sort and paging controls go only on searches; a tag of 0 means that control was never
      // built.
      if ((pagingControl.getTag() != 0) || (sortControl.getTag() != 0))
      {
        controls = new BerBuffer();
        controls.append(pagingControl);
        controls.append(sortControl);
      }
    }
    // any client-specified controls (see RequestControls option)
    if (requestControls.size() > 0)
    {
      if (controls == null)
        controls = new BerBuffer();
      for (int i = 0; i < requestControls.size(); i++)
      {
        // create control sequence
        BerBuffer control = new BerBuffer();
        // object id
        control.writeOctets((byte[]) requestControls.elementAt(i));
        // criticality
        control.writeBoolean(false);
        // optional value
        byte[] controlValue = (byte[]) requestControlValues.elementAt(i);
        // Criticality is always false; the value is left out when empty.
        if (controlValue.length > 0)
          control.writeOctets(controlValue);
        // add control sequence to main list
        control.endSequence();
        controls.append(control);
      }
    }
    // append controls if any
    if (controls != null)
    {
      // add controls to request
      controls.setTag(0xA0);
      msg.append(controls);
    }
    // send request message
    msg.endSequence();
    byte[] requestBytes = msg.toByteArray();
    send(requestBytes);
    // notify outgoing message event
    forwardMessage(0, humanDebugMessage.toText(), hexDump(requestBytes));
    // block until response (except for unbind and abandon, which have none)
    if ((action == 2) || (action == 9) || (request == null))
    {
      return;
    }
    else
    {
      // Events are pumped until the response handler marks the request done. A lost connection
      // throws 336 instead of waiting for ever.
      while (!request.done)
      {
        if (!isConnected())
          throw new CalendarException(336, "Protocol error.");
        doEvents();
      }
    }
  }


  // generate hex display from bytes
  private String hexDump(byte[] data)
  {
    StringBuffer result = new StringBuffer();
    StringBuffer charOnly = new StringBuffer();
    int dataSize = data.length;
    // Rounded up to whole lines of 16. Example: 20 bytes gives 32 slots, two lines, the second
    // with 4 bytes and 12 blanks.
    int loopSize = (dataSize % 16 == 0 ? dataSize : dataSize + (16 - (dataSize % 16)));
    char charData = 'X';
    // the inner loop advances the byte index, one line of 16 bytes per pass
    for (int i = 0; i < loopSize; )
    {
      if (i > 0)
        result.append("\r\n");
      result.append(LdapUtil.toHex(i, 4, true));
      result.append("  ");
      charOnly.setLength(0);
      for (int j = 0; j < 16; j++)
      {
        if (i < dataSize)
        {
          result.append(LdapUtil.toHex(data[i], 1, true));
          // Bytes are signed, so values 0x80 and above fall outside the range and show as '.'.
          charData = (((data[i] >= 0x20) && (data[i] <= 0x7E)) ? (char) data[i] : '.');
        }
        else
        {
          result.append("  ");
          charData = ' ';
        }
        result.append(' ');
        charOnly.append(charData);
        i++;
      }
      result.append("  ").append(charOnly.toString());
    }
    return result.toString();
  }


  // [debug] get name for result code
  private String resultCodeName(int code)
  {
    switch (code)
    {
      case 0 :
      {
        return "success(" + code + ")";
      }
      case 1 :
      {
        return "operationsError(" + code + ")";
      }
      case 2 :
      {
        return "protocolError(" + code + ")";
      }
      case 3 :
      {
        return "timeLimitExceeded(" + code + ")";
      }
      case 4 :
      {
        return "sizeLimitExceeded(" + code + ")";
      }
      case 5 :
      {
        return "compareFalse(" + code + ")";
      }
      case 6 :
      {
        return "compareTrue(" + code + ")";
      }
      case 7 :
      {
        return "authMethodNotSupported(" + code + ")";
      }
      case 8 :
      {
        return "strongerAuthRequired(" + code + ")";
      }
      case 10 :
      {
        return "referral(" + code + ")";
      }
      case 11 :
      {
        return "adminLimitExceeded(" + code + ")";
      }
      case 12 :
      {
        return "unavailableCriticalExtension(" + code + ")";
      }
      case 13 :
      {
        return "confidentialityRequired(" + code + ")";
      }
      case 14 :
      {
        return "saslBindInProgress(" + code + ")";
      }
      case 16 :
      {
        return "noSuchAttribute(" + code + ")";
      }
      case 17 :
      {
        return "undefinedAttributeType(" + code + ")";
      }
      case 18 :
      {
        return "inappropriateMatching(" + code + ")";
      }
      case 19 :
      {
        return "constraintViolation(" + code + ")";
      }
      case 20 :
      {
        return "attributeOrValueExists(" + code + ")";
      }
      case 21 :
      {
        return "invalidAttributeSyntax(" + code + ")";
      }
      case 32 :
      {
        return "noSuchObject(" + code + ")";
      }
      case 33 :
      {
        return "aliasProblem(" + code + ")";
      }
      case 34 :
      {
        return "invalidDNSyntax(" + code + ")";
      }
      case 36 :
      {
        return "aliasDereferencingProblem(" + code + ")";
      }
      case 48 :
      {
        return "inappropriateAuthentication(" + code + ")";
      }
      case 49 :
      {
        return "invalidCredentials(" + code + ")";
      }
      case 50 :
      {
        return "insufficientAccessRights(" + code + ")";
      }
      case 51 :
      {
        return "busy(" + code + ")";
      }
      case 52 :
      {
        return "unavailable(" + code + ")";
      }
      case 53 :
      {
        return "unwillingToPerform(" + code + ")";
      }
      case 54 :
      {
        return "loopDetect(" + code + ")";
      }
      case 64 :
      {
        return "namingViolation(" + code + ")";
      }
      case 65 :
      {
        return "objectClassViolation(" + code + ")";
      }
      case 66 :
      {
        return "notAllowedOnNonLeaf(" + code + ")";
      }
      case 67 :
      {
        return "notAllowedOnRDN(" + code + ")";
      }
      case 68 :
      {
        return "entryAlreadyExists(" + code + ")";
      }
      case 69 :
      {
        return "objectClassModsProhibited(" + code + ")";
      }
      case 71 :
      {
        return "affectsMultipleDSAs(" + code + ")";
      }
      case 80 :
      {
        return "other(" + code + ")";
      }
      default :
      {
        return "unknown(" + code + ")";
      }
    }
  }


  // [debug] get printable form of binary data
  private String toPrintable(byte[] data)
  {
    // Converts binary data to text for the debug log only.
    SaslCodec codec = new SaslCodec(null, new Object());
    codec.setDecodedData(data);
    codec.setFormat(8);
    codec.encode();
    return LdapUtil.toText(codec.getEncodedData());
  }


  // add operation data to event
  private void appendOperation(String name, int messageId, DebugLog target)
  {
    target.add(name + "(" + messageId + ")");
  }


  // add named value to event
  private void appendNamedValue(String name, String value, DebugLog target)
  {
    // Neither part adds nothing; a value alone is quoted; a name alone is added as is; both give
    // name="value".
    if (LdapUtil.isEmpty(name) && LdapUtil.isEmpty(value))
    {
      return;
    }
    else if (LdapUtil.isEmpty(name) && !LdapUtil.isEmpty(value))
    {
      target.add(" \"" + value + "\"");
      return;
    }
    else if (!LdapUtil.isEmpty(name) && LdapUtil.isEmpty(value))
    {
      target.add(" " + name);
      return;
    }
    else
    {
      target.add(" " + name + "=\"" + value + "\"");
      return;
    }
  }


  // for add/modify, encode the attribute list; an attribute with a name starts
  // a new entry, the following unnamed attributes add further values to it
  private BerBuffer encodeAttributes(boolean withModificationType) throws CalendarException
  {
    BerBuffer attrList = new BerBuffer();
    BerBuffer singleAttr = null;
    BerBuffer attrValues = null;
    int modificationType = -1;
    // The loop runs one past the last attribute so the final open entry is flushed into attrList.
    for (int i = 0; i <= getAttrCount(); i++)
    {
      // check for attribute name change
      if (((i == getAttrCount()) || (getAttr(i).getName().length() > 0)))
      {
        // after first attribute, always save value sequence to attribute sequence
        if (attrValues != null)
        {
          // close sequence for attribute value set
          attrValues.endSet();
          // add value list to current attribute
          singleAttr.append(attrValues);
          // end attribute sequence
          singleAttr.endSequence();
          // with a modification type, wrap the attribute together with it
          if (modificationType != -1)
          {
            // create wrapper sequence
            BerBuffer mod = new BerBuffer();
            // The modification type is written as an ENUMERATED before the attribute.
            mod.writeTaggedInt(modificationType, 0x0a);
            mod.append(singleAttr);
            // close wrapper sequence
            mod.endSequence();
            // add mod to attribute list
            attrList.append(mod);
          }
          else
            attrList.append(singleAttr);
        }
        // create new attribute sequence
        singleAttr = new BerBuffer();
        // create new attribute value sequence
        attrValues = new BerBuffer();
        // add attribute type (if not at the end)
        if (i < getAttrCount())
        {
          singleAttr.writeOctets(encodeString(getAttr(i).getName()));
          // set integer modification type
          modificationType = (withModificationType ? getAttr(i).getOperation() : -1);
        }
      }
      // if not at the end
      if (i < getAttrCount())
      {
        // add attribute value; an empty value is left out for
        // modify when the modification type is 1
        byte[] attributeValue = getAttr(i).getEncodedValue();
        // An empty value is dropped only while busyAction is 4 and the modification type is 1.
        // Action 14 is also sent as a modify, but busyAction stays 14 there, so empty values are
        // kept.
        if ((busyAction != 4) || (modificationType != 1) || ((attributeValue != null) && (attributeValue.length > 0)))
        {
          attrValues.writeOctets(attributeValue);
        }
      }
    }
    // end attribute list sequence
    attrList.endSequence();
    return attrList;
  }


  // gets the first rdn from the dn
  private String firstRdn(String dn) throws CalendarException
  {
    // Copies everything up to the first comma after the first '=' that is not inside double
    // quotes. Example: cn="Smith, J",ou=x gives cn="Smith, J"; an empty DN gives "".
    String result = "";
    boolean inName = true;
    boolean inQuote = false;
    for (int i = 0; i < dn.length(); i++)
    {
      char c = dn.charAt(i);
      if (inName)
      {
        if (c == '=')
          inName = false;
        result = result + c;
      }
      else if (inQuote)
      {
        if (c == '"')
          inQuote = false;
        result = result + c;
      }
      else
      {
        if (c == '"')
        {
          inQuote = true;
          result = result + c;
        }
        else if (c == ',')
        {
          break;
        }
        else
        {
          result = result + c;
        }
      }
    }
    return result;
  }


  // decode attributes returned from ldap
  private void parseAttributes(BerBuffer data) throws CalendarException
  {
    // Each entry replaces the attributes vector. The first value is stored under the attribute
    // name and further values under an empty name, which matches the layout encodeAttributes
    // reads.
    BerBuffer attribute = null;
    BerBuffer values = null;
    int attributeIndex = 0;
    int valueIndex = 0;
    // clear attribute storage
    attributes = new Vector<Object>();
    // iterate attributes
    while ((attribute = data.findElement(attributeIndex, 0x1BF)) != null)
    {
      // get enclosed sequence that contains attribute values
      values = attribute.getElement(1);
      // get first value
      byte[] attributeValue = EMPTY;
      // An attribute without values gets an empty first value.
      try
      {
        attributeValue = values.readOctets(0);
      }
      catch (CalendarException E)
      {
      }
      // add attribute entry name
      if ((maxAttributes == -1) || (attributes.size() < maxAttributes))
        attributes.add(new LdapAttribute(this, decodeString(attribute.readOctets(0)), attributeValue, 0));
      // iterate further attribute values
      valueIndex = 1;
      while ((attributeValue = values.findOctets(valueIndex++, 0x1BF)) != null)
      {
        // maxAttributes caps the total of stored items, extra values included. Once it is reached
        // the remaining names and values are read but not stored; -1 means no cap.
        if ((maxAttributes == -1) || (attributes.size() < maxAttributes))
          attributes.add(new LdapAttribute(this, "", attributeValue, 0));
      }
      // move to next attribute
      attributeIndex++;
    }
  }


  // publics
  // return numbered attribute
  public LdapAttribute getAttr(int index) throws CalendarException
  {
    checkAttrIndex(index);
    return (LdapAttribute) attributes.elementAt(index);
  }


  // validate attribute index
  void checkAttrIndex(int index) throws CalendarException
  {
    if ((index < 0) || (index >= attributes.size()))
      throw new CalendarException(202, "Invalid LDAPAttributeIndex.");
  }


  // get loaded attributes
  public Vector getAttributes()
  {
    // Returns the internal vector itself; it is replaced on every entry.
    return attributes;
  }


  // get attribute count
  public int getAttrCount()
  {
    return attributes.size();
  }


  // get collected referrals
  public Vector getResults()
  {
    return results;
  }


  // get base dn
  public String getBaseDn()
  {
    return baseDn;
  }


  // set base dn
  public void setBaseDn(String value)
  {
    this.baseDn = (value != null ? value : "");
  }


  // get delete old rdn flag
  public boolean isDeleteOldRdn()
  {
    return deleteOldRdn;
  }


  // set delete old rdn flag
  public void setDeleteOldRdn(boolean value)
  {
    this.deleteOldRdn = value;
  }


  // get next message id
  public int getMessageId()
  {
    return nextMessageId;
  }


  // set next message id
  public void setMessageId(int messageId)
  {
    // The next request uses this id, and ids go up by one per request.
    this.nextMessageId = messageId;
  }


  // get password
  public String getBindPassword()
  {
    return bindPassword;
  }


  // set password
  public void setBindPassword(String value)
  {
    this.bindPassword = (value != null ? value : "");
  }


  // only mechanisms 0 to 3 and 6 are accepted, anything else falls back to 0
  @Override
  public void setProtocol(int value)
  {
    // Example: 4 or 5 falls back to 0, simple bind.
    if ((value == 6) || ((value >= 0) && (value < 4)))
    {
      super.setProtocol(value);
    }
    else
    {
      super.setProtocol(0);
    }
  }


  // get character set for current version
  @Override
  public String getCharset()
  {
    // Version 3 uses UTF8; lower versions use the text codec's charset, matching encodeString and
    // decodeString.
    if (protocolVersion >= 3)
      return "UTF8";
    else
      return textCodec.charsetName();
  }


  // get result code
  public int getResultCode()
  {
    return resultCode;
  }


  // get result description
  public String getResultDesc()
  {
    return resultDesc;
  }


  // get matched dn
  public String getMatchedDn()
  {
    return matchedDn;
  }


  // get search scope
  public int getScope()
  {
    return searchScope;
  }


  // set search scope
  public void setScope(int searchScope)
  {
    this.searchScope = searchScope;
  }


  // get attribute values wanted flag
  public boolean isAttributeValuesWanted()
  {
    return attributeValuesWanted;
  }


  // set attribute values wanted flag
  public void setAttributeValuesWanted(boolean attributeValuesWanted)
  {
    this.attributeValuesWanted = attributeValuesWanted;
  }


  // get alias dereferencing
  public int getDerefAliases()
  {
    return derefAliases;
  }


  // set alias dereferencing
  public void setDerefAliases(int derefAliases)
  {
    this.derefAliases = derefAliases;
  }


  // get sizelimit
  public int getSizeLimit()
  {
    return sizeLimit;
  }


  // set sizelimit
  public void setSizeLimit(int sizeLimit)
  {
    this.sizeLimit = sizeLimit;
  }


  // get timelimit
  public int getTimeLimit()
  {
    return timeLimit;
  }


  // set timelimit
  public void setTimeLimit(int timeLimit)
  {
    this.timeLimit = timeLimit;
  }


  // get principal
  public String getPrincipal()
  {
    return getServicePrincipal();
  }


  // set principal
  public void setPrincipal(String value) throws CalendarException
  {
    setServicePrincipal(value);
  }


  // get timeout
  public int getTimeout()
  {
    return getTimeoutValue();
  }


  // set timeout
  public void setTimeout(int value) throws CalendarException
  {
    setTimeoutValue(value);
  }


  // parse control spec: whitespace separated oid and value pairs
  public void parseControlSpec(String controlList, Vector oidPool, Vector valuePool) throws CalendarException
  {
    // Whitespace-separated OID and value pairs replace the vectors' contents. A trailing OID
    // without a value gets an empty value. Example: "1.2.3 AAAA 4.5.6" gives two controls, the
    // second empty.
    StringTokenizer controlTokens = new StringTokenizer(controlList);
    // binary->string transcoder
    SaslCodec binaryConverter = new SaslCodec(null, syncLock);
    binaryConverter.setFormat(8);
    // reset vectors
    oidPool.setSize(0);
    valuePool.setSize(0);
    // parse control list
    while (controlTokens.hasMoreTokens())
    {
      // control oid
      String currentOid = controlTokens.nextToken();
      // default is no data
      byte[] controlValue = EMPTY;
      // see if following value
      if (controlTokens.hasMoreTokens())
      {
        // value field
        String valueToken = controlTokens.nextToken();
        // save decoded control value as binary
        binaryConverter.setEncodedData(LdapUtil.toBytes(valueToken));
        // The value token is decoded to binary before it is stored.
        binaryConverter.convert(1);
        controlValue = binaryConverter.getDecodedData();
      }
      // save control oid
      oidPool.addElement(LdapUtil.toBytes(currentOid));
      // save control value
      valuePool.addElement(controlValue);
    }
  }


  // format control list as string
  public String formatControls(Vector oidPool, Vector valuePool) throws CalendarException
  {
    // Output is "oid value" pairs separated by spaces, with "-" for an empty value.
    StringBuffer result = new StringBuffer();
    // binary->string transcoder
    SaslCodec binaryConverter = new SaslCodec(null, syncLock);
    binaryConverter.setFormat(8);
    for (int i = 0; i < oidPool.size(); i++)
    {
      if (i > 0)
        result.append(' ');
      // value -> encoded
      binaryConverter.setDecodedData((byte[]) valuePool.elementAt(i));
      binaryConverter.convert(2);
      // oid -> string
      result.append(LdapUtil.toText((byte[]) oidPool.elementAt(i)));
      result.append(' ');
      // encoded value -> string
      byte[] controlValue = binaryConverter.getEncodedData();
      result.append((controlValue.length > 0) ? LdapUtil.toText(controlValue) : "-");
    }
    return result.toString();
  }


  // get sort keys
  public String getSortKeysText()
  {
    return sortKeysText;
  }


  // set sort keys
  public void setSortKeys(String keyList) throws CalendarException
  {
    // Always rebuilt; an empty list leaves the tag at 0 so no sort control is sent.
    sortControl = new BerBuffer();
    // normalize spaces
    sortKeysText = LdapUtil.normalizeSpaces(keyList);
    // zero length
    if (sortKeysText.length() == 0)
    {
      return;
    }
    // parse delimited key
    StringTokenizer nameList = new StringTokenizer(LdapUtil.normalizeSpaces(sortKeysText));
    BerBuffer keyValues = new BerBuffer();
    while (nameList.hasMoreTokens())
    {
      int matchDelimiter = -1;
      String matchOid = null;
      String keyName = nameList.nextToken();
      // check for reversed sort
      boolean reversedOrder = keyName.startsWith("-");
      if (reversedOrder)
        keyName = keyName.substring(1);
      // check for matching rule
      matchDelimiter = keyName.indexOf("/");
      if (matchDelimiter != -1)
      {
        matchOid = keyName.substring(matchDelimiter + 1);
        keyName = keyName.substring(0, matchDelimiter);
      }
      // create and write key
      BerBuffer singleKey = new BerBuffer();
      // Key names go through textCodec, not encodeString, so the version does not change their
      // charset.
      singleKey.writeOctets(textCodec.encode(keyName));
      if (matchOid != null)
      {
        // set optional parameters
        singleKey.writeTaggedOctets(textCodec.encode(matchOid), 0x80);
      }
      // set reverse order flag
      singleKey.writeTaggedBoolean(reversedOrder, 0x81);
      singleKey.endSequence();
      // append key to buffer
      keyValues.append(singleKey);
    }
    // write sequence of keys
    keyValues.endSequence();
    // prepare control
    sortControl.writeOctets(sortRequestOid);
    // The sort control is sent non-critical.
    sortControl.writeBoolean(false);
    sortControl.writeOctets(keyValues.toByteArray());
    sortControl.endSequence();
  }


  // build paging data
  void buildPagingControl() throws CalendarException
  {
    // rebuild control
    pagingControl = new BerBuffer();
    // bail if no paging
    if (pageSize == 0)
      return;
    // prepare control
    BerBuffer pagingSettings = new BerBuffer();
    // With pageSize 0 the control keeps tag 0 and is not sent. Otherwise the latest cookie is
    // embedded, so this is rebuilt before every page.
    pagingSettings.writeInt(pageSize);
    // update cookie
    pagingSettings.writeOctets(pageCookie);
    // put it together
    pagingSettings.endSequence();
    pagingControl.writeOctets(pagedResultsOid);
    pagingControl.writeBoolean(false);
    // set paging parameters
    pagingControl.writeOctets(pagingSettings.toByteArray());
    pagingControl.endSequence();
  }


  // get paging size
  public int getPageSize()
  {
    return pageSize;
  }


  // set page size
  public void setPageSize(int value) throws CalendarException
  {
    // A new size always starts from the first page.
    pageSize = value;
    pageCookie = EMPTY;
    buildPagingControl();
  }


  // get label string
  static String resultCodeLabel(int resultCode)
  {
    // Used as the result description when the server sends none; unlisted codes give "".
    switch (resultCode)
    {
      case 0 :
      {
        return "[ok]";
      }
      case 1 :
      {
        return "[operations error]";
      }
      case 2 :
      {
        return "[protocol error]";
      }
      case 3 :
      {
        return "[time limit exceeded]";
      }
      case 4 :
      {
        return "[size limit exceeded]";
      }
      case 5 :
      {
        return "[false]";
      }
      case 6 :
      {
        return "[true]";
      }
      case 7 :
      {
        return "[auth method not supported]";
      }
      case 8 :
      {
        return "[strong auth required]";
      }
      case 16 :
      {
        return "[no such attribute]";
      }
      case 17 :
      {
        return "[undefined attribute type]";
      }
      case 18 :
      {
        return "[inappropriate matching]";
      }
      case 19 :
      {
        return "[constraint violation]";
      }
      case 20 :
      {
        return "[attribute or value exists]";
      }
      case 21 :
      {
        return "[invalid attribute syntax]";
      }
      case 32 :
      {
        return "[no such object]";
      }
      case 33 :
      {
        return "[alias problem]";
      }
      case 34 :
      {
        return "[invalid dn syntax]";
      }
      case 35 :
      {
        return "[is leaf]";
      }
      case 36 :
      {
        return "[alias dereferencing problem]";
      }
      case 48 :
      {
        return "[inappropriate authentication]";
      }
      case 49 :
      {
        return "[invalid credentials]";
      }
      case 50 :
      {
        return "[insufficient access rights]";
      }
      case 51 :
      {
        return "[busy]";
      }
      case 52 :
      {
        return "[unavailable]";
      }
      case 53 :
      {
        return "[unwilling to perform]";
      }
      case 54 :
      {
        return "[loop detect]";
      }
      case 64 :
      {
        return "[naming violation]";
      }
      case 65 :
      {
        return "[object class violation]";
      }
      case 66 :
      {
        return "[not allowed on non leaf]";
      }
      case 67 :
      {
        return "[not allowed on rdn]";
      }
      case 68 :
      {
        return "[entry already exists]";
      }
      case 69 :
      {
        return "[object class mods prohibited]";
      }
      case 80 :
      {
        return "[other]";
      }
      default :
      {
        return "";
      }
    }
  }


  // get response controls
  void processControls(BerBuffer control)
  {
    byte[] controlOid, controlValue;
    BerBuffer controlList = control, controlFields = null;
    int tagIndex = 0;
    int valueIndex;
    while (true)
    {
      // read control list
      try
      {
        // control buffer object for this one control
        control = controlList.getElement(tagIndex);
        // get control oid
        controlOid = control.readOctets(0);
        valueIndex = 1;
        // get control fields
        try
        {
          // get first object
          controlFields = control.getElement(valueIndex);
        }
        catch (CalendarException E)
        {
        }
        // skip criticality
        if ((controlFields != null) && (controlFields.getTag() == 1))
        {
          try
          {
            valueIndex++;
            controlFields = control.getElement(valueIndex);
          }
          catch (CalendarException E)
          {
          }
        }
        // Criticality, universal tag 1, is skipped when present, so the value is whichever element
        // follows the OID and the optional BOOLEAN.
        controlValue = (controlFields != null ? control.readOctets(valueIndex) : EMPTY);
      }
      catch (CalendarException E)
      {
        break;
      }
      try
      {
        if (ByteUtil.bytesEqual(controlOid, pagedResultsOid))
        {
          // get cookie
          controlFields.expand();
          // expand opens the paged-results value; element 0 is the size and element 1 the cookie.
          pageCookie = controlFields.readOctets(1);
          // The cookie is always taken over. The control is only listed in responseControls when
          // no paging control was built, because then the caller asked for it through
          // RequestControls.
          if (pagingControl.getTag() == 0)
          {
            responseControls.addElement(controlOid);
            responseControlValues.addElement(controlValue);
          }
        }
        else
        {
          responseControls.addElement(controlOid);
          responseControlValues.addElement(controlValue);
        }
      }
      catch (CalendarException E)
      {
        // ignore, unimportant
      }
      tagIndex++;
    }
  }


  // collect and forward referrals
  private void storeReferrals(int messageType, BerBuffer payload, int messageId)
  {
    // Values are read until a read fails, which ends the loop. Referral events are only raised for
    // continuation responses (0x73); result referrals are only stored.
    int index = 0;
    try
    {
      // clear storage
      results.clear();
      // get entries
      while (true)
      {
        String referralUrl = decodeString(payload.readOctets(index));
        // add entry to result list
        results.add(new SearchEntry(referralUrl));
        // notify and fold into collected entries if requested
        if (messageType == 0x73)
        {
          forwardReferral(messageId, referralUrl);
          // also forward as entry
          if (collectReferrals)
            forwardEntry(messageId, referralUrl);
        }
        index++;
      }
    }
    catch (CalendarException E)
    {
    }
  }


  // decode naming string from LDAP 3 UTF-8 or version 2 string
  private String decodeString(byte[] utfdata)
  {
    // Version 3 uses UTF-8; lower versions use the local charset.
    if (protocolVersion >= 3)
      return LdapUtil.bytesToString(utfdata);
    else
      return LdapUtil.decodeLocal(utfdata);
  }


  // encode naming string to byte array (UTF-8 for version 3)
  private byte[] encodeString(String jstr)
  {
    if (protocolVersion >= 3)
      return LdapUtil.stringToBytes(jstr);
    else
      return LdapUtil.encodeLocal(jstr);
  }


  // get friendly GUID flag
  public boolean isFriendlyGuid()
  {
    return friendlyGuid;
  }


  // set friendly GUID flag
  public void setFriendlyGuid(boolean value)
  {
    friendlyGuid = value;
  }


  // get friendly SID flag
  public boolean isFriendlySid()
  {
    return friendlySid;
  }


  // set friendly SID flag
  public void setFriendlySid(boolean value)
  {
    friendlySid = value;
  }


  // process incoming response messages
  @Override
  public void onDataIn(byte[] data, boolean endOfPacket)
  {
    int messageFieldNumber = 0;
    int messageId = 0;
    // human debug message for individual response
    DebugLog humanDebugMessage;
    // more incoming data ready
    inputBuffer.appendData(data);
    // A return while inactive, or on an unrelated message when ignoreUnidentified is set, leaves
    // the remaining messages in inputBuffer; setActive(true) processes them later. Such returns
    // also skip compact.
    try
    {
      // process messages in queue
      while (inputBuffer.hasMessage())
      {
        // bail if not active
        if (!isActive())
          return;
        // human debug line vector
        humanDebugMessage = new DebugLog();
        // get raw message data
        BerBuffer rawMessage = inputBuffer.nextMessage();
        // get message number field
        messageId = rawMessage.readInt(messageFieldNumber);
        // bail if not the response to the pending request
        if ((ignoreUnidentified) && (pendingRequest != null) && ((pendingRequest.messageId != messageId) || (pendingRequest.done)))
          return;
        // get protocol op object
        BerBuffer protocolOp = rawMessage.getElement(1);
        // get code field from protocol op
        int opCode = protocolOp.getTag();
        // dump protocol op name
        switch (opCode)
        {
          case 0x73 : // search result continuation
          {
            appendOperation("searchResRef", messageId, humanDebugMessage);
            break;
          }
          case 0x64 : // search result entry
          {
            appendOperation("searchResEntry", messageId, humanDebugMessage);
            break;
          }
          case 0x65 : // search result done
          {
            appendOperation("searchResDone", messageId, humanDebugMessage);
            break;
          }
          case 0x61 : // bind response
          {
            appendOperation("bindResponse", messageId, humanDebugMessage);
            break;
          }
          case 0x67 : // modify response
          {
            appendOperation("modifyResponse", messageId, humanDebugMessage);
            break;
          }
          case 0x69 : // add response
          {
            appendOperation("addResponse", messageId, humanDebugMessage);
            break;
          }
          case 0x6B : // delete response
          {
            appendOperation("delResponse", messageId, humanDebugMessage);
            break;
          }
          case 0x6D : // modify RDN response
          {
            appendOperation("modifyRDNResponse", messageId, humanDebugMessage);
            break;
          }
          case 0x6F : // compare DN response
          {
            appendOperation("compareDNResponse", messageId, humanDebugMessage);
            break;
          }
          case 0x78 : // extended response
          {
            appendOperation("extendedResp", messageId, humanDebugMessage);
            break;
          }
        }
        // operate on content within protocol op by operation type
        switch (opCode)
        {
          case 0x61 : // bind response
          case 0x65 : // search result done
          case 0x67 : // modify response
          case 0x69 : // add response
          case 0x6B : // delete response
          case 0x6D : // modify RDN response
          case 0x6F : // compare DN response
          {
            // get result parameters
            resultCode = protocolOp.readInt(0);
            appendNamedValue(resultCodeName(resultCode), null, humanDebugMessage);
            matchedDn = decodeString(protocolOp.readOctets(1));
            appendNamedValue(null, matchedDn, humanDebugMessage);
            resultDesc = decodeString(protocolOp.readOctets(2));
            if (resultDesc.length() == 0)
              resultDesc = resultCodeLabel(resultCode);
            else
              appendNamedValue("desc", resultDesc, humanDebugMessage);
            // get server credentials for sasl bind
            if (resultCode == 14) // sasl in progress
            {
              // SASL round in progress: the server challenge is kept for buildBindToken. No result
              // event is raised and referrals are not read for this response.
              saslToken = protocolOp.readOctets(3);
              appendNamedValue("saslToken", toPrintable(saslToken), humanDebugMessage);
              // release waiting request
              if (pendingRequest != null)
                pendingRequest.done = true;
              // The bind loop in perform sends the next round when it sees resultCode 14.
              break;
            }
            // collect referrals returned with the result
            try
            {
              // Referrals are optional in a result; a missing element is ignored.
              storeReferrals(0x65, protocolOp.getElement(3), messageId);
            }
            catch (Exception E)
            {
            }
            // search done is finished below, after the controls
            if (opCode != 0x65)
            {
              // notify result event
              forwardResult(messageId, matchedDn, resultCode, resultDesc);
              // remove any collected referrals
              results = new Vector<Object>();
              // release waiting request
              if (pendingRequest != null)
                pendingRequest.done = true;
            }
            break;
          }
          case 0x78 : // extended response
          {
            // get result parameters
            resultCode = protocolOp.readInt(0);
            // decode result code in cleartext
            appendNamedValue(resultCodeName(resultCode), null, humanDebugMessage);
            matchedDn = decodeString(protocolOp.readOctets(1));
            appendNamedValue(null, matchedDn, humanDebugMessage);
            resultDesc = decodeString(protocolOp.readOctets(2));
            if (resultDesc.length() == 0)
              resultDesc = resultCodeLabel(resultCode);
            else
              appendNamedValue("desc", resultDesc, humanDebugMessage);
            // the optional [10] responseName and [11] responseValue, after any referral
            extendedOid = extendedValue = EMPTY;
            BerBuffer field;
            for (int i = 3; (field = protocolOp.findElement(i, 0x1BF)) != null; i++)
            {
              if (field.getTag() == 0x8A)
                extendedOid = field.content();
              else if (field.getTag() == 0x8B)
                extendedValue = field.content();
            }
            // starttls response
            if (tlsStage == 1)
            {
              // A StartTLS response may omit the OID, so an empty OID is accepted like the
              // StartTLS OID.
              if ((extendedOid.length == 0) || (ByteUtil.bytesEqual(extendedOid, startTlsOid)))
              {
                if (resultCode == 0)
                {
                  // switch to secure socket connection
                  startSecureSocket();
                  // flipflop state
                  tlsStage = 2;
                }
                else
                {
                  String errorDesc = "Cannot establish secure connection. Server error code [" + resultCode + "]";
                  reportError(new CalendarException(336, errorDesc));
                  tlsStage = 0;
                }
              }
              else
              {
                reportError(new CalendarException(336, "Protocol error."));
                tlsStage = 0;
              }
              // blank cached response data
              extendedOid = extendedValue = EMPTY;
            }
            // process responses to other extended messages
            else
            {
              // notify identified oid and data
              forwardExtended(messageId, matchedDn, resultCode, resultDesc, textCodec.decode(extendedOid), extendedValue);
            }
            // release waiting request
            if (pendingRequest != null)
              pendingRequest.done = true;
            break;
          }
          case 0x64 : // search result entry
          {
            // set name
            matchedDn = decodeString(protocolOp.readOctets(0));
            appendNamedValue(null, matchedDn, humanDebugMessage);
            // get attributes
            parseAttributes(protocolOp.getElement(1));
            // busyAction tells the list actions apart from a plain search; each returned entry
            // fires one hook with attributes looked up by name.
            if (busyAction == 11) // list groups
            {
              onGroup(getAttribute("name"), getAttribute("description"), getAttribute("distinguishedName"));
            }
            else if (busyAction == 12) // list group members
            {
              onGroupMember(getAttribute("name"), getAttribute("description"), getAttribute("lastLogon"), getAttribute("memberOf"), getAttribute("distinguishedName"));
            }
            else if (busyAction == 13) // list computers
            {
              onComputer(getAttribute("name"), getAttribute("operatingSystem"), getAttribute("lastLogon"), (getAttribute("logonCount").length() == 0 ? 0 : Integer.parseInt(getAttribute("logonCount"))), getAttribute("distinguishedName"));
            }
            else
            {
              // notify found dn
              if (!suppressEntryEvents)
                forwardEntry(messageId, matchedDn);
            }
            break;
          }
          case 0x73 : // search result continuation
          {
            // notify referral events and/or fold in collected referrals
            storeReferrals(0x73, protocolOp, messageId);
            break;
          }
          default :
          {
            // invalid response state
            resultCode = 336;
            // An unknown op code is reported as error 336, and the loop still goes on to log the
            // message.
            resultDesc = "unknown response type: " + protocolOp.getTag() + ".";
            appendNamedValue(resultDesc, null, humanDebugMessage);
            reportError(new CalendarException(336, "LDAP protocol error. " + resultDesc));
            handleError(lastError);
            break;
          }
        }
        // pull out controls and look for cookie
        switch (opCode)
        {
          case 0x61 : // bind response
          case 0x69 : // add response
          case 0x6B : // delete response
          case 0x6D : // modify RDN response
          case 0x6F : // compare DN response
          case 0x67 : // modify response
          {
            try
            {
              processControls(rawMessage.getElement(2));
            }
            catch (CalendarException E)
            {
            }
            break;
          }
          case 0x65 : // search result done
          {
            // get response controls
            pageCookie = EMPTY;
            try
            {
              processControls(rawMessage.getElement(2));
            }
            catch (CalendarException E)
            {
            }
            // continue with the next page if a cookie was returned
            if (pageCookie.length > 0)
            {
              appendNamedValue("pageCookie", toPrintable(pageCookie), humanDebugMessage);
              // notify result event, the listener may stop paging
              boolean stopSignal[] = new boolean[1];
              stopSignal[0] = false;
              forwardPagedResult(messageId, matchedDn, resultCode, resultDesc, stopSignal);
              // The next page is sent from inside this handler with no pending request, so it does
              // not block. The caller's pending request stays open until a page arrives without a
              // cookie or the listener sets stopSignal.
              if ((pagingControl.getTag() != 0) && (!stopSignal[0]))
              {
                buildPagingControl();
                try
                {
                  // pagingInProgress is true only during this resend, which makes encodeAndSend
                  // reuse lastAttributeNames; the finally clears it even when the send throws.
                  pagingInProgress = true;
                  // search again with cookie
                  encodeAndSend(3, null);
                }
                finally
                {
                  pagingInProgress = false;
                }
              }
              else
              {
                // release waiting request
                if (pendingRequest != null)
                  pendingRequest.done = true;
              }
            }
            else
            {
              // notify final search event
              forwardSearchDone(messageId, matchedDn, resultCode, resultDesc);
              // reset paging state (preserve page size)
              buildPagingControl();
              // remove any collected referrals
              results = new Vector<Object>();
              // release waiting request
              if (pendingRequest != null)
                pendingRequest.done = true;
            }
            break;
          }
        }
        // notify incoming message event
        forwardMessage(1, humanDebugMessage.toText(), hexDump(rawMessage.data));
      }
    }
    catch (CalendarException E)
    {
      handleError(E);
    }
    // keep input buffer small
    inputBuffer.compact();
  }


  // forward error event
  @Override
  public void onError(int code, String description)
  {
    if (listener != null)
      listener.notifyError(code, description);
  }


  // forward transcript information
  @Override
  public void onLog(String localAddress, int localPort, String direction, String data)
  {
    if (listener != null)
      listener.notifyLog(localAddress, localPort, direction);
  }


  // forward warning event
  @Override
  public void onWarning(int code, String description)
  {
    if (listener != null)
      listener.notifyWarning(code, description);
  }


  // forward info event
  @Override
  public void onInfo(int code, String description)
  {
    if (listener != null)
      listener.notifyInfo(code, description);
  }


  // forward result event
  public void forwardResult(int messageId, String matchedDn, int resultCode, String resultDesc)
  {
    if (listener != null)
      listener.notifyResult(messageId, matchedDn, resultCode, resultDesc);
  }


  // forward found event
  public void forwardEntry(int messageId, String entryDn)
  {
    if (listener != null)
      listener.notifyEntry(messageId, entryDn);
  }


  // forward referral event
  public void forwardReferral(int messageId, String referralUrl)
  {
    if (listener != null)
      listener.notifyReferral(messageId, referralUrl);
  }


  // forward final search result event
  public void forwardSearchDone(int messageId, String matchedDn, int resultCode, String resultDesc)
  {
    if (listener != null)
      listener.notifySearchDone(messageId, matchedDn, resultCode, resultDesc);
  }


  // forward page result event; the listener can stop paging
  public void forwardPagedResult(int messageId, String matchedDn, int resultCode, String resultDesc, boolean stopSignal[])
  {
    if (listener != null)
      listener.notifyPagedResult(messageId, matchedDn, resultCode, resultDesc, stopSignal);
  }


  // forward extended response
  public void forwardExtended(int messageId, String matchedDn, int resultCode, String resultDesc, String oid, byte[] value)
  {
    if (listener != null)
      listener.notifyExtended(messageId, matchedDn, resultCode, resultDesc, oid, value);
  }


  // forward incoming/outgoing message event
  public void forwardMessage(int direction, String textDump, String hexDump)
  {
    if (listener != null)
      listener.notifyMessage(direction, textDump, hexDump);
  }


  // hook for each listed group
  public void onGroup(String name, String description, String distinguishedName)
  {
  }


  // hook for each listed group member
  public void onGroupMember(String name, String description, String lastLogon, String memberOf, String distinguishedName)
  {
  }


  // hook for each listed computer
  public void onComputer(String name, String operatingSystem, String lastLogon, int logonCount, String distinguishedName)
  {
  }

}
