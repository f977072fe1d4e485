package ixbenor;

public final class HeadOnGun extends Gun {
    public HeadOnGun() {
        this.name = "HeadOn";
    }

    /**
     * Stores the target's current absolute bearing with no lead; peakValue holds the hit rate in
     * the current distance bucket.
     */
    @Override
    public final void updateAim(BotState state, Target target, double bulletPower) {
        this.aimAngle = target.getAbsoluteBearing();
        this.guessFactor = 0.0;
        this.peakValue = getHitRate(target);
    }
}
