/*
 * Keeps the application's settings, login data, send statistics, contacts and message archive in
 * static fields and stores them in two record stores. The "cfg" store holds settings, recent
 * recipients with draft text, and statistics in records 1 to 3. The "lst" store holds contacts in
 * record 1 and archived messages in record 2. initialize must run first: it reads every "cfg"
 * record, rebuilds that store if any read fails, and then loads contacts, messages and icons.
 * composeMessage fills the shared draft and builds the request text, and commitDraft later
 * archives that draft and updates contact operator types.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so the class acts as one process-wide store, and each field keeps its
 * last loaded or assigned value until changed.
 */
public final class MailData {

  public static String lastRecipient = "";
  public static String ownNumber = "";
  public static String lastEmailRecipient = "";
  public static String ownEmail = "";
  public static String tmobileLogin = "";
  public static String tmobilePassword = "";
  /**
   * Saved as a single byte, and added to requests as cfm only when above zero.
   */
  public static int confirmLevel = 2;
  public static boolean useTmobileLogin = false;
  public static String vodafoneLogin = "";
  public static String vodafonePassword = "";
  public static boolean useVodafoneLogin = false;
  public static String sluzbaLogin = "";
  public static String sluzbaPassword = "";
  public static String o2Login = "";
  public static String o2Password = "";
  public static boolean o2Diacritics = false;
  public static boolean useO2Login = false;
  public static String serverHost = "";
  public static String serverUser = "";
  public static String serverPassword = "";
  public static String protocol = "POP3";
  public static boolean useSsl = false;
  public static boolean sortByDate = false;
  public static String draftText = "";
  public static boolean autoRefresh = false;
  public static boolean rememberRecipient = true;
  public static boolean writeAtStart = false;
  public static boolean showCharCount = true;
  public static boolean exitInMenu = false;
  public static boolean offerExitAfterSend = false;
  public static boolean offerMinimize;
  /**
   * Upper bound enforced by trimMessages after each committed draft; the oldest entries beyond it
   * are dropped.
   */
  public static int maxMessages = 100;
  public static int maxContacts = 10;
  public static String footer = "";
  /**
   * Slots stay null unless loadIcons runs with a level above 2, so the icon getters below can
   * return null.
   */
  public static Image[] icons = new Image[16];
  /**
   * Shared handle set by each load or save and closed and nulled by closeStreams, so only one
   * store operation may be in progress at a time.
   */
  private static RecordStore recordStore = null;
  private static DataInputStream reader = null;
  public static boolean isMidp2 = false;
  public static boolean isEricsson = false;
  public static int totalSent;
  public static int dayCount;
  public static int monthCount;
  public static int yearCount;
  /**
   * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday is 0 and Saturday is 6.
   */
  public static int weekdayCounts[] = new int[7];
  /**
   * Date and time of the last counted send; updateStatistics compares the current date against
   * these to decide which counters to reset.
   */
  public static int lastDay;
  public static int lastMonth;
  public static int lastYear;
  public static int lastHour;
  public static int lastMinute;
  /**
   * Kept sorted by upper-cased name by addContact and mergeImported, while loadContacts keeps the
   * stored order.
   */
  private static Vector contacts = new Vector();
  /**
   * Staging list filled by importContacts and copied into contacts only by mergeImported.
   */
  private static Vector importedContacts = new Vector();
  /**
   * Archive in oldest-first order: new entries are appended and trimMessages removes from index 0.
   */
  private static Vector messages = new Vector();
  /**
   * Single message reused by composeMessage and read by commitDraft and annotateAddress, so each
   * compose overwrites the previous draft.
   */
  private static Message draft = new Message(null);
  /**
   * Reused with calendar by formatMessageLine to avoid allocating per line, so two overlapping
   * calls would share them.
   */
  private static Date tmpDate = new Date(0L);
  private static Calendar calendar = Calendar.getInstance();

  /**
   * Runs the whole startup sequence and reports progress through SplashCanvas, passing iconLevel
   * to loadIcons. The return value is 0 whatever the individual loads report.
   */
  public static int initialize(int iconLevel) {
    int result = 0;
    SplashCanvas.showMessage("Detekce modelu...");
    try {
      // A missing property makes indexOf throw, and the empty catch leaves the flag false. A match
      // at position 0 does not count.
      if (System.getProperty("microedition.profiles").indexOf("2.") > 0) {
        isMidp2 = true;
      }
    } catch (Exception ex) {
    }
    try {
      if (System.getProperty("microedition.platform").indexOf("Ericsson") > 0) {
        isEricsson = true;
      }
    } catch (Exception ex) {
    }
    // This is only a starting value: loadSettings replaces it when the settings record reads that
    // far.
    offerMinimize = isEricsson;
    SplashCanvas.showMessage("Čtení konfigurace...");
    // Each loader returns 0 or 1, so result counts how many of the three "cfg" records failed to
    // read.
    result += loadSettings();
    SplashCanvas.showMessage("Čtení údajů...");
    result += loadAccounts();
    SplashCanvas.showMessage("Čtení statistiky...");
    if ((result += loadStatistics()) != 0) {
      // Any unreadable record: recreate the store with defaults
      SplashCanvas.showMessage("Inicializace konfigurace...");
      // Deleting and recreating the store gives records 1 to 3 as empty entries, so the three
      // setRecord calls that follow have IDs to overwrite. The values written are whatever the
      // statics hold: loaded values up to the failing field and defaults after it.
      resetSettingsStore();
      saveSettings();
      saveAccounts();
      saveStatistics();
    }
    // Passing false only resets the day, month or year counters whose period has changed since the
    // last send. It neither counts a send nor saves.
    updateStatistics(false);
    // Must precede the two loads below, which open "lst" without creating it and read records 1
    // and 2.
    ensureContactStore();
    SplashCanvas.showMessage("Čtení kontaktů...");
    loadContacts();
    SplashCanvas.showMessage("Čtení archívu...");
    loadMessages();
    SplashCanvas.showMessage("Čtení ikon...");
    loadIcons(iconLevel);
    SplashCanvas.showMessage("Inicializace archívu...");
    SmsArchiveList.getInstance();
    SplashCanvas.showMessage("Kontrola paměti...");
    System.gc();
    SplashCanvas.showMessage("");
    return 0;
  }

  /**
   * Levels of 2 or below leave every slot null. A failing image ends the loading, so that slot and
   * all later ones stay null while earlier ones keep their images.
   */
  private static void loadIcons(int mode) {
    if (mode > 2) {
      try {
        icons[0] = Image.createImage("/obalka.png");
        icons[1] = Image.createImage("/schranka.png");
        icons[2] = Image.createImage("/sipka.png");
        icons[3] = Image.createImage("/kniha.png");
        icons[4] = Image.createImage("/list.png");
        icons[5] = Image.createImage("/kladivko.png");
        icons[6] = Image.createImage("/uzivatel.png");
        icons[7] = Image.createImage("/otaznik.png");
        icons[8] = Image.createImage("/minimize.png");
        icons[9] = Image.createImage("/tm.png");
        icons[10] = Image.createImage("/tz.png");
        icons[11] = Image.createImage("/vf.png");
        icons[12] = Image.createImage("/o2.png");
        icons[13] = Image.createImage("/ss.png");
        icons[14] = Image.createImage("/smile.png");
        icons[15] = Image.createImage("/konec.png");
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Builds a query for the given mail-server action code. The mailbox spec takes the form
   * {host/protocol} or {host/protocol/ssl}; for example, serverHost "h", protocol "POP3" and
   * useSsl true give &box={h/POP3/ssl}. Action 10 sends id as pos only when it is positive and
   * adds srt=1 when sorting by date, while every other action always sends id.
   */
  public static String buildRequest(int action, int id) {
    StringBuffer request = new StringBuffer();
    request.append("ver=8.02.00");
    request.append("&typ=" + action);
    MessengerState.appendParam(request, "src", ownEmail);
    request.append("&box={" + serverHost + "/" + protocol);
    if (useSsl) {
      request.append("/ssl");
    }
    request.append("}");
    MessengerState.appendParam(request, "usr", serverUser);
    MessengerState.appendParam(request, "psw", serverPassword);
    if (action == 10) {
      if (id > 0) {
        request.append("&pos=" + id);
      }
      if (sortByDate) {
        request.append("&srt=1");
      }
    } else {
      request.append("&id=" + id);
    }
    return request.toString();
  }

  /**
   * Records the outgoing message in draft, remembers the recipient for the next compose, and
   * returns the request text to send. Type 20 produces a single CODE line. All other types produce
   * a parameter string whose credentials depend on the type: type 0 adds every enabled login, and
   * each numbered type adds just one.
   */
  public static String composeMessage(byte pmType, String targetAddr, String msgBody, String msgSubject, Date cfmDate) {
    // The footer goes on a new line after the body for every type except 20, and the draft keeps
    // the body with the footer included.
    if (footer.length() > 0) {
      if (pmType != 20) {
        msgBody = msgBody + "\n" + footer;
      }
    }
    draft.type = pmType;
    // A confirmation date, when given, also becomes the draft's timestamp.
    draft.time = (cfmDate != null) ? cfmDate.getTime() : System.currentTimeMillis();
    // Type 9 is sent from the own e-mail address, type 20 records the subject text as sender, and
    // other types use the own number.
    draft.sender = (pmType == 9) ? ownEmail : ((pmType == 20) ? msgSubject : ownNumber);
    draft.address = targetAddr;
    draft.subject = (msgSubject != null) ? msgSubject : "";
    draft.body = msgBody;
    // Type 9 keeps a separate last recipient, so an e-mail address does not replace the last phone
    // number.
    if (pmType == 9) {
      lastEmailRecipient = targetAddr;
    } else {
      lastRecipient = targetAddr;
    }
    StringBuffer request = new StringBuffer();
    if (pmType == 20) {
      // Subject, target and body follow a space and are joined with ';'. For example, subject "A",
      // target "B" and body "C" give CODE 55500 A;B;C, with the body passed through
      // removeDiacritics.
      request.append("CODE 55500");
      request.append(' ');
      request.append(msgSubject);
      request.append(';');
      request.append(targetAddr);
      request.append(';');
      request.append(removeDiacritics(msgBody));
    } else {
      request.append("ver=8.02.00");
      MessengerState.appendParam(request, "dst", targetAddr);
      MessengerState.appendParam(request, "msg", msgBody);
      if (pmType == 9) {
        MessengerState.appendParam(request, "src", ownEmail);
        MessengerState.appendParam(request, "id", ownNumber);
        MessengerState.appendParam(request, "sub", msgSubject);
      } else {
        MessengerState.appendParam(request, "src", ownNumber);
        // Type 0 sends no typ parameter and adds each login pair whose use flag is set.
        if (pmType == 0) {
          if (useTmobileLogin) {
            MessengerState.appendParam(request, "usr", tmobileLogin);
            MessengerState.appendParam(request, "psw", tmobilePassword);
            if (confirmLevel > 0) {
              request.append("&cfm=" + confirmLevel);
            }
          }
          if (useVodafoneLogin) {
            MessengerState.appendParam(request, "vus", vodafoneLogin);
            MessengerState.appendParam(request, "vpw", vodafonePassword);
          }
          if (useO2Login) {
            MessengerState.appendParam(request, "ous", o2Login);
            MessengerState.appendParam(request, "opw", o2Password);
            if (o2Diacritics) {
              request.append("&odc=1");
            }
          }
        } else {
          // Types 2, 5, 7 and 1 each attach only their own login pair, and any other type sends
          // just typ.
          request.append("&typ=" + pmType);
          if (pmType == 2) {
            MessengerState.appendParam(request, "usr", tmobileLogin);
            MessengerState.appendParam(request, "psw", tmobilePassword);
            if (confirmLevel > 0) {
              request.append("&cfm=" + confirmLevel);
            }
          } else if (pmType == 5) {
            MessengerState.appendParam(request, "vus", vodafoneLogin);
            MessengerState.appendParam(request, "vpw", vodafonePassword);
          } else if (pmType == 7) {
            MessengerState.appendParam(request, "ous", o2Login);
            MessengerState.appendParam(request, "opw", o2Password);
            if (o2Diacritics) {
              request.append("&odc=1");
            }
          } else if (pmType == 1) {
            MessengerState.appendParam(request, "usr", sluzbaLogin);
            MessengerState.appendParam(request, "psw", sluzbaPassword);
            // Here cfm carries the digit stamp from formatCompactDate instead of the confirmLevel
            // number.
            if (cfmDate != null) {
              request.append("&cfm=" + formatCompactDate(cfmDate));
            }
          }
        }
      }
    }
    return request.toString();
  }

  /**
   * Concatenates year, month, day, hour, minute and second, each padded to at least two digits, so
   * a four-digit year gives 14 characters. Calendar.MONTH is zero-based, so month index 2 becomes
   * "03".
   */
  private static String formatCompactDate(Date date) {
    StringBuffer buffer = new StringBuffer(14);
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    appendTwoDigits(buffer, cal.get(Calendar.YEAR));
    appendTwoDigits(buffer, cal.get(Calendar.MONTH) + 1);
    appendTwoDigits(buffer, cal.get(Calendar.DAY_OF_MONTH));
    appendTwoDigits(buffer, cal.get(Calendar.HOUR_OF_DAY));
    appendTwoDigits(buffer, cal.get(Calendar.MINUTE));
    appendTwoDigits(buffer, cal.get(Calendar.SECOND));
    return buffer.toString();
  }

  /**
   * Pads only values below 10 with one zero: 7 gives "07", 45 stays "45", and wider values such as
   * the year are appended whole.
   */
  private static void appendTwoDigits(StringBuffer buffer, int value) {
    if (value < 10) {
      buffer.append('0');
    }
    buffer.append(value);
  }

  /**
   * Reads record 1 of "cfg" field by field in exactly the order saveSettings writes, so any shift
   * in that order misreads every later field. Returns 1 when the store or record is missing or the
   * data ends early; fields read before the failure keep their loaded values.
   */
  private static int loadSettings() {
    int errorCode = 0;
    try {
      recordStore = RecordStore.openRecordStore("cfg", false);
      byte[] recordData = recordStore.getRecord(1);
      reader = new DataInputStream(new ByteArrayInputStream(recordData));
      // Slots that saveSettings fills with empty strings are read and discarded to keep later
      // fields aligned.
      reader.readUTF();
      ownNumber = reader.readUTF();
      reader.readUTF();
      ownEmail = reader.readUTF();
      rememberRecipient = reader.readBoolean();
      writeAtStart = reader.readBoolean();
      tmobileLogin = reader.readUTF();
      tmobilePassword = reader.readUTF();
      // readByte sign-extends, so a stored level round-trips only within -128 to 127.
      confirmLevel = reader.readByte();
      reader.readUTF();
      useTmobileLogin = reader.readBoolean();
      sluzbaLogin = reader.readUTF();
      sluzbaPassword = reader.readUTF();
      serverHost = reader.readUTF();
      serverUser = reader.readUTF();
      serverPassword = reader.readUTF();
      protocol = reader.readUTF();
      useSsl = reader.readBoolean();
      sortByDate = reader.readBoolean();
      showCharCount = reader.readBoolean();
      footer = reader.readUTF();
      maxMessages = reader.readInt();
      vodafoneLogin = reader.readUTF();
      vodafonePassword = reader.readUTF();
      useVodafoneLogin = reader.readBoolean();
      maxContacts = reader.readInt();
      exitInMenu = reader.readBoolean();
      offerExitAfterSend = reader.readBoolean();
      offerMinimize = reader.readBoolean();
      o2Login = reader.readUTF();
      o2Password = reader.readUTF();
      o2Diacritics = reader.readBoolean();
      useO2Login = reader.readBoolean();
    } catch (Exception ex) {
      errorCode = 1;
    }
    // Runs on both paths, so the store opened above is closed even after a failed read.
    closeStreams(reader, null);
    return errorCode;
  }

  /**
   * Reads record 2, holding the two last recipients and the saved draft text, in the order
   * saveAccounts writes them.
   */
  private static int loadAccounts() {
    int errorCode = 0;
    try {
      recordStore = RecordStore.openRecordStore("cfg", false);
      byte[] recordData = recordStore.getRecord(2);
      reader = new DataInputStream(new ByteArrayInputStream(recordData));
      lastRecipient = reader.readUTF();
      lastEmailRecipient = reader.readUTF();
      draftText = reader.readUTF();
    } catch (Exception ex) {
      errorCode = 1;
    }
    closeStreams(reader, null);
    return errorCode;
  }

  /**
   * Reads record 3 as sixteen ints (64 bytes), mirroring saveStatistics: the last send date and
   * time, the four counters, then the seven weekday counts.
   */
  private static int loadStatistics() {
    int errorCode = 0;
    try {
      recordStore = RecordStore.openRecordStore("cfg", false);
      byte[] recordData = recordStore.getRecord(3);
      reader = new DataInputStream(new ByteArrayInputStream(recordData));
      lastYear = reader.readInt();
      lastMonth = reader.readInt();
      lastDay = reader.readInt();
      lastHour = reader.readInt();
      lastMinute = reader.readInt();
      totalSent = reader.readInt();
      yearCount = reader.readInt();
      monthCount = reader.readInt();
      dayCount = reader.readInt();
      for (int i = 0; i < 7; i++) {
        weekdayCounts[i] = reader.readInt();
      }
    } catch (Exception ex) {
      errorCode = 1;
    }
    closeStreams(reader, null);
    return errorCode;
  }

  /**
   * Opens "cfg" without creating it, so when the store or record 3 is absent the exception is
   * swallowed and nothing is stored.
   */
  private static void saveStatistics() {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream writer = new DataOutputStream(byteStream);
    try {
      writer.writeInt(lastYear);
      writer.writeInt(lastMonth);
      writer.writeInt(lastDay);
      writer.writeInt(lastHour);
      writer.writeInt(lastMinute);
      writer.writeInt(totalSent);
      writer.writeInt(yearCount);
      writer.writeInt(monthCount);
      writer.writeInt(dayCount);
      for (int i = 0; i < 7; i++) {
        writer.writeInt(weekdayCounts[i]);
      }
      recordStore = RecordStore.openRecordStore("cfg", false);
      byte[] recordData = byteStream.toByteArray();
      recordStore.setRecord(3, recordData, 0, recordData.length);
    } catch (Exception ex) {
    }
    closeStreams(null, writer);
  }

  /**
   * Deletion errors, such as a store that does not exist yet, are ignored so creation still runs.
   * In the fresh store the three empty records receive IDs 1, 2 and 3.
   */
  private static void resetSettingsStore() {
    try {
      RecordStore.deleteRecordStore("cfg");
    } catch (Exception ex) {
    }
    try {
      recordStore = RecordStore.openRecordStore("cfg", true);
      recordStore.addRecord(null, 0, 0);
      recordStore.addRecord(null, 0, 0);
      recordStore.addRecord(null, 0, 0);
      recordStore.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  /**
   * Each close has its own try so one failure does not skip the others. recordStore is nulled
   * regardless, so the next operation opens its own handle.
   */
  private static void closeStreams(DataInputStream input, DataOutputStream output) {
    try {
      if (recordStore != null) {
        recordStore.closeRecordStore();
      }
    } catch (Exception ex) {
    }
    recordStore = null;
    try {
      if (input != null) {
        input.close();
      }
    } catch (Exception ex) {
    }
    try {
      if (output != null) {
        output.close();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Writes record 1 in the same order loadSettings reads, with empty strings holding the slots
   * that loadSettings skips. Any exception, including a missing store, is swallowed.
   */
  public static void saveSettings() {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream writer = new DataOutputStream(byteStream);
    try {
      writer.writeUTF("");
      writer.writeUTF(ownNumber);
      writer.writeUTF("");
      writer.writeUTF(ownEmail);
      writer.writeBoolean(rememberRecipient);
      writer.writeBoolean(writeAtStart);
      writer.writeUTF(tmobileLogin);
      writer.writeUTF(tmobilePassword);
      writer.writeByte(confirmLevel);
      writer.writeUTF("");
      writer.writeBoolean(useTmobileLogin);
      writer.writeUTF(sluzbaLogin);
      writer.writeUTF(sluzbaPassword);
      writer.writeUTF(serverHost);
      writer.writeUTF(serverUser);
      writer.writeUTF(serverPassword);
      writer.writeUTF(protocol);
      writer.writeBoolean(useSsl);
      writer.writeBoolean(sortByDate);
      writer.writeBoolean(showCharCount);
      writer.writeUTF(footer);
      writer.writeInt(maxMessages);
      writer.writeUTF(vodafoneLogin);
      writer.writeUTF(vodafonePassword);
      writer.writeBoolean(useVodafoneLogin);
      writer.writeInt(maxContacts);
      writer.writeBoolean(exitInMenu);
      writer.writeBoolean(offerExitAfterSend);
      writer.writeBoolean(offerMinimize);
      writer.writeUTF(o2Login);
      writer.writeUTF(o2Password);
      writer.writeBoolean(o2Diacritics);
      writer.writeBoolean(useO2Login);
      byte[] recordData = byteStream.toByteArray();
      recordStore = RecordStore.openRecordStore("cfg", false);
      recordStore.setRecord(1, recordData, 0, recordData.length);
    } catch (Exception ex) {
    }
    closeStreams(null, writer);
  }

  /**
   * Writes record 2 from lastRecipient, lastEmailRecipient and draftText. A null in any of them
   * makes writeUTF throw, and the record is then left as it was.
   */
  public static void saveAccounts() {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream writer = new DataOutputStream(byteStream);
    try {
      writer.writeUTF(lastRecipient);
      writer.writeUTF(lastEmailRecipient);
      writer.writeUTF(draftText);
      recordStore = RecordStore.openRecordStore("cfg", false);
      byte[] recordData = byteStream.toByteArray();
      recordStore.setRecord(2, recordData, 0, recordData.length);
    } catch (Exception ex) {
    }
    closeStreams(null, writer);
  }

  /**
   * Produces an unpadded day.month.year; for example, day 5 of month 3 starts with "5.3.".
   */
  private static String formatDate(long timestamp) {
    StringBuffer buffer = new StringBuffer();
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(timestamp));
    buffer.append(cal.get(Calendar.DAY_OF_MONTH));
    buffer.append('.');
    buffer.append(cal.get(Calendar.MONTH) + 1);
    buffer.append('.');
    buffer.append(cal.get(Calendar.YEAR));
    return buffer.toString();
  }

  /**
   * The hour is unpadded but minutes are padded, so hour 9 and minute 5 give "9:05".
   */
  private static String formatTime(long timestamp) {
    StringBuffer buffer = new StringBuffer();
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(timestamp));
    buffer.append(cal.get(Calendar.HOUR_OF_DAY));
    buffer.append(':');
    int minutes = cal.get(Calendar.MINUTE);
    if (minutes < 10) {
      buffer.append('0');
    }
    buffer.append(minutes);
    return buffer.toString();
  }

  /**
   * Joins formatDate and formatTime with a space, each of which builds its own Calendar from the
   * same timestamp.
   */
  public static String formatDateTime(long timestamp) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(formatDate(timestamp));
    buffer.append(' ');
    buffer.append(formatTime(timestamp));
    return buffer.toString();
  }

  /**
   * Resets the counters whose period differs from the stored last send date. When increment is
   * true, it also counts one send in every counter and the weekday slot, stamps the current time
   * as the last send, and saves record 3. For example, with the last send on day 5 and a call on
   * day 6 of the same month and year, dayCount becomes 0 then 1, while monthCount and yearCount
   * just grow by one.
   */
  public static void updateStatistics(boolean increment) {
    Calendar cal = Calendar.getInstance();
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH) + 1;
    int day = cal.get(Calendar.DAY_OF_MONTH);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);
    int weekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
    // The day number alone is not enough, since the same day in another month or year is a new
    // day.
    if (day != lastDay || month != lastMonth || year != lastYear) {
      dayCount = 0;
    }
    if (month != lastMonth || year != lastYear) {
      monthCount = 0;
    }
    if (year != lastYear) {
      yearCount = 0;
    }
    if (increment) {
      totalSent++;
      yearCount++;
      monthCount++;
      dayCount++;
      weekdayCounts[weekday]++;
      lastYear = year;
      lastMonth = month;
      lastDay = day;
      lastHour = hour;
      lastMinute = minute;
      saveStatistics();
    }
  }

  public static int getMessageCount() {
    return messages.size();
  }

  /**
   * The index getters pass straight to Vector.elementAt, so an index outside 0 to
   * getMessageCount()-1 throws ArrayIndexOutOfBoundsException.
   */
  public static byte getMessageType(int index) {
    return ((Message)messages.elementAt(index)).type;
  }

  private static byte getMessageStatus(int index) {
    return ((Message)messages.elementAt(index)).status;
  }

  public static long getMessageTime(int index) {
    return ((Message)messages.elementAt(index)).time;
  }

  public static String getMessageSubject(int index) {
    return ((Message)messages.elementAt(index)).subject;
  }

  public static String getMessageBody(int index) {
    return ((Message)messages.elementAt(index)).body;
  }

  public static String getMessageAddress(int index) {
    return ((Message)messages.elementAt(index)).address;
  }

  public static String getMessageSender(int index) {
    return ((Message)messages.elementAt(index)).sender;
  }

  /**
   * Appends the message and then rewrites all of record 2, so every archived message costs a full
   * save.
   */
  private static void addMessage(byte pmType, byte pmStatus, long timestamp, String sender, String address, String subject, String body) {
    Message msg = new Message(null);
    msg.type = pmType;
    msg.status = pmStatus;
    msg.time = timestamp;
    msg.sender = sender;
    msg.address = address;
    msg.subject = subject;
    msg.body = body;
    messages.addElement(msg);
    saveMessages();
  }

  public static void removeMessage(int index) {
    messages.removeElementAt(index);
    saveMessages();
  }

  /**
   * Skips the save when the archive is already empty.
   */
  public static void clearMessages() {
    if (messages.size() > 0) {
      messages.removeAllElements();
      saveMessages();
    }
  }

  /**
   * Removes the oldest message until the count is at most maxMessages, calling
   * SmsArchiveList.removeItem(0) alongside each removal; every removal rewrites the record. For
   * example, with maxMessages 100 and 101 messages, one pass removes index 0.
   */
  private static void trimMessages() {
    while (getMessageCount() > maxMessages) {
      removeMessage(0);
      SmsArchiveList.getInstance().removeItem(0);
    }
  }

  /**
   * Archives the draft from the last composeMessage with the given status, except for types 10 and
   * 11, which are not archived.
   */
  public static void commitDraft(byte msgStatus) {
    if (draft.type != 10 && draft.type != 11) {
      addMessage(draft.type, msgStatus, draft.time, draft.sender, draft.address, draft.subject, draft.body);
      // The new message is last, so its index is size()-1. addItem runs before trimMessages so
      // that each removeItem(0) there pairs with a message removal.
      SmsArchiveList.getInstance().addItem(messages.size() - 1);
      trimMessages();
      // A positive status is also written as the operator of every contact whose number matches
      // the draft address.
      if (msgStatus > 0) {
        setContactType(draft.address, msgStatus);
      }
    }
  }

  /**
   * Returns the matching contact's operator when it is nonzero. Otherwise it scans the whole
   * archive, and the last matching message with a positive status wins. Returns 0 when nothing
   * matches.
   */
  private static int findContactType(String address) {
    int type = 0;
    Contact contact = findContact(address);
    if (contact != null) {
      type = contact.operator;
    }
    if (type == 0) {
      // Fall back to the status of archived messages to this address
      for (int i = 0; i < getMessageCount(); i++) {
        if (matchesAddress(getMessageAddress(i), address)) {
          if (getMessageStatus(i) > 0) {
            type = getMessageStatus(i);
          }
        }
      }
    }
    return type;
  }

  /**
   * Maps types 1, 2 and 3 to icons 9, 12 and 11; any other type, including 0, keeps icons[7].
   */
  public static Image getContactIcon(String address) {
    Image icon = icons[7];
    switch (findContactType(address)) {
      case 1:
        icon = icons[9];
        break;
      case 2:
        icon = icons[12];
        break;
      case 3:
        icon = icons[11];
    }
    return icon;
  }

  /**
   * Treats two addresses as matching when either ends with the other, so "+1555123" and "555123"
   * match. An empty string never matches.
   */
  private static boolean matchesAddress(String addrA, String addrB) {
    if (addrA.length() == 0 || addrB.length() == 0) {
      return false;
    }
    return addrA.endsWith(addrB) || addrB.endsWith(addrA);
  }

  /**
   * A status of 1 to 3 picks the same icon as the contact type. Otherwise the message type
   * decides: types 1, 2, 9 and 20 have their own icons, and all others get icons[7].
   */
  public static Image getMessageIcon(int index) {
    Image icon = icons[7];
    byte status = getMessageStatus(index);
    switch (status) {
      case 1:
        icon = icons[9];
        break;
      case 2:
        icon = icons[12];
        break;
      case 3:
        icon = icons[11];
        break;
      default:
        switch (getMessageType(index)) {
          case 1:
            icon = icons[13];
            break;
          case 2:
            icon = icons[10];
            break;
          case 9:
            icon = icons[0];
            break;
          case 20:
            icon = icons[14];
            break;
          default:
            icon = icons[7];
        }
        break;
    }
    return icon;
  }

  /**
   * Produces day.month.year, the contact name or else the raw address, a colon and the body; for
   * example, a message to a contact named Home gives "d.m.yyyy Home: text". It uses the shared
   * tmpDate and calendar.
   */
  public static String formatMessageLine(int index) {
    StringBuffer buffer = new StringBuffer(64);
    tmpDate.setTime(getMessageTime(index));
    calendar.setTime(tmpDate);
    buffer.append(calendar.get(Calendar.DAY_OF_MONTH));
    buffer.append('.');
    buffer.append(calendar.get(Calendar.MONTH) + 1);
    buffer.append('.');
    buffer.append(calendar.get(Calendar.YEAR));
    buffer.append(' ');
    String address = getMessageAddress(index);
    String contactName = findContactName(address);
    if (contactName != null) {
      buffer.append(contactName);
    } else {
      buffer.append(address);
    }
    buffer.append(": ");
    buffer.append(getMessageBody(index));
    return buffer.toString();
  }

  /**
   * Creates "lst" if needed and tops it up to two records, so record 1 (contacts) and record 2
   * (messages) exist. Returns 1 on any failure.
   */
  private static int ensureContactStore() {
    int errorCode = 0;
    try {
      RecordStore store = RecordStore.openRecordStore("lst", true);
      if (store.getNumRecords() == 0) {
        store.addRecord(null, 0, 0);
      }
      if (store.getNumRecords() == 1) {
        store.addRecord(null, 0, 0);
      }
      store.closeRecordStore();
    } catch (Exception ex) {
      errorCode = 1;
    }
    return errorCode;
  }

  private static void loadContacts() {
    try {
      recordStore = RecordStore.openRecordStore("lst", false);
      byte[] recordData = recordStore.getRecord(1);
      reader = new DataInputStream(new ByteArrayInputStream(recordData));
      // Reads until the end of the record throws
      do {
        Contact contact = new Contact();
        contact.name = reader.readUTF();
        String combined = reader.readUTF();
        int sepIndex = combined.indexOf('\t');
        if (sepIndex < 0) {
          contact.number = combined;
          contact.email = "";
          contact.operator = 0;
        } else {
          contact.number = combined.substring(0, sepIndex);
          String remainder = combined.substring(sepIndex + 1);
          sepIndex = remainder.indexOf('\t');
          if (sepIndex < 0) {
            contact.email = remainder;
            contact.operator = 0;
          } else {
            contact.email = remainder.substring(0, sepIndex);
            // A non-numeric operator throws and ends the loop just as the end of the data does.
            contact.operator = Integer.parseInt(remainder.substring(sepIndex + 1));
          }
        }
        contacts.addElement(contact);
      } while (true);
    } catch (Exception ex) {
      // This catch is the only way out of the loop, so the stream and store are closed here.
      closeStreams(reader, null);
      return;
    }
  }

  /**
   * Reads record 2 as a sequence of messages, each a type byte, a status byte, a long time and
   * four strings, matching saveMessages.
   */
  private static void loadMessages() {
    try {
      recordStore = RecordStore.openRecordStore("lst", false);
      byte[] recordData = recordStore.getRecord(2);
      reader = new DataInputStream(new ByteArrayInputStream(recordData));
      // Reads until the end of the record throws; messages keep their stored order
      do {
        Message msg = new Message(null);
        msg.type = reader.readByte();
        msg.status = reader.readByte();
        msg.time = reader.readLong();
        msg.sender = reader.readUTF();
        msg.address = reader.readUTF();
        msg.subject = reader.readUTF();
        msg.body = reader.readUTF();
        messages.addElement(msg);
      } while (true);
    } catch (Exception ex) {
      closeStreams(reader, null);
      return;
    }
  }

  /**
   * Writes every contact as its name plus one tab-joined string of number, e-mail and operator,
   * the format loadContacts parses. A tab inside a number or e-mail would shift the fields on the
   * next load.
   */
  private static void saveContacts() {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream writer = new DataOutputStream(byteStream);
    try {
      recordStore = RecordStore.openRecordStore("lst", false);
      for (int i = 0; i < contactCount(); i++) {
        writer.writeUTF(getContactName(i));
        writer.writeUTF(getContactAddress(i) + "\t" + getContactEmail(i) + "\t" + getContactType(i));
      }
      byte[] recordData = byteStream.toByteArray();
      recordStore.setRecord(1, recordData, 0, recordData.length);
    } catch (Exception ex) {
    }
    closeStreams(null, writer);
  }

  /**
   * Rewrites record 2 with all messages in list order, using the field order loadMessages reads.
   */
  private static void saveMessages() {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream writer = new DataOutputStream(byteStream);
    try {
      recordStore = RecordStore.openRecordStore("lst", false);
      for (int i = 0; i < getMessageCount(); i++) {
        writer.writeByte(getMessageType(i));
        writer.writeByte(getMessageStatus(i));
        writer.writeLong(getMessageTime(i));
        writer.writeUTF(getMessageSender(i));
        writer.writeUTF(getMessageAddress(i));
        writer.writeUTF(getMessageSubject(i));
        writer.writeUTF(getMessageBody(i));
      }
      byte[] recordData = byteStream.toByteArray();
      recordStore.setRecord(2, recordData, 0, recordData.length);
    } catch (Exception ex) {
    }
    closeStreams(null, writer);
  }

  public static String getContactName(int index) {
    return ((Contact)contacts.elementAt(index)).name;
  }

  public static String getContactAddress(int index) {
    return ((Contact)contacts.elementAt(index)).number;
  }

  public static String getContactEmail(int index) {
    return ((Contact)contacts.elementAt(index)).email;
  }

  private static int getContactType(int index) {
    return ((Contact)contacts.elementAt(index)).operator;
  }

  /**
   * Uses the same mapping as getContactIcon, but takes a list index and uses only the stored
   * operator, without the archive fallback.
   */
  public static Image getContactTypeIcon(int index) {
    Image icon = icons[7];
    switch (getContactType(index)) {
      case 0:
        icon = icons[7];
        break;
      case 1:
        icon = icons[9];
        break;
      case 2:
        icon = icons[12];
        break;
      case 3:
        icon = icons[11];
    }
    return icon;
  }

  public static int contactCount() {
    return contacts.size();
  }

  private static Contact createContact(String name, String address, String email, int type) {
    Contact contact = new Contact();
    contact.name = name;
    contact.number = address;
    contact.email = email;
    contact.operator = type;
    return contact;
  }

  /**
   * Inserts after every contact whose upper-cased name sorts at or before the new one, so equal
   * names go after existing ones; for example, names "Ann" and "Bob" with new "bob" give index 2.
   * The operator type is looked up from existing contacts and the archive before insertion, and
   * the index is returned to the caller.
   */
  public static int addContact(String name, String address, String email) {
    String upperName = name.toUpperCase();
    int insertIndex = 0;
    while (insertIndex < contactCount() && getContactName(insertIndex).toUpperCase().compareTo(upperName) <= 0) {
      insertIndex++;
    }
    int type = findContactType(address);
    contacts.insertElementAt(createContact(name, address, email, type), insertIndex);
    saveContacts();
    return insertIndex;
  }

  public static void removeContact(int index) {
    contacts.removeElementAt(index);
    saveContacts();
  }

  /**
   * Sets type on every contact whose number suffix-matches address and differs, calls
   * ContactListScreen's refreshItem for each such index, and saves only when at least one changed.
   */
  private static void setContactType(String address, int type) {
    boolean updated = false;
    for (int i = 0; i < contactCount(); i++) {
      if (matchesAddress(getContactAddress(i), address) && getContactType(i) != type) {
        ((Contact)contacts.elementAt(i)).operator = type;
        updated = true;
        ContactListScreen.getInstance().refreshItem(i);
      }
    }
    if (updated) {
      saveContacts();
    }
  }

  /**
   * Requires at least six characters, counting a leading '+', with the rest all digits, '*' or
   * '#'. For example, "+12345" passes and "12 345" fails on the space.
   */
  private static boolean isPhoneNumber(String address) {
    int len = address.length();
    if (len < 6) {
      return false;
    }
    int start = 0;
    if (address.charAt(0) == '+') {
      start = 1;
    }
    for (int i = start; i < len; i++) {
      char ch = address.charAt(i);
      if ((ch < '0' || ch > '9') && ch != '*' && ch != '#') {
        return false;
      }
    }
    return true;
  }

  /**
   * Requires at least six characters, an '@' and a '.' each somewhere after the first character,
   * and no space; the order between '@' and '.' does not matter.
   */
  private static boolean isEmailAddress(String address) {
    if (address.length() < 6) {
      return false;
    }
    if (address.indexOf('@') <= 0) {
      return false;
    }
    if (address.indexOf('.') <= 0) {
      return false;
    }
    if (address.indexOf(' ') != -1) {
      return false;
    }
    return true;
  }

  /**
   * Writes one line per contact with fields separated by ";\t". importContacts reads this back,
   * since it drops the tabs and trims each field.
   */
  public static String exportContacts() {
    StringBuffer buffer = new StringBuffer();
    int count = contactCount();
    for (int i = 0; i < count; i++) {
      buffer.append(getContactName(i));
      buffer.append(";\t");
      buffer.append(getContactAddress(i));
      buffer.append(";\t");
      buffer.append(getContactEmail(i));
      buffer.append(";\t");
      buffer.append(getContactType(i));
      buffer.append("\n");
    }
    return buffer.toString();
  }

  /**
   * Parses lines of up to four ';'-separated fields (name, number, e-mail, type) into
   * importedContacts, replacing its previous content; contacts itself is untouched until
   * mergeImported. Returns how many lines passed the phone or e-mail check.
   */
  public static int importContacts(String text) {
    int imported = 0;
    int length = text.length();
    int pos = 0;
    StringBuffer fieldBuf = new StringBuffer();
    importedContacts.removeAllElements();
    while (pos < length) {
      String name = "";
      String address = "";
      String email = "";
      int contactType = 0;
      boolean endOfRecord = false;
      int fieldNum = 0;
      // One line per contact, fields separated by ';'
      while (!endOfRecord && pos < length) {
        fieldBuf.setLength(0);
        while (pos < length) {
          char ch = text.charAt(pos);
          // The newline or ';' is not consumed here; the pos++ after this loop steps over it.
          if (ch == '\n') {
            endOfRecord = true;
            break;
          }
          if (ch == ';') {
            break;
          }
          // Characters below space, such as tab and carriage return, are dropped.
          if (ch >= ' ') {
            fieldBuf.append(ch);
          }
          pos++;
        }
        pos++;
        String field = fieldBuf.toString().trim();
        switch (fieldNum) {
          case 0:
            name = field;
            break;
          case 1:
            address = field;
            break;
          case 2:
            email = field;
            break;
          case 3:
            try {
              // A non-numeric type leaves contactType at 0.
              contactType = Integer.parseInt(field);
            } catch (Exception ex) {
            }
            break;
        }
        // Fields past the fourth are read but ignored.
        fieldNum++;
      }
      // A line is kept when either the number or the e-mail passes its check; for example,
      // "X;\t555123;\t;\t1" passes with an empty e-mail.
      if (isPhoneNumber(address) || isEmailAddress(email)) {
        importedContacts.addElement(createContact(name, address, email, contactType));
        imported++;
      }
    }
    return imported;
  }

  /**
   * For each imported contact, removes the first existing contact with exactly the same name
   * (case-sensitive) and inserts the import at its sorted position. It saves once at the end.
   */
  public static void mergeImported() {
    for (int i = 0; i < importedContacts.size(); i++) {
      String importedName = ((Contact)importedContacts.elementAt(i)).name;
      for (int j = 0; j < contacts.size(); j++) {
        if (((Contact)contacts.elementAt(j)).name.equals(importedName)) {
          contacts.removeElementAt(j);
          break;
        }
      }
      String upperName = importedName.toUpperCase();
      int insertPos = 0;
      while (insertPos < contacts.size() && ((Contact)contacts.elementAt(insertPos)).name.toUpperCase().compareTo(upperName) <= 0) {
        insertPos++;
      }
      contacts.insertElementAt(importedContacts.elementAt(i), insertPos);
    }
    saveContacts();
  }

  public static String findContactName(String address) {
    Contact contact = findContact(address);
    if (contact != null) {
      return contact.name;
    }
    return null;
  }

  /**
   * Returns the first contact whose number suffix-matches address or whose e-mail equals it
   * exactly, and null for an empty address or no match.
   */
  private static Contact findContact(String address) {
    if (address.length() == 0) {
      return null;
    }
    for (int i = 0; i < contacts.size(); i++) {
      String storedAddr = ((Contact)contacts.elementAt(i)).number;
      String storedEmail = ((Contact)contacts.elementAt(i)).email;
      if (matchesAddress(address, storedAddr) || address.equals(storedEmail)) {
        return (Contact)contacts.elementAt(i);
      }
    }
    return null;
  }

  /**
   * Looks up the draft's address, not the argument, and inserts " (name)" right after its first
   * occurrence in address. For example, draft address "555123", a contact named Home and "to
   * 555123 ok" give "to 555123 (Home) ok". The argument is returned unchanged when there is no
   * contact or no occurrence.
   */
  public static String annotateAddress(String address) {
    String contactName = findContactName(draft.address);
    if (contactName != null) {
      int addrLen = draft.address.length();
      int pos = address.indexOf(draft.address);
      if (pos >= 0) {
        address = address.substring(0, pos + addrLen) + " (" + contactName + ")" + address.substring(pos + addrLen);
      }
    }
    return address;
  }

  /**
   * Replaces each character whose code is listed below with its mapped code and copies all other
   * characters unchanged. Only the type 20 body in composeMessage passes through it.
   */
  private static String removeDiacritics(String text) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
        case 193:
          ch = 65;
          break;
        case 201:
          ch = 69;
          break;
        case 205:
          ch = 73;
          break;
        case 211:
          ch = 79;
          break;
        case 218:
          ch = 85;
          break;
        case 221:
          ch = 89;
          break;
        case 225:
          ch = 97;
          break;
        case 233:
          ch = 101;
          break;
        case 237:
          ch = 105;
          break;
        case 243:
          ch = 111;
          break;
        case 250:
          ch = 117;
          break;
        case 253:
          ch = 121;
          break;
        case 268:
          ch = 67;
          break;
        case 269:
          ch = 99;
          break;
        case 270:
          ch = 68;
          break;
        case 271:
          ch = 100;
          break;
        case 282:
          ch = 69;
          break;
        case 283:
          ch = 101;
          break;
        case 327:
          ch = 78;
          break;
        case 328:
          ch = 110;
          break;
        case 344:
          ch = 82;
          break;
        case 345:
          ch = 114;
          break;
        case 352:
          ch = 83;
          break;
        case 353:
          ch = 115;
          break;
        case 356:
          ch = 84;
          break;
        case 357:
          ch = 116;
          break;
        case 366:
          ch = 85;
          break;
        case 367:
          ch = 117;
          break;
        case 381:
          ch = 90;
          break;
        case 382:
          ch = 122;
      }
      buffer.append(ch);
    }
    return buffer.toString();
  }

  /**
   * Chooses the noun form by count: 1 gives "znak", 2 to 4 give "znaky", and 0 or 5 and more give
   * "znaků". For example, 3 gives "3 znaky".
   */
  public static String formatCountLabel(int count) {
    StringBuffer buffer = new StringBuffer(String.valueOf(count));
    buffer.append(" ");
    if (count == 1) {
      buffer.append("znak");
    } else if (count > 4 || count == 0) {
      buffer.append("znaků");
    } else {
      buffer.append("znaky");
    }
    return buffer.toString();
  }
}
