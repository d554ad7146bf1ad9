/*
 * Holds one iCalendar alarm and converts it both ways. parseProperties fills the fields from the
 * children of a PropertyList entry, and toICalString checks them and writes a BEGIN/END VALARM
 * block whose properties depend on the action code. Every string field starts as "" rather than
 * null, so the length() and equals() calls in toICalString and isEqual work on a new alarm. copyOf
 * and isEqual work field by field, and isEqual treats a null argument as a blank alarm.
 */
package GaldeTor;

/**
 * An alarm object stores alerting information to notify the user with a message when the
 * specified event occurs.
 * This class provides for the reading and writing of alarm information in
 * iCalendar format.
 */
public class Alarm implements Cloneable {
    /** String value that specifies the address of the audio file. */
    private String attachment;
    /** String that specifies the format type of audio file to use. */
    private String fmtType;
    /** String that specifies the time interval between repeating the alarm. */
    private String duration;
    /** String value containing the description of what the alarm is for. */
    private String description;
    /** String that specifies all attendees to receive the alarm notification. */
    private String attendee;
    /** String that specifies the subject of the electronic mail. */
    private String summary;
    /** String that specifies when the alarm is to be triggered. */
    private String trigger;

    /** Integer code specifying how the user is to be notified:
    * 0 none, 1 audio, 2 display, 3 email. */
    private int action = 0;
    /** Integer representing the number of times to repeat the alarm after it is initially triggered. */
    private int repeat = 0;

    /**
    * Creates a new Alarm object with no data set.
    */
    public Alarm() {
        // All strings become "" and both counters become 0, which is the state isEqual also
        // assumes for a null argument.
        reset();
    }

    /**
    * Creates a new Alarm object.
    * @param trigger Identifies when the alarm is to be activated.
    * @param action integer that specifies how the user's attention is to be gained
    * (0 none, 1 audio, 2 display, 3 email).
    */
    public Alarm(String trigger, int action) {
        // Clearing first means fields the caller does not pass stay "". setAction can throw
        // CalendarException for an action outside 0 to 3, so this constructor can fail.
        reset();
        setTrigger(trigger);
        setAction(action);
    }

    /** Return all fields to their initial values. */
    public void reset() {
        attachment  = "";
        fmtType     = "";
        duration    = "";
        description = "";
        attendee    = "";
        summary     = "";
        trigger     = "";
        action      = 0;
        repeat      = 0;
    }

    /**
    * Set the action to be taken by the alarm.   This parameter indicates how the user
    * should be notified of the alarm.
    * @param n integer representing what action to take: 0 none, 1 audio, 2 display, 3 email.
    * @exception CalendarException Thrown if the specified action is not in the range 0 to 3.
    */
    public void setAction(int n) throws CalendarException {
        // Only 0 to 3 are accepted. For example, 3 is stored, while 4 or -1 throws code 222 and
        // leaves the previous action in place.
        if (n >= 0 && n < 4) {
            action = n;
            return;
        }
        throw new CalendarException(222, "Invalid value for AlarmAction.");
    }

    /**
     * Set the alarm's Attachment property.
     * @param s String specifying the Attachment property.
     * @throws CalendarException Unused at this time.
     */
    public void setAttachment(String s) throws CalendarException{
        // Stored as given with no check. A null here would make isEqual throw NullPointerException
        // when it compares this field.
        attachment = s;
    }

    /**
     * Set the alarm's FmtType property.
     * @param s String specifying the FmtType.
     * @throws CalendarException Unused at this time.
     */
    public void setFmtType(String s) throws CalendarException{
        // A null stored here would make the length() check in toICalString throw
        // NullPointerException, so pass "" to mean no format type.
        fmtType = s;
    }

    /**
    * Set the interval of time between repetitions of the alarm.
    * @param s String value representing the interval of time between
    * repetitions of the alarm in iCalendar format.
    * @exception CalendarException Unused at this time.
    */
    public void setDuration(String s) throws CalendarException {
        // toICalString requires this and repeat to be set together: a non-empty duration needs a
        // positive repeat, and an empty one needs repeat 0.
        duration = s;
    }

    /**
     * Set the alarm's Description property. This defaults to blank.
     * @param s String specifying Description.
     * @throws CalendarException Unused at this time.
     */
    public void setDescription(String s) throws CalendarException{
        description = s;
    }

    /**
     * Set the attendee property.  This defaults to blank.
     * @param s String specifying the attendee.
     * @exception CalendarException Unused at this time.
     */
    public void setAttendee(String s) throws CalendarException{
        attendee = s;
    }

    /**
     * Set the Summary property. This defaults to blank.
     * @param s String specifying the summary of the alarm.
     * @throws CalendarException Unused at this time.
     */
    public void setSummary(String s) throws CalendarException{
        summary = s;
    }

    /**
     * Set the trigger for the alarm.
     * @param s String specifying when the alarm is to be triggered in iCalendar format.
     * @throws CalendarException Unused at this time.
     */
    public void setTrigger(String s) throws CalendarException{
        // toICalString rejects an empty trigger with code 702 for any alarm whose action is not 0.
        trigger = s;
    }

    /**
    * Set the repeat count used for the alarm. This value represents the number of
    * times that the trigger is to be signalled.
    * @param n count used for the alarm.
    * @exception CalendarException Unused at this time.
    */
    public void setRepeat(int n) throws CalendarException {
        // Not range-checked here. toICalString writes REPEAT only when this is greater than 0.
        repeat = n;
    }

    /**
    * Return the action to be taken for this alarm.
    * @return Integer value representing is the action set for this alarm.
    * @see #setAction
    */
    public int getAction(){return action;}
    /**
     * Return the value of the Attachment field.
     */
    public String getAttachment(){return attachment;}

    /**
     * Return the value of the fmtType field.
     */
    public String getFmtType(){return fmtType;}

    /**
    * Return the duration of the alarm, if set; otherwise, return an empty string.
    */
    public String getDuration(){return duration;}

    /**
     * Return the value of the description field.
     */
    public String getDescription(){return description;}

    /**
     * Return the value of the attendee field.
     */
    public String getAttendee(){return attendee;}

    /**
     * Return the value of the summary field.
     */
    public String getSummary(){return summary;}

    /**
     * Return the trigger field for the alarm.
     */
    public String getTrigger(){return trigger;}

    /**
    * Return the value of the repeat field; that is, the number of times that the
    * trigger is signalled.
    */
    public int getRepeat(){return repeat;}

    /**
    * Sets the value of this Alarm based on the iCalendar
    * string representation of this alarm.
    * @param propertyList PropertyList containing the desired alarm properties.
    * @param path String that specifies the path to an existing alarm in the list.
    */
    public void parseProperties(PropertyList propertyList, String path) throws CalendarException {
        // Each child value is looked up under the given path, for example path + "/TRIGGER". The
        // alarm is not reset first, so fields are simply overwritten.
        PropertyParser parser = new PropertyParser();
        // The action name is read first but mapped to a code only after the other fields are set.
        String actionName = parser.childValue(propertyList, path, "/ACTION");
        setDuration(parser.childValue(propertyList, path, "/DURATION"));
        setDescription(parser.childValue(propertyList, path, "/DESCRIPTION"));
        setAttendee(parser.childValue(propertyList, path, "/ATTENDEE"));
        setSummary(parser.childValue(propertyList, path, "/SUMMARY"));
        setTrigger(parser.childValue(propertyList, path, "/TRIGGER"));
        setAttachment(parser.childValue(propertyList, path, "/ATTACH"));
        // REPEAT arrives as text and goes through toInt before being stored as the repeat count.
        setRepeat(parser.toInt(parser.childValue(propertyList, path, "/REPEAT")));

        // Names are matched exactly, so "AUDIO" gives 1, "DISPLAY" 2 and "EMAIL" 3. Any other
        // text, including "audio" in lower case, gives 0, which toICalString later exports as an
        // empty string.
        if (actionName.equals("AUDIO")) {
            setAction(1);
        } else if (actionName.equals("DISPLAY")) {
            setAction(2);
        } else if (actionName.equals("EMAIL")) {
            setAction(3);
        } else {
            setAction(0);
        }

        // if there is a fmttype prameter for the attachment, assign it
        try {
            // The list's current path is moved to the ATTACH child so getAttribute reads that
            // property's FMTTYPE parameter. On success the list is left pointing there. If either
            // call throws CalendarException, the exception is swallowed and fmtType keeps whatever
            // value it had before the call.
            propertyList.setPath(path + "/ATTACH");
            setFmtType(propertyList.getAttribute("FMTTYPE"));
        } catch (CalendarException calException1) {}
    }

    /**
    * Creates a String representation of this Alarm object in iCalendar format.
    * @return String representation of this Alarm object.
    * @exception CalendarException Thrown when an invalid alarm action is detected or an
    * invalid combination of duration and repeat are detected.
    */
    public String toICalString() {
        // Collects the output lines. Nothing is returned from the buffer until every check has
        // passed.
        TextBuffer text = new TextBuffer();

        // An alarm with action 0 returns before any validation, so a missing trigger or an
        // unpaired duration does not cause an error in that case.
        if (getAction() == 0) {
            // NOTE: The alarm is simply not exported.
            return "";
        }

        // Verify that a triger has been set; this is a required field.
        if (trigger.length() == 0)
        throw new CalendarException(702, "A Trigger is required for each alarm.");

        // Verify that both duration and repeat have values, or have neither.
        if ((duration.length() > 0) && (repeat == 0)) {
            // A duration and a repeat count must be set together. For example, "PT15M" with repeat
            // 0 throws code 703, "" with repeat 2 also throws 703, and "PT15M" with repeat 2
            // passes.
            throw new CalendarException(703, "Alarm Duration and Repeat must both have a value, or both be 0.");
        } else if ((duration.length() == 0) && (repeat > 0)) {
            throw new CalendarException(703, "Alarm Duration and Repeat must both have a value, or both be 0.");
        }

        // The parameter stays "" unless a format type is set. Only the audio and email branches
        // pass it with ATTACH.
        String fmtTypeParam = "";
        // Surrounding whitespace is trimmed, so " audio/basic " becomes "FMTTYPE=audio/basic".
        if (getFmtType().length() > 0) fmtTypeParam = "FMTTYPE=" + getFmtType().trim();

        // The trigger, duration and repeat lines come first, before the action-specific
        // properties, and are shared by every action.
        PropertyWriter.writeProperty(text, "BEGIN", "VALARM");
        PropertyWriter.writeProperty(text, "TRIGGER", getTrigger());
        // DURATION is passed to the writer even when empty, whereas REPEAT is written only for a
        // positive count.
        PropertyWriter.writeProperty(text, "DURATION", getDuration());
        if (getRepeat() > 0) PropertyWriter.writeIntProperty(text, "REPEAT", getRepeat());

        // The action code decides which stored fields are emitted. Fields that belong to other
        // actions are ignored even when set, for example summary and attendee on a display alarm.
        switch (getAction()) {
            case 1: // audio
                PropertyWriter.writeProperty(text, "ACTION", "AUDIO");
                // An audio alarm emits only its attachment with the optional format parameter.
                // Description and summary are not written.
                PropertyWriter.writePropertyWithParams(text, "ATTACH", getAttachment(), fmtTypeParam);
            break;
            case 2: // display
                PropertyWriter.writeProperty(text, "ACTION", "DISPLAY");
                PropertyWriter.writeProperty(text, "DESCRIPTION", getDescription());
            break;
            case 3: // email
                PropertyWriter.writeProperty(text, "ACTION", "EMAIL");
                // An email alarm emits the most properties: subject, body text, recipients and an
                // attachment.
                PropertyWriter.writeProperty(text, "SUMMARY", getSummary());
                PropertyWriter.writeProperty(text, "DESCRIPTION", getDescription());
                PropertyWriter.writeProperty(text, "ATTENDEE", getAttendee());
                PropertyWriter.writePropertyWithParams(text, "ATTACH", getAttachment(), fmtTypeParam);
            break;
            default:
                // The action field is set only through setAction, reset and copyOf, and code 0 has
                // already returned, so this branch is reached only with a value outside 0 to 3.
                throw new CalendarException(222, "Invalid action encountered when building an alarm.");
        }
        // Closes the block opened by BEGIN:VALARM, after all action-specific properties.
        PropertyWriter.writeProperty(text, "END", "VALARM");

        return text.getText();
    } // end toICalString()

    /**
    * Makes a copy of all of the attributes of this object.
    * @return an Object containing the copy of this object.
    */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone copies the fields one for one. Since every field is a String or an int, the
        // copy does not change when the original's setters are later called.
        return super.clone();
    } // end clone()

    /**
    * Creates a copy of an Object.
    * @param source Object that contains the clone of an Alarm object.
    * @return An alarm object that is a clone of the specified source.
    */
    public static Alarm copyOf(Object source)
    {
        // A null source gives null, while a non-Alarm source gives a blank new alarm rather than
        // an exception.
        if (source == null)
            return null;

        // This starts from the reset state, so for a non-Alarm source every field stays "" or 0.
        Alarm that = new Alarm();

        if (source instanceof Alarm)
        {
            Alarm _source = (Alarm)source;
            that.attachment     = _source.attachment;
            that.fmtType        = _source.fmtType;
            that.duration       = _source.duration;
            that.description    = _source.description;
            that.attendee       = _source.attendee;
            that.summary        = _source.summary;
            that.trigger        = _source.trigger;
            that.action         = _source.action;
            that.repeat         = _source.repeat;
        }

        return that;
    }

    /**
    * Compares two Alarm objects.
    * @param a First Alarm object.
    * @param b Second Alarm object.
    * @return True if the two objects are equal.
    */
    public static boolean isEqual(Object a, Object b)
    {
        // A null argument stands for a blank alarm, so isEqual(null, new Alarm()) is true. A
        // non-null object that is not an Alarm throws ClassCastException here.
        Alarm _a = (a == null) ? new Alarm() : (Alarm)a;
        Alarm _b = (b == null) ? new Alarm() : (Alarm)b;

        return
            _a.attachment.equals(_b.attachment) &&
            _a.fmtType.equals(_b.fmtType) &&
            _a.duration.equals(_b.duration) &&
            _a.description.equals(_b.description) &&
            _a.attendee.equals(_b.attendee) &&
            _a.summary.equals(_b.summary) &&
            _a.trigger.equals(_b.trigger) &&
            _a.action == _b.action &&
            _a.repeat == _b.repeat;
    }
}
