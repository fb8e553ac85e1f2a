/*
 * Runs the game's menus and score jobs: a main menu with a sound toggle, a highscore menu, and
 * nick and phone number entry. startApp restores the nick, sound flag and score from one record
 * and builds the shared screens; saveSettings writes them back in the same order. The static state
 * decides how list selections and actions are handled. Every job goes through runJob on the one
 * StatusForm, and replies queued in the client take the place of any screen showScreen is asked
 * for.
 */
import com.siemens.mp.game.Melody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class WaveGame extends MIDlet implements CommandListener {
    /**
     * Sound flag in index 0: 1 is on, 0 is off. Being static, it keeps its value across a second
     * startApp unless a saved record replaces it.
     */
    static int[] options = new int[] {1};
    /**
     * 0 for the main menu and 19 for nick entry; showScreen treats any other value as the
     * highscore menu.
     */
    static int state;
    boolean aborted;
    String nick;
    int score;
    Command[] commands;
    Command okCommand;
    TextBox nickInput;
    TextBox numberInput;
    HighscoreClient client;
    StatusForm statusForm;
    MessageCanvas messageCanvas;

    public static String getText(int id) {
        switch(id) {
        case 1: return "Sound: on";
        case 2: return "Sound: off";
        case 3: return "Exit";
        case 4: return "Submit online";
        case 5: return "Send to a friend";
        case 6: return "Send to the highscore service";
        case 7: return "OK";
        case 8: return "Continue";
        case 9: return "Phone number";
        case 10: return "Registration failed: no connection";
        case 11: return "Highscore";
        case 12: return "Nick";
        case 13: return "Menu";
        case 24: return "Sending failed";
        case 25: return "Score sent";
        case 30: return "Message received";
        case 35: return "Name:";
        case 38: return "Back";
        case 42: return "Please wait...";
        case 43: return "Score:";
        case 45: return "Online top list";
        case 47: return "Nick taken, here is a free one";
        case 48: return "Registration";
        case 49: return "Nick registered";
        case 63: return "Top list";
        case 70: return "Rank:";
        default: return "";
        }
    }

    public void startApp() {
        try {
            // The record holds the nick as UTF, then the sound flag and the score as ints, in
            // saveSettings' order. Any failure is swallowed and keeps the current values.
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if(store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                this.nick = in.readUTF();
                // Empty means no nick; null makes Submit online ask for one.
                if(this.nick.length() == 0) {
                    this.nick = null;
                }

                options[0] = in.readInt();
                this.score = in.readInt();
            }

            store.closeRecordStore();
        } catch (Exception exception) {
        }

        // commandAction tells Back (commands[0]) and Continue (commands[1]) apart by identity.
        this.commands = new Command[] {new Command(getText(38), Command.BACK, 1), new Command(getText(8), Command.OK, 1)};
        this.okCommand = new Command(getText(7), Command.OK, 1);
        this.nickInput = new TextBox(getText(12), "", 12, TextField.ANY);
        this.numberInput = new TextBox(getText(9), "", 20, TextField.PHONENUMBER);
        TextBox[] inputs = new TextBox[] {this.nickInput, this.numberInput};
        for(int i = 0; i < inputs.length; ++i) {
            inputs[i].addCommand(this.okCommand);
            inputs[i].addCommand(this.commands[0]);
            inputs[i].setCommandListener(this);
        }

        this.client = new HighscoreClient(this);
        this.statusForm = new StatusForm(this);
        this.statusForm.setCommandListener(this);
        SplashCanvas splash = new SplashCanvas(this);
        Display.getDisplay(this).setCurrent(splash);
        new Thread(splash).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.aborted = true;
    }

    public void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(this.nick == null ? "" : this.nick);
            out.writeInt(options[0]);
            out.writeInt(this.score);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The first record added gets ID 1; later saves overwrite record 1 in place.
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    public void showScreen(int screen) {
        // state is set even when a queued message is shown instead, so a later showScreen(state)
        // returns to the requested screen.
        state = screen;
        if(this.client.receivedData.size() > 0) {
            this.messageCanvas = new MessageCanvas(this, true);
            this.messageCanvas.playMelody();
            Display.getDisplay(this).setCurrent(this.messageCanvas);
        } else if(screen == 0) {
            String[] items = new String[] {getText(11), options[0] == 1 ? getText(1) : getText(2)};
            Display.getDisplay(this).setCurrent(new MenuList(this, getText(13), items, null, getText(3), List.IMPLICIT));
        } else {
            String[] items = new String[] {getText(4), getText(5), getText(6)};
            Display.getDisplay(this).setCurrent(new MenuList(this, getText(11), items, null, getText(38), List.IMPLICIT));
        }
    }

    /**
     * Clearing the field first makes this act once per message canvas.
     */
    public void onMessagePainted() {
        if(this.messageCanvas != null) {
            this.messageCanvas = null;
            Display.getDisplay(this).setCurrent(this.client.buildResultForm());
        }
    }

    public void listItemSelected(int index) {
        if(state == 0 && index == 0) {
            this.showScreen(10);
        } else if(state == 0) {
            // 1 - x flips 1 to 0 and 0 to 1. The value is saved at once, and the menu is rebuilt
            // so its label matches.
            options[0] = 1 - options[0];
            this.saveSettings();
            this.showScreen(0);
        } else if(index == 0 && this.nick == null) {
            Display.getDisplay(this).setCurrent(this.nickInput);
            state = 19;
        } else if(index == 0) {
            this.runJob(this.nick, null, 2);
        } else if(index == 1) {
            Display.getDisplay(this).setCurrent(this.numberInput);
        } else {
            this.runJob(this.nick, null, 1);
        }
    }

    /**
     * The action code is ignored: the highscore menu goes back to the main menu, and any other
     * state ends the game.
     */
    public void handleAction(int action) {
        if(state == 10) {
            this.showScreen(0);
        } else {
            this.destroyApp(true);
            this.notifyDestroyed();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Checked in this order on every screen: Back, then Continue, then any other non-OK
        // command, which redraws the current state. Last, OK registers the typed nick (mode 0) or
        // sends to the typed number (mode 1).
        if(command == this.commands[0]) {
            this.showScreen(10);
        } else if(command == this.commands[1]) {
            this.runJob(this.nick, null, 2);
        } else if(command != this.okCommand) {
            this.showScreen(state);
        } else if(displayable == this.nickInput) {
            this.runJob(this.nickInput.getString(), null, 0);
        } else {
            this.runJob(this.nick, this.numberInput.getString(), 1);
        }
    }

    /**
     * Each job reconfigures the same StatusForm and runs it on a new thread.
     */
    void runJob(String name, String number, int mode) {
        this.statusForm.configure(this.client, name, this.score, number, mode);
        Display.getDisplay(this).setCurrent(this.statusForm);
        new Thread(this.statusForm).start();
    }

    public Melody getMelody(int number) {
        return new Melody(number);
    }

    /**
     * Little-endian: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
     */
    public byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        for(int i = 0; i < 4; ++i) {
            bytes[i] = (byte)(value >> i * 8);
        }

        return bytes;
    }

    /**
     * Reads bytes 3 down to 0, masking each with 255 so negative bytes don't sign-extend; the
     * array needs at least four bytes.
     */
    public int bytesToInt(byte[] bytes) {
        int value = 0;
        for(int i = 3; i >= 0; --i) {
            value = value << 8 | bytes[i] & 255;
        }

        return value;
    }

    /**
     * Low byte first, with no byte-order mark: "Ab" gives {0x41, 0x00, 0x62, 0x00}.
     */
    public byte[] encodeString(String text) {
        byte[] bytes = new byte[text.length() * 2];
        for(int i = 0; i < text.length(); ++i) {
            bytes[i * 2] = (byte)text.charAt(i);
            bytes[i * 2 + 1] = (byte)(text.charAt(i) >> 8);
        }

        return bytes;
    }

    public String decodeString(byte[] bytes) {
        return this.client.decodeUtf16(bytes);
    }
}
