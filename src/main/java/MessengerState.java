/*
 * Holds the messenger's runtime state in static fields and persists it in two RMS record stores:
 * cfg keeps settings in record 1, the draft and last recipients in record 2 and send statistics in
 * record 3, while lst keeps contacts in record 1 and the archive in record 2. initializeApp runs
 * first, loading each record and rebuilding cfg from the current field values if any load fails.
 * Sending goes through buildMessage, which returns the payload and fills pendingEntry;
 * archivePending then copies that entry into the archive and feeds its status back into contact
 * operators. Record loads and saves reuse the shared recordStore and dataIn fields and release
 * them through closeStreams, so overlapping calls would close each other's store. Contacts are
 * inserted at positions sorted by upper-cased name, and where list widgets are touched they are
 * changed at the same index as the vectors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MessengerState {
    // === Application state ===
    public static String       lastRecipient      = "";
    public static String       ownNumber          = "";
    public static String       lastEmailRecipient = "";
    public static String       ownEmail           = "";
    public static String       tmobileLogin       = "";
    public static String       tmobilePassword    = "";
    /**
     * Sent as cfm with the tmobileLogin credentials only when above zero; it is stored as a single
     * byte, so values must stay within byte range.
     */
    public static int          confirmMode        = 2;
    public static String       vodafoneLogin      = "";
    public static String       vodafonePassword   = "";
    public static String       sluzbaLogin        = "";
    public static String       sluzbaPassword     = "";
    public static String       o2Login            = "";
    public static String       o2Password         = "";
    public static boolean      o2Diacritics       = false;
    public static String       poslatsmsLogin     = "";
    public static String       poslatsmsPassword  = "";
    public static String       odorikLogin        = "";
    public static String       odorikPassword     = "";
    public static String       signature          = "";
    /**
     * Passed through unchanged as sgi; together with a non-empty signature it decides whether the
     * signature is sent at all.
     */
    public static int          signatureServices  = 0;
    public static String       serverHost         = "";
    public static String       accountUser        = "";
    public static String       accountPassword    = "";
    public static String       protocolName       = "POP3";
    public static boolean      useSsl             = false;
    public static boolean      sortDescending     = false;
    /**
     * Cut to its first 760 characters when loaded.
     */
    public static String       draftText          = "";
    /**
     * When false, saveDraft, updateCounters and archivePending return at once, so nothing they
     * handle is written.
     */
    public static boolean      storageEnabled     = true;
    public static boolean      rememberRecipient  = true;
    public static boolean      writeAtStart       = false;
    public static boolean      showCharCount      = false;
    public static boolean      exitInMenu         = false;
    public static boolean      offerExitAfterSend = false;
    /**
     * Starts as the platform detection result in initializeApp and is then overwritten by the
     * stored setting if the cfg record loads far enough.
     */
    public static boolean      offerMinimize;
    public static boolean      clearAfterSend     = true;
    /**
     * Upper bound on archive entries; trimArchive drops entries from index 0 until the size is at
     * most this.
     */
    public static int          maxArchive         = 100;
    public static int          listLimit          = 10;
    public static boolean      rememberGateway    = false;
    public static int          offeredGateways    = 65535;
    public static int          codeSound          = 0;
    public static int          sendSound          = 0;
    public static int          errorSound         = 0;
    public static boolean      codeVibration      = false;
    public static boolean      sendVibration      = false;
    public static boolean      errorVibration     = false;
    /**
     * Stays -1 until set; kept in the draft record.
     */
    public static int          lastGateway        = -1;
    /**
     * Filled by loadIcons; slots stay null on displays with two or fewer colours, or from the
     * first image that fails to load, so the icon getters may return null.
     */
    public static Image        icons[]            = new Image[19];
    /**
     * Shared by every record load and save and closed and cleared by closeStreams; a load or save
     * started while another is open would close the other's store.
     */
    private static RecordStore recordStore        = null;
    private static DataInputStream dataIn         = null;
    public static boolean      isMidp2            = false;
    public static boolean      isEricsson         = false;
    public static int          totalSent;
    public static int          dayCount;
    public static int          monthCount;
    public static int          yearCount;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 counts Sundays and index 6 Saturdays.
     */
    public static int          weekdayCounts[]    = new int[7];
    /**
     * Date of the last counted send; updateCounters compares the current date with these to decide
     * which period counters to reset.
     */
    public static int          lastDay;
    public static int          lastMonth;
    public static int          lastYear;
    public static int          lastHour;
    public static int          lastMinute;
    /**
     * addContact and mergeImportedContacts insert at the position sorted by upper-cased name.
     */
    private static Vector      contacts           = new Vector();
    /**
     * Staging list filled by importContacts and applied by mergeImportedContacts.
     */
    private static Vector      importedContacts   = new Vector();
    /**
     * Oldest entry first; index 0 is what trimArchive removes.
     */
    private static Vector      archive            = new Vector();
    /**
     * One reusable entry describing the message last built by buildMessage; archivePending and
     * annotateWithNames read it, so they always refer to the most recent build.
     */
    private static ArchiveEntry pendingEntry      = new ArchiveEntry();
    /**
     * Reused with calendar by formatArchiveLine instead of allocating per line, so concurrent
     * calls would overwrite each other's date.
     */
    private static Date        scratchDate        = new Date(0L);
    private static Calendar    calendar           = Calendar.getInstance();

    // === Initialization ===
    public static int initializeApp(int colorCount, MIDlet midlet) {
        SplashCanvas.showMessage("Detekce modelu...");
        int errors = 0;
        // A missing property makes getProperty return null and indexOf throw; the catch leaves the
        // flag false.
        try {
            if (System.getProperty("microedition.profiles").indexOf("2.") > 0) {
                isMidp2 = true;
            }
        } catch (Exception e) {}
        try {
            if (System.getProperty("microedition.platform").indexOf("Ericsson") > 0) {
                isEricsson = true;
            }
        } catch (Exception e) {}
        offerMinimize = isEricsson;

        SplashCanvas.showMessage("Čtení konfigurace...");
        // Each loader returns 1 on any failure, so errors counts failed cfg records out of three.
        errors += loadAccountSettings();
        SplashCanvas.showMessage("Čtení údajů...");
        errors += loadDraft();
        SplashCanvas.showMessage("Čtení statistiky...");
        errors += loadStatistics();
        // A single failure rebuilds the whole cfg store: it is deleted, recreated with three empty
        // records and filled from the current fields, which hold loaded values where reading got
        // that far and defaults elsewhere.
        if (errors != 0) {
            SplashCanvas.showMessage("Inicializace konfigurace...");
            resetConfigStore();
            saveAccountSettings();
            saveDraft();
            saveStatistics();
        }
        // Runs after loadStatistics so the comparison uses the stored last date; with false it
        // only zeroes stale day, month and year counters in memory and neither saves nor moves the
        // last date.
        updateCounters(false);
        // Must come before loadContacts and loadArchive, which open lst without creating it and
        // need records 1 and 2 to exist.
        ensureListStore();
        SplashCanvas.showMessage("Čtení kontaktů...");
        loadContacts();
        SplashCanvas.showMessage("Čtení archívu...");
        loadArchive();
        SplashCanvas.showMessage("Čtení ikon...");
        loadIcons(colorCount);
        SplashCanvas.showMessage("Inicializace archívu...");
        // Created only after the archive has been loaded.
        SmsArchiveList.getInstance();
        SplashCanvas.showMessage("Kontrola paměti...");
        Runtime.getRuntime().gc();
        // Always returns 0; load failures are handled above rather than reported.
        return 0;
    }

    /**
     * All nineteen images load in one try block, so an exception stops at the failing image and
     * leaves it and every later slot null.
     */
    private static void loadIcons(int colorCount) {
        if (colorCount > 2) {
            try {
                icons[0]  = Image.createImage("/obalka.png");
                icons[1]  = Image.createImage("/schranka.png");
                icons[2]  = Image.createImage("/sipka.png");
                icons[3]  = Image.createImage("/kniha.png");
                icons[4]  = Image.createImage("/list.png");
                icons[5]  = Image.createImage("/kladivko.png");
                icons[6]  = Image.createImage("/uzivatel.png");
                icons[7]  = Image.createImage("/otaznik.png");
                icons[8]  = Image.createImage("/minimize.png");
                icons[9]  = Image.createImage("/tm.png");
                icons[10] = Image.createImage("/tz.png");
                icons[11] = Image.createImage("/vf.png");
                icons[12] = Image.createImage("/o2.png");
                icons[13] = Image.createImage("/mc.png");
                icons[14] = Image.createImage("/ss.png");
                icons[15] = Image.createImage("/odorik.png");
                icons[16] = Image.createImage("/poslatsms.png");
                icons[17] = Image.createImage("/smile.png");
                icons[18] = Image.createImage("/konec.png");
            } catch (Exception e) {}
        }
    }

    // === URL builder ===
    public static String buildRequestUrl(int command, int id) {
        // Builds the mailbox query string: fixed ver, the command as typ, the own address as src,
        // a box value of the form {host/protocol} or {host/protocol/ssl}, then usr and psw. For
        // example command 3, id 7, host h, POP3 without SSL gives
        // ...&box={h/POP3}&usr=...&psw=...&id=7.
        StringBuffer url = new StringBuffer();
        url.append("ver=9.03.02");
        url.append("&typ=" + command);
        appendParam(url, "src", ownEmail);
        // Host and protocol go in without the escaping that appendParam applies.
        url.append("&box={" + serverHost + "/" + protocolName);
        if (useSsl) url.append("/ssl");
        url.append("}");
        appendParam(url, "usr", accountUser);
        appendParam(url, "psw", accountPassword);
        // Command 10 sends pos only for an id above zero and srt=1 only for descending order;
        // every other command always sends id.
        if (command == 10) {
            if (id > 0) url.append("&pos=" + id);
            if (sortDescending) url.append("&srt=1");
        } else {
            url.append("&id=" + id);
        }
        return url.toString();
    }

    /**
     * Records the outgoing message in pendingEntry for later archiving and returns the payload to
     * send, whose format depends on type. Type 9 updates lastEmailRecipient and every other type
     * updates lastRecipient.
     */
    public static String buildMessage(byte type, String dest, String body, String subject, Date date) {
        pendingEntry.type = type;
        pendingEntry.timestamp = date != null ? date.getTime() : System.currentTimeMillis();
        // Source is ownEmail for type 9, the subject argument for type 20 and ownNumber otherwise.
        pendingEntry.source = type == 9 ? ownEmail : type == 20 ? subject : ownNumber;
        pendingEntry.destination = dest;
        pendingEntry.subject = subject != null ? subject : "";
        pendingEntry.body = body;
        if (type == 9) lastEmailRecipient = dest; else lastRecipient = dest;

        StringBuffer msg = new StringBuffer();
        // Type 20 returns a semicolon separated line instead of key=value pairs; e.g. subject s1,
        // destination d1 and body č give CODE 55500 s1;d1;c.
        if (type == 20) {
            msg.append("CODE 55500");
            msg.append(' ');
            msg.append(subject);
            msg.append(';');
            msg.append(dest);
            msg.append(';');
            msg.append(removeDiacritics(body));
            return msg.toString();
        }
        // Type 19 sends only the body with diacritics removed and no parameters.
        if (type == 19) {
            msg.append(removeDiacritics(body));
            return msg.toString();
        }

        // From here the result is an &-joined list; the first appendParam adds no leading &
        // because the buffer is still empty.
        appendParam(msg, "ver", "9.03.02");
        appendParam(msg, "dst", dest);
        // A body equal to ARC_MSGS leaves the msg parameter out entirely.
        if (!body.equals("ARC_MSGS")) appendParam(msg, "msg", body);

        if (type == 9) {
            appendParam(msg, "src", ownEmail);
            appendParam(msg, "id", ownNumber);
            appendParam(msg, "sub", subject);
        } else {
            appendParam(msg, "src", ownNumber);
            // Type 0 sends no typ and includes every credential pair whose login and password are
            // both non-empty.
            if (type == 0) {
                if (tmobileLogin.length() > 0 && tmobilePassword.length() > 0) {
                    appendParam(msg, "usr", tmobileLogin);
                    appendParam(msg, "psw", tmobilePassword);
                    if (confirmMode > 0) appendIntParam(msg, "cfm", confirmMode);
                }
                if (vodafoneLogin.length() > 0 && vodafonePassword.length() > 0) {
                    appendParam(msg, "vus", vodafoneLogin);
                    appendParam(msg, "vpw", vodafonePassword);
                }
                if (o2Login.length() > 0 && o2Password.length() > 0) {
                    appendParam(msg, "ous", o2Login);
                    appendParam(msg, "opw", o2Password);
                    if (o2Diacritics) appendIntParam(msg, "odc", 1);
                }
            } else {
                // Other types send typ and only the credentials tied to that type; a type without
                // a branch here, such as 24, sends only typ and src besides ver, dst and msg.
                appendIntParam(msg, "typ", type);
                if (type == 2) {
                    appendParam(msg, "usr", tmobileLogin);
                    appendParam(msg, "psw", tmobilePassword);
                    if (confirmMode > 0) appendIntParam(msg, "cfm", confirmMode);
                } else if (type == 5) {
                    appendParam(msg, "vus", vodafoneLogin);
                    appendParam(msg, "vpw", vodafonePassword);
                } else if (type == 7) {
                    appendParam(msg, "ous", o2Login);
                    appendParam(msg, "opw", o2Password);
                    if (o2Diacritics) appendIntParam(msg, "odc", 1);
                } else if (type == 1) {
                    appendParam(msg, "usr", sluzbaLogin);
                    appendParam(msg, "psw", sluzbaPassword);
                    // Only this type turns a supplied date into a 14-digit cfm value; for the
                    // other types the date only sets the pending timestamp.
                    if (date != null) appendParam(msg, "cfm", formatTimestamp(date));
                } else if (type == 30 || type == 31) {
                    appendParam(msg, "usr", poslatsmsLogin);
                    appendParam(msg, "psw", poslatsmsPassword);
                } else if (type == 28) {
                    appendParam(msg, "usr", odorikLogin);
                    appendParam(msg, "psw", odorikPassword);
                }
            }
        }
        // The signature goes out only when both its text and sgi are set, for every type that
        // reaches this point.
        if (signature.length() > 0 && signatureServices != 0) {
            appendIntParam(msg, "sgi", signatureServices);
            appendParam(msg, "sgt", signature);
        }
        return msg.toString();
    }

    /**
     * Adds key=value, prefixed by & unless the buffer is empty, escaping only =, & and %; e.g.
     * value a=b&c becomes a%3Db%26c. Spaces and non-ASCII characters are copied unchanged.
     */
    static void appendParam(StringBuffer sb, String key, String value) {
        if (sb.length() > 0) sb.append('&');
        sb.append(key);
        sb.append('=');
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '=': sb.append("%3D"); break;
                case '&': sb.append("%26"); break;
                case '%': sb.append("%25"); break;
                default:  sb.append(ch); break;
            }
        }
    }

    private static void appendIntParam(StringBuffer sb, String key, int value) {
        appendParam(sb, key, String.valueOf(value));
    }

    /**
     * Produces year, month, day, hour, minute and second with no separators; a four-digit year
     * keeps all its digits, giving 14 characters, and month 3 becomes 03.
     */
    private static String formatTimestamp(Date date) {
        StringBuffer sb = new StringBuffer(14);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        appendTwoDigits(sb, cal.get(Calendar.YEAR));
        appendTwoDigits(sb, cal.get(Calendar.MONTH) + 1);
        appendTwoDigits(sb, cal.get(Calendar.DAY_OF_MONTH));
        appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
        appendTwoDigits(sb, cal.get(Calendar.MINUTE));
        appendTwoDigits(sb, cal.get(Calendar.SECOND));
        return sb.toString();
    }

    /**
     * Pads only values below 10; larger values, including the year, are appended whole.
     */
    private static void appendTwoDigits(StringBuffer sb, int val) {
        if (val < 10) sb.append('0');
        sb.append(val);
    }

    // === RMS config storage ===
    public static int loadAccountSettings() {
        // Reads record 1 of cfg in exactly the order saveAccountSettings writes it; adding or
        // moving a field means changing both, otherwise every later field reads the wrong bytes.
        // Any exception, such as a missing store or a record shorter than expected, returns 1, but
        // fields read before the failure keep their new values.
        int errors = 0;
        try {
            recordStore = RecordStore.openRecordStore("cfg", false);
            byte[] data = recordStore.getRecord(1);
            dataIn = new DataInputStream(new ByteArrayInputStream(data));
            // Slots that the saver fills with an empty string or false are read and discarded here
            // to keep later fields aligned.
            dataIn.readUTF();
            ownNumber = dataIn.readUTF();
            dataIn.readUTF();
            ownEmail = dataIn.readUTF();
            rememberRecipient = dataIn.readBoolean();
            writeAtStart = dataIn.readBoolean();
            tmobileLogin = dataIn.readUTF();
            tmobilePassword = dataIn.readUTF();
            // Read as a signed byte to match writeByte in the saver.
            confirmMode = dataIn.readByte();
            dataIn.readUTF();
            dataIn.readBoolean();
            sluzbaLogin = dataIn.readUTF();
            sluzbaPassword = dataIn.readUTF();
            serverHost = dataIn.readUTF();
            accountUser = dataIn.readUTF();
            accountPassword = dataIn.readUTF();
            protocolName = dataIn.readUTF();
            useSsl = dataIn.readBoolean();
            sortDescending = dataIn.readBoolean();
            showCharCount = dataIn.readBoolean();
            signature = dataIn.readUTF();
            maxArchive = dataIn.readInt();
            vodafoneLogin = dataIn.readUTF();
            vodafonePassword = dataIn.readUTF();
            dataIn.readBoolean();
            listLimit = dataIn.readInt();
            exitInMenu = dataIn.readBoolean();
            offerExitAfterSend = dataIn.readBoolean();
            offerMinimize = dataIn.readBoolean();
            o2Login = dataIn.readUTF();
            o2Password = dataIn.readUTF();
            o2Diacritics = dataIn.readBoolean();
            dataIn.readBoolean();
            signatureServices = dataIn.readInt();
            rememberGateway = dataIn.readBoolean();
            offeredGateways = dataIn.readInt();
            poslatsmsLogin = dataIn.readUTF();
            poslatsmsPassword = dataIn.readUTF();
            odorikLogin = dataIn.readUTF();
            odorikPassword = dataIn.readUTF();
            codeVibration = dataIn.readBoolean();
            sendVibration = dataIn.readBoolean();
            errorVibration = dataIn.readBoolean();
            codeSound = dataIn.readInt();
            sendSound = dataIn.readInt();
            errorSound = dataIn.readInt();
            clearAfterSend = dataIn.readBoolean();
        } catch (Exception e) { errors = 1; }
        // Runs after a failure as well, closing whatever store was opened.
        closeStreams(dataIn, null);
        return errors;
    }

    public static int loadDraft() {
        int errors = 0;
        try {
            recordStore = RecordStore.openRecordStore("cfg", false);
            byte[] data = recordStore.getRecord(2);
            dataIn = new DataInputStream(new ByteArrayInputStream(data));
            lastRecipient = dataIn.readUTF();
            lastEmailRecipient = dataIn.readUTF();
            draftText = dataIn.readUTF();
            // Drafts longer than 760 characters keep only their first 760.
            if (draftText.length() > 760) draftText = draftText.substring(0, 760);
            lastGateway = dataIn.readInt();
        } catch (Exception e) { errors = 1; }
        closeStreams(dataIn, null);
        return errors;
    }

    public static int loadStatistics() {
        int errors = 0;
        try {
            recordStore = RecordStore.openRecordStore("cfg", false);
            byte[] data = recordStore.getRecord(3);
            dataIn = new DataInputStream(new ByteArrayInputStream(data));
            // Layout is five date fields, four counters and seven weekday counts, matching
            // saveStatistics exactly.
            lastYear = dataIn.readInt();
            lastMonth = dataIn.readInt();
            lastDay = dataIn.readInt();
            lastHour = dataIn.readInt();
            lastMinute = dataIn.readInt();
            totalSent = dataIn.readInt();
            yearCount = dataIn.readInt();
            monthCount = dataIn.readInt();
            dayCount = dataIn.readInt();
            for (int i = 0; i < 7; i++) weekdayCounts[i] = dataIn.readInt();
        } catch (Exception e) { errors = 1; }
        closeStreams(dataIn, null);
        return errors;
    }

    public static void saveStatistics() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(lastYear);
            dos.writeInt(lastMonth);
            dos.writeInt(lastDay);
            dos.writeInt(lastHour);
            dos.writeInt(lastMinute);
            dos.writeInt(totalSent);
            dos.writeInt(yearCount);
            dos.writeInt(monthCount);
            dos.writeInt(dayCount);
            for (int i = 0; i < 7; i++) dos.writeInt(weekdayCounts[i]);
            // cfg is opened without create, so record 3 must already exist; any failure is
            // swallowed and nothing is saved.
            recordStore = RecordStore.openRecordStore("cfg", false);
            byte[] data = baos.toByteArray();
            recordStore.setRecord(3, data, 0, data.length);
        } catch (Exception e) {}
        closeStreams(null, dos);
    }

    /**
     * Deletes cfg, ignoring the error if it does not exist, then recreates it with three empty
     * records so a fresh store has record IDs 1, 2 and 3 for the savers' setRecord calls.
     */
    private static void resetConfigStore() {
        try { RecordStore.deleteRecordStore("cfg"); } catch (Exception e) {}
        try {
            recordStore = RecordStore.openRecordStore("cfg", true);
            recordStore.addRecord(null, 0, 0);
            recordStore.addRecord(null, 0, 0);
            recordStore.addRecord(null, 0, 0);
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Closes and clears the shared recordStore and closes the given streams, ignoring every close
     * error; either stream argument may be null.
     */
    private static void closeStreams(DataInputStream in, DataOutputStream out) {
        try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception e) {}
        recordStore = null;
        try { if (in != null) in.close(); } catch (Exception e) {}
        in = null;
        try { if (out != null) out.close(); } catch (Exception e) {}
        out = null;
    }

    public static void saveAccountSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Placeholders keep the layout expected by loadAccountSettings; each write here must
            // mirror a read there, in the same order.
            dos.writeUTF("");
            dos.writeUTF(ownNumber);
            dos.writeUTF("");
            dos.writeUTF(ownEmail);
            dos.writeBoolean(rememberRecipient);
            dos.writeBoolean(writeAtStart);
            dos.writeUTF(tmobileLogin);
            dos.writeUTF(tmobilePassword);
            dos.writeByte(confirmMode);
            dos.writeUTF("");
            dos.writeBoolean(false);
            dos.writeUTF(sluzbaLogin);
            dos.writeUTF(sluzbaPassword);
            dos.writeUTF(serverHost);
            dos.writeUTF(accountUser);
            dos.writeUTF(accountPassword);
            dos.writeUTF(protocolName);
            dos.writeBoolean(useSsl);
            dos.writeBoolean(sortDescending);
            dos.writeBoolean(showCharCount);
            dos.writeUTF(signature);
            dos.writeInt(maxArchive);
            dos.writeUTF(vodafoneLogin);
            dos.writeUTF(vodafonePassword);
            dos.writeBoolean(false);
            dos.writeInt(listLimit);
            dos.writeBoolean(exitInMenu);
            dos.writeBoolean(offerExitAfterSend);
            dos.writeBoolean(offerMinimize);
            dos.writeUTF(o2Login);
            dos.writeUTF(o2Password);
            dos.writeBoolean(o2Diacritics);
            dos.writeBoolean(false);
            dos.writeInt(signatureServices);
            dos.writeBoolean(rememberGateway);
            dos.writeInt(offeredGateways);
            dos.writeUTF(poslatsmsLogin);
            dos.writeUTF(poslatsmsPassword);
            dos.writeUTF(odorikLogin);
            dos.writeUTF(odorikPassword);
            dos.writeBoolean(codeVibration);
            dos.writeBoolean(sendVibration);
            dos.writeBoolean(errorVibration);
            dos.writeInt(codeSound);
            dos.writeInt(sendSound);
            dos.writeInt(errorSound);
            dos.writeBoolean(clearAfterSend);
            byte[] data = baos.toByteArray();
            recordStore = RecordStore.openRecordStore("cfg", false);
            recordStore.setRecord(1, data, 0, data.length);
        } catch (Exception e) {}
        closeStreams(null, dos);
    }

    public static void saveDraft() {
        if (!storageEnabled) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(lastRecipient);
            dos.writeUTF(lastEmailRecipient);
            // writeUTF rejects strings whose encoded form exceeds 65535 bytes; the exception is
            // swallowed and record 2 keeps its old contents.
            dos.writeUTF(draftText);
            dos.writeInt(lastGateway);
            recordStore = RecordStore.openRecordStore("cfg", false);
            byte[] data = baos.toByteArray();
            recordStore.setRecord(2, data, 0, data.length);
        } catch (Exception e) {}
        closeStreams(null, dos);
    }

    // === Date/time formatting ===
    public static String formatDate(long timestamp) {
        // Gives day.month.year without zero padding, e.g. day 5 of month 3 becomes 5.3. followed
        // by the year.
        StringBuffer sb = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp));
        sb.append(cal.get(Calendar.DAY_OF_MONTH));
        sb.append('.');
        sb.append(cal.get(Calendar.MONTH) + 1);
        sb.append('.');
        sb.append(cal.get(Calendar.YEAR));
        return sb.toString();
    }

    /**
     * Hours are unpadded and minutes padded, so 9 hours 5 minutes gives 9:05.
     */
    public static String formatTime(long timestamp) {
        StringBuffer sb = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp));
        sb.append(cal.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        int min = cal.get(Calendar.MINUTE);
        if (min < 10) sb.append('0');
        sb.append(min);
        return sb.toString();
    }

    public static String formatDateTime(long timestamp) {
        StringBuffer sb = new StringBuffer();
        sb.append(formatDate(timestamp));
        sb.append(' ');
        sb.append(formatTime(timestamp));
        return sb.toString();
    }

    /**
     * Zeroes counters whose period has changed since the last counted send; with increment it then
     * adds one to each counter and the weekday slot, stores now as the last send and saves the
     * statistics record. The checks cascade: a new year zeroes the day, month and year counts, a
     * new month in the same year the day and month counts, a new day only the day count.
     */
    public static void updateCounters(boolean increment) {
        if (!storageEnabled) return;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives an index
        // from 0 to 6.
        int weekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (day != lastDay || month != lastMonth || year != lastYear) dayCount = 0;
        if (month != lastMonth || year != lastYear) monthCount = 0;
        if (year != lastYear) yearCount = 0;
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

    // === Archive management ===
    public static int archiveSize() { return archive.size(); }
    /**
     * These getters cast the element at i; an index outside 0 to archiveSize()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte getArchiveType(int i) { return ((ArchiveEntry) archive.elementAt(i)).type; }
    public static byte getArchiveStatus(int i) { return ((ArchiveEntry) archive.elementAt(i)).status; }
    public static long getArchiveTime(int i) { return ((ArchiveEntry) archive.elementAt(i)).timestamp; }
    public static String getArchiveSubject(int i) { return ((ArchiveEntry) archive.elementAt(i)).subject; }
    public static String getArchiveBody(int i) { return ((ArchiveEntry) archive.elementAt(i)).body; }
    public static String getArchiveDestination(int i) { return ((ArchiveEntry) archive.elementAt(i)).destination; }
    public static String getArchiveSource(int i) { return ((ArchiveEntry) archive.elementAt(i)).source; }

    /**
     * Appends at the end, the newest position, and rewrites the whole archive record.
     */
    private static void addArchiveEntry(byte type, byte status, long time, String src, String dst, String sub, String body) {
        ArchiveEntry entry = new ArchiveEntry();
        entry.type = type;
        entry.status = status;
        entry.timestamp = time;
        entry.source = src;
        entry.destination = dst;
        entry.subject = sub;
        entry.body = body;
        archive.addElement(entry);
        saveArchive();
    }

    /**
     * Each removal rewrites the whole archive record; any list widget is left to the caller.
     */
    public static void removeArchiveEntry(int i) {
        archive.removeElementAt(i);
        saveArchive();
    }

    /**
     * Skips the save when the archive is already empty.
     */
    public static void clearArchive() {
        if (archive.size() > 0) {
            archive.removeAllElements();
            saveArchive();
        }
    }

    /**
     * Removes index 0 from both the archive and the archive list, saving after each removal, until
     * at most maxArchive remain; with maxArchive 100 and 101 entries exactly one goes.
     */
    private static void trimArchive() {
        while (archiveSize() > maxArchive) {
            removeArchiveEntry(0);
            SmsArchiveList.getInstance().removeItem(0);
        }
    }

    /**
     * Archives the message last built by buildMessage with the given status, except types 10 and
     * 11. The new entry is added to the list before trimming, so trimming works on the list
     * including it. A positive status is then copied as operator into every contact whose number
     * matches the destination.
     */
    public static void archivePending(byte status) {
        if (!storageEnabled) return;
        if (pendingEntry.type == 10 || pendingEntry.type == 11) return;
        addArchiveEntry(pendingEntry.type, status, pendingEntry.timestamp,
            pendingEntry.source, pendingEntry.destination,
            pendingEntry.subject, pendingEntry.body);
        SmsArchiveList.getInstance().addItem(archive.size() - 1);
        trimArchive();
        if (status > 0) updateContactOperator(pendingEntry.destination, status);
    }

    /**
     * Looks at the part before the first comma only when that comma is not the first character. A
     * contact's nonzero operator wins; otherwise the archive is scanned oldest to newest and the
     * last matching entry with a positive status decides. Returns 0 when nothing is found.
     */
    public static int getOperatorForNumber(String number) {
        int comma = number.indexOf(',');
        if (comma > 0) number = number.substring(0, comma);
        int result = 0;
        Contact c = findContact(number);
        if (c != null) result = c.operator;
        if (result == 0) {
            for (int i = 0; i < archiveSize(); i++) {
                if (matchesNumber(getArchiveDestination(i), number) && getArchiveStatus(i) > 0)
                    result = getArchiveStatus(i);
            }
        }
        return result;
    }

    /**
     * Operator 1, 2 and 3 map to icons 9, 12 and 11; any other value gives icon 7.
     */
    public static Image getNumberIcon(String number) {
        switch (getOperatorForNumber(number)) {
            case 1: return icons[9];
            case 2: return icons[12];
            case 3: return icons[11];
            default: return icons[7];
        }
    }

    /**
     * True when either string ends with the other, so a short number matches a longer form with a
     * prefix: 123456 and +99123456 match. An empty string never matches.
     */
    private static boolean matchesNumber(String a, String b) {
        if (a.length() == 0 || b.length() == 0) return false;
        return a.endsWith(b) || b.endsWith(a);
    }

    /**
     * Status 1 to 3 takes precedence over type; other statuses fall back to an icon chosen by
     * type, with 9 and 19 sharing icon 0 and unlisted types using icon 7.
     */
    public static Image getArchiveIcon(int i) {
        switch (getArchiveStatus(i)) {
            case 1: return icons[9];
            case 2: return icons[12];
            case 3: return icons[11];
            default: switch (getArchiveType(i)) {
                case 1:  return icons[14];
                case 2:  return icons[10];
                case 9:  return icons[0];
                case 19: return icons[0];
                case 24: return icons[13];
                case 28: return icons[15];
                case 30: return icons[16];
                case 20: return icons[17];
                default:  return icons[7];
            }
        }
    }

    /**
     * Builds the list line as day.month.year, the recipients shown by contact name where known, a
     * colon and the full body, reusing scratchDate and calendar.
     */
    public static String formatArchiveLine(int i) {
        StringBuffer sb = new StringBuffer(64);
        scratchDate.setTime(getArchiveTime(i));
        calendar.setTime(scratchDate);
        sb.append(calendar.get(Calendar.DAY_OF_MONTH));
        sb.append('.');
        sb.append(calendar.get(Calendar.MONTH) + 1);
        sb.append('.');
        sb.append(calendar.get(Calendar.YEAR));
        String dest = formatRecipients(getArchiveDestination(i), false);
        sb.append(' ');
        sb.append(dest);
        sb.append(": ");
        sb.append(getArchiveBody(i));
        return sb.toString();
    }

    /**
     * Column order matches formatCsvRecord: date and time, source, destination, subject, body.
     */
    public static String getCsvHeader() {
        return "datum cas;od;pro;predmet;text\n";
    }

    /**
     * Fields are separated by ; and records end with \n, so csvEscape quotes any field that
     * contains either.
     */
    public static String formatCsvRecord(int i) {
        StringBuffer sb = new StringBuffer();
        sb.append(formatDateTime(getArchiveTime(i)));
        sb.append(";");
        sb.append(csvEscape(getArchiveSource(i)));
        sb.append(";");
        sb.append(csvEscape(getArchiveDestination(i)));
        sb.append(";");
        sb.append(csvEscape(getArchiveSubject(i)));
        sb.append(";");
        sb.append(csvEscape(getArchiveBody(i)));
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Doubles each double quote, drops each carriage return, then wraps the value in quotes if it
     * holds ;, \n or a quote; e.g. a"b becomes "a""b" and x;y becomes "x;y".
     */
    private static String csvEscape(String s) {
        int idx = s.indexOf('"');
        if (idx >= 0) {
            int start = 0;
            String out = "";
            do {
                // Copies up to and including the quote, then adds a second quote.
                out = out + s.substring(start, idx + 1) + '"';
                start = idx + 1;
                idx = s.indexOf('"', start);
            } while (idx >= 0);
            s = out + s.substring(start);
        }
        idx = s.indexOf('\r');
        if (idx >= 0) {
            int start = 0;
            String out = "";
            do {
                out = out + s.substring(start, idx);
                start = idx + 1;
                idx = s.indexOf('\r', start);
            } while (idx >= 0);
            s = out + s.substring(start);
        }
        if (s.indexOf(';') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('"') >= 0)
            s = '"' + s + '"';
        return s;
    }

    // === Contact and archive storage ===
    private static int ensureListStore() {
        // Creates lst if needed and tops it up to two records so IDs 1 for contacts and 2 for the
        // archive exist before anything reads or writes them; a store that already has two or more
        // records is left untouched.
        int errors = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("lst", true);
            if (store.getNumRecords() == 0) store.addRecord(null, 0, 0);
            if (store.getNumRecords() == 1) store.addRecord(null, 0, 0);
            store.closeRecordStore();
        } catch (Exception e) { errors = 1; }
        return errors;
    }

    /**
     * Reads name and packed-field pairs until the data runs out; the exception at end of data ends
     * the loop through the catch, so done is never set.
     */
    private static void loadContacts() {
        try {
            recordStore = RecordStore.openRecordStore("lst", false);
            byte[] data = recordStore.getRecord(1);
            dataIn = new DataInputStream(new ByteArrayInputStream(data));
            boolean done = false;
            while (!done) {
                Contact c = new Contact();
                c.name = dataIn.readUTF();
                String packed = dataIn.readUTF();
                int tab = packed.indexOf('\t');
                if (tab < 0) {
                    c.number = packed;
                    c.email = "";
                    c.operator = 0;
                } else {
                    c.number = packed.substring(0, tab);
                    String rest = packed.substring(tab + 1);
                    tab = rest.indexOf('\t');
                    if (tab < 0) {
                        c.email = rest;
                        c.operator = 0;
                    } else {
                        c.email = rest.substring(0, tab);
                        c.operator = Integer.parseInt(rest.substring(tab + 1));
                    }
                }
                contacts.addElement(c);
            }
        } catch (Exception e) {}
        closeStreams(dataIn, null);
    }

    /**
     * Reads entries of type, status, time and four strings until end of data throws; a truncated
     * last entry is dropped because the exception comes before addElement.
     */
    private static void loadArchive() {
        try {
            recordStore = RecordStore.openRecordStore("lst", false);
            byte[] data = recordStore.getRecord(2);
            dataIn = new DataInputStream(new ByteArrayInputStream(data));
            boolean done = false;
            while (!done) {
                ArchiveEntry entry = new ArchiveEntry();
                entry.type = dataIn.readByte();
                entry.status = dataIn.readByte();
                entry.timestamp = dataIn.readLong();
                entry.source = dataIn.readUTF();
                entry.destination = dataIn.readUTF();
                entry.subject = dataIn.readUTF();
                entry.body = dataIn.readUTF();
                // entries stay in the order they were stored, also when a timestamp goes back
                archive.addElement(entry);
            }
        } catch (Exception e) {}
        closeStreams(dataIn, null);
    }

    /**
     * Rebuilds record 1 of lst from every contact in the format loadContacts reads; an empty list
     * stores an empty record.
     */
    private static void saveContacts() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            recordStore = RecordStore.openRecordStore("lst", false);
            for (int i = 0; i < getContactCount(); i++) {
                dos.writeUTF(getContactName(i));
                dos.writeUTF(new StringBuffer()
                    .append(getContactNumber(i)).append("\t")
                    .append(getContactEmail(i)).append("\t")
                    .append(getContactOperator(i)).toString());
            }
            byte[] data = baos.toByteArray();
            recordStore.setRecord(1, data, 0, data.length);
        } catch (Exception e) {}
        closeStreams(null, dos);
    }

    /**
     * Rewrites record 2 with every entry in vector order and in the field order loadArchive
     * expects.
     */
    private static void saveArchive() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            recordStore = RecordStore.openRecordStore("lst", false);
            for (int i = 0; i < archiveSize(); i++) {
                dos.writeByte(getArchiveType(i));
                dos.writeByte(getArchiveStatus(i));
                dos.writeLong(getArchiveTime(i));
                dos.writeUTF(getArchiveSource(i));
                dos.writeUTF(getArchiveDestination(i));
                dos.writeUTF(getArchiveSubject(i));
                dos.writeUTF(getArchiveBody(i));
            }
            byte[] data = baos.toByteArray();
            recordStore.setRecord(2, data, 0, data.length);
        } catch (Exception e) {}
        closeStreams(null, dos);
    }

    // === Contact CRUD ===
    public static String getContactName(int i) { return ((Contact) contacts.elementAt(i)).name; }
    public static String getContactNumber(int i) { return ((Contact) contacts.elementAt(i)).number; }
    public static String getContactEmail(int i) { return ((Contact) contacts.elementAt(i)).email; }
    public static int getContactOperator(int i) { return ((Contact) contacts.elementAt(i)).operator; }

    public static Image getContactIcon(int i) {
        switch (getContactOperator(i)) {
            case 1: return icons[9];
            case 2: return icons[12];
            case 3: return icons[11];
            default: return icons[7];
        }
    }

    public static int getContactCount() { return contacts.size(); }

    private static Contact newContact(String name, String number, String email, int operator) {
        Contact c = new Contact();
        c.name = name;
        c.number = number;
        c.email = email;
        c.operator = operator;
        return c;
    }

    /**
     * Inserts before the first contact whose upper-cased name compares greater, so equal names
     * land after existing ones; e.g. adding b to [a, B, c] returns position 2. The operator comes
     * from existing contacts and the archive, and the returned value is the new contact's index.
     */
    public static int addContact(String name, String number, String email) {
        int pos;
        String upper = name.toUpperCase();
        for (pos = 0; pos < getContactCount(); pos++) {
            if (getContactName(pos).toUpperCase().compareTo(upper) > 0) break;
        }
        int operator = getOperatorForNumber(number);
        Contact c = newContact(name, number, email, operator);
        contacts.insertElementAt(c, pos);
        saveContacts();
        return pos;
    }

    /**
     * Only the vector and the stored record change; any list widget is left to the caller.
     */
    public static void removeContact(int i) {
        contacts.removeElementAt(i);
        saveContacts();
    }

    /**
     * Sets the operator on every contact whose number suffix-matches and differs, refreshing each
     * changed list item, and saves once at the end only if something changed.
     */
    private static void updateContactOperator(String number, int operator) {
        boolean changed = false;
        for (int i = 0; i < getContactCount(); i++) {
            if (matchesNumber(getContactNumber(i), number) && getContactOperator(i) != operator) {
                changed = true;
                ((Contact) contacts.elementAt(i)).operator = operator;
                ContactList.getInstance().refreshItem(i);
            }
        }
        if (changed) saveContacts();
    }

    /**
     * Requires at least six characters counting a leading +, and after that only digits, * and #;
     * e.g. +12345 passes while 12 34 56 fails on its spaces.
     */
    public static boolean isValidPhone(String s) {
        int len = s.length();
        if (len < 6) return false;
        int start = s.charAt(0) == '+' ? 1 : 0;
        for (int i = start; i < len; i++) {
            char ch = s.charAt(i);
            if ((ch < '0' || ch > '9') && ch != '*' && ch != '#') return false;
        }
        return true;
    }

    /**
     * A coarse check: six or more characters, an @ and a dot that are not the first character, and
     * no space; their order is not checked.
     */
    public static boolean isValidEmail(String s) {
        return s.length() >= 6 && s.indexOf('@') > 0 && s.indexOf('.') > 0 && s.indexOf(' ') == -1;
    }

    /**
     * Writes one line per contact as name;\tnumber;\temail;\toperator; importContacts drops the
     * tabs as control characters and trims fields, so this output reads back.
     */
    public static String exportContacts() {
        StringBuffer sb = new StringBuffer();
        int count = getContactCount();
        for (int i = 0; i < count; i++) {
            sb.append(getContactName(i));
            sb.append(";\t");
            sb.append(getContactNumber(i));
            sb.append(";\t");
            sb.append(getContactEmail(i));
            sb.append(";\t");
            sb.append(getContactOperator(i));
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Parses text into importedContacts without touching the real contacts; mergeImportedContacts
     * applies the result. Lines end at \n and fields at ;, the first four fields are name, number,
     * email and operator, later fields are ignored, and characters below space such as \t and \r
     * are dropped. A line is kept when its number passes isValidPhone or its email passes
     * isValidEmail, and the number of kept lines is returned.
     */
    public static int importContacts(String data) {
        int total = 0;
        int len = data.length();
        int i = 0;
        StringBuffer token = new StringBuffer();
        importedContacts.removeAllElements();
        while (i < len) {
            String email = "";
            String number = "";
            String name = "";
            int field = 0;
            int operator = 0;
            boolean lineDone = false;
            while (!lineDone && i < len) {
                token.setLength(0);
                while (true) {
                    if (i >= len) break;
                    char ch = data.charAt(i);
                    if (ch == '\n') { lineDone = true; break; }
                    if (ch == ';') break;
                    if (ch >= ' ') token.append(ch);
                    i++;
                }
                // Steps past the delimiter that ended the field; at end of input it only moves i
                // past len.
                i++;
                switch (field) {
                    case 0: name = token.toString().trim(); break;
                    case 1: number = token.toString().trim(); break;
                    case 2: email = token.toString().trim(); break;
                    case 3:
                        // A non-numeric operator leaves it at 0 instead of rejecting the line.
                        try { operator = Integer.parseInt(token.toString().trim()); }
                        catch (Exception e) {}
                        break;
                }
                field++;
            }
            // E.g. N;+12345678;; is kept with an empty email and operator 0, while N;12; is
            // dropped.
            if (isValidPhone(number) || isValidEmail(email)) {
                Contact c = newContact(name, number, email, operator);
                importedContacts.addElement(c);
                total++;
            }
        }
        return total;
    }

    /**
     * For each import, removes the first existing contact with exactly the same name,
     * case-sensitive, from both the vector and the list, then inserts the import at its sorted
     * position in both so their indices stay equal; saves once at the end. A name differing only
     * in case stays alongside.
     */
    public static void mergeImportedContacts() {
        int count = importedContacts.size();
        ContactList list = ContactList.getInstance();
        for (int i = 0; i < count; i++) {
            String name = ((Contact) importedContacts.elementAt(i)).name;
            for (int j = 0; j < contacts.size(); j++) {
                if (((Contact) contacts.elementAt(j)).name.equals(name)) {
                    contacts.removeElementAt(j);
                    list.delete(j);
                    break;
                }
            }
            int pos;
            for (pos = 0; pos < contacts.size(); pos++) {
                if (((Contact) contacts.elementAt(pos)).name.toUpperCase().compareTo(name.toUpperCase()) > 0) break;
            }
            contacts.insertElementAt(importedContacts.elementAt(i), pos);
            // getContactIcon reads the contact just inserted at pos, so this must follow
            // insertElementAt.
            list.insert(pos, name, getContactIcon(pos));
        }
        saveContacts();
    }

    /**
     * Splits a comma-separated list and replaces each number by its contact name, optionally
     * followed by the number; e.g. 111,222 where 111 belongs to contact N gives N, 222, or N 111,
     * 222 with showNumbers. An empty input yields one empty part and so an empty result.
     */
    public static String formatRecipients(String recipients, boolean showNumbers) {
        String result = "";
        int start = 0;
        int end;
        do {
            end = recipients.indexOf(',', start);
            if (end == -1) end = recipients.length();
            String number = recipients.substring(start, end);
            start = end + 1;
            String name = lookupContactName(number);
            if (result.length() > 0) result = result + ", ";
            if (name == null) {
                result = result + number;
            } else {
                result = result + name;
                if (showNumbers) result = result + ' ' + number;
            }
        } while (end < recipients.length());
        return result;
    }

    public static String lookupContactName(String number) {
        Contact c = findContact(number);
        return c != null ? c.name : null;
    }

    /**
     * Returns the first contact whose number suffix-matches or whose email equals the argument
     * exactly; an empty argument returns null.
     */
    private static Contact findContact(String number) {
        if (number.length() == 0) return null;
        for (int i = 0; i < contacts.size(); i++) {
            String pn = ((Contact) contacts.elementAt(i)).number;
            String em = ((Contact) contacts.elementAt(i)).email;
            if (matchesNumber(number, pn) || number.equals(em)) {
                return (Contact) contacts.elementAt(i);
            }
        }
        return null;
    }

    /**
     * For each pending destination with a known contact, inserts a space and the name in
     * parentheses right after the first occurrence of that number in message. If the full number
     * is absent and longer than nine characters, its last nine are tried instead; e.g.
     * +99123456789 missing but 123456789 present gives 123456789 (N).
     */
    public static String annotateWithNames(String message) {
        String dest = pendingEntry.destination;
        int start = 0;
        int end;
        do {
            end = dest.indexOf(',', start);
            if (end == -1) end = dest.length();
            String number = dest.substring(start, end);
            start = end + 1;
            String name = lookupContactName(number);
            if (name != null) {
                int pos = message.indexOf(number);
                if (pos == -1 && number.length() > 9) {
                    number = number.substring(number.length() - 9);
                    pos = message.indexOf(number);
                }
                if (pos >= 0) {
                    int nlen = number.length();
                    message = new StringBuffer()
                        .append(message.substring(0, pos + nlen))
                        .append(" (").append(name).append(")")
                        .append(message.substring(pos + nlen))
                        .toString();
                }
            }
        } while (end < dest.length());
        return message;
    }

    /**
     * Replaces each listed accented letter, lower or upper case, by its base letter and copies all
     * other characters; e.g. čas becomes cas.
     */
    public static String removeDiacritics(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case 'ě': ch = 'e'; break;
                case 'š': ch = 's'; break;
                case 'č': ch = 'c'; break;
                case 'ř': ch = 'r'; break;
                case 'ž': ch = 'z'; break;
                case 'ý': ch = 'y'; break;
                case 'á': ch = 'a'; break;
                case 'í': ch = 'i'; break;
                case 'é': ch = 'e'; break;
                case 'ů': ch = 'u'; break;
                case 'ú': ch = 'u'; break;
                case 'ď': ch = 'd'; break;
                case 'ť': ch = 't'; break;
                case 'ó': ch = 'o'; break;
                case 'Ě': ch = 'E'; break;
                case 'Š': ch = 'S'; break;
                case 'Č': ch = 'C'; break;
                case 'Ř': ch = 'R'; break;
                case 'Ž': ch = 'Z'; break;
                case 'Ý': ch = 'Y'; break;
                case 'Á': ch = 'A'; break;
                case 'Í': ch = 'I'; break;
                case 'É': ch = 'E'; break;
                case 'Ú': ch = 'U'; break;
                case 'Ů': ch = 'U'; break;
                case 'Ď': ch = 'D'; break;
                case 'Ť': ch = 'T'; break;
                case 'Ó': ch = 'O'; break;
                case 'Ň': ch = 'N'; break;
                case 'ň': ch = 'n'; break;
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Picks the word by count: 1 takes the first form, 2 to 4 the second, and 0 or 5 and above the
     * third; negative counts also take the second.
     */
    public static String formatCharCount(int count) {
        StringBuffer sb = new StringBuffer(String.valueOf(count));
        sb.append(" ");
        sb.append(count == 1 ? "znak" : (count <= 4 && count != 0 ? "znaky" : "znaků"));
        return sb.toString();
    }
}
