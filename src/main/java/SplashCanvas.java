/*
 * Shows three splash images in turn, timed by the run loop, then hands over to the game's screen
 * 0. The constructor loads the first logo, and run swaps the image after one second each time. The
 * last image stays until its wait ends or the key with code -4 is pressed while it is shown. Both
 * paths clear running, so the loop ends.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends Canvas implements Runnable {
    WaveGame game;
    Image image;
    long lastTime;
    int stage = 0;
    /**
     * Cleared by keyPressed or by run itself; volatile makes a change from another thread visible
     * to the loop.
     */
    volatile boolean running = true;
    int width;
    int height;

    public SplashCanvas(WaveGame game) {
        this.game = game;
        this.image = null;

        try {
            this.image = Image.createImage("images/hglogo.png");
        } catch (Exception exception) {
        }

        this.width = this.getWidth();
        this.height = this.getHeight();
        this.lastTime = System.currentTimeMillis();
        this.repaint();
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 101, 80);
        g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(this.stage == 2) {
            // small arrow in the corner hinting at the key to continue
            g.setColor(0xFFFFFF);
            g.fillRect(this.width - 9, this.height - 5, 8, 5);
            g.setColor(0);
            g.drawLine(this.width - 8, this.height - 4, this.width - 2, this.height - 4);
            g.drawLine(this.width - 7, this.height - 3, this.width - 3, this.height - 3);
            g.drawLine(this.width - 6, this.height - 2, this.width - 4, this.height - 2);
            g.drawLine(this.width - 5, this.height - 1, this.width - 5, this.height - 1);
        }

    }

    public void run() {
        while(this.running) {
            if(System.currentTimeMillis() - this.lastTime >= 1000L) {
                switch(this.stage) {
                case 0:
                    try {
                        this.image = Image.createImage("images/siemenslogo.png");
                    } catch (Exception exception) {
                    }

                    this.lastTime = System.currentTimeMillis();
                    this.stage = 1;
                    this.repaint();
                    continue;
                case 1:
                    try {
                        this.image = Image.createImage("images/splash.png");
                    } catch (Exception exception) {
                    }

                    // Setting lastTime 4000 ms ahead makes the one-second check pass only 5000 ms
                    // from now, so the last image stays for five seconds.
                    this.lastTime = System.currentTimeMillis() + 5000L - 1000L;
                    this.stage = 2;
                    this.repaint();
                    continue;
                case 2:
                    this.game.showScreen(0);
                    this.running = false;
                    return;
                default:
                    continue;
                }
            }
        }

    }

    public void keyPressed(int keyCode) {
        if(this.stage == 2) {
            if(keyCode == -4) {
                this.game.showScreen(0);
                this.running = false;
            }
        }
    }
}
