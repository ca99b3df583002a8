package javax.microedition.media;

/**
 * The short name of the Player, as the game's sound code holds it.
 */
public interface e extends javax.microedition.media.Player {
}
