/*
 * Messages are printed at once when their level is enabled. Lines and circles are stored until the
 * next paint. Shapes and their colours are kept in two lists that share the same index. The
 * robot's loop clears both at the start of each tick, so a paint shows only the current tick's
 * drawings.
 */
package ixbenor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * The robot's log: messages at or below the log level go to the robot's console, and circles
 * and lines drawn in a tick are kept as PaintShapes until Robocode paints the robot.
 */
public final class DebugLog {
    private static final Color[] COLOURS = { Color.red, Color.green, Color.blue, Color.yellow,
        Color.cyan, Color.magenta, Color.orange, Color.pink, Color.white, Color.gray };

    /** Highest level shown: 0 for stats only, higher for more detail. */
    int level = 2;

    private final ArrayList<PaintShape> shapes = new ArrayList<PaintShape>();
    /**
     * Entry i is the colour of shape i, so both lists must always change together.
     */
    private final ArrayList<Color> colours = new ArrayList<Color>();

    public boolean isEnabled(int level) {
        return level <= this.level;
    }

    public void print(String message) {
        System.out.println(message);
    }

    public void print(int level, String message) {
        if (isEnabled(level)) {
            print(message);
        }
    }

    public void drawCircle(Vec2 centre, double radius, int colour) {
        add(new PaintShape(this, (int) centre.x, (int) centre.y, (int) radius, (int) radius), colour);
    }

    public void drawLine(Vec2 from, Vec2 to, int colour) {
        // The end point is stored as x, y and the start point as startX, startY, and paint draws
        // from start to end.
        add(new PaintShape(this, (int) to.x, (int) to.y, (int) from.x, (int) from.y, 0, 0, PaintMode.Line), colour);
    }

    private void add(PaintShape shape, int colour) {
        shapes.add(shape);
        // The number wraps around the palette; for example, colour 12 gives index 2, which is
        // blue.
        colours.add(COLOURS[Math.abs(colour) % COLOURS.length]);
    }

    /** Paints the shapes drawn since the last clear(). */
    public void paint(Graphics2D g) {
        for (int i = 0; i < shapes.size(); i++) {
            PaintShape s = shapes.get(i);
            g.setColor(colours.get(i));
            if (s.shape == PaintMode.Line) {
                g.drawLine(s.startX, s.startY, s.x, s.y);
            } else {
                g.drawOval(s.x, s.y, s.size, s.size);
            }
        }
    }

    /** Forgets the shapes: called as each tick starts. */
    public void clear() {
        shapes.clear();
        colours.clear();
    }
}
