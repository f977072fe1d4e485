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
    public final void updateAim(BotState f, Target opp, double fp) {
        this.aimAngle = opp.getAbsoluteBearing();
        this.guessFactor = 0.0;
        this.peakValue = getHitRate(opp);
    }
}
