package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PropertyWriter against Debian's xandikos (CalDAV) and Tomcat's WebdavServlet, both on 127.0.0.1. */
class CalDavTest {
  static Process xandikos;
  static Tomcat tomcat;
  static String cal;
  static String dav;
  static File dir;

  /**
   * A minimal VTIMEZONE with one STANDARD rule, enough to send as a calendar time zone.
   */
  static final String TZ = "BEGIN:VTIMEZONE\r\nTZID:Europe/Berlin\r\nBEGIN:STANDARD\r\nDTSTART:19701025T030000\r\n"
      + "TZOFFSETFROM:+0200\r\nTZOFFSETTO:+0100\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n";

  /** Records what reaches the event handler. */
  static class Sink implements CalDavEventSink {
    /**
     * Each entry is "href status" from one eventDetails callback.
     */
    final List<String> details = new ArrayList<>();
    final List<String> freeBusy = new ArrayList<>();
    final List<String> headers = new ArrayList<>();
    public void fireFreeBusy(String type, String value) { freeBusy.add(type + " " + value); }
    public void fireEventDetails(String url, String status, String etag, String data) { details.add(url + " " + status); }
    public void fireError(int code, String description) { }
    public void fireTransfer(int direction, long bytes, int percentDone, byte[] text) { }
    public void fireStatus(String httpVersion, int statusCode, String description) { }
    public void fireConnected(int statusCode, String description) { }
    public void fireDisconnected(int statusCode, String description) { }
    /**
     * Field names are lowercased so assertions hold whatever case the server or client uses.
     */
    public void fireHeader(String field, String value) { headers.add(field.toLowerCase() + ": " + value); }
    public void fireRedirect(String location, boolean[] accept) { }
    public void fireLog(String message, int level, String type) { }
    public void fireStartTransfer(int direction) { }
    public void fireEndTransfer(int direction) { }
    public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) { }
    public void fireAuthorization(int op, String cookie, String authorizationPrefix) { }
  }

  @BeforeAll
  static void start() throws Exception {
    dir = Files.createTempDirectory("caldav").toFile();
    int port;
    // Binding port 0 lets the system pick a free port; the socket is closed at once so xandikos
    // can bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    xandikos = new ProcessBuilder("xandikos", "--defaults", "-d", new File(dir, "x").getPath(), "-l", "127.0.0.1",
        "-p", "" + port).redirectErrorStream(true).redirectOutput(new File(dir, "xandikos.log")).start();
    // Polls up to 100 times, 200 ms apart (about 20 s), until a connection succeeds; if none does,
    // the loop just ends and the tests fail at their first request.
    for (int i = 0; i < 100; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (java.io.IOException e) {
        Thread.sleep(200);
      }
    }
    // The calendar path the tests use; createsCalendar makes a sibling "team" collection by
    // swapping the last segment.
    cal = "http://127.0.0.1:" + port + "/user/calendars/calendar/";

    File docs = new File(dir, "docs");
    docs.mkdirs();
    tomcat = new Tomcat();
    tomcat.setBaseDir(new File(dir, "tomcat").getPath());
    // Port 0 here too; the real port is read from the connector after start.
    tomcat.setPort(0);
    tomcat.getConnector().setProperty("address", "127.0.0.1");
    Context ctx = tomcat.addContext("", docs.getAbsolutePath());
    Wrapper w = Tomcat.addServlet(ctx, "webdav", new WebdavServlet());
    // WebdavServlet is read-only unless told otherwise, and PUT, COPY, MOVE, LOCK and DELETE need
    // write access.
    w.addInitParameter("readonly", "false");
    ctx.addServletMappingDecoded("/*", "webdav");
    tomcat.start();
    dav = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/";
  }

  @AfterAll
  static void stop() throws Exception {
    xandikos.destroy();
    xandikos.waitFor();
    tomcat.stop();
    tomcat.destroy();
    // Deepest paths first, so each directory is already empty when it is deleted.
    try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
      files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

  static HttpResponse<String> raw(String method, String url, String body, String... headers) throws Exception {
    HttpRequest.Builder rq = HttpRequest.newBuilder(URI.create(url))
        .method(method, HttpRequest.BodyPublishers.ofString(body));
    // headers are name and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < headers.length; i += 2) {
      rq.header(headers[i], headers[i + 1]);
    }
    return HttpClient.newHttpClient().send(rq.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * A fixed timestamp keeps the produced iCalendar the same on every run.
   */
  static PropertyWriter event(Sink sink, String uid, String start, String end, String summary) {
    PropertyWriter pw = new PropertyWriter(sink, null);
    pw.setUID(uid);
    pw.setTimestamp("20260101T000000Z");
    pw.setStartDate(start);
    pw.setEndDate(end);
    pw.setSummary(summary);
    return pw;
  }

  @Test
  void createsCalendarWithNameDescriptionAndTimeZone() throws Exception {
    PropertyWriter pw = new PropertyWriter(new Sink(), null);
    // The markup characters must be escaped in the request body and come back escaped in the
    // PROPFIND answer.
    pw.setDisplayName("Team <Ops> & Co");
    pw.setDescription("Rota");
    pw.getTimeZones().add(TZ);
    pw.createCalendar(cal.replace("calendar/", "team/"));
    assertEquals("HTTP/1.1 201", pw.getStatusLine());
    // Depth 0 asks for the collection's own properties only.
    String props = raw("PROPFIND", cal.replace("calendar/", "team/"), "<propfind xmlns='DAV:'><prop><displayname/>"
        + "</prop></propfind>", "Depth", "0", "Content-Type", "text/xml").body();
    assertTrue(props.contains("Team &lt;Ops&gt; &amp; Co"), props);
    // xandikos 0.2.8 stores neither of these (it answers 404 for them): the request carries them.
    String sent = pw.config("FullRequest");
    assertTrue(sent.contains("<C:calendar-description xml:lang=\"en\">Rota</C:calendar-description>"), sent);
    assertTrue(sent.contains("<C:calendar-timezone><![CDATA[BEGIN:VCALENDAR\r\n"), sent);
    assertTrue(sent.contains("TZID:Europe/Berlin"), sent);
  }

  @Test
  void putsGetsAndDeletesAnEventWithAttendeesAndAlarm() throws Exception {
    PropertyWriter pw = event(new Sink(), "ev-1", "20300105T100000Z", "20300105T110000Z", "Review");
    pw.setAttendees("mailto:ann@example.org,mailto:bob@example.org");
    // A trigger 15 minutes before the start, a 5-minute duration and two repeats, all of which
    // must survive the round trip.
    Alarm alarm = new Alarm("-PT15M", 2);
    alarm.setDescription("Soon");
    alarm.setDuration("PT5M");
    alarm.setRepeat(2);
    pw.getAlarms().add(alarm);
    pw.setURL("http://example.org/review");
    pw.putEvent(cal + "ev-1.ics");
    assertTrue(pw.getETag().length() > 2);

    PropertyWriter got = new PropertyWriter(new Sink(), null);
    got.getEvent(cal + "ev-1.ics");
    assertEquals("Review", got.getSummary());
    assertEquals("20300105T100000Z", got.getStartDate());
    assertEquals("mailto:ann@example.org,mailto:bob@example.org", got.getAttendees());
    assertEquals("http://example.org/review", got.getURL());
    Alarm back = (Alarm) got.getAlarms().get(0);
    assertEquals(2, back.getAction());
    assertEquals("-PT15M", back.getTrigger());
    assertEquals(2, back.getRepeat());

    got.deleteEvent(cal + "ev-1.ics");
    // After DELETE the GET gets a 404, which send turns into a CalendarException carrying that
    // status.
    CalendarException e = assertThrows(CalendarException.class, () -> got.getEvent(cal + "ev-1.ics"));
    assertEquals(404, e.getCode());
  }

  @Test
  void queryReportsEachEventInTheTimeRange() throws Exception {
    event(new Sink(), "q-1", "20310301T090000Z", "20310301T100000Z", "In").putEvent(cal + "q-1.ics");
    event(new Sink(), "q-2", "20310401T090000Z", "20310401T100000Z", "Out").putEvent(cal + "q-2.ics");
    Sink sink = new Sink();
    PropertyWriter pw = new PropertyWriter(sink, null);
    // The range covers March 1 only, so q-2 in April stays out and exactly one detail comes back,
    // with that event's summary.
    pw.getReportFilter().setStartDate("20310301T000000Z");
    pw.getReportFilter().setEndDate("20310302T000000Z");
    pw.getCalendarReport(cal);
    assertEquals(List.of("/user/calendars/calendar/q-1.ics HTTP/1.1 200 OK"), sink.details);
    assertEquals("In", pw.getSummary());
  }

  @Test
  void recurringEventReadsBackAndExpandsIntoInstances() throws Exception {
    PropertyWriter pw = event(new Sink(), "r-1", "20320105T100000Z", "20320105T110000Z", "Daily");
    // Three daily instances from January 5: the 5th, 6th and 7th.
    pw.getRecurrence().setRRule("FREQ=DAILY;COUNT=3");
    pw.putEvent(cal + "r-1.ics");
    PropertyWriter got = new PropertyWriter(new Sink(), null);
    got.getEvent(cal + "r-1.ics");
    assertEquals("FREQ=DAILY;COUNT=3", got.getRecurrence().getRRule());

    Sink sink = new Sink();
    PropertyWriter query = new PropertyWriter(sink, null);
    // With expansion on, the report returns each instance instead of the master event, three in
    // all.
    query.config("ExpandRecurringEvents=true");
    query.getReportFilter().setStartDate("20320101T000000Z");
    query.getReportFilter().setEndDate("20320201T000000Z");
    query.getReportFilter().setRecurrenceStart("20320101T000000Z");
    query.getReportFilter().setRecurrenceEnd("20320201T000000Z");
    query.getCalendarReport(cal);
    assertEquals(3, sink.details.size());
    // The last instance reported is the third, January 7; Z is stripped so the check holds whether
    // or not the id is written in UTC form.
    assertEquals("20320107T100000", query.getRecurrence().getRecurrenceId().replace("Z", ""));
  }

  @Test
  void textMatchWithMarkupCharactersIsEscaped() throws Exception {
    event(new Sink(), "m-1", "20330105T100000Z", "20330105T110000Z", "R&D <draft>").putEvent(cal + "m-1.ics");
    Sink sink = new Sink();
    PropertyWriter pw = new PropertyWriter(sink, null);
    // The & and < must be escaped in the REPORT body; the match still finds the event, and the
    // summary reads back unescaped.
    pw.getReportFilter().setCustomFilter("SUMMARY=R&D <draft>");
    pw.getCalendarReport(cal);
    assertEquals(1, sink.details.size());
    assertEquals("R&D <draft>", pw.getSummary());
  }

  @Test
  void freeBusyReportsBusyPeriods() throws Exception {
    event(new Sink(), "f-1", "20340105T100000Z", "20340105T110000Z", "Busy").putEvent(cal + "f-1.ics");
    Sink sink = new Sink();
    PropertyWriter pw = new PropertyWriter(sink, null);
    pw.getReportFilter().setStartDate("20340101T000000Z");
    pw.getReportFilter().setEndDate("20340201T000000Z");
    pw.getFreeBusyReport(cal);
    // The free-busy type is empty here, so the recorded line starts with a space before the 10:00
    // to 11:00 UTC period.
    assertEquals(List.of(" 20340105T100000Z/20340105T110000Z"), sink.freeBusy);
    assertEquals(1, sink.details.size());
  }

  @Test
  void freeBusyWithoutStartDateFailsBeforeSending() {
    PropertyWriter pw = new PropertyWriter(new Sink(), null);
    // Code 704 is raised before any request, so the status line keeps its initial empty value.
    CalendarException e = assertThrows(CalendarException.class, () -> pw.getFreeBusyReport(cal));
    assertEquals(704, e.getCode());
    assertEquals("", pw.getStatusLine());
  }

  @Test
  void webDavOptionsCopyMoveLockUnlock() throws Exception {
    Sink sink = new Sink();
    PropertyWriter pw = event(sink, "w-1", "20350105T100000Z", "20350105T110000Z", "Plain");
    pw.putEvent(dav + "a.ics");
    pw.getCalendarOptions(dav + "a.ics");
    // The DAV header must list classes 1 and 2, class 2 meaning the server supports locking.
    assertTrue(sink.headers.stream().anyMatch(h -> h.startsWith("dav: 1,2")), sink.headers.toString());
    // The relative destination b.ics resolves against the source URL into the same directory.
    pw.copyEvent(dav + "a.ics", "b.ics");
    pw.moveEvent(dav + "b.ics", dav + "c.ics");
    assertEquals(404, raw("GET", dav + "b.ics", "").statusCode());
    assertTrue(raw("GET", dav + "c.ics", "").body().contains("SUMMARY:Plain"));
    pw.lockCalendar(dav + "c.ics");
    // A plain DELETE without the lock token is refused with 423 Locked.
    assertEquals(423, raw("DELETE", dav + "c.ics", "").statusCode());
    pw.moveEvent(dav + "c.ics", dav + "d.ics"); // the lock holder still moves, writes and deletes: its token goes in the If header
    pw.lockCalendar(dav + "d.ics");
    pw.putEvent(dav + "d.ics");
    // Unlock, then lock again, so the DELETE below must send the new token in its If header to
    // succeed.
    pw.unlockCalendar(dav + "d.ics");
    pw.lockCalendar(dav + "d.ics");
    pw.deleteEvent(dav + "d.ics");
    assertEquals(404, raw("GET", dav + "d.ics", "").statusCode());
  }

  @Test
  void exportsAndImportsICalendarOffline() throws Exception {
    // An empty end date; the alarm sets no repeat, so the export must leave REPEAT out.
    PropertyWriter pw = event(new Sink(), "o-1", "20360105T100000Z", "", "Offline");
    Alarm alarm = new Alarm("-PT5M", 1);
    alarm.setAttachment("ftp://example.org/ding.wav");
    alarm.setFmtType("audio/basic");
    pw.getAlarms().add(alarm);
    // A clone must compare equal to its original.
    assertTrue(Alarm.isEqual(alarm, alarm.clone()));
    String ics = pw.exportICS();
    assertTrue(ics.contains("METHOD:REQUEST\r\n"));
    assertTrue(ics.contains("ATTACH;FMTTYPE=audio/basic:ftp://example.org/ding.wav\r\n"), ics);
    assertFalse(ics.contains("REPEAT"));

    PropertyWriter back = new PropertyWriter(new Sink(), null);
    back.importICS(ics);
    assertEquals("Offline", back.getSummary());
    Alarm got = (Alarm) back.getAlarms().get(0);
    assertEquals("ftp://example.org/ding.wav", got.getAttachment());
    assertEquals("audio/basic", got.getFmtType());
  }

  @Test
  void foldedLineIsUnfoldedOnImport() throws Exception {
    PropertyWriter pw = new PropertyWriter(new Sink(), null);
    // The second DESCRIPTION line starts with a space, which marks a folded continuation;
    // unfolding drops that space and joins "a long des" with "cription".
    pw.importICS("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:fold\r\nDESCRIPTION:a long des\r\n"
        + " cription\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
    assertEquals("a long description", pw.getDescription());
  }

  @Test
  void contentLineSplitsNameParametersAndValue() {
    List<String> parts = new ArrayList<>();
    new ContentLineParser(new ContentLineHandler() {
      public void onProperty(String name, String value) { parts.add(name + "=" + value); }
      public void onParameter(String name, String value) { parts.add(name + "=" + value); }
    }).parse("ATTENDEE;CN=\"Doe: Ann\";RSVP=TRUE:mailto:ann@example.org\r\n");
    assertEquals(List.of("ATTENDEE=mailto:ann@example.org", "CN=\"Doe: Ann\"", "RSVP=TRUE"), parts);
  }
}
