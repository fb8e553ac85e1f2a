/*
 * Talks to a highscore service over HTTP and to other phones through the platform's connection
 * API, and turns the replies into display text. register and submitScore build URLs that carry the
 * IMEI, a hex-encoded nick and an app id, and fetch them through download, which leaves the reply
 * in response. register classifies that reply itself, while callers of submitScore read response
 * and pass it to buildHighscoreText. sendData packs a score and a name into a type 85 message for
 * the internal or an SMS connection; incoming messages are queued by receiveData and turned into
 * forms one at a time by buildResultForm. Network steps check the game's aborted flag and stop
 * early when it is set.
 */
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HighscoreClient implements ConnectionListener {
    /**
     * Result of the last register call: -1 for failure or an unrecognised reply, 0 for a
     * successful registration, 1 when the server offered another nick.
     */
    public int registrationStatus;
    public String alternativeNick;
    private WaveGame game;
    /**
     * Queue of incoming messages as byte arrays; receiveData appends at the end, and
     * buildResultForm reads and removes the head.
     */
    public Vector receivedData;
    private Connection internalConnection;
    private Connection smsConnection;
    private Command command;
    /**
     * Text of the last HTTP reply, filled by download and left unchanged when download returns
     * early on abort.
     */
    StringBuffer response;

    public HighscoreClient(WaveGame game) {
        this.game = game;
        this.receivedData = new Vector();
        this.internalConnection = new Connection("INTERNAL:");
        this.smsConnection = new Connection("SMS:0815:" + "215681145");
        this.command = new Command(WaveGame.getText(38), Command.BACK, 0);
        // Both connections report incoming data to receiveData through this listener.
        this.internalConnection.setListener(this);
        this.smsConnection.setListener(this);
    }

    public int register(String nick) {
        String result = nick;
        // Starts at failure, so an exception, an aborted download or a reply matching neither
        // phrase returns -1 and keeps the nick as entered.
        this.registrationStatus = -1;
        this.response = null;

        try {
            this.download(this.buildUserUrl(nick));
            String reply = this.response.toString();
            if(reply != null) {
                // A reply such as "alternative nick:0041" yields the suggestion "A", because
                // decodeHexChars turns each group of four hex digits into one char.
                if(reply.indexOf("alternative nick") != -1) {
                    int colon = reply.indexOf(':');
                    if(colon != -1) {
                        result = this.decodeHexChars(reply.substring(colon + 1));
                    }

                    this.registrationStatus = 1;
                } else if(reply.indexOf("registration successful") != -1) {
                    this.registrationStatus = 0;
                }
            }
        } catch (Exception exception) {
        }

        this.alternativeNick = result;
        return this.registrationStatus;
    }

    public void receiveData(byte[] data) {
        this.receivedData.addElement(data);
    }

    public Displayable buildResultForm() {
        // Throws if the queue is empty, so this must run only after receiveData has queued a
        // message; an empty message gets type -1 and matches no branch.
        byte[] message = (byte[])this.receivedData.elementAt(0);
        byte type = message.length > 0 ? message[0] : -1;
        Form form = new Form(WaveGame.getText(30));
        // Type 85 is the layout written by sendData and type 0 is a binary highscore table; any
        // other type yields a form with only its title and back command.
        if(type == 85 && message.length >= 6) {
            // bytes 1-4 hold the score, byte 5 the name length, the name follows
            byte[] scoreBytes = new byte[4];

            int index;
            for(index = 0; index < 4; ++index) {
                scoreBytes[index] = message[index + 1];
            }

            ++index;
            // Clamps the stated name length to the bytes actually present: with a 10-byte message
            // and 8 at index 5, the name is min(8, 10 - 5 - 1) = 4 bytes. Masking with 255 reads
            // the length byte as 0 to 255.
            int nameLength = Math.min(message[index] & 255, message.length - index - 1);
            byte[] nameBytes = new byte[nameLength];
            ++index;

            for(int i = 0; i < nameBytes.length; ++i) {
                nameBytes[i] = message[i + index];
            }

            int score = this.game.bytesToInt(scoreBytes);
            String name = this.game.decodeString(nameBytes);
            form.append(WaveGame.getText(43) + " " + score + "\n" + name);
        } else if(type == 0) {
            form.append(this.buildHighscoreText(null, message));
        }

        form.addCommand(this.command);
        form.setCommandListener(this.game);
        // The head is removed only after the form is built, so the next call handles the next
        // message.
        this.receivedData.removeElementAt(0);
        return form;
    }

    /**
     * Builds the text for a four-entry highscore table from either binary data (hexText null) or a
     * hex string (data null); when neither parses, the default error text is returned.
     */
    public String buildHighscoreText(String hexText, byte[] data) {
        String text = "An error has occured!";
        int error = 1;
        String rank = "";
        String[] names = new String[4];
        String[] scores = new String[4];
        if(hexText == null) {
            // Exactly 117 bytes are needed: a 5-byte header plus four entries of 28. Shorter data
            // reports byte 5 as an error code when that byte exists, and longer data keeps the
            // default error text.
            if(data.length < 117) {
                if(data.length >= 6) {
                    text = "Highscore recieved but error: " + data[5];
                } else {
                    text = "Highscore recieved but wrong size";
                }
            } else if(data.length == 117) {
                // four entries of 24 name bytes followed by a little-endian 4 byte score
                byte[][] nameBytes = new byte[4][24];
                byte[][] scoreBytes = new byte[4][4];
                // Bytes 1 to 4 form the rank, lowest byte first. Adding 256 and taking the
                // remainder turns a signed byte into 0 to 255, so -1 becomes 255, and bytes
                // 1,0,0,0 give rank 1.
                rank = Integer.toString(((data[4] + 256) % 256 << 8 | (data[3] + 256) % 256) << 16
                        | ((data[2] + 256) % 256 << 8 | (data[1] + 256) % 256));

                for(int i = 0; i < 4; ++i) {
                    // Entry i starts at byte 5 + 28i: its name fills the 24 bytes from there, and
                    // its score fills the four bytes from 29 + 28i.
                    System.arraycopy(data, 5 + i * 28, nameBytes[i], 0, 24);
                    System.arraycopy(data, 29 + i * 28, scoreBytes[i], 0, 4);
                    names[i] = this.decodeUtf16(nameBytes[i]);
                    scores[i] = Integer.toString(((scoreBytes[i][3] + 256) % 256 << 8 | (scoreBytes[i][2] + 256) % 256) << 16
                            | ((scoreBytes[i][1] + 256) % 256 << 8 | (scoreBytes[i][0] + 256) % 256));
                }

                error = 0;
            }
        } else if(data == null) {
            // shorter replies are padded with zeros after the header to the full length
            if(hexText.length() == 66 || hexText.length() == 122 || hexText.length() == 178) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(hexText.substring(0, 10));

                for(int i = 10; i < 244 - hexText.length(); ++i) {
                    buffer.append("0");
                }

                buffer.append(hexText.substring(10, hexText.length()));
                hexText = new String(buffer);
            }

            if(hexText.length() == 234) {
                // Characters 2 to 9 hold the rank as eight hex digits; the first two characters
                // are not read.
                rank = String.valueOf(Integer.parseInt(hexText.substring(2, 10), 16));

                for(int i = 0; i < 4; ++i) {
                    // Entry i starts at character 10 + 56i with 48 hex digits of name (twelve
                    // chars at four digits each), then eight hex digits of score. Zero padding
                    // decodes to NUL chars, which the trim in decodeHexChars removes, so a padded
                    // entry shows an empty name and score 0.
                    names[i] = this.decodeHexChars(hexText.substring(10 + i * 56, 10 + i * 56 + 48));
                    scores[i] = String.valueOf(Integer.parseInt(hexText.substring(58 + i * 56, 58 + i * 56 + 8), 16));
                }

                error = 0;
            }
        }

        if(error == 0) {
            text = WaveGame.getText(70) + " " + rank + "\n\n" + WaveGame.getText(63) + "\n\n";

            for(int i = 0; i < 4; ++i) {
                text += WaveGame.getText(35) + " " + names[i] + "\n" + WaveGame.getText(43) + " " + scores[i] + "\n\n";
            }
        }

        return text;
    }

    /**
     * Reads byte pairs as UTF-16 with the low byte first, so bytes 0x41,0x00 give 'A'. An odd
     * trailing byte is ignored, and trim drops the NUL padding of short names.
     */
    public String decodeUtf16(byte[] data) {
        StringBuffer buffer = new StringBuffer(data.length / 2);

        for(int i = 0; i < data.length - 1; i += 2) {
            buffer.append((char)((data[i + 1] + 256) % 256 << 8 | (data[i] + 256) % 256));
        }

        return buffer.toString().trim();
    }

    public void sendData(String name, int score, String number) throws Exception {
        // The aborted flag is checked again before the name is copied and before sending, so a
        // cancellation stops the send at any of these points.
        if(!this.game.aborted) {
            Connection connection;
            // A null number sends over the internal connection; otherwise a new SMS connection to
            // that number is opened for this one message.
            if(number == null) {
                connection = this.internalConnection;
            } else {
                connection = new Connection("SMS:" + number + ":" + "215681145");
            }

            byte[] nameBytes = this.game.encodeString(name);
            byte[] scoreBytes = this.game.intToBytes(score);
            // Layout: byte 0 is the type 85, bytes 1 to 4 the score, byte 5 the name length, then
            // the name, which is the layout buildResultForm reads back. Only the first four score
            // bytes are copied.
            byte[] message = new byte[nameBytes.length + scoreBytes.length + 2];
            message[0] = 85;

            int index;
            for(index = 0; index < 4; ++index) {
                message[index + 1] = scoreBytes[index];
            }

            ++index;
            // The length is stored as a byte; buildResultForm masks it with 255, so lengths up to
            // 255 read back unchanged.
            message[index] = (byte)nameBytes.length;
            ++index;
            if(!this.game.aborted) {
                for(; index < message.length; ++index) {
                    // The name starts at index 6, so index - 6 walks nameBytes from 0.
                    message[index] = nameBytes[index - 4 - 2];
                }

                if(!this.game.aborted) {
                    connection.send(message);
                }
            }
        }
    }

    public void submitScore(String nick, int score) throws Exception {
        // A null nick sends nothing and leaves response as it was.
        if(nick == null) {
            return;
        }

        byte[] scoreBytes = this.game.intToBytes(score);
        // the score is masked before it is sent to the server
        scoreBytes[0] ^= 0xb9;
        scoreBytes[1] ^= 2;
        scoreBytes[2] ^= 0x51;
        scoreBytes[3] ^= 0x39;
        // The reply stays in response, where the caller reads it.
        this.download(this.buildSubmitUrl(nick, scoreBytes));
    }

    /**
     * Reverses bytesToHex applied to toBytes: each group of four hex digits becomes one char, so
     * "0041" gives "A". The length must be a multiple of four, and surrounding whitespace and NUL
     * chars are trimmed.
     */
    public String decodeHexChars(String hex) {
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < hex.length(); i += 4) {
            buffer.append((char)Integer.parseInt(hex.substring(i + 0, i + 4), 16));
        }

        return buffer.toString().trim();
    }

    /**
     * Writes each char as two bytes, high byte first, so 'A' becomes 0x00,0x41.
     */
    public byte[] toBytes(String text) {
        char[] chars = text.toCharArray();
        byte[] bytes = new byte[chars.length * 2];

        for(int i = 0; i < chars.length; ++i) {
            bytes[i * 2 + 0] = (byte)(chars[i] >> 8 & 255);
            bytes[i * 2 + 1] = (byte)(chars[i] & 255);
        }

        return bytes;
    }

    private String bytesToHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < bytes.length; ++i) {
            // Writes two lowercase hex digits per byte, high nibble first; masking with 240 before
            // shifting keeps the sign out, so -1 gives "ff".
            buffer.append(Integer.toHexString((bytes[i] & 240) >> 4));
            buffer.append(Integer.toHexString(bytes[i] & 15));
        }

        return buffer.toString();
    }

    private String buildSubmitUrl(String nick, byte[] scoreBytes) {
        // The IMEI comes from a platform property, and its first character is dropped before it
        // goes into the URL.
        String imei = System.getProperty("com.siemens.IMEI");
        String url = "http://highscores.example/hs/hs.asp?imei=" + imei.substring(1);
        url += "&";
        // The nick is sent as four hex digits per char, the format that decodeHexChars reads.
        url += "nick=" + this.bytesToHex(this.toBytes(nick));
        url += "&";
        url += "appid=" + "APP_ID";
        url += "&";
        url += "hs=" + this.bytesToHex(scoreBytes);
        return url;
    }

    private String buildUserUrl(String nick) {
        String imei = System.getProperty("com.siemens.IMEI");
        String url = "http://highscores.example/hs/user.asp?imei=" + imei.substring(1);
        url += "&";
        url += "nick=" + this.bytesToHex(this.toBytes(nick));
        url += "&";
        url += "appid=" + "APP_ID";
        url += "&";
        // The user URL also carries the network's mobile country and network codes from platform
        // properties.
        url += "mcc=" + System.getProperty("com.siemens.MCC");
        url += "&";
        url += "mnc=" + System.getProperty("com.siemens.MNC");
        return url;
    }

    private void download(String url) throws Exception {
        HttpConnection connection = null;
        InputStream stream = null;

        try {
            if(this.game.aborted) {
                return;
            }

            connection = (HttpConnection)Connector.open(url);
            if(this.game.aborted) {
                return;
            }

            stream = connection.openInputStream();
            connection.getType();
            // A positive content length is read in one go; an unknown length (-1) or zero falls
            // back to reading byte by byte until the end of the stream.
            int length = (int)connection.getLength();
            if(length > 0) {
                byte[] data = new byte[length];
                new DataInputStream(stream).readFully(data);
                // Bytes are turned into chars with the platform default encoding.
                this.response = new StringBuffer(new String(data));
            } else {
                this.response = new StringBuffer();
                if(!this.game.aborted) {
                    int read;
                    while((read = stream.read()) != -1) {
                        // only the first 100 characters of the reply are kept
                        if(this.response.length() < 100) {
                            this.response.append((char)read);
                        }
                    }
                }
            }
        } finally {
            // The stream and the connection are closed even when reading throws or the method
            // returns early on abort.
            if(stream != null) {
                stream.close();
            }

            if(connection != null) {
                connection.close();
            }
        }
    }
}
