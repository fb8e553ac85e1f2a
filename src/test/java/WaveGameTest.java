/*
 * Drives the game end to end in a headless emulator against a local HTTP highscore server,
 * checking menus, the saved sound option, nick registration, online submission and scores sent by
 * message. Each test launches the game and steers it through its own list, command and action
 * handlers. It then polls the current displayable until the expected screen or text appears.
 * Melody playback is detected from what is printed to System.out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import highscores.HighscoreServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class WaveGameTest {
    static HttpServer server;
    WaveGame game;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The server starts once for the class, so
        // registered nicks and scores carry over between tests.
        server = HighscoreServer.start(0);
        // The proxy settings send the game's HTTP requests to this local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The server keys nick ownership on the IMEI, and one test swaps it to act as another
        // device.
        System.setProperty("com.siemens.IMEI", "0350000000000001");
        System.setProperty("com.siemens.MCC", "262");
        System.setProperty("com.siemens.MNC", "01");
    }

    void start() throws Exception {
        // Launches the game with an in-memory record store, then takes the running MIDlet for the
        // other helpers.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "WaveGame"});
        this.game = (WaveGame) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game and leaves the splash with the key it hints at. */
    void startToMenu() throws Exception {
        this.start();
        this.skipSplash();
    }

    void skipSplash() throws Exception {
        // Waits for the splash to reach stage 2 before pressing the key, then waits for the first
        // menu.
        SplashCanvas splash = await(SplashCanvas.class);
        await(() -> splash.stage == 2);
        splash.keyPressed(-4);
        await(MenuList.class);
    }

    Displayable current() {
        return Display.getDisplay(this.game).getCurrent();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms and fails after 15 seconds; an exception thrown by the condition ends
        // the wait at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    <T> T await(Class<T> type) throws Exception {
        await(() -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Waits until the form shows text that holds the given part, and returns that text. */
    static String await(Form form, String part) throws Exception {
        // Reads the StringItem at index 0, so the form must already hold one; otherwise the cast
        // or the index fails and ends the wait with that error.
        await(() -> ((StringItem) form.get(0)).getText().contains(part));
        return ((StringItem) form.get(0)).getText();
    }

    Form awaitForm(String title) throws Exception {
        await(() -> current() instanceof Form && title.equals(current().getTitle()));
        return (Form) current();
    }

    void select(int index) throws Exception {
        MenuList list = await(MenuList.class);
        // Fires SELECT_COMMAND as an implicit list does on selection. The wait after it holds even
        // when the same menu is redrawn, because showScreen builds a new MenuList each time.
        list.setSelectedIndex(index, true);
        list.commandAction(List.SELECT_COMMAND, list);
        await(() -> current() != list);
    }

    String printed(Callable<?> action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.call();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void startShowsTheSplashThenTheMainMenu() throws Exception {
        this.start();
        await(SplashCanvas.class);
        MenuList menu = await(MenuList.class);
        assertEquals(0, WaveGame.state);
        assertEquals(WaveGame.getText(11), menu.getString(0));
        assertEquals(2, menu.size());
    }

    @Test
    public void menusLeadWhereTheySayAndExitEndsTheGame() throws Exception {
        this.startToMenu();
        this.select(0);
        assertEquals(10, WaveGame.state);
        assertEquals(WaveGame.getText(6), ((MenuList) current()).getString(2));
        this.select(1);
        assertSame(this.game.numberInput, await(TextBox.class));
        // Back from the number box returns to the highscore menu (state 10). handleAction then
        // goes up to the main menu, and a second call from state 0 ends the game.
        this.game.commandAction(this.game.commands[0], this.game.numberInput);
        await(MenuList.class);
        assertEquals(10, WaveGame.state);
        this.game.handleAction(56);
        assertEquals(0, WaveGame.state);
        this.game.handleAction(56);
        assertTrue(this.game.aborted);
        assertNotSame(this.game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void soundOptionTogglesIsSavedAndSilencesTheMelody() throws Exception {
        this.startToMenu();
        // Forced on first, so the single select(1) turns it off whatever a previous test left.
        WaveGame.options[0] = 1;
        this.select(1);
        assertEquals(0, WaveGame.options[0]);
        assertEquals(WaveGame.getText(2), await(MenuList.class).getString(1));
        // With sound off, playing the message melody must print nothing.
        MessageCanvas canvas = new MessageCanvas(this.game, false);
        assertEquals("", this.printed(() -> {
            canvas.playMelody();
            return null;
        }));
        WaveGame.options[0] = 1;
        // Restarting reads the saved flag, which overrides the forced 1 and shows that the toggle
        // was saved.
        this.game.startApp();
        assertEquals(0, WaveGame.options[0]);
        this.skipSplash();
        this.select(1);
        assertTrue(this.printed(() -> {
            canvas.playMelody();
            return null;
        }).contains("Melody 2 played"));
    }

    /** From the highscore menu with no saved nick: the nick entry, then OK with the nick typed. */
    Form register(String nick) throws Exception {
        // Clearing the nick makes index 0 open the nick box instead of submitting.
        this.game.nick = null;
        this.select(0);
        assertEquals(19, WaveGame.state);
        this.game.nickInput.setString(nick);
        this.game.commandAction(this.game.okCommand, this.game.nickInput);
        return this.game.statusForm;
    }

    @Test
    public void registeringANickSavesItOrOffersAFreeOneOrSaysThereIsNoConnection() throws Exception {
        this.startToMenu();
        this.select(0);
        await(this.register("ann"), WaveGame.getText(49));
        assertEquals("ann", this.game.nick);
        this.game.nick = null;
        // The nick was nulled just above, so only the record store can restore it.
        this.game.startApp();
        assertEquals("ann", this.game.nick);
        this.skipSplash();

        this.select(0);
        // This longer path takes precedence over /hs/. It sends the 23 declared bytes as 13 then
        // 10 with a 300 ms pause, and registration is still expected to succeed.
        server.createContext("/hs/user.asp", exchange -> {
            exchange.sendResponseHeaders(200, 23);
            exchange.getResponseBody().write("registration ".getBytes());
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            exchange.getResponseBody().write("successful".getBytes());
            exchange.close();
        });
        try {
            await(this.register("fay"), WaveGame.getText(49));
        } finally {
            server.removeContext("/hs/user.asp");
        }
        this.game.commandAction(this.game.commands[0], this.game.statusForm);
        // The other IMEI finds "ann" held by another device, so the server tries i = 1, giving
        // "ann1". The nick box is then shown prefilled with it.
        System.setProperty("com.siemens.IMEI", "0350000000000002");
        try {
            Form form = this.register("ann");
            await(form, WaveGame.getText(47));
            assertSame(this.game.nickInput, await(TextBox.class));
            assertEquals("ann1", this.game.nickInput.getString());
        } finally {
            System.setProperty("com.siemens.IMEI", "0350000000000001");
        }

        this.game.commandAction(this.game.commands[0], this.game.nickInput);
        // With the proxy on port 1 no connection is expected: the failure text, the nick box kept
        // with "bob", and no nick saved.
        System.setProperty("http.proxyPort", "1");
        try {
            await(this.register("bob"), WaveGame.getText(10));
            await(() -> current() == this.game.nickInput);
            assertEquals("bob", this.game.nickInput.getString());
            assertEquals(null, this.game.nick);
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    @Test
    public void submittingOnlineShowsTheScoreInTheTopList() throws Exception {
        this.startToMenu();
        // Rank 1 is expected, so this score must stay above any score the other tests submit to
        // the shared server. Continue on the status form then submits online (mode 2) as carl.
        this.game.score = 654321;
        this.select(0);
        Form form = this.register("carl");
        await(form, WaveGame.getText(49));
        this.game.commandAction(this.game.commands[1], form);
        String text = await(form, "carl");
        assertEquals(WaveGame.getText(45), form.getTitle());
        assertTrue(text, text.startsWith(WaveGame.getText(70) + " 1\n"));
        assertTrue(text, text.endsWith("carl\n" + WaveGame.getText(43) + " 654321\n\n"));
    }

    @Test
    public void aScoreSentToAFriendComesBackAsAFriendsScore() throws Exception {
        this.startToMenu();
        this.game.nick = "dora";
        this.game.score = 77;
        WaveGame.options[0] = 1;
        this.select(0);
        this.select(1);
        // A non-blank number makes the message come back to this same game, which plays melody 2
        // and shows the score and the nick.
        this.game.numberInput.setString("0815");
        this.game.commandAction(this.game.okCommand, this.game.numberInput);
        await(this.game.statusForm, WaveGame.getText(25));
        // Output is captured while waiting, since the melody plays as the message screen appears.
        String played = this.printed(() -> this.awaitForm(WaveGame.getText(30)));
        assertTrue(played.contains("Melody 2 played"));
        assertEquals(WaveGame.getText(43) + " 77\ndora", ((StringItem) ((Form) current()).get(0)).getText());

        this.game.commandAction(this.game.commands[0], current());
        this.select(1);
        // A blank number makes the send fail; Sending failed is shown before a menu returns.
        this.game.numberInput.setString("");
        this.game.commandAction(this.game.okCommand, this.game.numberInput);
        await(this.game.statusForm, WaveGame.getText(24));
        await(MenuList.class);
    }

    @Test
    public void aScoreSentToTheServiceComesBackAsItsTable() throws Exception {
        this.startToMenu();
        this.game.nick = "eve";
        this.game.score = 500;
        this.select(0);
        // The third item sends with no number. The reply table comes back as a received message
        // with the rank and the sender's line.
        this.select(2);
        await(this.game.statusForm, WaveGame.getText(25));
        String text = ((StringItem) this.awaitForm(WaveGame.getText(30)).get(0)).getText();
        assertTrue(text, text.startsWith(WaveGame.getText(70) + " 1\n"));
        assertTrue(text, text.contains(WaveGame.getText(35) + " eve\n" + WaveGame.getText(43) + " 500\n"));
    }

    @Test
    public void receivedMessagesShowOneAfterAnotherThenTheScreenBefore() throws Exception {
        this.startToMenu();
        // Both queued replies are malformed and are queued before showScreen(0), so the first one
        // replaces the main menu.
        this.game.client.receiveData(new byte[] {0, 0, 0, 0, 0, 7});
        this.game.client.receiveData(new byte[] {0, 1});
        this.game.showScreen(0);
        Form first = this.awaitForm(WaveGame.getText(30));
        assertEquals("Highscore recieved but error: 7", ((StringItem) first.get(0)).getText());
        // The client's back command is private, so it is read by reflection. It is none of the
        // game's commands, so commandAction calls showScreen(state). That shows the next queued
        // message and, once none remain, the main menu for state 0.
        java.lang.reflect.Field back = HighscoreClient.class.getDeclaredField("command");
        back.setAccessible(true);
        this.game.commandAction((Command) back.get(this.game.client), first);
        await(() -> current() != first && current() instanceof Form);
        assertEquals("Highscore recieved but wrong size", ((StringItem) ((Form) current()).get(0)).getText());
        this.game.commandAction((Command) back.get(this.game.client), current());
        await(MenuList.class);
        assertEquals(0, WaveGame.state);
    }
}
