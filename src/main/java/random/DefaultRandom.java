package random;

import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.Random;

/**
 * A Kotlin Random drawing from the platform's thread-local generator.
 */
public final class DefaultRandom extends Random {
    @Override
    public int nextBits(int bitCount) {
        // The upper bitCount bits of a random int; none for bitCount 0.
        return bitCount == 0 ? 0 : ThreadLocalRandom.current().nextInt() >>> (32 - bitCount);
    }
}
