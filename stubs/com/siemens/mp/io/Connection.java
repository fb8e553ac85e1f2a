// Stand-in for the phone's messaging. "SMS:<number>:<port>" hands the bytes, on a thread of their
// own, to the listener of every Connection opened on that port in this VM (one phone: a message to
// a friend comes back to it); a blank number throws IOException. "INTERNAL:" is the phone's built-in
// highscore service: it keeps each name's best score from the type-85 messages it is sent and
// answers the "INTERNAL:" listeners with a 117-byte type-0 table: byte 0 = 0, bytes 1-4 the sender's
// rank, then the top four, each a 24-byte UTF-16LE name and a 4-byte score, little-endian.
package com.siemens.mp.io;

import highscores.BestScores;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

public class Connection {
    private static final Vector<Connection> OPENED = new Vector<>();
    private static final BestScores SERVICE = new BestScores();
    private final String address;
    private ConnectionListener listener;

    public Connection(String address) {
        this.address = address;
        OPENED.add(this);
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void send(byte[] data) throws IOException {
        String[] parts = address.split(":", -1);
        if (parts[0].equals("SMS") && (parts.length != 3 || parts[1].trim().isEmpty())) {
            throw new IOException("no number in " + address);
        }
        new Thread(() -> {
            byte[] message = parts[0].equals("SMS") ? data : table(data);
            for (Connection connection : OPENED.toArray(new Connection[0])) {
                if (connection.listener != null && connection.channel().equals(channel())) {
                    connection.listener.receiveData(message);
                }
            }
        }).start();
    }

    /** The port of an SMS address, the whole address otherwise. */
    private String channel() {
        return address.startsWith("SMS:") ? address.substring(address.lastIndexOf(':') + 1) : address;
    }

    /** The service's answer to a type-85 message: 4 score bytes, the name's length, its UTF-16LE bytes. */
    private static byte[] table(byte[] message) {
        int score = ByteBuffer.wrap(message, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        String name = new String(message, 6, message[5] & 255, StandardCharsets.UTF_16LE);
        ByteBuffer table = ByteBuffer.allocate(117).order(ByteOrder.LITTLE_ENDIAN);
        table.put((byte) 0).putInt(SERVICE.submit(name, score));
        for (Map.Entry<String, Integer> entry : SERVICE.top()) {
            table.put(Arrays.copyOf(entry.getKey().getBytes(StandardCharsets.UTF_16LE), 24)).putInt(entry.getValue());
        }
        return table.array();
    }
}
