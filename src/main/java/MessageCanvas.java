/*
 * Draws a single localized message halfway down a canvas and can play a melody; when built with
 * notifyGame, it calls the game back after every paint.
 */
import com.siemens.mp.game.Melody;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MessageCanvas extends Canvas {
    WaveGame game;
    boolean notifyGame;

    public MessageCanvas(WaveGame game, boolean notifyGame) {
        this.game = game;
        this.notifyGame = notifyGame;
    }

    public void playMelody() {
        // Plays only when option 0 is 1 and the game returns melody 2.
        if(WaveGame.options[0] == 1) {
            Melody melody = this.game.getMelody(2);
            if(melody != null) {
                melody.play();
            }
        }
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.drawString(WaveGame.getText(42), 0, this.getHeight() / 2 - 5, Graphics.TOP | Graphics.LEFT);
        if(this.notifyGame) {
            this.game.onMessagePainted();
        }
    }
}
