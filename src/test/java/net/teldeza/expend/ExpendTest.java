/*
 * Drives the Expend MIDlet end to end in a headless emulator, with each test starting a fresh
 * service process on a free port and routing this JVM's HTTP through it as a proxy. Helpers set
 * and read the MIDlet's private fields by reflection, dispatch commands on the display's event
 * thread with send, and read results through answer, which waits out the connecting screen and
 * returns any alert's text. Every UI step must go through send, or a helper built on it, so that
 * queued screen changes have run before the test reads current(). Types and records live only in
 * the service process, so restarting it mid-test drops all that the MIDlet still holds.
 */
package net.teldeza.expend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

/**
 * Each job of the MIDlet, run in MicroEmulator without a window against the stand-in service from stubs/.
 * MicroEmulator loads the MIDlet through its own class loader, so its fields are reached by reflection.
 */
public class ExpendTest {
    /**
     * Must match an activated account known to the service, since most tests log in with it and
     * expect the home list.
     */
    private static final String NAME = "demo@expend.example";
    private static final String PASSWORD = "secret1";

    /**
     * Replaced whenever a test restarts the service, and destroyed after each test.
     */
    private Process service;
    /**
     * Set anew by each startMidlet; field, current and send all act on this instance.
     */
    private MIDlet midlet;

    @Before
    public void start() throws Exception {
        // The service starts first so the proxy properties are set before the MIDlet makes any
        // request.
        startService("1.0");
        startMidlet();
    }

    @After
    public void stop() {
        service.destroy();
    }

    @Test
    public void startShowsLoginForm() {
        Form form = (Form) current();
        assertEquals("Expend Management", form.getTitle());
        assertEquals("Login Name: ", form.get(0).getLabel());
        assertEquals("Password: ", form.get(1).getLabel());
    }

    @Test
    public void loginAnswersEachCase() throws Exception {
        // The service answers -1, -2 and -3 for an unknown name, a wrong password and an inactive
        // account, so the two empty-field messages come from the MIDlet without that answer.
        assertEquals("Please enter login name", login("", PASSWORD));
        assertEquals("Please enter password", login(NAME, ""));
        assertEquals("Login name not registered", login("nobody@expend.example", PASSWORD));
        assertEquals("Password not match", login(NAME, "secret2"));
        // The plus sign must reach the service intact; URLDecoder reads an unescaped + as a space,
        // which would make the name unknown.
        assertEquals("Account not activated", login("newbie+1@expend.example", "secret2"));
        ((TextField) field("loginNameField")).setString(NAME);
        ((TextField) field("passwordField")).setString(PASSWORD);
        assertTrue(pressOffline("login").startsWith("Sorry! The operation cannot be completed"));
        assertSame(field("loginForm"), current());
        // Shows that the proxy port restored by pressOffline reaches the live service again.
        login(NAME, PASSWORD);
        assertSame(field("homeList"), current());
        addType("话费 & 网费"); // its Base64 holds a plus sign, its XML an entity
        // A fresh MIDlet must get the type back from the service's login answer, not from its own
        // memory.
        startMidlet();
        login(NAME, PASSWORD);
        assertEquals(List.of("New Record", "Recent Records", "Historical Statistics", "Expend Type Manager", "Check Version"),
                entries((javax.microedition.lcdui.List) current()));
        assertEquals(List.of("话费 & 网费"), entries((ChoiceGroup) field("typeGroup")));
    }

    @Test
    public void newRecordNeedsTypeAndAmount() throws Exception {
        login(NAME, PASSWORD);
        // A fresh service holds no type for this account, so New Record is refused.
        assertEquals("Please add at least one expend type first!", home(0));
        addType("Food");
        press("back");
        home(0);
        assertEquals("Please enter the amount", press("save"));
        press("back");
        assertEquals("Save successfully", addRecord("12.5", "lunch"));
        // A successful save clears both fields and returns to the home list.
        assertEquals("", ((TextField) field("amountField")).getString());
        assertEquals("", ((TextField) field("noteField")).getString());
        assertSame(field("homeList"), current());
        service.destroy();
        startService("1.0"); // a new service does not know the type
        // The MIDlet still sends the old type id; the new service's lookup throws, it answers ret
        // 0, and the form stays open.
        assertTrue(addRecord("1", "").startsWith("Sorry!"));
        assertSame(field("expendForm"), current());
    }

    @Test
    public void recentRecordsListNewestFirstAndRefresh() throws Exception {
        login(NAME, PASSWORD);
        addType("Food");
        press("back");
        addRecord("12.5", "");
        home(1);
        // Records are dated by the service when saved, so the expected date is today's.
        String today = java.time.LocalDate.now().toString();
        // Each row is the date as label and the amount, two spaces and the type as text; 12.5
        // stays as sent because the service prints amounts in plain form.
        assertEquals(List.of(today + ": 12.5  Food"), items((Form) current()));
        press("back");
        addRecord("3", "bus");
        home(1);
        // Reopening does not reload the list: the second record shows only after refresh, and then
        // newest first.
        assertEquals(1, items((Form) current()).size());
        press("refresh");
        assertEquals(List.of(today + ": 3  Food", today + ": 12.5  Food"), items((Form) current()));
        press("back");
        assertSame(field("homeList"), current());
    }

    @Test
    public void statisticsNeedYearThenCount() throws Exception {
        login(NAME, PASSWORD);
        addType("Food");
        addType("Taxi");
        press("back");
        addRecord("12.5", "");
        ((ChoiceGroup) field("typeGroup")).setSelectedIndex(1, true);
        addRecord("0.1", "");
        addRecord("0.2", "");
        home(2);
        assertEquals("Please select year", press("search"));
        ((ChoiceGroup) field("yearGroup")).setSelectedIndex(1, true);
        press("search");
        String month = java.time.YearMonth.now().toString();
        // Sums are exact decimals: 12.5 + 0.1 + 0.2 = 12.8 and Taxi 0.1 + 0.2 = 0.3. The last
        // item, keyed yyyy-MM, shows that the totals were grouped by month of the chosen year.
        assertEquals(List.of("Total expend number: : 3", "Total amount: : 12.8", "Food: 12.5", "Taxi: 0.3", month + ": 12.8"),
                items((Form) current()));
    }

    @Test
    public void typeManagerAddsEditsAndDeletes() throws Exception {
        login(NAME, PASSWORD);
        home(3);
        press("add");
        assertEquals("Please enter the type name", press("save"));
        press("back");
        addType("Food");
        addType("Taxi");
        javax.microedition.lcdui.List typeList = (javax.microedition.lcdui.List) field("typeList");
        ChoiceGroup typeGroup = (ChoiceGroup) field("typeGroup");
        assertEquals(List.of("Food", "Taxi"), entries(typeList));
        typeList.setSelectedIndex(0, true);
        menu("edit");
        ((TextField) field("typeNameField")).setString("Meals");
        assertEquals("Save successfully", press("save"));
        assertEquals(List.of("Meals", "Taxi"), entries(typeList));
        // An edit also renames the entry in the record form's type group, so both lists must stay
        // in step.
        assertEquals(List.of("Meals", "Taxi"), entries(typeGroup));
        press("back");
        addRecord("7", "");
        home(3);
        typeList.setSelectedIndex(0, true);
        // The service answers ret -1 while any record uses the type, and the MIDlet shows this
        // message for it.
        assertEquals("This category has the spending records can not be deleted!", menu("delete"));
        typeList.setSelectedIndex(1, true);
        assertEquals("Deleted successfully", menu("delete"));
        assertEquals(List.of("Meals"), entries(typeList));
        assertEquals(List.of("Meals"), entries(typeGroup));
        service.destroy();
        startService("1.0"); // a new service does not know the type
        // The new service knows no type id, so both edit and delete fail and leave their screens
        // current.
        menu("edit");
        assertTrue(press("save").startsWith("Sorry!"));
        assertSame(field("typeForm"), current());
        press("back");
        assertTrue(menu("delete").startsWith("Sorry!"));
        menu("back");
        assertSame(field("homeList"), current());
    }

    @Test
    public void checkVersionAgainstLatest() throws Exception {
        login(NAME, PASSWORD);
        // The service answers 0 when the version the MIDlet sends equals its latest, here 1.0.
        assertEquals("Congratulations, you are using the latest version!", home(4));
        service.destroy();
        startService("1.1");
        // Restarted with 1.1, the service returns the latest version string instead of 0.
        assertTrue(home(4).endsWith("Latest version is 1.1"));
        ((javax.microedition.lcdui.List) field("homeList")).setSelectedIndex(4, true);
        // Check Version is selected again and the list's select command sent directly, this time
        // with no answer from the proxy.
        assertTrue(pressOffline(javax.microedition.lcdui.List.SELECT_COMMAND).startsWith("Sorry!"));
        assertSame(field("homeList"), current());
    }

    @Test
    public void exitEndsMidletFromLoginAndHome() throws Exception {
        send((Command) field("exit"));
        // After exit the emulator's current MIDlet is no longer this instance.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        startMidlet();
        login(NAME, PASSWORD);
        send((Command) field("exit"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    private void startService(String latestVersion) throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed so the service
        // can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the service source file with this JVM's java launcher; the relative path needs the
        // project folder as working directory.
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ExpendService.java",
                String.valueOf(port), latestVersion).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(service.getInputStream())).readLine(); // it prints a line once listening
        // Every HTTP request of this JVM, the MIDlet's included, goes to the service as its proxy,
        // whose context matches on the request path.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private void startMidlet() throws Exception {
        // The MIDlet is named by class; MIDletBridge then yields the new instance, and send(null)
        // lets the events queued at start run.
        Headless.main(new String[] {"net.teldeza.expend.Expend"});
        midlet = MIDletBridge.getCurrentMIDlet();
        send(null);
    }

    private Object field(String name) throws Exception {
        // A renamed MIDlet field fails here with NoSuchFieldException rather than at compile time.
        Field field = midlet.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(midlet);
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Sends a command as a key press would, then waits for its answer(). */
    private String press(Object command) throws Exception {
        // A string names a Command field of the MIDlet; a Command, such as List.SELECT_COMMAND, is
        // sent as it is.
        send(command instanceof Command ? (Command) command : (Command) field((String) command));
        return answer();
    }

    /** Presses the command while the service takes the request and drops it unanswered. */
    private String pressOffline(Object command) throws Exception {
        String port = System.getProperty("http.proxyPort");
        // The request goes to this socket, which never accepts or answers; closing it when the try
        // ends makes the request fail, and answer() then reads the error alert.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            send(command instanceof Command ? (Command) command : (Command) field((String) command));
        }
        String answer = answer();
        // The real port is restored only after the failure has been read.
        System.setProperty("http.proxyPort", port);
        return answer;
    }

    /** Chooses the command from the phone's Menu, as on a screen with more commands than soft keys. */
    private String menu(String command) throws Exception {
        // Opens the soft-key menu through the emulator's CommandManager on the event thread; the
        // next send(null) waits for the menu list to show.
        Display.getDisplay(midlet).callSerially(() -> CommandManager.getInstance().commandAction(CommandManager.CMD_MENU));
        send(null);
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) current();
        // Finds the entry by the command's label, so of two commands with the same label the first
        // is chosen.
        menu.setSelectedIndex(entries(menu).indexOf(((Command) field(command)).getLabel()), true);
        return press(javax.microedition.lcdui.List.SELECT_COMMAND);
    }

    /** Waits, bounded, while the MIDlet connects; answers the alert's text when one shows (and dismisses it), else "". */
    private String answer() throws Exception {
        Object connectForm = field("connectForm");
        // Polls at most 200 times every 50 ms, about 10 seconds; each send(null) lets the event
        // thread show the screen that the finished request queued.
        for (int i = 0; i < 200 && current() == connectForm; i++) {
            Thread.sleep(50);
            send(null);
        }
        // No alert means the step moved to another screen or changed nothing visible; the caller
        // then gets "".
        if (!(current() instanceof Alert)) {
            return "";
        }
        Alert alert = (Alert) current();
        // Dismissing first leaves the screen behind the alert current for the next step.
        send(Alert.DISMISS_COMMAND);
        return alert.getString();
    }

    /** Runs the command (or nothing) on the phone's event thread and waits there for the screen changes it queued. */
    private void send(Command command) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display display = Display.getDisplay(midlet);
        // The command goes to the display's commandAction with the current screen, on the event
        // thread, as a key press would.
        display.callSerially(() -> {
            if (command != null) {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current());
            }
            if (MIDletBridge.getCurrentMIDlet() == midlet) { // its screen changes queue behind the command
                display.callSerially(done::countDown);
            } else {
                // When the command ended the MIDlet, the latch is released at once instead of
                // queueing behind it.
                done.countDown();
            }
        });
        // Fails the test unless both calls run on the event thread within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private String login(String name, String password) throws Exception {
        ((TextField) field("loginNameField")).setString(name);
        ((TextField) field("passwordField")).setString(password);
        return press("login");
    }

    private String home(int index) throws Exception {
        ((javax.microedition.lcdui.List) field("homeList")).setSelectedIndex(index, true);
        return press(javax.microedition.lcdui.List.SELECT_COMMAND);
    }

    /** Adds a type through the type manager; ends on its list. */
    private void addType(String name) throws Exception {
        // Opens the type manager only when its list is not already showing, so back-to-back calls
        // stay on it.
        if (current() != field("typeList")) {
            home(3);
        }
        press("add");
        ((TextField) field("typeNameField")).setString(name);
        assertEquals("Save successfully", press("save"));
    }

    /** Saves a record of the chosen type from the home list; answers the alert's text. */
    private String addRecord(String amount, String note) throws Exception {
        // Saves with whichever type typeGroup has selected; callers choose it beforehand.
        home(0);
        ((TextField) field("amountField")).setString(amount);
        ((TextField) field("noteField")).setString(note);
        return press("save");
    }

    private static List<String> entries(javax.microedition.lcdui.Choice choice) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < choice.size(); i++) {
            entries.add(choice.getString(i));
        }
        return entries;
    }

    /** The form's string items as "label: text". */
    private static List<String> items(Form form) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < form.size(); i++) {
            // Other items, such as text fields or choice groups, are skipped.
            if (form.get(i) instanceof StringItem) {
                items.add(form.get(i).getLabel() + ": " + ((StringItem) form.get(i)).getText());
            }
        }
        return items;
    }
}
