/*
 * Runs one network task for the game on a separate thread while a waiting message is shown, then
 * shows the outcome. configure must be called before run to set the client, nick, score, SMS
 * number and mode: 0 registers the nick, 1 sends the score as a message, and 2 submits it to the
 * online table. Results replace item 0 with statusItem, and the game's aborted flag is checked
 * after each blocking step so a cancelled task changes nothing on screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

class StatusForm extends Form implements Runnable {
    WaveGame game;
    HighscoreClient client;
    String nick;
    int score;
    String number;
    StringItem statusItem;
    String resultText;
    int mode;

    public StatusForm(WaveGame game) {
        super(WaveGame.getText(11));
        this.append(WaveGame.getText(42));
        this.game = game;
        this.statusItem = new StringItem(null, null);
    }

    public void configure(HighscoreClient client, String nick, int score, String number, int mode) {
        this.client = client;
        this.nick = nick;
        this.score = score;
        this.number = number;
        this.mode = mode;
        // Resets item 0 to the waiting text and removes the two game commands a previous run may
        // have added, so the form can be reused.
        this.set(0, new StringItem((String)null, WaveGame.getText(42)));
        this.removeCommand(this.game.commands[0]);
        this.removeCommand(this.game.commands[1]);
    }

    public void run() {
        if(this.game.aborted) {
            return;
        }

        switch(this.mode) {
        case 0: {
            int status = this.client.register(this.nick);
            if(this.game.aborted) {
                return;
            }

            // Every result returns, so control never falls through to mode 1.
            switch(status) {
            case -1:
                this.statusItem.setText(WaveGame.getText(10));
                this.set(0, this.statusItem);

                try {
                    Thread.sleep(2000L);
                } catch (Exception exception) {
                }

                // On failure the user goes back to nick input with the nick they typed.
                this.game.nickInput.setString(this.nick);
                Display.getDisplay(this.game).setCurrent(this.game.nickInput);
                WaveGame.state = 19;
                return;
            case 0:
                this.game.nick = this.nick;
                this.game.saveSettings();
                this.setTitle(WaveGame.getText(48));
                this.statusItem.setText(WaveGame.getText(49));
                this.set(0, this.statusItem);
                this.addCommand(this.game.commands[1]);
                this.addCommand(this.game.commands[0]);
                WaveGame.state = 19;
                return;
            case 1:
                this.statusItem.setText(WaveGame.getText(47));
                this.set(0, this.statusItem);
                // The server's suggested nick is placed in the input field before that field is
                // shown again.
                this.game.nickInput.setString(this.client.alternativeNick);

                try {
                    Thread.sleep(2000L);
                } catch (Exception exception) {
                }

                Display.getDisplay(this.game).setCurrent(this.game.nickInput);
                WaveGame.state = 19;
                return;
            default:
                return;
            }
        }
        case 1:
            this.resultText = WaveGame.getText(25);

            try {
                if(this.game.aborted) {
                    return;
                }

                this.client.sendData(this.nick, this.score, this.number);
            } catch (Exception exception) {
                // Text 25 is shown after a send that completes without error, and text 24 when
                // sendData throws.
                this.resultText = WaveGame.getText(24);
            }

            if(this.game.aborted) {
                return;
            }

            this.statusItem.setText(this.resultText);
            this.set(0, this.statusItem);

            try {
                Thread.sleep(2000L);
            } catch (Exception exception) {
            }

            // After two seconds the game moves to screen 10, whether or not the send worked.
            this.game.showScreen(10);
            break;
        case 2: {
            try {
                if(this.game.aborted) {
                    return;
                }

                this.client.submitScore(this.nick, this.score);
            } catch (Exception exception) {
                this.statusItem.setText(WaveGame.getText(24));
                this.set(0, this.statusItem);

                try {
                    Thread.sleep(2000L);
                } catch (Exception sleepException) {
                }

                this.game.showScreen(10);
                return;
            }

            if(this.game.aborted) {
                return;
            }

            // submitScore leaves the reply in client.response; it is parsed as a hex table, so a
            // reply of any other length shows the error text.
            String reply = this.client.response.toString();
            String text = this.client.buildHighscoreText(reply, null);
            if(this.game.aborted) {
                return;
            }

            this.statusItem.setText(text);
            this.setTitle(WaveGame.getText(45));
            this.set(0, this.statusItem);
            this.addCommand(this.game.commands[0]);
            break;
        }
        default:
            break;
        }
    }
}
