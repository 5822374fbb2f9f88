package com.mivorio.dev455392.app959679;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of the app uses. */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}
