import java.util.Random;

// the generator that deals a level's tiles from its seed
public final class RandomSource extends Random {
}
