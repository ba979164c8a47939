package live.game;

/**
 * The kind of resource a {@code @ResInject} field is filled from.
 */
public enum ResType {
    String,
    StringArray,
    Color,
    ColorStateList,
    Dimension,
    DimensionPixelSize,
    Drawable,
    Integer,
    IntArray,
    Boolean,
    Animation
}
