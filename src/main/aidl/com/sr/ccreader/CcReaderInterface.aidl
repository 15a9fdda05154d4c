package com.sr.ccreader;

// The card reader service that the reader app (package com.sr.ccreader) serves on the terminal.
interface CcReaderInterface {
    void open(int port);
    void close(int port);
    boolean write(int port, in byte[] cmdData);
    byte[] read(int port);
    boolean setSpeed(int port, int speed);
}
