package ixbenor;

public final class HeadOnStrategy extends Gun
{
    public HeadOnStrategy()
    {
        name = "HeadOn";
    }
    
    @Override
    public final void updateAim(BotState state, Target target, double bulletPower)
    {
        // head on = aim at the target's absolute bearing
        aimAngle = target.getAbsoluteBearing();
        
        // A zero offset fires straight along the bearing.
        guessFactor = 0;
    }
}
