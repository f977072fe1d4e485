package ixbenor;

/**
 * Each mode states which of movement or firing is turned off.
 */
public enum RobotMode
{
    /** normal operating mode */
    Normal,
    
    /** movement disabled */
    NoMove,
    
    /** firing disabled */
    NoFire;
}
