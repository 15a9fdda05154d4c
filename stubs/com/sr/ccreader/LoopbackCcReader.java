package com.sr.ccreader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the reader app's service, which only the terminal has; it drives no reader.
 * Each port keeps a copy of the last frame written to it while open and hands it back once on the
 * next read, so what it answers is only ever what was written to it.
 */
public class LoopbackCcReader extends CcReaderInterface.Stub {
    private final Set<Integer> openPorts = new HashSet<>();
    private final Map<Integer, byte[]> pending = new HashMap<>();

    @Override
    public synchronized void open(int port) {
        openPorts.add(port);
    }

    @Override
    public synchronized void close(int port) {
        openPorts.remove(port);
        pending.remove(port);
    }

    @Override
    public synchronized boolean write(int port, byte[] cmdData) {
        if (!openPorts.contains(port)) {
            return false;
        }
        pending.put(port, cmdData.clone());
        return true;
    }

    @Override
    public synchronized byte[] read(int port) {
        return pending.remove(port);
    }

    @Override
    public synchronized boolean setSpeed(int port, int speed) {
        return openPorts.contains(port);
    }
}
