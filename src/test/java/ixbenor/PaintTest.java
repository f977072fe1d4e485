/*
 * Paints the log's shapes and the neural gun's graph onto an 800 by 600 image and checks chosen
 * pixels for colour. The log is filled by a scan, a tick and an explicit circle, and the gun's
 * graph needs an aim first. Clearing the log and repainting shows that onPaint draws only what the
 * log still holds.
 */
package ixbenor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The log's circles and lines and the neural gun's graph are painted. */
class PaintTest {
    @Test
    void debugShapesAndTheNetGraphArePainted() {
        TestRobot robot = TestRobot.start();
        robot.scan("e", 400, 500, 100, 90, 8);
        robot.tick(0);
        // A circle of radius 10 around (600, 100); the pixel (610, 100) lies on its right edge.
        robot.log.drawCircle(new Vec2(600, 100), 10, 0);
        GFNeuralGun gun = new GFNeuralGun(new FeatureSet2(), 0.2, 0.1);
        gun.attach(robot);
        gun.updateAim(ModularRobot.state, ModularRobot.hub.closestTarget, 2);

        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        robot.onPaint(image.createGraphics());
        gun.paintNet(image.createGraphics());
        assertNotEquals(0, image.getRGB(610, 100) & 0xFFFFFF, "circle");
        // Some pixel in row 400 between x 300 and 500 must be lit.
        assertTrue(java.util.stream.IntStream.range(300, 500).anyMatch(x -> (image.getRGB(x, 400) & 0xFFFFFF) != 0), "aim lines");
        assertNotEquals(0, image.getRGB(50, 100) & 0xFFFFFF, "graph baseline");

        robot.log.clear();
        BufferedImage cleared = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        robot.onPaint(cleared.createGraphics());
        // After the log is cleared, the circle's pixel stays black.
        assertEquals(0, cleared.getRGB(610, 100) & 0xFFFFFF);
    }
}
