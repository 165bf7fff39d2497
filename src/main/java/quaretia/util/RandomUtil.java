/*
 * Keeps one shared Random, created on first use and seeded with the current time in milliseconds.
 */
package quaretia.util;

import java.util.Date;
import java.util.Random;

/**
 * random utility
 *
 */
public class RandomUtil {

    private static Random randomInstance;

    /**
     * Later calls reuse the same instance, so every caller draws from one continuing sequence.
     */
    public static Random getRandomInstance() {
        if (randomInstance == null) {
            long timeStamp = new Date().getTime();
            randomInstance = new Random(timeStamp);
        }
        return randomInstance;
    }

    public static int getNextInt() {
        return getRandomInstance().nextInt();
    }

    public static int getNextInt(int upperBound) {
        // Returns a value from 0 up to upperBound minus one.
        return getRandomInstance().nextInt(upperBound);
    }

}
