package ixbenor;

/**
 * Represents a shape to be painted on the battlefield.
 * 
 * Shapes have reference coordinates (x,y), size, and (for lines), a line end coordinate
 */
final class PaintShape
{
    // reference coordinate
    int x;
    int y;
    
    // for lines
    int startX = 0;
    int startY = 0;
    
    // shape size metrics
    int size;
    int radius;
    
    PaintMode shape;
    
    /**
     * Constructor.
     */
    public PaintShape(DebugLog log, int x, int y, int size, int radius)
    {
        // x/y become the top-left of the bounding box and size becomes the full width. For x=100
        // and size 5 that gives x=95 and size 10.
        this.x = x-size;
        this.y = y-size;
        this.size = size << 1;
        this.radius = radius;
        this.shape = PaintMode.Circle;
    }
    
    /**
     * Constructor.
     */
    public PaintShape(DebugLog log, int x, int y, int startX, int startY, int size, int radius, PaintMode shape)
    {
        this.x = x-size;
        this.y = y-size;
        this.startX = startX;
        this.startY = startY;
        this.size = size << 1;
        this.radius = radius;
        this.shape = shape;
    }
}
