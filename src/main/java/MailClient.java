/*
 * Holds the application's settings, send statistics, contact list and outbox as static state and
 * keeps them in two record stores. The "cfg" store holds settings in record 1, last recipients and
 * the draft in record 2, and statistics in record 3. The "lst" store holds contacts in record 1
 * and the outbox in record 2. initApp must run first: it loads every record and rebuilds "cfg"
 * from the in-memory values when any of its three records fails to read. buildMessage and
 * buildQuery turn the settings into request strings, and buildMessage also fills a shared pending
 * record that a later queueMessage copies into the outbox. Every load and save opens its store
 * into one shared field, and closeStreams closes it before the method returns.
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

public final class MailClient {
   /**
    * buildMessage sets lastRecipient and lastEmailRecipient, and they are stored in "cfg" record 2
    * together with draftText.
    */
   public static String lastRecipient = "";
   public static String ownNumber = "";
   public static String lastEmailRecipient = "";
   public static String ownEmail = "";
   public static String tmobileLogin = "";
   public static String tmobilePassword = "";
   /**
    * Stored as a single byte; buildMessage sends it as cfm only when it is above zero.
    */
   public static int confirmLevel = 2;
   public static boolean useTmobileLogin = false;
   public static String vodafoneLogin = "";
   public static String vodafonePassword = "";
   public static boolean useVodafoneLogin = false;
   public static String sluzbaLogin = "";
   public static String sluzbaPassword = "";
   public static String serverHost = "";
   public static String accountUser = "";
   public static String accountPassword = "";
   /**
    * buildQuery writes protocol and useSsl into the box parameter as {serverHost/protocol}, with
    * "/ssl" before the closing brace when useSsl is set.
    */
   public static String protocol = "POP3";
   public static boolean useSsl = false;
   public static boolean sortByDate = false;
   public static String draftText = "";
   public static boolean clearText = false;
   public static boolean rememberRecipient = true;
   public static boolean writeAtStart = false;
   public static boolean showCharCount = true;
   public static boolean exitInMenu = false;
   public static boolean offerExitAfterSend = false;
   /**
    * Has no initializer here: initApp first sets it from the platform check, and loadConfig
    * replaces that value when record 1 reads through to its last field.
    */
   public static boolean offerMinimize;
   /**
    * Caps the outbox: trimOutbox drops the oldest entries until the count is at most this value.
    */
   public static int maxOutbox = 100;
   public static int maxContacts = 10;
   public static String signature = "";
   /**
    * Index 0 is used for message type 9 and index 7 is the fallback. Indexes 9, 12 and 11 are used
    * for status or contact type 1, 2 and 3, and indexes 13, 10 and 14 for message types 1, 2 and
    * 20. Entries stay null when loadImages skips or fails.
    */
   public static Image[] icons = new Image[16];
   /**
    * Shared by all load and save methods; each opens the store here and closeStreams closes it and
    * clears the field.
    */
   private static RecordStore recordStore = null;
   private static DataInputStream inputStream = null;
   public static boolean isProfile2 = false;
   public static boolean isEricsson = false;
   public static int totalSent;
   public static int dailyCount;
   public static int monthCount;
   public static int yearCount;
   /**
    * Indexed from Calendar.DAY_OF_WEEK minus one, so index 0 counts Sunday and index 6 Saturday.
    */
   public static int[] weekdayCounts = new int[7];
   /**
    * Date and time of the last counted message; updateStatistics compares the current date against
    * these to decide which counters to zero.
    */
   public static int lastDay;
   public static int lastMonth;
   public static int lastYear;
   public static int lastHour;
   public static int lastMinute;
   /**
    * addContact and mergeImported keep these MessageRecord entries sorted by upper-cased name;
    * loadContacts keeps the stored order, which saveContacts wrote from this list.
    */
   private static Vector contacts = new Vector();
   /**
    * importContacts fills this list, and its entries enter contacts only when mergeImported runs.
    */
   private static Vector importedContacts = new Vector();
   /**
    * ContactRecord entries in insertion order, oldest at index 0, which trimOutbox removes first.
    */
   private static Vector outbox = new Vector();
   /**
    * A single record that every buildMessage call overwrites; queueMessage copies its fields into
    * a new outbox entry, so the message queued is always the one built last.
    */
   private static ContactRecord pendingMessage = new ContactRecord();

   /**
    * Returns 0 in every case; failures to load are counted in idx and handled inside. level is
    * used only by loadImages.
    */
   public static int initApp(int level) {
      // Detekce modelu telefonu a platformy
      SplashCanvas.showMessage("Detekce modelu...");
      // Sums the 0 or 1 results of the three "cfg" loaders, so any nonzero value means at least
      // one of records 1 to 3 could not be read.
      int idx = 0;
      try {
         // If the property is missing, indexOf throws, and the empty catch leaves the flag false.
         String profiles = System.getProperty("microedition.profiles");
         if (profiles.indexOf("2.") > 0) {
            isProfile2 = true;
         }
      } catch (Exception e) {
      }
      try {
         String platform = System.getProperty("microedition.platform");
         if (platform.indexOf("Ericsson") > 0) {
            isEricsson = true;
         }
      } catch (Exception e) {
      }
      offerMinimize = isEricsson;

      // Nacteni konfigurace
      SplashCanvas.showMessage("\u010cten\u00ed konfigurace...");
      idx += loadConfig();

      // Nacteni uzivatelskych udaju
      SplashCanvas.showMessage("\u010cten\u00ed \u00fadaj\u016f...");
      idx += loadCredentials();

      // Nacteni statistik
      SplashCanvas.showMessage("\u010cten\u00ed statistiky...");
      idx += loadStatistics();
      // resetConfigStore must run before the saves, because they open "cfg" without creating it
      // and use setRecord on records 1 to 3, which fails for records that do not exist. Fields
      // read before a failure keep their loaded values and are written back, and the rest keep
      // their defaults.
      if (idx != 0) {
         SplashCanvas.showMessage("Inicializace konfigurace...");
         resetConfigStore();
         saveConfig();
         saveCredentials();
         saveStatistics();
      }

      // Aktualizace statistik (bez odectu)
      updateStatistics(false);

      // Zajisteni existence uloziste kontaktu
      ensureListStore();

      // ensureListStore runs just before this so that "lst" exists with records 1 and 2, because
      // both loaders open it with create set to false.
      SplashCanvas.showMessage("\u010cten\u00ed kontakt\u016f...");
      loadContacts();

      SplashCanvas.showMessage("\u010cten\u00ed arch\u00edvu...");
      loadOutbox();

      // Nacteni ikon PNG
      SplashCanvas.showMessage("\u010cten\u00ed ikon...");
      loadImages(level);

      // Inicializace archivu zprav
      SplashCanvas.showMessage("Inicializace arch\u00edvu...");
      // The archive list is first fetched here, after loadOutbox has filled the outbox.
      SmsArchiveList.getInstance();

      // Uvolneni pameti
      SplashCanvas.showMessage("Kontrola pam\u011bti...");
      Runtime.getRuntime().gc();

      SplashCanvas.showMessage("");
      return 0;
   }

   /**
    * Loads the 16 icons only when level is above 2; otherwise every entry stays null. The first
    * resource that fails stops the rest, so the entries from that index on stay null.
    */
   private static void loadImages(int level) {
      if (level > 2) {
         try {
            // Nacteni vsech PNG ikon jednotlive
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
         } catch (Exception e) {
            // Ikony nejsou dostupne
         }
      }
   }

   /**
    * For type 10 with index 0 and sortByDate set, no pos is added and the string ends with
    * "&srt=1". For any other type, say 11 with index 5, the string ends with "&id=5".
    * MessengerState.appendParam adds the src, usr and psw pairs.
    */
   public static String buildQuery(int type, int index) {
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append("ver=8.01.00");
      stringBuffer.append("&typ=" + type);
      MessengerState.appendParam(stringBuffer, "src", ownEmail);
      // serverHost and protocol are appended as they are, not through appendParam; host "h",
      // protocol "IMAP" and useSsl set give "&box={h/IMAP/ssl}".
      stringBuffer.append("&box={" + serverHost + "/" + protocol);
      if(useSsl) {
         stringBuffer.append("/ssl");
      }

      stringBuffer.append("}");
      MessengerState.appendParam(stringBuffer, "usr", accountUser);
      MessengerState.appendParam(stringBuffer, "psw", accountPassword);
      if(type == 10) {
         if(index > 0) {
            stringBuffer.append("&pos=" + index);
         }

         if(sortByDate) {
            stringBuffer.append("&srt=1");
         }
      } else {
         stringBuffer.append("&id=" + index);
      }

      return stringBuffer.toString();
   }

   /**
    * Returns one of two formats: for type 20 a semicolon-separated line, and for every other type
    * a key/value string built through MessengerState.appendParam. As side effects it fills
    * pendingMessage and updates the last-recipient field for the type.
    */
   public static String buildMessage(byte type, String recipient, String text, String subject, Date date) {
      // The signature is added before pendingMessage is filled, so the stored body includes it;
      // type 20 never gets a signature.
      if(signature.length() > 0 && type != 20) {
         text = text + "\n" + signature;
      }

      pendingMessage.type = type;
      // With no date the current time is stored. For type 1 the given date is also what is sent as
      // cfm.
      pendingMessage.timestamp = date != null?date.getTime():System.currentTimeMillis();
      // Type 9 stores ownEmail as sender, type 20 stores the subject, and every other type stores
      // ownNumber.
      pendingMessage.sender = type == 9?ownEmail:(type == 20?subject:ownNumber);
      pendingMessage.recipient = recipient;
      pendingMessage.subject = subject != null?subject:"";
      pendingMessage.body = text;
      // Only type 9 updates lastEmailRecipient; every other type, 20 included, updates
      // lastRecipient.
      if(type == 9) {
         lastEmailRecipient = recipient;
      } else {
         lastRecipient = recipient;
      }

      StringBuffer stringBuffer = new StringBuffer();
      // Type 20 sends the fixed prefix, a space, the subject, ';', the recipient, ';' and the text
      // with diacritics stripped. Subject "S", recipient "R" and text "Řeka" end in " S;R;Reka".
      if(type == 20) {
         stringBuffer.append("CODE 55500");
         stringBuffer.append(' ');
         stringBuffer.append(subject);
         stringBuffer.append(';');
         stringBuffer.append(recipient);
         stringBuffer.append(';');
         stringBuffer.append(stripDiacritics(text));
      } else {
         // Every type other than 20 sends dst and msg first. Type 9 then adds src as ownEmail plus
         // id and sub; the others add src as ownNumber.
         stringBuffer.append("ver=8.01.00");
         MessengerState.appendParam(stringBuffer, "dst", recipient);
         MessengerState.appendParam(stringBuffer, "msg", text);
         if(type == 9) {
            MessengerState.appendParam(stringBuffer, "src", ownEmail);
            MessengerState.appendParam(stringBuffer, "id", ownNumber);
            MessengerState.appendParam(stringBuffer, "sub", subject);
         } else {
            MessengerState.appendParam(stringBuffer, "src", ownNumber);
            // Type 0 sends no typ parameter and can carry both login pairs, each only when its use
            // flag is set. With both flags set and confirmLevel 0, it sends usr, psw, vus and vpw
            // but no cfm.
            if(type == 0) {
               if(useTmobileLogin) {
                  MessengerState.appendParam(stringBuffer, "usr", tmobileLogin);
                  MessengerState.appendParam(stringBuffer, "psw", tmobilePassword);
                  if(confirmLevel > 0) {
                     stringBuffer.append("&cfm=" + confirmLevel);
                  }
               }

               if(useVodafoneLogin) {
                  MessengerState.appendParam(stringBuffer, "vus", vodafoneLogin);
                  MessengerState.appendParam(stringBuffer, "vpw", vodafonePassword);
               }
            } else {
               // Every type other than 0, 9 and 20 sends typ. Only types 2, 5 and 1 add a login
               // pair, and type 2 adds usr and psw whatever the use flag says.
               stringBuffer.append("&typ=" + type);
               if(type == 2) {
                  MessengerState.appendParam(stringBuffer, "usr", tmobileLogin);
                  MessengerState.appendParam(stringBuffer, "psw", tmobilePassword);
                  if(confirmLevel > 0) {
                     stringBuffer.append("&cfm=" + confirmLevel);
                  }
               } else if(type == 5) {
                  MessengerState.appendParam(stringBuffer, "vus", vodafoneLogin);
                  MessengerState.appendParam(stringBuffer, "vpw", vodafonePassword);
               } else if(type == 1) {
                  MessengerState.appendParam(stringBuffer, "usr", sluzbaLogin);
                  MessengerState.appendParam(stringBuffer, "psw", sluzbaPassword);
                  // For type 1, cfm carries the 14-digit timestamp from formatTimestamp instead of
                  // confirmLevel, and only when a date was given.
                  if(date != null) {
                     stringBuffer.append("&cfm=" + formatTimestamp(date));
                  }
               }
            }
         }
      }

      return stringBuffer.toString();
   }

   /**
    * Builds yyyyMMddHHmmss by passing each field through appendPadded, with month shifted up from
    * the 0-based Calendar.MONTH. Hour 7, minute 5 and second 9 end the string in "070509".
    */
   private static String formatTimestamp(Date date) {
      StringBuffer stringBuffer = new StringBuffer(14);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      appendPadded(stringBuffer, calendar.get(Calendar.YEAR));
      appendPadded(stringBuffer, calendar.get(Calendar.MONTH) + 1);
      appendPadded(stringBuffer, calendar.get(Calendar.DAY_OF_MONTH));
      appendPadded(stringBuffer, calendar.get(Calendar.HOUR_OF_DAY));
      appendPadded(stringBuffer, calendar.get(Calendar.MINUTE));
      appendPadded(stringBuffer, calendar.get(Calendar.SECOND));
      return stringBuffer.toString();
   }

   /**
    * Pads to two digits by adding one leading zero below 10; larger values, such as the four-digit
    * year, are appended unchanged.
    */
   private static void appendPadded(StringBuffer stringBuffer, int value) {
      if(value < 10) {
         stringBuffer.append('0');
      }

      stringBuffer.append(value);
   }

   /**
    * Reads "cfg" record 1 field by field in the exact order saveConfig writes it, so a change to
    * one must be made in the other. Returns 1 when the store or record is missing or the data ends
    * early; fields read before that point keep their new values.
    */
   private static int loadConfig() {
      boolean failed = false;

      try {
         recordStore = RecordStore.openRecordStore("cfg", false);
         byte[] data = recordStore.getRecord(1);
         inputStream = new DataInputStream(new ByteArrayInputStream(data));
         // The three discarded strings match the three empty strings saveConfig writes, and they
         // keep every later field at its offset.
         inputStream.readUTF();
         ownNumber = inputStream.readUTF();
         inputStream.readUTF();
         ownEmail = inputStream.readUTF();
         rememberRecipient = inputStream.readBoolean();
         writeAtStart = inputStream.readBoolean();
         tmobileLogin = inputStream.readUTF();
         tmobilePassword = inputStream.readUTF();
         confirmLevel = inputStream.readByte();
         inputStream.readUTF();
         useTmobileLogin = inputStream.readBoolean();
         sluzbaLogin = inputStream.readUTF();
         sluzbaPassword = inputStream.readUTF();
         serverHost = inputStream.readUTF();
         accountUser = inputStream.readUTF();
         accountPassword = inputStream.readUTF();
         protocol = inputStream.readUTF();
         useSsl = inputStream.readBoolean();
         sortByDate = inputStream.readBoolean();
         showCharCount = inputStream.readBoolean();
         signature = inputStream.readUTF();
         maxOutbox = inputStream.readInt();
         vodafoneLogin = inputStream.readUTF();
         vodafonePassword = inputStream.readUTF();
         useVodafoneLogin = inputStream.readBoolean();
         maxContacts = inputStream.readInt();
         exitInMenu = inputStream.readBoolean();
         offerExitAfterSend = inputStream.readBoolean();
         offerMinimize = inputStream.readBoolean();
      } catch (Exception e) {
         failed = true;
      }

      // Reached on both success and failure, so the store is closed either way.
      closeStreams(inputStream, null);
      return failed?1:0;
   }

   /**
    * Record 2 holds lastRecipient, lastEmailRecipient and draftText in the order saveCredentials
    * writes them; any failure returns 1.
    */
   private static int loadCredentials() {
      boolean failed = false;

      try {
         recordStore = RecordStore.openRecordStore("cfg", false);
         byte[] data = recordStore.getRecord(2);
         inputStream = new DataInputStream(new ByteArrayInputStream(data));
         lastRecipient = inputStream.readUTF();
         lastEmailRecipient = inputStream.readUTF();
         draftText = inputStream.readUTF();
      } catch (Exception e) {
         failed = true;
      }

      closeStreams(inputStream, null);
      return failed?1:0;
   }

   /**
    * Record 3 holds nine ints, the five date and time fields then four counters, followed by seven
    * weekday counts, in saveStatistics order.
    */
   private static int loadStatistics() {
      boolean failed = false;
      try {
         recordStore = RecordStore.openRecordStore("cfg", false);
         byte[] data = recordStore.getRecord(3);
         inputStream = new DataInputStream(new ByteArrayInputStream(data));
         lastYear = inputStream.readInt();
         lastMonth = inputStream.readInt();
         lastDay = inputStream.readInt();
         lastHour = inputStream.readInt();
         lastMinute = inputStream.readInt();
         totalSent = inputStream.readInt();
         yearCount = inputStream.readInt();
         monthCount = inputStream.readInt();
         dailyCount = inputStream.readInt();

         for(int idx = 0; idx < 7; ++idx) {
            weekdayCounts[idx] = inputStream.readInt();
         }
      } catch (Exception e) {
         failed = true;
      }
      closeStreams(inputStream, null);
      return failed ? 1 : 0;
   }

   /**
    * Serializes into memory first and then overwrites record 3. Any failure is dropped, so the
    * stored statistics keep their old content.
    */
   private static void saveStatistics() {
      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
      try {
         dataOutputStream.writeInt(lastYear);
         dataOutputStream.writeInt(lastMonth);
         dataOutputStream.writeInt(lastDay);
         dataOutputStream.writeInt(lastHour);
         dataOutputStream.writeInt(lastMinute);
         dataOutputStream.writeInt(totalSent);
         dataOutputStream.writeInt(yearCount);
         dataOutputStream.writeInt(monthCount);
         dataOutputStream.writeInt(dailyCount);
         for(int idx = 0; idx < 7; ++idx) {
            dataOutputStream.writeInt(weekdayCounts[idx]);
         }
         recordStore = RecordStore.openRecordStore("cfg", false);
         byte[] data = byteOutputStream.toByteArray();
         recordStore.setRecord(3, data, 0, data.length);
      } catch (Exception e) {
         // silently ignored
      }
      closeStreams(null, dataOutputStream);
   }

   /**
    * Deletes "cfg" and creates it again with three empty records; a new store numbers records from
    * 1, so these become records 1, 2 and 3 for the save methods to overwrite. Both steps ignore
    * errors, so a store that does not yet exist does not stop the rebuild.
    */
   private static void resetConfigStore() {
      try {
         RecordStore.deleteRecordStore("cfg");
      } catch (Exception e) {
         ;
      }

      try {
         recordStore = RecordStore.openRecordStore("cfg", true);
         recordStore.addRecord(null, 0, 0);
         recordStore.addRecord(null, 0, 0);
         recordStore.addRecord(null, 0, 0);  // Slot 3 pro statistiky
         recordStore.closeRecordStore();
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Closes the shared recordStore and clears the field, then closes the given streams. Each close
    * has its own try, so one failure does not skip the others; either stream may be null.
    */
   private static void closeStreams(DataInputStream input, DataOutputStream output) {
      try {
         if(recordStore != null) {
            recordStore.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

      recordStore = null;

      try {
         if(input != null) {
            input.close();
         }
      } catch (Exception e) {
         ;
      }

      try {
         if(output != null) {
            output.close();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Writes record 1 in the layout loadConfig reads, with empty strings in the three placeholder
    * positions. confirmLevel goes out as one byte, so only its low 8 bits are kept.
    */
   public static void saveConfig() {
      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);

      try {
         dataOutputStream.writeUTF("");
         dataOutputStream.writeUTF(ownNumber);
         dataOutputStream.writeUTF("");
         dataOutputStream.writeUTF(ownEmail);
         dataOutputStream.writeBoolean(rememberRecipient);
         dataOutputStream.writeBoolean(writeAtStart);
         dataOutputStream.writeUTF(tmobileLogin);
         dataOutputStream.writeUTF(tmobilePassword);
         dataOutputStream.writeByte(confirmLevel);
         dataOutputStream.writeUTF("");
         dataOutputStream.writeBoolean(useTmobileLogin);
         dataOutputStream.writeUTF(sluzbaLogin);
         dataOutputStream.writeUTF(sluzbaPassword);
         dataOutputStream.writeUTF(serverHost);
         dataOutputStream.writeUTF(accountUser);
         dataOutputStream.writeUTF(accountPassword);
         dataOutputStream.writeUTF(protocol);
         dataOutputStream.writeBoolean(useSsl);
         dataOutputStream.writeBoolean(sortByDate);
         dataOutputStream.writeBoolean(showCharCount);
         dataOutputStream.writeUTF(signature);
         dataOutputStream.writeInt(maxOutbox);
         dataOutputStream.writeUTF(vodafoneLogin);
         dataOutputStream.writeUTF(vodafonePassword);
         dataOutputStream.writeBoolean(useVodafoneLogin);
         dataOutputStream.writeInt(maxContacts);
         dataOutputStream.writeBoolean(exitInMenu);
         dataOutputStream.writeBoolean(offerExitAfterSend);
         dataOutputStream.writeBoolean(offerMinimize);
         byte[] data = byteOutputStream.toByteArray();
         recordStore = RecordStore.openRecordStore("cfg", false);
         recordStore.setRecord(1, data, 0, data.length);
      } catch (Exception e) {
         ;
      }

      closeStreams(null, dataOutputStream);
   }

   /**
    * Overwrites record 2 with the two last recipients and the draft, in the order loadCredentials
    * reads them.
    */
   public static void saveCredentials() {
      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);

      try {
         dataOutputStream.writeUTF(lastRecipient);
         dataOutputStream.writeUTF(lastEmailRecipient);
         dataOutputStream.writeUTF(draftText);
         recordStore = RecordStore.openRecordStore("cfg", false);
         byte[] data = byteOutputStream.toByteArray();
         recordStore.setRecord(2, data, 0, data.length);
      } catch (Exception e) {
         ;
      }

      closeStreams(null, dataOutputStream);
   }

   /**
    * Gives day.month.year without zero padding, so day 5 of month 3 gives "5.3." followed by the
    * year.
    */
   public static String formatDate(long time) {
      StringBuffer stringBuffer = new StringBuffer();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(time));
      stringBuffer.append(calendar.get(Calendar.DAY_OF_MONTH));
      stringBuffer.append('.');
      stringBuffer.append(calendar.get(Calendar.MONTH) + 1);
      stringBuffer.append('.');
      stringBuffer.append(calendar.get(Calendar.YEAR));
      return stringBuffer.toString();
   }

   /**
    * The hour is not padded but the minute is padded to two digits, so the result is "9:05", not
    * "9:5".
    */
   public static String formatTime(long time) {
      StringBuffer stringBuffer = new StringBuffer();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(time));
      stringBuffer.append(calendar.get(Calendar.HOUR_OF_DAY));
      stringBuffer.append(':');
      int minute = calendar.get(Calendar.MINUTE);
      if(minute < 10) {
         stringBuffer.append('0');
      }

      stringBuffer.append(minute);
      return stringBuffer.toString();
   }

   public static String formatDateTime(long time) {
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append(formatDate(time));
      stringBuffer.append(' ');
      stringBuffer.append(formatTime(time));
      return stringBuffer.toString();
   }

   /**
    * Zeroes the daily, monthly and yearly counters when the current date has moved past the stored
    * last date at that level. A change of year zeroes all three, because each condition includes
    * the year. Example: last day 31 of month 1, and a counted message on day 1 of month 2 in the
    * same year. Daily and monthly are zeroed, yearly is kept, and then each counter rises by one.
    * With countMessage false, as in initApp, resets stay in memory and the last date and record 3
    * stay unchanged.
    */
   public static void updateStatistics(boolean countMessage) {
      Calendar calendar = Calendar.getInstance();
      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH) + 1;  // Mesic je indexovan od 0
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);
      int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;  // den v tydnu je indexovan od 1

      // Resetovani denniho citace
      if(day != lastDay || month != lastMonth || year != lastYear) {
         dailyCount = 0;
      }

      // Resetovani mesicniho citace
      if(month != lastMonth || year != lastYear) {
         monthCount = 0;
      }

      // Resetovani rocniho citace
      if(year != lastYear) {
         yearCount = 0;
      }

      // Zapocitani nove zpravy
      if(countMessage) {
         ++totalSent;
         ++yearCount;
         ++monthCount;
         ++dailyCount;
         ++weekdayCounts[weekday];

         // Ulozeni aktualniho data a casu
         lastYear = year;
         lastMonth = month;
         lastDay = day;
         lastHour = hour;
         lastMinute = minute;

         saveStatistics();  // Ulozit po kazde zmene
      }
   }

   /**
    * All outbox accessors index the Vector directly, so an index out of range throws from
    * elementAt.
    */
   public static int getOutboxCount() {
      return outbox.size();
   }

   public static byte getOutboxType(int index) {
      return ((ContactRecord)outbox.elementAt(index)).type;
   }

   private static byte getOutboxFlag(int index) {
      return ((ContactRecord)outbox.elementAt(index)).status;
   }

   public static long getOutboxTime(int index) {
      return ((ContactRecord)outbox.elementAt(index)).timestamp;
   }

   public static String getOutboxSubject(int index) {
      return ((ContactRecord)outbox.elementAt(index)).subject;
   }

   public static String getOutboxBody(int index) {
      return ((ContactRecord)outbox.elementAt(index)).body;
   }

   public static String getOutboxRecipient(int index) {
      return ((ContactRecord)outbox.elementAt(index)).recipient;
   }

   public static String getOutboxSender(int index) {
      return ((ContactRecord)outbox.elementAt(index)).sender;
   }

   /**
    * Copies the values into a new record, so later reuse of pendingMessage does not change stored
    * entries, then rewrites the whole outbox record.
    */
   private static void addOutbox(byte type, byte status, long timestamp, String sender, String recipient, String subject, String body) {
      ContactRecord record = new ContactRecord();
      record.type = type;
      record.status = status;
      record.timestamp = timestamp;
      record.sender = sender;
      record.recipient = recipient;
      record.subject = subject;
      record.body = body;
      outbox.addElement(record);
      saveOutbox();
   }

   /**
    * Rewrites the outbox record after each removal. It does not touch SmsArchiveList; trimOutbox
    * removes the matching archive item itself.
    */
   public static void removeOutbox(int index) {
      outbox.removeElementAt(index);
      saveOutbox();
   }

   /**
    * Writes to the store only when there is something to remove.
    */
   public static void clearOutbox() {
      if(outbox.size() > 0) {
         outbox.removeAllElements();
         saveOutbox();
      }

   }

   /**
    * Removes entries from the front, oldest first, one at a time, and each removal rewrites the
    * record. With maxOutbox 100 and 101 entries, it removes one outbox entry and archive item 0.
    */
   private static void trimOutbox() {
      while(getOutboxCount() > maxOutbox) {
         removeOutbox(0);
         // Synchronizace archivu po smazani zaznamu
         SmsArchiveList.getInstance().removeItem(0);
      }
   }

   /**
    * Types 10 and 11 are never stored. The archive item is added with the new last index before
    * trimming, so each removal at index 0 in trimOutbox hits the same entry in both lists. A
    * positive status is also copied as the type of every contact whose address matches the
    * recipient.
    */
   public static void queueMessage(byte status) {
      if(pendingMessage.type == 10 || pendingMessage.type == 11) {
         return;
      }

      addOutbox(pendingMessage.type, status, pendingMessage.timestamp, pendingMessage.sender, pendingMessage.recipient, pendingMessage.subject, pendingMessage.body);
      // Pridani zaznamu do archivu
      SmsArchiveList.getInstance().addItem(outbox.size() - 1);

      trimOutbox();
      if(status > 0) {
         setTypeForAddress(pendingMessage.recipient, status);
      }

   }

   /**
    * A non-zero contact type wins. Otherwise it scans the whole outbox and keeps the status of the
    * last matching entry whose status is positive. Example: entries to "777123456" with status 1
    * and then 3, and no contact type, give 3; nothing found gives 0.
    */
   private static int lookupIconType(String address) {
      int iconType = 0;
      MessageRecord contact = findContact(address);
      if(contact != null) {
         iconType = contact.type;
      }

      if(iconType == 0) {
         for(int idx = 0; idx < getOutboxCount(); ++idx) {
            if(matchAddress(getOutboxRecipient(idx), address) && getOutboxFlag(idx) > 0) {
               iconType = getOutboxFlag(idx);
            }
         }
      }

      return iconType;
   }

   /**
    * Types 1, 2 and 3 map to icons 9, 12 and 11, and any other value, 0 included, gives icons[7].
    */
   public static Image getIconFor(String addr) {
      switch(lookupIconType(addr)) {
      case 1:
         return icons[9];
      case 2:
         return icons[12];
      case 3:
         return icons[11];
      default:
         return icons[7];
      }
   }

   /**
    * Matches when both strings are non-empty and either ends with the other; "+420777123456" and
    * "777123456" match, while an empty string never matches.
    */
   private static boolean matchAddress(String first, String second) {
      return first.length() != 0 && second.length() != 0 && (first.endsWith(second) || second.endsWith(first));
   }

   /**
    * The status decides first; the message type is used only when the status is not 1, 2 or 3.
    */
   public static Image getOutboxIcon(int index) {
      switch(getOutboxFlag(index)) {
      case 1:
         return icons[9];
      case 2:
         return icons[12];
      case 3:
         return icons[11];
      default:
         switch(getOutboxType(index)) {
         case 1:
            return icons[13];
         case 2:
            return icons[10];
         case 9:
            return icons[0];
         case 20:
            return icons[14];
         default:
            return icons[7];
         }
      }
   }

   /**
    * Creates "lst" if needed and pads it to two records, so getRecord and setRecord on records 1
    * and 2 find them. When one record already exists, only the second is added. Returns 1 on
    * failure.
    */
   private static int ensureListStore() {
      boolean failed = false;
      try {
         RecordStore st = RecordStore.openRecordStore("lst", true);
         if (st.getNumRecords() == 0) {
            st.addRecord(null, 0, 0);
         }
         if (st.getNumRecords() == 1) {
            st.addRecord(null, 0, 0);
         }
         st.closeRecordStore();
      } catch (Exception e) {
         failed = true;
      }
      return failed ? 1 : 0;
   }

   /**
    * Appends name and packed-string pairs to contacts until an exception ends the loop. A type
    * part that is not a number also throws, which drops that entry and every entry after it.
    */
   private static void loadContacts() {
      try {
         recordStore = RecordStore.openRecordStore("lst", false);
         byte[] data = recordStore.getRecord(1);
         inputStream = new DataInputStream(new ByteArrayInputStream(data));
         while (true) {
            MessageRecord rec = new MessageRecord();
            rec.name = inputStream.readUTF();
            String packed = inputStream.readUTF();
            // The second string packs address, e-mail and type, separated by tabs. For example
            // "777123456\tjan@example.cz\t2" gives address "777123456", e-mail "jan@example.cz" and
            // type 2. Missing parts give an empty e-mail and type 0.
            int sep = packed.indexOf('\t');
            if (sep < 0) {
               rec.address = packed;
               rec.email = "";
               rec.type = 0;
            } else {
               rec.address = packed.substring(0, sep);
               String rest = packed.substring(sep + 1);
               int sep2 = rest.indexOf('\t');
               if (sep2 < 0) {
                  rec.email = rest;
                  rec.type = 0;
               } else {
                  rec.email = rest.substring(0, sep2);
                  rec.type = Integer.parseInt(rest.substring(sep2 + 1));
               }
            }
            contacts.addElement(rec);
         }
      } catch (Exception e) {
         // end of records
      }
      closeStreams(inputStream, null);
   }

   /**
    * Each entry is a byte type, a byte status, a long timestamp and four strings. The loop ends
    * only by an exception, so the catch always runs and closes the store.
    */
   private static void loadOutbox() {
      try {
         recordStore = RecordStore.openRecordStore("lst", false);
         byte[] data = recordStore.getRecord(2);
         inputStream = new DataInputStream(new ByteArrayInputStream(data));
         while (true) {
            ContactRecord rec = new ContactRecord();
            rec.type = inputStream.readByte();
            rec.status = inputStream.readByte();
            rec.timestamp = inputStream.readLong();
            rec.sender = inputStream.readUTF();
            rec.recipient = inputStream.readUTF();
            rec.subject = inputStream.readUTF();
            rec.body = inputStream.readUTF();
            // Records stay in the order they were stored, also when a timestamp goes back.
            outbox.addElement(rec);
         }
      } catch (Exception e) {
         closeStreams(inputStream, null);
      }
   }

   /**
    * Rewrites all of record 1 from the current list: the name, then address, e-mail and type
    * joined by tabs, the format loadContacts splits.
    */
   private static void saveContacts() {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      try {
         recordStore = RecordStore.openRecordStore("lst", false);
         int count = getContactCount();
         for (int i = 0; i < count; ++i) {
            dos.writeUTF(getContactTitle(i));
            dos.writeUTF(getContactAddress(i) + "\t" + getContactEmail(i) + "\t" + getContactType(i));
         }
         byte[] data = bos.toByteArray();
         recordStore.setRecord(1, data, 0, data.length);
      } catch (Exception e) {
         // silently ignored
      }
      closeStreams(null, dos);
   }

   /**
    * Rewrites all of record 2 from the current list on every change, in the field order loadOutbox
    * reads.
    */
   private static void saveOutbox() {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      try {
         recordStore = RecordStore.openRecordStore("lst", false);
         int count = getOutboxCount();
         for (int i = 0; i < count; ++i) {
            dos.writeByte(getOutboxType(i));
            dos.writeByte(getOutboxFlag(i));
            dos.writeLong(getOutboxTime(i));
            // Write order is sender, recipient, subject, body, the order loadOutbox reads back.
            dos.writeUTF(getOutboxSender(i));
            dos.writeUTF(getOutboxRecipient(i));
            dos.writeUTF(getOutboxSubject(i));
            dos.writeUTF(getOutboxBody(i));
         }
         byte[] data = bos.toByteArray();
         recordStore.setRecord(2, data, 0, data.length);
      } catch (Exception e) {
         // silently ignored
      }
      closeStreams(null, dos);
   }

   public static String getContactTitle(int index) {
      return ((MessageRecord)contacts.elementAt(index)).name;
   }

   public static String getContactAddress(int index) {
      return ((MessageRecord)contacts.elementAt(index)).address;
   }

   public static String getContactEmail(int index) {
      return ((MessageRecord)contacts.elementAt(index)).email;
   }

   private static int getContactType(int index) {
      return ((MessageRecord)contacts.elementAt(index)).type;
   }

   /**
    * Uses the same mapping as getIconFor: 1, 2 and 3 give icons 9, 12 and 11, and anything else
    * gives icons[7].
    */
   public static Image getContactIcon(int index) {
      switch(getContactType(index)) {
      case 1:
         return icons[9];
      case 2:
         return icons[12];
      case 3:
         return icons[11];
      default:
         return icons[7];
      }
   }

   public static int getContactCount() {
      return contacts.size();
   }

   /**
    * Only builds a MessageRecord and does not put it in any list; callers insert it.
    */
   private static MessageRecord addContactRecord(String name, String address, String email, int type) {
      MessageRecord record = new MessageRecord();
      record.name = name;
      record.address = address;
      record.email = email;
      record.type = type;
      return record;
   }

   /**
    * Inserts after every name whose upper-cased form compares less than or equal, so a new name
    * goes after any equal ones. With "Adam" and "eva" already there, "Eva" goes to position 2.
    * Duplicates are not rejected, and the type comes from lookupIconType, so an earlier outbox
    * status carries over.
    */
   public static int addContact(String name, String address, String email) {
      int position = 0;
      String upperName = name.toUpperCase();

      while(position < getContactCount() && getContactTitle(position).toUpperCase().compareTo(upperName) <= 0) {
         ++position;
      }

      int iconType = lookupIconType(address);
      contacts.insertElementAt(addContactRecord(name, address, email, iconType), position);
      saveContacts();
      return position;
   }

   /**
    * Removes the contact and rewrites the whole contacts record.
    */
   public static void removeContact(int index) {
      contacts.removeElementAt(index);
      saveContacts();
   }

   /**
    * Updates every matching contact whose type differs and refreshes its row in ContactListScreen.
    * The record is saved once at the end, and only when something changed.
    */
   private static void setTypeForAddress(String address, int type) {
      boolean changed = false;

      for(int idx = 0; idx < getContactCount(); ++idx) {
         if(matchAddress(getContactAddress(idx), address) && getContactType(idx) != type) {
            ((MessageRecord)contacts.elementAt(idx)).type = type;
            changed = true;
            ContactListScreen.getInstance().refreshItem(idx);
         }
      }

      if(changed) {
         saveContacts();
      }

   }

   /**
    * The length includes a leading '+', after which only digits, '*' and '#' are allowed. "+42077"
    * passes, "12345" is too short, and "777-123" fails on '-'.
    */
   private static boolean isPhoneNumber(String text) {
      int length = text.length();
      if(length < 6) {
         return false;
      } else {
         for(int idx = text.charAt(0) == '+'?1:0; idx < length; ++idx) {
            char ch = text.charAt(idx);
            if((ch < '0' || ch > '9') && ch != '*' && ch != '#') {
               return false;
            }
         }

         return true;
      }
   }

   private static boolean isEmailAddress(String text) {
      return text.length() >= 6 && text.indexOf('@') > 0 && text.indexOf('.') > 0 && text.indexOf(' ') == -1;
   }

   /**
    * Writes one line per contact, with the fields joined by ";" and a tab; importContacts drops
    * characters below space and trims, so this output reads back into the same fields.
    */
   public static String exportContacts() {
      StringBuffer stringBuffer = new StringBuffer();
      int count = getContactCount();
      for(int idx = 0; idx < count; ++idx) {
         stringBuffer.append(getContactTitle(idx));
         stringBuffer.append(";\t");
         stringBuffer.append(getContactAddress(idx));
         stringBuffer.append(";\t");
         stringBuffer.append(getContactEmail(idx));
         stringBuffer.append(";\t");
         stringBuffer.append(getContactType(idx));
         stringBuffer.append("\n");
      }
      return stringBuffer.toString();
   }

   /**
    * Clears the staging list first. "Jan;\t777123456;\t;\t2\n" gives name "Jan", address
    * "777123456", e-mail "" and type 2. Fields past the fourth are ignored, characters below space
    * such as tabs are dropped, and a bad type number leaves 0. Returns the number staged.
    */
   public static int importContacts(String csvData) {
      int importedCount = 0;
      int totalLength = csvData.length();
      int position = 0;
      StringBuffer fieldBuffer = new StringBuffer();
      importedContacts.removeAllElements();

      while(position < totalLength) {
         String name = "";
         String address = "";
         String email = "";
         int type = 0;
         boolean lineEnd = false;
         int fieldIndex = 0;

         while(!lineEnd && position < totalLength) {
            fieldBuffer.setLength(0);

            char nextChar;
            for(; position < totalLength; ++position) {
               nextChar = csvData.charAt(position);
               if(nextChar == '\n') {
                  lineEnd = true;
                  break;
               }

               if(nextChar == ';') {
                  break;
               }

               if(nextChar >= ' ') {
                  fieldBuffer.append(nextChar);
               }
            }

            // Steps past the ';' or '\n' that ended the field, or past the end when the text ran
            // out.
            ++position;
            switch(fieldIndex) {
            case 0:
               name = fieldBuffer.toString().trim();
               break;
            case 1:
               address = fieldBuffer.toString().trim();
               break;
            case 2:
               email = fieldBuffer.toString().trim();
               break;
            case 3:
               try {
                  type = Integer.parseInt(fieldBuffer.toString().trim());
               } catch (Exception e) {
                  ;
               }
            }

            ++fieldIndex;
         }

         // A line is kept only if its address looks like a phone number or its e-mail looks like
         // one. Other lines are skipped without being counted.
         if(isPhoneNumber(address) || isEmailAddress(email)) {
            importedContacts.addElement(addContactRecord(name, address, email, type));
            ++importedCount;
         }
      }

      return importedCount;
   }

   /**
    * For each staged contact, removes at most one existing contact with exactly the same name,
    * case-sensitive, then inserts the new one by case-insensitive order, after equal names. Saves
    * once when all are merged.
    */
   public static void mergeImported() {
      int count = importedContacts.size();
      int idx = 0;

      while(idx < count) {
         String name = ((MessageRecord)importedContacts.elementAt(idx)).name;

         // Odstraneni puvodniho kontaktu se stejnym jmenem
         for(int j = 0; j < contacts.size(); ++j) {
            if(((MessageRecord)contacts.elementAt(j)).name.equals(name)) {
               contacts.removeElementAt(j);
               break;
            }
         }

         int ci;
         for(ci = 0; ci < contacts.size() && ((MessageRecord)contacts.elementAt(ci)).name.toUpperCase().compareTo(name.toUpperCase()) <= 0; ++ci) {
            ;
         }

         contacts.insertElementAt(importedContacts.elementAt(idx), ci);
         ++idx;
      }

      saveContacts();
   }

   /**
    * Returns null when no contact matches the address.
    */
   public static String findContactTitle(String address) {
      MessageRecord contact = findContact(address);
      if(contact != null) {
         return contact.name;
      }

      return null;
   }

   /**
    * An empty address returns null; otherwise the first match in list order wins.
    */
   private static MessageRecord findContact(String address) {
      if(address.length() == 0) {
         return null;
      } else {
         for(int idx = 0; idx < contacts.size(); ++idx) {
            String contactAddress = ((MessageRecord)contacts.elementAt(idx)).address;
            String email = ((MessageRecord)contacts.elementAt(idx)).email;
            // An exact match on the e-mail also finds the contact.
            if(matchAddress(address, contactAddress) || address.equals(email)) {
               return (MessageRecord)contacts.elementAt(idx);
            }
         }

         return null;
      }
   }

   /**
    * Count 1 gives "znak", 2 to 4 give "znaky", and 0 or 5 and above take the third form; 3 gives
    * "3 znaky".
    */
   public static String formatCharCount(int count) {
      StringBuffer stringBuffer = new StringBuffer(String.valueOf(count));
      stringBuffer.append(" ");
      String word;
      if(count == 1) {
         word = "znak";
      } else if(count <= 4 && count != 0) {
         word = "znaky";
      } else {
         word = "znak\u016f";
      }

      stringBuffer.append(word);
      return stringBuffer.toString();
   }

   /**
    * Replaces each listed accented letter with its base letter one for one, so the length stays
    * the same, and keeps every other character. Only the type 20 body passes through here.
    */
   private static String stripDiacritics(String text) {
      StringBuffer stringBuffer = new StringBuffer();

      for(int idx = 0; idx < text.length(); ++idx) {
         char ch = text.charAt(idx);
         switch(ch) {
         case '\u00c1':
            ch = 'A';
            break;
         case '\u00c9':
            ch = 'E';
            break;
         case '\u00cd':
            ch = 'I';
            break;
         case '\u00d3':
            ch = 'O';
            break;
         case '\u00da':
            ch = 'U';
            break;
         case '\u00dd':
            ch = 'Y';
            break;
         case '\u00e1':
            ch = 'a';
            break;
         case '\u00e9':
            ch = 'e';
            break;
         case '\u00ed':
            ch = 'i';
            break;
         case '\u00f3':
            ch = 'o';
            break;
         case '\u00fa':
            ch = 'u';
            break;
         case '\u00fd':
            ch = 'y';
            break;
         case '\u010c':
            ch = 'C';
            break;
         case '\u010d':
            ch = 'c';
            break;
         case '\u010e':
            ch = 'D';
            break;
         case '\u010f':
            ch = 'd';
            break;
         case '\u011a':
            ch = 'E';
            break;
         case '\u011b':
            ch = 'e';
            break;
         case '\u0147':
            ch = 'N';
            break;
         case '\u0148':
            ch = 'n';
            break;
         case '\u0158':
            ch = 'R';
            break;
         case '\u0159':
            ch = 'r';
            break;
         case '\u0160':
            ch = 'S';
            break;
         case '\u0161':
            ch = 's';
            break;
         case '\u0164':
            ch = 'T';
            break;
         case '\u0165':
            ch = 't';
            break;
         case '\u016e':
            ch = 'U';
            break;
         case '\u016f':
            ch = 'u';
            break;
         case '\u017d':
            ch = 'Z';
            break;
         case '\u017e':
            ch = 'z';
            break;
         default:
            break;
         }

         stringBuffer.append(ch);
      }

      return stringBuffer.toString();
   }
}
