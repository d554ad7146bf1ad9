/*
 * Turns event fields into iCalendar text and CalDAV XML request bodies, sends them through the
 * inherited WebDAV client, and parses iCalendar and multistatus responses back into the same
 * fields. Request methods such as putEvent, getEvent and the report methods follow the same
 * sequence: link the calendar object, reset the relevant fields, send the request, then parse the
 * response. Each parsed component is reported through fireEventDetails to the owner, when the
 * owner implements CalDavEventSink. iCalendar responses are first rewritten as XML by icalToXml
 * and then walked with PropertyList paths. The last parsed or imported text is cached in eventText
 * together with snapshots of alarms, free/busy intervals, custom properties, time zones and
 * recurrence. Each event field setter except setETag empties that cache, and isCacheValid compares
 * the snapshots, so a put or export resends the original text only when nothing has changed.
 */
package GaldeTor;

import java.util.StringTokenizer;
import java.util.Vector;

public class PropertyWriter extends WebDavClient {

  /**
   * Each fire method checks this for null before forwarding, so a null sink turns those calls into
   * no-ops.
   */
  private CalDavEventSink eventSink = null;
  private CalendarInfo calendar = new CalendarInfo();              // Calendar properties.
  private ReportFilter reportFilter = new ReportFilter(); // For REPORT requests.
  private RecurrenceInfo recurrence = new RecurrenceInfo();           // Recurring Event properties.
  private TimeZoneSet timeZones = new TimeZoneSet(); // Timezone data.

  /**
   * Filled by cacheEventText, compared by isCacheValid, and set to null by clearCache.
   */
  private TimeZoneSet savedTimeZones = new TimeZoneSet(); // Snapshot for change detection.

  /**
   * Holds Alarm objects; writeEvent casts each element to Alarm. Both parseEvent and
   * resetEventProperties replace it with a new Vector.
   */
  private Vector alarms = new Vector();
  /**
   * Holds FreeBusyInterval objects that parseEvent builds from FREEBUSY lines; both reset methods
   * replace it with a new Vector.
   */
  private Vector freeBusyIntervals = new Vector();
  /**
   * Holds CustomProperty objects added by addCustomProperty and written after the alarms in
   * writeEvent. Neither reset method clears it, so custom properties carry over from one request
   * to the next.
   */
  private Vector customProperties = new Vector();

  /**
   * Snapshots of the three live vectors, taken by cacheEventText. isCacheValid compares them
   * element by element and treats null as empty.
   */
  private Vector savedAlarms = new Vector();
  private Vector savedFreeBusyIntervals = new Vector();
  private Vector savedCustomProperties = new Vector();

  private String serverProductId; // The ProdId of the server or proxy.
  private String serverVersion; // The Version of the server or proxy.
  private String productId; // The ProdId of this component.
  private String displayName; // Calendar name.
  private String descriptionLang; // Calendar description lang.
  private String maxDateTime; // The max date supported.
  private String minDateTime; // The min date supported.
  private String supportedContentType; // The supported media type.
  private String version; // The version supported.
  private String lastData; // The last data requested by the user.
  /**
   * A value of zero leaves the matching element out of the MKCALENDAR body; only positive limits
   * are written.
   */
  private int maxInstances = 0; // The max number of instances supported.
  private int maxAttendees = 0; // The max number of attendees supported

  private int maxResourceSize = 0; // The max resource size supported.

  /**
   * When true, a recurrence-filtered calendar-query uses the expand element instead of
   * limit-recurrence-set.
   */
  private boolean expandRecurringEvents; // Whether REPORT events should be expanded.

  /* Event related properties. */
  private String attendees;
  private String categories;
  private String classification;
  private String completed;
  private String created;
  private String description;
  private String endDate;
  private String lastModified;
  private String location;
  private String organizer;
  private String responseStatus; // The status of the current event.
  private String url; // The href of the current event.
  private String etag;
  private String startDate;
  private String status;
  private String summary;
  private String timestamp;
  private String transparency;
  private String uid;
  private String duration;
  private String due;
  private int eventType = 0; // 0 VEVENT, 1 VTODO, 2 VJOURNAL, 3 VFREEBUSY
  private int sequence = 0;
  private int priority = 0;
  /**
   * Empty means there is no cached text. When it is not empty, putEvent and exportICS reuse it as
   * long as isCacheValid agrees.
   */
  private String eventText = ""; // The current event data.

  /**
   * Collects the calendar built step by step through the StartCalendar, BuildEvent and EndCalendar
   * options in config.
   */
  private TextBuffer eventBuilder = new TextBuffer(); // Used to construct a single event.
  private RecurrenceInfo savedRecurrence = new RecurrenceInfo(); // Snapshot for change detection.

  boolean debugTrace = false;  // Reports the converted calendar data as a transfer.


  public PropertyWriter(Object owner, Object parent){
    super(owner, parent);
    // Events go out only when owner implements CalDavEventSink. Otherwise the fire methods
    // do nothing beyond any super calls.
    if (owner instanceof CalDavEventSink)
      eventSink = (CalDavEventSink)owner;

    // Any CalendarException thrown by reset is dropped here, so construction always completes.
    try{
      reset();
    }catch(CalendarException ex){ }
  }


  public void fireFreeBusy(String fbType, String value){
    if (eventSink!=null) eventSink.fireFreeBusy(fbType, value);
  }

  public void fireEventDetails(String href, String status, String etag, String data){
    if (eventSink!=null) eventSink.fireEventDetails(href, status, etag, data);
  }

  @Override
  public void fireError(int code, String description){
    if (eventSink!=null) eventSink.fireError(code, description);
  }

  @Override
  public void fireTransfer(int direction, long bytes, byte[] text){
    // The percentage comes from transferProgress[direction], so direction must index that array.
    // The debugTrace path passes 0.
    if (eventSink!=null) eventSink.fireTransfer(direction, bytes, transferProgress[direction].percentDone(bytes), text);
    // The base class is notified after the sink, with the same direction, byte count and text.
    super.fireTransfer(direction, bytes, text);
  }

  @Override
  public void fireStatus(String httpVersion, int statusCode, String description, String url){
    if (eventSink!=null) eventSink.fireStatus(httpVersion, statusCode, description);
  }

  @Override
  public void fireConnected(int statusCode, String description){
    if (eventSink!=null) eventSink.fireConnected(statusCode, description);
  }

  @Override
  public void fireHeader(String field, String value){
    // Headers, and cookies below, are forwarded only while nestedRequest is null, so those of a
    // nested request do not reach the sink.
    if (eventSink!=null && nestedRequest==null) eventSink.fireHeader(field, value);
  }

  @Override
  public void fireRedirect(String location, boolean accept[]){
    if (eventSink!=null) eventSink.fireRedirect(location, accept);
  }

  @Override
  public void fireLog(String message, int level, String type){
    if (eventSink!=null) eventSink.fireLog(message, level, type);
  }

  @Override
  public void fireStartTransfer(int direction){
    if (eventSink!=null) eventSink.fireStartTransfer(direction);
  }

  @Override
  public void fireEndTransfer(int direction){
    if (eventSink!=null) eventSink.fireEndTransfer(direction);
  }

  @Override
  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure){
    if (eventSink!=null && nestedRequest==null) eventSink.fireSetCookie(name, value, expires, domain, path, secure);
  }

  @Override
  public void fireDisconnected(int statusCode, String description){
    // The base class handles the disconnect before the sink is told about it.
    super.fireDisconnected(statusCode, description);
    if (eventSink!=null) eventSink.fireDisconnected(statusCode, description);
  }
  
  @Override
  public void fireAuthorization(int op, String cookie, String authorizationprefix){
    if (eventSink!=null) eventSink.fireAuthorization(op, cookie, authorizationprefix);
  }    

  /**
   * Creates a new calendar object if setCalendar(null) left none, and makes this writer its owner.
   * Each request method calls this first.
   */
  private void ensureCalendarLinked() throws CalendarException{
    if (calendar == null)
      calendar = new CalendarInfo();

    if (calendar.getOwner()!=this)
      calendar.setOwner(this);
  }

  /**
   * Returns the live field reference, so edits made through it change what later requests send.
   */
  public CalendarInfo getCalendar(){ // Returns the Calendar internal object.
    return calendar;
  }

  public ReportFilter getReportFilter(){ // Returns the ReportFilter internal object.
    return reportFilter;
  }

  /**
   * The returned object is replaced by parseEvent and by resetEventProperties, so a reference kept
   * across a request stops being the one used.
   */
  public RecurrenceInfo getRecurrence(){ // Returns the RecurrenceCondition internal object.
    return recurrence;
  }

  /**
   * resetEventProperties replaces this object with a new one, so do not hold on to it across
   * requests.
   */
  public TimeZoneSet getTimeZones(){ // Returns the TimeZones internal object.
    return timeZones;
  }

  public Vector getAlarms(){
    return alarms;
  }

  public Vector getCustomProperties(){ // Returns the custom properties internal object.
    return customProperties;
  }

  public Vector getFreeBusyIntervals(){
    return freeBusyIntervals;
  }

  /**
   * Null is accepted; ensureCalendarLinked creates a new CalendarInfo on the next request.
   */
  public void setCalendar(CalendarInfo calendar){
    this.calendar = calendar;
  }

  public void setReportFilter(ReportFilter report){
    reportFilter = report;
  }

  /**
   * A null value is replaced with a new RecurrenceInfo by writeCalendarHeader before any event is
   * written.
   */
  public void setRecurrence(RecurrenceInfo rc){
    recurrence = rc;
  }

  public void setTimeZones(TimeZoneSet zones){
    timeZones = zones;
  }

  public String getDisplayName(){ // Calendar display name.
    return displayName;
  }

  public String getProductId(){ //  ProductId of this component.
    return productId;
  }

  public void setDisplayName(String name){
    displayName = name;
  }

  /**
   * Only 0 to 3 are accepted; any other value throws error 222 and leaves both the field and the
   * cache unchanged. Type 3 can be set, but writeEvent refuses to build it.
   */
  public void setEventType(int type){ // Event type.
    if (type >= 0 && type < 4){
      eventText = "";
      eventType = type;
    }
    else
      throw new CalendarException(222, "Invalid value for EventType.");
  }

  /**
   * Like every event field setter below, this empties eventText, so putEvent and exportICS rebuild
   * the text from the fields instead of reusing the cache.
   */
  public void setPriority(int value){ // Event priority.
    eventText = "";
    priority = value;
  }

  public void setSequence(int seq){
    eventText = "";
    sequence = seq;
  }

  public void setAttendees(String str){
    eventText = "";
    attendees = str;
  }

  public void setCategories(String str){
    eventText = "";
    categories = str;
  }

  public void setClassification(String str){
    eventText = "";
    classification = str;
  }

  public void setCompleted(String str){
    eventText = "";
    completed = str;
  }

  public void setCreated(String str){
    eventText = "";
    created = str;
  }

  public void setDescription(String str){
    eventText = "";
    description = str;
  }

  public void setDuration(String str){
    eventText = "";
    duration = str;
  }

  public void setDue(String str){
    eventText = "";
    due = str;
  }

  public void setEndDate(String str){
    eventText = "";
    endDate = str;
  }

  public void setLastModified(String str){
    eventText = "";
    lastModified = str;
  }

  public void setLocation(String str){
    eventText = "";
    location = str;
  }

  public void setOrganizer(String str){
    eventText = "";
    organizer = str;
  }

  public void setStartDate(String str){
    eventText = "";
    startDate = str;
  }

  public void setStatus(String str){
    eventText = "";
    status = str;
  }

  public void setSummary(String str){
    eventText = "";
    summary = str;
  }

  public void setTimestamp(String str){
    eventText = "";
    timestamp = str;
  }

  public void setTransparency(String str){
    eventText = "";
    transparency = str;
  }

  public void setUID(String str){
    eventText = "";
    uid = str;
  }

  @Override
  public void setURL(String href){
    eventText = "";
    url = href;
  }

  /**
   * Unlike the other setters, this leaves eventText alone, because writeEvent never writes the
   * ETag into the event text.
   */
  public void setETag(String str){
    etag = str;
  }

  public int getEventType() {
    return eventType;
  }

  public int getPriority(){
    return priority;
  }

  public int getSequence(){
    return sequence;
  }

  @Override
  public String getURL(){
    return url;
  }

  public String getResponseStatus(){
    return responseStatus;
  }

  public String getAttendees(){
    return attendees;
  }

  public String getCategories(){
    return categories;
  }

  public String getClassification(){
    return classification;
  }

  public String getCompleted(){
    return completed;
  }

  public String getCreated(){
    return created;
  }

  public String getDescription(){
    return description;
  }

  public String getDuration(){
    return duration;
  }

  public String getDue(){
    return due;
  }

  public String getEndDate(){
    return endDate;
  }

  public String getLastModified(){
    return lastModified;
  }

  public String getLocation(){
    return location;
  }

  public String getOrganizer(){
    return organizer;
  }

  public String getStartDate(){
    return startDate;
  }

  public String getStatus(){
    return status;
  }

  public String getSummary(){
    return summary;
  }

  public String getTimestamp(){
    return timestamp;
  }

  public String getTransparency(){
    return transparency;
  }

  public String getUID(){
    return uid;
  }

  public String getETag(){
    return etag;
  }

  /* Calendar methods. These methods correspond to  WebDAV
   methods.
   */

  public void createCalendar(String calName) throws CalendarException{
    // MKCALENDAR method.
    ensureCalendarLinked();
    // Only the state of the last response is cleared here. Display name, description, time zones
    // and limits stay set, because buildMkCalendarBody reads them.
    resetCalendarProperties();
    super.sendWithMethod(calName, "MKCALENDAR", buildMkCalendarBody());
  }

  public void putEvent(String calName) throws CalendarException{
    // PUT method.
    ensureCalendarLinked();
    // The event's URL property is written by buildPutData, so it outlives the reset.
    String eventUrl = url;
    resetCalendarProperties();
    url = eventUrl;
    // Request headers are rebuilt from scratch, with text/calendar as the content type, before the
    // body is set.
    super.resetRequestHeaders();
    setContentType("text/calendar");
    super.setOtherHeaders(super.collectHeaders().toString());
    // Cached parsed or imported text is sent unchanged when nothing has been touched since it was
    // cached. Otherwise the body is rebuilt from the fields, without a METHOD line.
    if (isCacheValid()) super.setPostData(LdapUtil.stringToBytes(eventText));
    else super.setPostData(LdapUtil.stringToBytes(buildPutData()));
    // Calling super.setURL bypasses the overridden setURL, which would empty eventText and replace
    // the event's url field.
    super.setURL(calName);
    super.execute(5);
    // Reads the ETag header of the PUT response; when the response has none, the ETag becomes
    // empty.
    updateETag(); // Attempt to get the ETag.
  }

  public void getEvent(String calName) throws CalendarException{
    // GET method.
    ensureCalendarLinked();
    // The reset also clears url, lastData and the ETag, so those values can only be filled after
    // this call.
    resetEventProperties();
    super.doGet(calName);
    // Parse the file for event properties.
    lastData = LdapUtil.bytesToString(getResponseBody());
    parseCalendarData(lastData, 1);
    // Caching must come after the parse. parseEvent calls the setters, which empty eventText, and
    // it replaces the alarm and recurrence objects whose snapshots are taken here.
    cacheEventText(LdapUtil.bytesToString(getResponseBody()));
  }

  public void getCalendarOptions(String calName) throws CalendarException{
    // OPTIONS method.
    ensureCalendarLinked();
    resetEventProperties();
    super.resetRequestHeaders();
    super.setURL(calName);
    super.setCustomMethod("OPTIONS");
    super.setOtherHeaders(super.collectHeaders().toString());

    try{
      super.executeCustom(1);
    } finally{
      // The custom method is cleared even when the request throws, so later requests are not sent
      // as OPTIONS.
      super.setCustomMethod("");
    }
  }

  public void getCalendarReport(String calName) throws CalendarException{
    // REPORT method.
    ensureCalendarLinked();
    resetEventProperties();
    sendWithMethod(calName, "REPORT", buildCalendarQueryBody());
    parseReportResponse(); // Parse the response.
  }

  public void getFreeBusyReport(String calName) throws CalendarException{
    // REPORT method (free/busy)
    ensureCalendarLinked();
    resetEventProperties();
    // The check runs after the reset but before any request, so a missing start date, or a null
    // filter, sends nothing and throws error 704.
    if (reportFilter == null || reportFilter.getStartDate().length() == 0)
      throw new CalendarException(704,
          "You must set a ReportFilter.StartDate before requesting a Free/Busy report.");
    sendWithMethod(calName, "REPORT", buildFreeBusyQueryBody());
    lastData = LdapUtil.bytesToString(getResponseBody());
    // Only one component is parsed. The single detail event below uses the request URL and the
    // HTTP status line rather than per-component values.
    parseCalendar(lastData); // Parse the calendar.
    updateETag();   // Attempt to get the ETag.
    fireEventDetails(super.getURL(), super.getStatusLine(), getETag(), lastData); // Report the event details.
  }

  /* Generic methods. These methods map directly to HTTP methods.  */

  public void copyEvent(String calName, String destination)
  throws CalendarException{
    ensureCalendarLinked();
    super.copyResource(calName, destination);
  }

  public void moveEvent(String calName, String destination)
  throws CalendarException{
    ensureCalendarLinked();
    super.moveResource(calName, destination);
  }

  public void lockCalendar(String calName) throws CalendarException{
    // The XML content type is set before the lock request is built.
    super.setContentType("text/xml; charset=\"utf-8\"");
    ensureCalendarLinked();
    super.lockResource(calName);
  }

  public void unlockCalendar(String calName) throws CalendarException{
    super.setContentType("text/xml; charset=\"utf-8\"");
    ensureCalendarLinked();
    super.unlockResource(calName);
  }

  public void deleteEvent(String href) throws CalendarException{
    ensureCalendarLinked();
    super.deleteResource(href);
    // The ETag is re-read from the DELETE response and is empty when no ETag header came back.
    updateETag();
  }

  public String exportICS() throws CalendarException{
    if (isCacheValid()) {
      // Add a METHOD:REQUEST line when it is missing.
      if (eventText.indexOf("METHOD:") == -1 ) {
        String firstLine = "BEGIN:VCALENDAR";
        int pos = eventText.indexOf(firstLine);
        if (pos == -1) 
          throw new CalendarException(704,
              "Unable to export this calendar. Missing BEGIN:VCALENDAR.");
          
        // For cached text that starts with BEGIN:VCALENDAR, then CRLF, then VERSION:2.0, the head
        // is BEGIN:VCALENDAR. CRLF and METHOD:REQUEST are added after it, and the tail follows,
        // starting with the old CRLF. The result puts BEGIN:VCALENDAR, METHOD:REQUEST and
        // VERSION:2.0 on consecutive lines.
        String newEvent = LdapUtil.substring(eventText, 0, pos + firstLine.length());
        newEvent = newEvent + "\r\n";
        newEvent = newEvent + "METHOD:REQUEST";
        newEvent = newEvent + LdapUtil.substringFrom(eventText, pos + firstLine.length());
        // Re-caching stores the new text and takes fresh snapshots, so the cache is still valid on
        // the next call.
        cacheEventText(newEvent);
      } 
      return eventText; // Unchanged since it was parsed.
    }
    // Without a valid cache, the calendar is rebuilt from the fields with METHOD:REQUEST in the
    // header. The result is kept in lastData but is not cached.
    lastData = buildCalendar(true);
    return lastData;
  }

  public void importICS(String data) throws CalendarException{
    lastData = data;
    // Mode 1 fires one detail event per component. Its updateETag call reads the headers of
    // whatever response this client last received. Caching afterwards lets an unchanged import be
    // exported or put exactly as given.
    parseCalendarData(lastData, 1);
    cacheEventText(lastData);
  }

  public void addCustomProperty(String name, String value) throws CalendarException{
    // Names are not checked, so adding the same name twice writes two lines; new properties go
    // after the existing ones.
    eventText = "";
    if (customProperties == null)
      customProperties = new Vector();

    customProperties.add(new CustomProperty(name, value));
  }

  @Override
  public void reset(){ // Initialize this component.
    super.reset();
    super.setKeepAlive(true);
    // Both field groups are cleared before the defaults below are applied.
    resetCalendarProperties();
    resetEventProperties();
    reportFilter = new ReportFilter();
    // These two prefixes are the defaults that getDavPrefix and getCalDavPrefix fall back to.
    addNamespace("D", "DAV:");
    addNamespace("C", "urn:ietf:params:xml:ns:caldav");
    maxInstances = 0;
    maxAttendees = 0;
    maxResourceSize = 0;
    displayName = "";
    descriptionLang = "";
    maxDateTime = "";
    minDateTime = "";
    // These defaults feed the supported-calendar-data element of MKCALENDAR and the PRODID and
    // VERSION lines of built calendars.
    supportedContentType = "text/calendar";
    version = "2.0";
    productId = "/n software IPWorks CALDAV/S Component - www.nsoftware.com";
    expandRecurringEvents = false;

    if (eventBuilder == null)
      eventBuilder = new TextBuffer();

    // Clearing the builder drops any calendar that was half built through the StartCalendar
    // option.
    eventBuilder.clear();

    super.setStartByte(0L);
  }

  private void resetCalendarProperties(){ // Reset the calendar properties.
    // Clears the state of the last response: status, url, lastData, ETag, free/busy intervals, and
    // the server product and version.
    responseStatus = "";
    url = "";
    lastData = "";
    etag = "";
    freeBusyIntervals = new Vector();
    serverProductId = "";
    serverVersion = "";
  }

  private void resetEventProperties(){ // Reset the CalendarEvent properties.
    // Clears every event field and replaces the alarms, time zones and recurrence with new
    // objects, but keeps customProperties. It ends by calling resetCalendarProperties, so url,
    // ETag and lastData are cleared as well.
    serverProductId = "";
    serverVersion = "";
    eventText = "";
    freeBusyIntervals = new Vector();
    alarms = new Vector();
    timeZones = new TimeZoneSet();
    version = "2.0";
    serverProductId = "";
    attendees = "";
    categories = "";
    classification = "";
    completed = "";
    created = "";
    description = "";
    due = "";
    endDate = "";
    lastModified = "";
    location = "";
    organizer = "";
    recurrence = new RecurrenceInfo();
    startDate = "";
    status = "";
    summary = "";
    timestamp = "";
    transparency = "";
    uid = "";
    duration = "";
    eventType = 0;
    sequence = 0;
    priority = 0;
    resetCalendarProperties();
  }

  private String buildMkCalendarBody() throws CalendarException{
    TextBuffer vec = new TextBuffer();
    String dav = getDavPrefix();
    String calDavPrefix = getCalDavPrefix();
    vec.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    vec.append("\r\n<" + calDavPrefix + "mkcalendar" + super.getNamespaceAttributes() + ">\r\n");
    String lvl1 = "<" + dav + "set>\r\n" + "<" + dav + "prop>\r\n";
    vec.append(lvl1);
    if (getDisplayName().length()>0)
      writeElement(vec, dav, "displayname", getDisplayName());
    // The event description field also serves as the calendar description. An empty
    // descriptionLang falls back to xml:lang="en".
    if (getDescription().length()>0){
      String xmllang = "xml:lang=\"" + (descriptionLang.length()==0?"en":descriptionLang) + "\"";
      writeElementWithAttrs(vec, calDavPrefix, "calendar-description", getDescription(), xmllang);
    }
    // The time zones go inside a minimal VCALENDAR wrapped in CDATA, so the iCalendar text is not
    // XML-escaped.
    if (timeZones.hasTimeZones()){
      vec.append("<" + calDavPrefix + "calendar-timezone><![CDATA[");
      writeProperty(vec, "BEGIN", "VCALENDAR");
      writeProperty(vec, "PRODID", getProductId());
      writeProperty(vec, "VERSION", version);
      vec.append(timeZones.toText());
      writeProperty(vec, "END", "VCALENDAR");
      vec.append("]]></" + calDavPrefix + "calendar-timezone>\r\n");
    }
    if (supportedContentType.length()>0){
      String attr =
        "version=\"" + version + "\" content-type=\"" + supportedContentType + "\"";
      vec.append("<" + calDavPrefix + "supported-calendar-data>\r\n");
      // With the defaults this writes <C:calendar-data version="2.0"
      // content-type="text/calendar"/>. The tag is self-closing because the value is empty.
      writeElementWithAttrs(vec, calDavPrefix, "calendar-data", "", attr);
      vec.append("</" + calDavPrefix + "supported-calendar-data>\r\n");
    }
    if (maxInstances > 0)
      writeIntElement(vec, calDavPrefix, "max-instances", maxInstances);
    if (maxResourceSize > 0)
      writeIntElement(vec, calDavPrefix, "max-resource-size", maxResourceSize);
    if (maxAttendees > 0)
      writeIntElement(vec, calDavPrefix, "max-attendees-per-instance", maxAttendees);
    if (maxDateTime.length()>0)
      writeElement(vec, calDavPrefix, "max-date-time", maxDateTime);
    if (minDateTime.length()>0)
      writeElement(vec, calDavPrefix, "min-date-time", minDateTime);
    vec.append("</" + dav + "prop>\r\n" + "</" + dav + "set>\r\n");
    vec.append("</" + calDavPrefix + "mkcalendar>\r\n");
    return vec.getText();
  }

  private String buildCalendarQueryBody() throws CalendarException{
    TextBuffer vec = new TextBuffer();
    String dav = getDavPrefix();
    String calDavPrefix = getCalDavPrefix();
    vec.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
    vec.append("<" + calDavPrefix + "calendar-query" + getNamespaceAttributes() + ">\r\n");
    openElement(vec, dav, "prop");

    if (reportFilter == null)
      reportFilter = new ReportFilter();

    String start = reportFilter.getStartDate();
    String end = reportFilter.getEndDate();
    String rcstart = reportFilter.getRecurrenceStart();
    String rcend = reportFilter.getRecurrenceEnd();
    String almstart = reportFilter.getAlarmStart();
    String almend = reportFilter.getAlarmEnd();

    // Exactly one prop layout is chosen. A free/busy type with a date limits the free/busy set.
    // Otherwise recurrence dates limit or expand recurrences. Otherwise the ETag is requested,
    // plus calendar data when ReturnCalendarData is true.
    if (reportFilter.getEventType() == 3 &&
      reportFilter.isReturnCalendarData() && (start.length()>0 ||
      end.length()>0)){
      openElement(vec, calDavPrefix, "calendar-data");
      writeTimeRange(vec, calDavPrefix, "limit-freebusy-set", start, end);
      closeElement(vec, calDavPrefix, "calendar-data");
    }
    else if (rcstart.length()>0 || rcend.length()>0){
      // The limit or expand element lives inside calendar-data, so recurrence dates need
      // ReturnCalendarData. Error 704 is thrown before anything is sent.
      if (!reportFilter.isReturnCalendarData())
        throw new CalendarException(704,
          "The ReturnCalendarData field must be true when filtering by Recurrence dates.");

      openElement(vec, calDavPrefix, "calendar-data");
      writeTimeRange(vec, calDavPrefix, (expandRecurringEvents?"expand":"limit-recurrence-set"),
          rcstart, rcend);
      closeElement(vec, calDavPrefix, "calendar-data");
    }
    else{
      writeElement(vec, dav, "getetag", "");
      if (reportFilter.isReturnCalendarData())
        writeElement(vec, calDavPrefix, "calendar-data", "");
    }

    closeElement(vec, dav, "prop");
    openElement(vec, calDavPrefix, "filter");
    openElementWithAttrs(vec, calDavPrefix, "comp-filter", "name=\"VCALENDAR\"");

    // Type 4 writes no inner comp-filter, so the time range and property filters sit directly
    // under VCALENDAR. Types 0 to 3 each name one component.
    if (reportFilter.getEventType() != 4){
      vec.append("<" + calDavPrefix + "comp-filter name=\"");
      switch (reportFilter.getEventType()){
        case 0:
          vec.append("VEVENT");
          break;

        case 1:
          vec.append("VTODO");
          break;

        case 2:
          vec.append("VJOURNAL");
          break;

        case 3:
          vec.append("VFREEBUSY");
          break;
      }
      vec.append("\">\r\n");
    }

    // For type 0 with start S and no end, this adds <C:time-range start="S"/> inside the VEVENT
    // filter. With neither date set, nothing is written.
    writeTimeRange(vec, calDavPrefix, "time-range", start, end);

    if (almstart.length()>0 || almend.length()>0){
      openElementWithAttrs(vec, calDavPrefix, "comp-filter", "name=\"VALARM\"");
      writeTimeRange(vec, calDavPrefix, "time-range", almstart, almend);
      closeElement(vec, calDavPrefix, "comp-filter");
    }

    if (reportFilter.getUID().length()>0){ // UID
      openElementWithAttrs(vec, calDavPrefix, "prop-filter", "name=\"UID\"");
      writeElement(vec, calDavPrefix, "text-match", reportFilter.getUID());
      closeElement(vec, calDavPrefix, "prop-filter");
    }

    if (reportFilter.getCustomFilter().length()>0){
      reportFilter.parseCustomFilter();
      
      for(int i=0; i<reportFilter.filterNames.size(); i++){
        // Each parsed name becomes a prop-filter, with the name escaped for use as an attribute.
        // An empty value gives a self-closing prop-filter with no text-match.
        String attrs = "name=\"" + escapeXml((String)reportFilter.filterNames.elementAt(i)) + "\"";
        String tm = (String)reportFilter.filterValues.elementAt(i);
        if (tm.length()>0){
          openElementWithAttrs(vec, calDavPrefix, "prop-filter", attrs);
          writeElement(vec, calDavPrefix, "text-match", tm);
          closeElement(vec, calDavPrefix, "prop-filter");
        }
        else
          writeElementWithAttrs(vec, calDavPrefix, "prop-filter", "", attrs);
      }
    }

    // This closes only the element that was opened above, so the tags stay balanced for type 4 as
    // well.
    if (reportFilter.getEventType() != 4)
      closeElement(vec, calDavPrefix, "comp-filter");

    // Close elements.
    closeElement(vec, calDavPrefix, "comp-filter");
    closeElement(vec, calDavPrefix, "filter");
    // The extra XML is appended as given, after the filter and inside calendar-query.
    vec.append(reportFilter.getExtraXml());

    closeElement(vec, calDavPrefix, "calendar-query");
    return vec.getText();
  }

  private String getCalDavPrefix(){
    String calDavPrefix = "C:";
    // The last namespace entry with the CalDAV URI and a non-empty prefix other than C wins. An
    // entry with prefix cal yields "cal:". Entries with an empty prefix are skipped, which leaves
    // "C:".
    for(int i=0; i<namespaces.size(); i++){
      XmlNamespace xn = (XmlNamespace)namespaces.get(i);
      if (xn.getUri().equals("urn:ietf:params:xml:ns:caldav") &&
        xn.getPrefix().length()>0 &&
        !xn.getPrefix().equals("C"))
        calDavPrefix = xn.getPrefix() + ":";
    }
    return calDavPrefix;
  }

  @Override
  protected String getDavPrefix(){
    String xmlns = "D:";
    // Uses the same rule as getCalDavPrefix, applied to the DAV: URI, and defaults to "D:".
    for(int i=0; i<namespaces.size(); i++){
      XmlNamespace xn = (XmlNamespace)namespaces.get(i);
      if (xn.getUri().equals("DAV:") &&
        xn.getPrefix().length()>0 &&
        !xn.getPrefix().equals("D"))
        xmlns = xn.getPrefix() + ":";
    }
    return xmlns;
  }

  private void writeTimeRange(TextBuffer vec, String xmlns,
      String name, String start, String end)
  throws CalendarException{
    // Writes nothing when both bounds are empty. With only an end E, the attribute text is '
    // end="E"'. Its leading space stops writeElementWithAttrs from adding another, giving
    // <C:time-range end="E"/>.
    if (start.length()==0 && end.length()==0)
      return;

    String attr = "";
    if (start.length()>0)
      attr = "start=\"" + escapeXml(start) + "\"";
    if (end.length()>0)
      attr = attr + " end=\"" + escapeXml(end) + "\"";
    writeElementWithAttrs(vec, xmlns, name, "", attr);
  }

  private String buildFreeBusyQueryBody() throws CalendarException{
    TextBuffer vec = new TextBuffer();
    String calDavPrefix = getCalDavPrefix();
    vec.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    vec.append("\r\n<" + calDavPrefix + "free-busy-query" + getNamespaceAttributes() + ">\r\n");
    // The body holds only the filter's time range; getFreeBusyReport has already checked that the
    // start date is set.
    writeTimeRange(vec, calDavPrefix, "time-range", reportFilter.getStartDate(), reportFilter.getEndDate());
    closeElement(vec, calDavPrefix, "free-busy-query");
    return vec.getText();
  }

  @Override
  protected void ensureNamespaces(){
    boolean dav = false;
    boolean caldav = false;

    // Only URIs are checked. If DAV: or the CalDAV URI is already registered under any prefix, no
    // default D or C entry is added for it.
    for(int i=0; i<namespaces.size(); i++){
      XmlNamespace it = (XmlNamespace)namespaces.get(i);
      if ("DAV:".equals(it.getUri()))
        dav = true;
      
      if ("urn:ietf:params:xml:ns:caldav".equals(it.getUri()))
        caldav = true;
    }

    if (!dav)
      namespaces.add(new XmlNamespace("DAV:", "D"));

    if (!caldav)
      namespaces.add(new XmlNamespace("urn:ietf:params:xml:ns:caldav", "C"));
  }

  private String buildPutData() throws CalendarException{
    return buildCalendar(false);
  }

  /**
   * When isRequest is true, METHOD:REQUEST is added to the header; exportICS passes true and
   * buildPutData passes false.
   */
  private String buildCalendar(boolean isRequest) throws CalendarException{
    TextBuffer vec = new TextBuffer();
    writeCalendarHeader(vec, isRequest);
    writeEvent(vec);
    writeCalendarFooter(vec);
    return vec.getText();
  }

  private void writeCalendarHeader(TextBuffer vec, boolean isRequest){
    // Writes the calendar header and the TimeZones field.
    if (recurrence==null)
      recurrence = new RecurrenceInfo();

    // Setting the content type is a side effect of building, so exportICS and the StartCalendar
    // option also leave text/calendar set.
    super.setContentType("text/calendar");
    writeProperty(vec, "BEGIN", "VCALENDAR");
    writeProperty(vec, "PRODID", getProductId());
    writeProperty(vec, "VERSION", version);

    if (isRequest)
      writeProperty(vec, "METHOD", "REQUEST");
  
    // A null time zone set is skipped, and the header then holds only the calendar lines.
    if (timeZones!=null)
      vec.append(timeZones.toText());
  }

  private void writeEvent(TextBuffer vec){
    // Writes the remaining CalendarEvent fields.

    String evt = "VEVENT";
    // setEventType limits the type to 0 through 3, so case 3 is the only rejection. Error 222 is
    // thrown before this component is written.
    switch (getEventType()){
      case 0:
        evt = "VEVENT";
        break;

      case 1:
        evt = "VTODO";
        break;

      case 2:
        evt = "VJOURNAL";
        break;

      case 3:
        throw new CalendarException(222,
            "You cannot Put VFREEBUSY events.");
    }

    // writePropertyWithParams skips empty string fields. PRIORITY and SEQUENCE are always written,
    // because 0 becomes the string "0".
    writeProperty(vec, "BEGIN", evt);
    writeProperty(vec, "UID", getUID());
    writeProperty(vec, "DTSTAMP", getTimestamp());
    writeProperty(vec, "DTSTART", getStartDate());
    // One attendee per ATTENDEE line.
    writeListProperty(vec, "ATTENDEE", getAttendees());
    writeProperty(vec, "CATEGORIES", getCategories());
    writeProperty(vec, "CLASS", getClassification());
    writeProperty(vec, "COMPLETED", getCompleted());
    writeProperty(vec, "CREATED", getCreated());
    writeProperty(vec, "DESCRIPTION", getDescription());
    writeProperty(vec, "DURATION", getDuration());
    writeProperty(vec, "DUE", getDue());
    writeProperty(vec, "DTEND", getEndDate());
    writeProperty(vec, "LAST-MODIFIED", getLastModified());
    writeProperty(vec, "LOCATION", getLocation());
    writeProperty(vec, "ORGANIZER", getOrganizer());
    writeIntProperty(vec, "PRIORITY", getPriority());
    writeProperty(vec, "RDATE", recurrence.getRDate());
    // EXDATE values and their attribute list are split by commas in step, producing one EXDATE
    // line per value.
    writeListPropertyWithParams(vec, "EXDATE", recurrence.getExDate(), recurrence.getExDateAttrs());
    writeProperty(vec, "EXRULE", recurrence.getExRule());
    writeProperty(vec, "RECURRENCE-ID", recurrence.getRecurrenceId());
    writeProperty(vec, "RRULE", recurrence.getRRule());
    writeIntProperty(vec, "SEQUENCE", getSequence());
    writeProperty(vec, "STATUS", getStatus());
    writeProperty(vec, "SUMMARY", getSummary());
    writeProperty(vec, "TRANSP", getTransparency());
    writeProperty(vec, "URL", url);

    if (alarms==null)
      alarms = new Vector();

    if (customProperties==null)
      customProperties = new Vector();

    // Alarms come after all fixed properties and before custom properties. Each one is appended as
    // its own iCalendar text.
    for(int i=0; i<alarms.size(); i++){
      Alarm alm = (Alarm)alarms.elementAt(i);
      vec.append(alm.toICalString());
    }

    for(int i=0; i<customProperties.size(); i++){
      CustomProperty property = (CustomProperty)customProperties.elementAt(i);
      writePropertyWithParams(vec, property.getName(), property.getValue(), property.getParameters());
    }

    writeProperty(vec, "END", evt);
  }

  private void writeCalendarFooter(TextBuffer vec){
    // Writes the last field.
    writeProperty(vec, "END", "VCALENDAR");
  }

  private void writeListProperty(TextBuffer vec, String field, String value){
    writeListPropertyWithParams(vec, field, value, "");
  }

  /**
   * Splits value at each comma into one line per item, consuming params in step. For value "a,b"
   * and params "x", the lines are FIELD;x:a then FIELD:b, because params runs out after the first
   * item.
   */
  private void writeListPropertyWithParams(TextBuffer vec, String field, String value, String params){
    if (value==null || value.length()==0)
      return;

    String nvalue, nparams;

    int pos;

    nvalue = "";
    nparams = "";

    do{
      pos = value.indexOf(",");
      // A comma at index 0 is not a split point: because the test is pos > 0, the whole remainder
      // is written as a single last item.
      if (pos > 0){
        nvalue = value.substring(0, pos);
        value = value.substring(pos+1);
        
        int pos0 = params.indexOf(",");
        if (pos0 >= 0){
          nparams = params.substring(0, pos0);
          params = params.substring(pos0+1);
        }
        else{
          nparams = params;
          params = "";
        }
      }
      else{
        nvalue = value;
        value = "";
        nparams = params;
        params = "";
      }

      writePropertyWithParams(vec, field, nvalue, nparams);
    }while (pos > 0);
  }

  private void parseReportResponse() throws CalendarException{
    // An empty body reports error 701 through fireError and returns without throwing.
    if (super.getResponseBody().length==0){
      fireError(701, "Calendar is empty.");
      return;
    }
    PropertyParser prop = new PropertyParser();
    PropertyList pl = new PropertyList(eventSink, new Object());
    pl.setIgnoreWhitespace(true);
    pl.setBuildDom(true);
    pl.parse(LdapUtil.bytesToString(getResponseBody()));
    pl.setPath("/");

    // The root element name only has to contain multistatus, so a prefixed root such as
    // D:multistatus is accepted.
    if (pl.getElementName().indexOf("multistatus")==-1)
      throw new CalendarException(700,
          "Unrecognized response.");

    int count = pl.getChildCount();

    for(int i=0; i<count; i++){
      // Each response entry starts from cleared fields, so no value from the previous entry
      // carries into this one.
      resetEventProperties();

      url            = prop.valueAt(pl, "/multistatus/[%i]/href", i);
      responseStatus = prop.valueAt(pl, "/multistatus/[%i]/propstat/status", i);
      setETag(prop.valueAt(pl, "/multistatus/[%i]/propstat/prop/getetag", i));
      lastData       = prop.valueAt(pl, "/multistatus/[%i]/propstat/prop/calendar-data", i);

      // Falls back to the entry's own status when the entry has no propstat status.
      if (responseStatus.length() == 0)
        responseStatus = prop.valueAt(pl, "/multistatus/[%i]/status", i);

      // With calendar data, parseCalendarData fires one detail per component. Without it, a single
      // detail with empty data is fired for the entry.
      if (lastData.length()>0){
        parseCalendarData(lastData, 1);
      }
      else
        fireEventDetails(getURL(), getResponseStatus(), getETag(), lastData);

      completeEvent();
    }
  }

  private void parseEvent(PropertyList pl, String path) throws CalendarException{
    PropertyParser prop = new PropertyParser();
    // Recurrence, alarms and attendees are cleared first because the loop below appends to them.
    recurrence = new RecurrenceInfo();
    alarms = new Vector();
    setAttendees("");

    if (freeBusyIntervals==null)
      freeBusyIntervals = new Vector();
    
    String evt;

    setEventType(0);

    pl.setPath(path);
    // Unknown component names return early, after the event type has been set to 0 and the lists
    // emptied.
    evt = pl.getElementName();

    if (evt.equalsIgnoreCase("VEVENT")){
      setEventType(0);
    }
    else if (evt.equalsIgnoreCase("VTODO")){
      setEventType(1);
    }
    else if (evt.equalsIgnoreCase("VJOURNAL")){
      setEventType(2);
    }
    else if (evt.equalsIgnoreCase("VFREEBUSY")){
      setEventType(3);
    }
    else
      return;

    setPriority(prop.toInt(prop.childValue(pl, path, "/PRIORITY")));
    setSequence(prop.toInt(prop.childValue(pl, path, "/SEQUENCE")));
    setCategories(prop.childValue(pl, path, "/CATEGORIES"));
    setClassification(prop.childValue(pl, path, "/CLASS"));
    setCompleted(prop.childValue(pl, path, "/COMPLETED"));
    setCreated(prop.childValue(pl, path, "/CREATED"));
    setDescription(prop.childValue(pl, path, "/DESCRIPTION"));
    setDuration(prop.childValue(pl, path, "/DURATION"));
    setDue(prop.childValue(pl, path, "/DUE"));
    setEndDate(prop.childValue(pl, path, "/DTEND"));
    setLastModified(prop.childValue(pl, path, "/LAST-MODIFIED"));
    setLocation(prop.childValue(pl, path, "/LOCATION"));
    setOrganizer(prop.childValue(pl, path, "/ORGANIZER"));
    recurrence.setRDate(prop.childValue(pl, path, "/RDATE"));
    recurrence.setExRule(prop.childValue(pl, path, "/EXRULE"));
    recurrence.setRecurrenceId(prop.childValue(pl, path, "/RECURRENCE-ID"));
    recurrence.setRRule(prop.childValue(pl, path, "/RRULE"));
    setStartDate(prop.childValue(pl, path, "/DTSTART"));
    setStatus(prop.childValue(pl, path, "/STATUS"));
    setSummary(prop.childValue(pl, path, "/SUMMARY"));
    setTimestamp(prop.childValue(pl, path, "/DTSTAMP"));
    setTransparency(prop.childValue(pl, path, "/TRANSP"));
    setUID(prop.childValue(pl, path, "/UID"));
    // url is assigned directly, not through setURL, and takes the component's URL property;
    // parseCalendarData keeps a fallback for this reason.
    url = prop.childValue(pl, path, "/URL");

    pl.setPath(path);
    int count = pl.getChildCount();

    for(int i=1; i<=count; i++){
      Alarm alarm;

      // Children are addressed by 1-based position under the component path.
      pl.setPath(path + "/[" + i + "]"); // Alarms/ FreeBusyIntervals.

      if (pl.getElementName().equals("VALARM")){
        alarm = new Alarm();
        alarm.parseProperties(pl, path + "/[" + i + "]"); 
        alarms.addElement(alarm);
      }
      else if (pl.getElementName().equals("FREEBUSY")){
        String fbvalue = pl.getText();
        String fbtype = pl.getAttribute("FBTYPE");
        freeBusyIntervals.addElement(new FreeBusyInterval(fbtype, fbvalue));
        // Each FREEBUSY line is reported at once through fireFreeBusy as well as being kept in
        // freeBusyIntervals.
        fireFreeBusy(fbtype, fbvalue);
        completeEvent();
      }
      else if (pl.getElementName().equals("ATTENDEE") && pl.getText().length()>0){
        // Two ATTENDEE lines A and B become "A,B", which writeListProperty splits back into two
        // ATTENDEE lines on the next build.
        if (attendees.length()>0)
          attendees = attendees + ",";
        attendees = attendees + pl.getText();
      }
      else if (pl.getElementName().equals("EXDATE") && pl.getText().length()>0){
        // Every EXDATE line is joined into one comma-separated list.
        String dates = recurrence.getExDate();
        if (dates != null && dates.length()>0)
          dates = dates + ",";
        dates = dates + pl.getText();
        recurrence.setExDate(dates);
      }
    }
  }

  private void parseCalendar(String content) throws CalendarException{
    parseCalendarData(content, 0);
  }

  private void parseCalendarData(String content, int type) throws CalendarException{
    //  0 - Parses the first calendar component only.
    //  1 - Parses and reports every calendar component.
    String data = icalToXml(content);

    // With debugTrace on, the converted XML is reported as a transfer in direction 0.
    if (debugTrace)
      fireTransfer(0, 0L, LdapUtil.stringToBytes(data));

    PropertyList pl = new PropertyList(eventSink, new Object());
    pl.setBuildDom(true);
    pl.setIgnoreWhitespace(true);
    pl.parse(data);
    // Time zones are parsed into the current timeZones object rather than a new one.
    timeZones.parse(pl);

    // Parse the PRODID and VERSION

    PropertyParser prop = new PropertyParser();
    serverProductId = prop.value(pl, "/VCALENDAR/PRODID");
    version = prop.value(pl, "/VCALENDAR/VERSION");

    if (version.length()==0)
      version = "2.0";

    // Mode 0 picks a component by kind, not by position: if a VTODO comes before a VEVENT, the
    // VEVENT is parsed.
    if (type==0){ // Return at first calendar object parsed.
      String path = "";
      setEventType(0);

      if (pl.hasPath("/VCALENDAR/VEVENT")){
        path = "/VCALENDAR/VEVENT";
      }
      else if (pl.hasPath("/VCALENDAR/VTODO")){
        path = "/VCALENDAR/VTODO";
      }
      else if (pl.hasPath("/VCALENDAR/VJOURNAL")){
        path = "/VCALENDAR/VJOURNAL";
      }
      else if (pl.hasPath("/VCALENDAR/VFREEBUSY")){
        path = "/VCALENDAR/VFREEBUSY";
      }
      else
        return;

      parseEvent(pl, path);
      return;
    }
    else if (type==1){ // Report every calendar object.
      // Read before updateETag overwrites it. When this response has no ETag header, the getetag
      // value from the current REPORT entry is still passed on as eventETag.
      String entryETag = getETag();

      updateETag();
      // eventStatus is the entry's propstat status when a REPORT set one. Otherwise it is the HTTP
      // status line of the request, since getEvent resets responseStatus to "".
      String eventStatus = (getResponseStatus().length()>0?getResponseStatus():getStatusLine());
      String eventETag = (getETag().length()>0?getETag():entryETag);
      // eventData is the calendar data passed as the last event detail. With debugTrace on, each
      // component's inner XML replaces it.
      String eventData = lastData;
      // Captured before the loop because parseEvent overwrites url with each component's URL
      // property. An empty value falls back to the entry href or the request URL.
      String fallbackUrl = url.length()>0?url:super.getURL();

      pl.setPath("/VCALENDAR");
      int count = pl.getChildCount();
      for(int i=1; i<=count; i++){
        String path = "/VCALENDAR/[" + i + "]";
        pl.setPath(path);

        String evt = pl.getElementName();
        if (evt.equalsIgnoreCase("VEVENT") ||
          evt.equalsIgnoreCase("VTODO") ||
          evt.equalsIgnoreCase("VJOURNAL") ||
          evt.equalsIgnoreCase("VFREEBUSY")){
          if (debugTrace)
            eventData = pl.getInnerXml();

          parseEvent(pl, path);
          // Fired once per component. A calendar with one VEVENT and two VTODOs fires three
          // details, all sharing eventStatus and eventETag.
          fireEventDetails(url.length()>0?url:fallbackUrl, eventStatus, eventETag, eventData);
          completeEvent();
        }
      }
    }
  }

  private String icalToXml(String str) throws CalendarException{

    TextBuffer vec = new TextBuffer();
    Vector lines = new Vector();

    StringBuffer sb = new StringBuffer();
    int i;

    // Normalize line endings to CRLF.

    for(i = 0; i<str.length(); i++){
      // For example, A, LF, B becomes A, CR, LF, B. A CR that is last, or is followed by anything
      // other than LF, gains an LF after it.
      if (i > 0 && str.charAt(i) == '\n' && str.charAt(i-1) != '\r')
        sb.append('\r');

      sb.append(str.charAt(i));

      if (str.charAt(i) == '\r' &&
         (i == str.length()-1 || str.charAt(i+1) != '\n'))
        sb.append('\n');
    }

    // Each parsed line supplies the name and value read below.
    LineParser.parseLines(lines, sb.toString());

    for(i = 0; i<lines.size(); i++){
      NameValueLine xn = (NameValueLine)lines.elementAt(i);
      if (xn.isNamed("BEGIN")){
        vec.append("<" + xn.getValue() + ">\r\n");
      }
      else if (xn.isNamed("END")){
        vec.append("</" + xn.getValue() + ">\r\n");
      }
      else{
        String field;
        // Parameters after the property name become attribute text: a line X-FOO;A=1 with value
        // bar becomes <X-FOO A=1>bar</X-FOO>.
        StringTokenizer st = new StringTokenizer(xn.getName(), ";");
        field = st.nextToken();
        String remain = "";
        String data;

        while(st.hasMoreTokens())
          remain = remain + " " + st.nextToken();

        vec.append("<" + field + remain + ">");

        // Escape these predefined entities.

        data = escapeXml(xn.getValue());
        // Unfold continuation lines.
        data = data.replaceAll("\r\n ", "");
        vec.append(data);
        vec.append("</" + field + ">\r\n");
      }
    }
    return vec.getText();
  }

  private void updateETag() throws CalendarException{
    // Reads the ETag header of the last response the base client received; when that header is
    // missing, the ETag becomes the empty string.
    NameValueLine xn = LineParser.findLine(responseHeaders, "ETag");
    if (xn==null)
      setETag("");
    else
      setETag(xn.getValue());
  }

  private void cacheEventText(String data){
    // Empty or null data clears the cache instead of storing it.
    if (data==null || data.length()==0){
      clearCache();
      return;
    }

    // Stores the text and snapshots the collections, time zones and recurrence through their
    // copyOf methods, so isCacheValid can detect later changes.
    eventText = data;
    savedAlarms = new Vector();
    savedFreeBusyIntervals = new Vector();
    savedCustomProperties = new Vector();

    for(int i=0; alarms != null && i<alarms.size(); i++)
      savedAlarms.addElement(Alarm.copyOf(alarms.get(i)));

    for(int i=0; freeBusyIntervals != null && i<freeBusyIntervals.size(); i++)
      savedFreeBusyIntervals.addElement(FreeBusyInterval.copyOf(freeBusyIntervals.get(i)));

    for(int i=0; customProperties != null && i<customProperties.size(); i++)
      savedCustomProperties.addElement(CustomProperty.copyOf(customProperties.get(i)));

    savedTimeZones = TimeZoneSet.copyOf(timeZones);
    savedRecurrence = RecurrenceInfo.copyOf(recurrence);
  }

  private void clearCache(){
    // After this, isCacheValid returns false until cacheEventText runs again.
    eventText = "";
    savedAlarms = null;
    savedFreeBusyIntervals = null;
    savedCustomProperties = null;
    savedTimeZones = null;
    savedRecurrence = null;
  }

  private boolean isCacheValid(){
    // Determines whether anything has changed.

    if (eventText==null || eventText.length()==0){
      clearCache();
      return false;
    }

    Vector currentAlarms = alarms;
    Vector storedAlarms = savedAlarms;

    if (currentAlarms == null)
      currentAlarms = new Vector();

    if (storedAlarms == null)
      storedAlarms = new Vector();


    // Lists are compared by size first and then element by element in order, so reordering alarms
    // counts as a change.
    if (currentAlarms.size() != storedAlarms.size()){
      clearCache();
      return false;
    }

    for(int i=0; i<currentAlarms.size(); i++){
      if (!Alarm.isEqual(currentAlarms.get(i), storedAlarms.get(i))){
        clearCache();
        return false;
      }
    }

    Vector currentInt = freeBusyIntervals;
    Vector storedInt = savedFreeBusyIntervals;

    if (currentInt == null)
      currentInt = new Vector();

    if (storedInt == null)
      storedInt = new Vector();


    if (currentInt.size() != storedInt.size()){
      clearCache();
      return false;
    }

    for(int i=0; i<currentInt.size(); i++){
      if (!FreeBusyInterval.areEqual(currentInt.get(i), storedInt.get(i))){
        clearCache();
        return false;
      }
    }

    Vector curProps = customProperties;
    Vector stProps = savedCustomProperties;

    if (curProps == null)
      curProps = new Vector();

    if (stProps == null)
      stProps = new Vector();


    if (curProps.size() != stProps.size()){
      clearCache();
      return false;
    }

    for(int i=0; i<curProps.size(); i++){
      if (!CustomProperty.areEqual(curProps.get(i), stProps.get(i))){
        clearCache();
        return false;
      }
    }

    if (!TimeZoneSet.areEqual(timeZones, savedTimeZones)){
      clearCache();
      return false;
    }

    if (!RecurrenceInfo.areEqual(recurrence, savedRecurrence)){
      clearCache();
      return false;
    }
    return true;
  }

  /**
   * Escapes the five predefined XML entities: element and attribute values of the XML built here,
   * not iCalendar parameters.
   */
  private static String escapeXml(String data){
    // For example, a<b&c becomes a&lt;b&amp;c. The input must not be null.
    StringBuffer sb = new StringBuffer();

    for(int i=0; i<data.length(); i++){
      char ch = data.charAt(i);
      switch(ch){
        case '<':
          sb.append("&lt;");
          break;

        case '>':
          sb.append("&gt;");
          break;

        case '&':
          sb.append("&amp;");
          break;

        case '"':
          sb.append("&quot;");
          break;

        case '\'':
          sb.append("&apos;");
          break;

        default:
          sb.append(ch);
      }
    }
    return sb.toString();
  }


  /* XML and iCalendar writing helpers. */

  static void openElement(TextBuffer vec, String xmlns, String field){
    openElementWithAttrs(vec, xmlns, field, "");
  }

  static void openElementWithAttrs(TextBuffer vec, String xmlns, String field, String attr){
    vec.append("<" + xmlns + field);
    if (attr.length()>0){
      // A leading space in attr serves as the separator; otherwise one space is added.
      if (attr.charAt(0) != ' ')
        vec.appendChar(' ');
      vec.append(attr);
    }
    vec.append(">\r\n");
  }

  static void closeElement(TextBuffer vec, String xmlns, String field){
    vec.append("</" + xmlns + field + ">\r\n");
  }

  static void writeIntElement(TextBuffer vec, String xmlns, String field, int value){
    writeIntElementWithAttrs(vec, xmlns, field, value, "");
  }

  static void writeIntElementWithAttrs(TextBuffer vec, String xmlns, String field, int value, String attr){
    writeElementWithAttrs(vec, xmlns, field, value + "", attr);
  }

  static void writeElement(TextBuffer vec, String xmlns, String field, String value){
    writeElementWithAttrs(vec, xmlns, field, value, "");
  }

  static void writeElementWithAttrs(TextBuffer vec, String xmlns, String field, String value, String attr){
    vec.append("<" + xmlns + field);
    if (attr.length()>0){
      if (attr.charAt(0) != ' ')
        vec.appendChar(' ');
      vec.append(attr);
    }
    // A null or empty value gives a self-closing tag such as <D:getetag/>; other values are
    // escaped first.
    if (value != null && value.length()!=0)
      vec.append(">" + escapeXml(value) + "</" + xmlns + field + ">\r\n");
    else
      vec.append("/>\r\n");
  }

  static void writeIntProperty(TextBuffer vec, String field, int value){
    writeIntPropertyWithParams(vec, field, value, "");
  }

  static void writeProperty(TextBuffer vec, String field, String value){
    writePropertyWithParams(vec, field, value, "");
  }

  static void writeIntPropertyWithParams(TextBuffer vec, String field, int value, String params){
    writePropertyWithParams(vec, field, value + "", params);
  }

  static void writePropertyWithParams(TextBuffer vec, String field, String value, String params){
    // Empty values are skipped.
    if (value!=null && value.length()>0 ){
      vec.append(field);
      if (params.length()>0)
        vec.append(";" + params);

      vec.append(":" + value + "\r\n");
    }
  }

  @Override
  protected String config(OptionAccessor accessor) throws CalendarException{
    // FullRequest joins the raw request header bytes with the request body. FullResponse joins the
    // status line, header text and body with CRLF.
    if (accessor.matches("FullRequest"))
      return LdapUtil.bytesToString(requestHeaderBytes) + LdapUtil.bytesToString(requestBody.getBytes());
    else if (accessor.matches("FullResponse"))
      return super.getStatusLine() + "\r\n" + 
          super.getResponseHeaderText() + "\r\n" +
          LdapUtil.bytesToString(super.getResponseBody());
    else if (accessor.matches("Version")){
      if (accessor.isGet())
        return version;

      // Setting Version changes the VERSION written in built calendars and MKCALENDAR bodies until
      // a reset or a parse replaces it.
      version = accessor.getValue();
      return "";
    }
    else if (accessor.matches("ServerVersion")){
      if (accessor.isGet())
        return serverVersion;

      serverVersion = accessor.getValue();
      return "";
    }
    else if (accessor.matches("ProductId")){
      if (accessor.isGet())
        return productId;

      productId = accessor.getValue();
      return "";
    }
    else if (accessor.matches("ServerProductId")){
      if (accessor.isGet())
        return serverProductId;

      serverProductId = accessor.getValue();
      return "";
    }
    else if (accessor.matches("DebugTrace")){
      if (accessor.isGet())
        return debugTrace?"True":"False";

      debugTrace = accessor.getBooleanValue();
      return "";
    }
    else if (accessor.matches("AuthScheme")){
      if (accessor.isGet())
        return "" + super.getAuthScheme();

      super.setAuthScheme(accessor.getIntValue());
      return "";
    }
    else if (accessor.matches("ExpandRecurringEvents")){
      if (accessor.isGet())
        return expandRecurringEvents?"True":"False";

      expandRecurringEvents = accessor.getBooleanValue();
      return "";
    }
    else if (accessor.matches("StartCalendar")){
      if (accessor.isGet()){
        eventBuilder.clear();
        writeCalendarHeader(eventBuilder, false);
      }
      return "";
    }
    else if (accessor.matches("BuildEvent")){
      if (accessor.isGet())
        writeEvent(eventBuilder);
      return "";
    }
    else if (accessor.matches("EndCalendar")){
      if (accessor.isGet()){
        writeCalendarFooter(eventBuilder);
        return eventBuilder.getText();
      }
      return "";
    }
    else if (accessor.matches("RecurrenceExceptionDatesAttrs")){
      if (accessor.isGet())
        return recurrence.getExDateAttrs();

      recurrence.setExDateAttrs(accessor.getValue());
      return "";
    }
    // Options not handled here are passed to the base client.
    return super.config(accessor);
  }

}
