package com.mivetro.utilities.resources;

import java.util.HashMap;

/**
 * Counts the reservations of each file name, as placements can share files. ResourceManager
 * removes only a file that no one reserves.
 */
public class ReserveManager {
    private static final ReserveManager instance = new ReserveManager();
    private final HashMap<String, Integer> reservations = new HashMap<>();

    public static ReserveManager getInstance() {
        return instance;
    }

    public synchronized void reserve(String name) {
        Integer count = reservations.get(name);
        reservations.put(name, count == null ? 1 : count + 1);
    }

    public synchronized void unReserve(String name) {
        Integer count = reservations.get(name);
        if (count == null || count <= 1) {
            reservations.remove(name);
        } else {
            reservations.put(name, count - 1);
        }
    }

    public synchronized boolean isReserved(String name) {
        return reservations.containsKey(name);
    }
}
