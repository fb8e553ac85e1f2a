/*
 * Shows a list of options with optional icons and forwards its commands to the game: the back
 * command becomes game action 56, and every other command reports the selected index.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MenuList extends List implements CommandListener {
    private String title;
    private WaveGame game;
    private Command backCommand;

    MenuList(WaveGame game, String title, String[] items, Image[] images, String backLabel, int listType) {
        super(title, listType);
        this.game = game;
        this.title = title;
        if(backLabel != null) {
            this.backCommand = new Command(backLabel, Command.BACK, 1);
            this.addCommand(this.backCommand);
        }

        this.setCommandListener(this);

        // An exception while appending, for example from an image array shorter than the items,
        // stops filling the list and is ignored, so the list keeps the items added so far.
        try {
            for(int i = 0; i < items.length; ++i) {
                if(images == null) {
                    this.append(items[i], null);
                } else {
                    this.append(items[i], images[i]);
                }
            }
        } catch (Exception exception) {
        }
    }

    public void commandAction(Command cmd, Displayable disp) {
        if(cmd == this.backCommand) {
            this.game.handleAction(56);
        } else {
            this.game.listItemSelected(this.getSelectedIndex());
        }
    }
}
