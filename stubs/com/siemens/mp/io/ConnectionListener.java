// Stand-in for the phone's messaging API: what receives the messages of a Connection.
package com.siemens.mp.io;

public interface ConnectionListener {
    void receiveData(byte[] data);
}
