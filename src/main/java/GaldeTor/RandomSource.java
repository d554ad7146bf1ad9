package GaldeTor;

import java.security.SecureRandom;

/**
 * The registry's "RNG": the platform's strong random generator.
 */
public class RandomSource extends SecureRandom
{
}
