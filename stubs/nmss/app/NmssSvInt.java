package nmss.app;

import java.security.SecureRandom;

/**
 * Stand-in for the NMSS security library's protected int (not served): the value is kept masked in memory.
 */
public class NmssSvInt {
    private final int mask = new SecureRandom().nextInt();
    private int masked = mask;

    public void set(int value) {
        masked = value ^ mask;
    }

    public int get() {
        return masked ^ mask;
    }
}
