package ixbenor;

public final class HeadOnGun extends Gun {
    public HeadOnGun() {
        this.name = "HeadOn";
    }

    /**
     * Stores the target's current absolute bearing with no lead; lastAngle holds the hit rate in
     * the current distance bucket.
     */
    @Override
    public final void aim(Battlefield f, TargetTracker opp, double fp) {
        this.escapes = opp.getAbsBearing();
        this.hitCount = 0.0;
        this.lastAngle = getHitRate(opp);
    }
}
