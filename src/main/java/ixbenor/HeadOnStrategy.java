package ixbenor;

public final class HeadOnStrategy extends TargetingStrategy
{
    public HeadOnStrategy()
    {
        name = "HeadOn";
    }
    
    @Override
    public final void update(Battlefield field, Target t, double bulletPower)
    {
        // head on = aim at the target's absolute bearing
        aimBearing = t.getAbsoluteBearing();
        
        // A zero offset fires straight along the bearing.
        aimOffset = 0;
    }
}
