package labyrinth;

/**
 * A place level packs come from, as handed out by LevelPackLoader.createSource().
 */
public interface LevelSource {
}
