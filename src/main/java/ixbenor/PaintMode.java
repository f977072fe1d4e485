package ixbenor;

// various modes for drawing
enum PaintMode {
    Circle,
    Aim,
    Line,
    Text;

    /**
     * Returns a fresh array, so changing it never affects the enum constants.
     */
    public static final PaintMode[] copyValues() {
        return values().clone();
    }
}
