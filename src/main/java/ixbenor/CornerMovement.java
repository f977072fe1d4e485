package ixbenor;

/**
 * Lines up on the corner nearest the target that is closer to them than to us, then picks a safe
 * point along their likely path toward it.
 */
public final class CornerMovement extends MoveGoTo {
    // keep track of corner switches
    private int cornerIndex = -1;
    private long escapes = 0;
    private Vec2 bestPoint = null;

    // path planner
    private PathPlanner planner = null;

    public CornerMovement(ModularRobot r, PathPlanner planner) {
        super(r);
        this.planner = planner;
    }

    @Override
    public final void setRobot(ModularRobot r) {
        super.setRobot(r);
        if (planner == null) {
            planner = new PathPlanner(r);
        } else {
            planner.attach(r);
        }
    }

    @Override
    public final void onTick(Target target) {
        if (planner == null) {
            planner = new PathPlanner(robot);
        }
        planner.update();

        // keep track of our field size, set defaults
        Vec2 fieldSize = BotState.getFieldSize();
        if (bestPoint == null) {
            // The field centre is the default point used when there is no target.
            bestPoint = new Vec2(fieldSize.getX() / 2.0, fieldSize.getY() / 2.0);
        }
        // if no target, go to safe default spot
        if (target == null) {
            chooseDestination(bestPoint);
            return;
        }
        // go for a disabled last opponent when nothing else is planned
        if (target.getEnergy() < 0.0001d && BotState.getOthers() <= 1 && planner.getDestination() == null) {
            chooseDestination(target.getPredictedPosition());
            return;
        }

        // identify the corner closest to them is in and our goal
        Vec2[] corners = BotState.corners();
        double[] theirDistSq = new double[] {0, 0, 0, 0};
        double[] myDistSq = new double[] {0, 0, 0, 0};
        double dist = Double.POSITIVE_INFINITY;
        int closest = 0;
        // A corner qualifies only if it is nearer them than us and their wall distance along its
        // bearing exceeds 216. If none qualify, corner 0 is used.
        for (int i = 0; i < corners.length; i++) {
            theirDistSq[i] = corners[i].distanceSq(target.getPredictedPosition());
            myDistSq[i] = corners[i].distanceSq(BotState.getPosition());
            // not the closest one when it's behind us or it's already inside of a certain area of a corner
            if (theirDistSq[i] < dist && theirDistSq[i] < myDistSq[i] && MathUtil.wallDistance(target.getPredictedPosition(),
                                                             target.getPredictedPosition().angleFrom(corners[i]),
                                                             BotState.getFieldSize()) > 216.0) {
                closest = i;
                dist = theirDistSq[i];
            }
        }
        if (cornerIndex < 0) {
            log.print(2, "CORNERING: Chose corner " + closest);
        } else if (cornerIndex != closest) {
            log.print(2, "CORNERING: Escaped!  New corner=" + closest);
            escapes++;
        }
        cornerIndex = closest;

        // select our line to the corner based on their energy
        double scale = MathHelper.clamp(1 - ((BotState.getEnergy() - target.getEnergy()) / 200.0), 0.5, 1.5);
        // Energy lead sets the line distance: +100 over them gives scale 0.5 and 90, behind by 100
        // gives 1.5 and 270. The scale is clamped to 0.5..1.5.
        double distance = 180.0 * scale;
        cornerPoint(corners[cornerIndex], target.getPredictedPosition(), distance);

        // get a closer goal point by walking forward along their path
        MotionSimulator forwardWalk = new MotionSimulator(target.getPredictedPosition().getX(),
                target.getPredictedPosition().getY(), target.getAbsHeading(),
                target.getAbsVelocity(), fieldSize);
        long counter = 0;
        // Walks up to 12 ticks forward, stopping when they stop or hit a wall. Skipped when they
        // are at about zero energy.
        while (target.getEnergy() > 0.0001 && forwardWalk.velocity > 0.0001 && !forwardWalk.hitWall && counter < 12) {
            forwardWalk.advance(target.getHeadingChange(), 2, 1);
            counter++;
        }
        Vec2 forwardPoint = cornerPoint(corners[cornerIndex], forwardWalk, distance);

        // and a point by walking backwards along their path
        MotionSimulator backWalk = new MotionSimulator(target.getPredictedPosition().getX(),
                target.getPredictedPosition().getY(), target.getAbsHeading(),
                target.getAbsVelocity(), fieldSize);
        counter = 0;
        while (target.getEnergy() > 0.0001 && !backWalk.hitWall && counter < 12) {
            backWalk.advance(target.getHeadingChange(), -2, 1);
            counter++;
        }
        Vec2 backPoint = cornerPoint(corners[cornerIndex], backWalk, distance);

        if (log.isEnabled(3)) {
            log.drawLine(backPoint, corners[cornerIndex], 9);
            log.drawLine(forwardPoint, corners[cornerIndex], 9);
        }

        // compute our future movement along the diff from forward to backward points
        double vX = backPoint.getX() - forwardPoint.getX();
        double vY = backPoint.getY() - forwardPoint.getY();
        final int SAMPLES = 16;
        MotionSimulator path = null;
        Vec2 pos = new Vec2(0, 0);
        double score = Double.POSITIVE_INFINITY;
        // 16 random samples plus a final one 50 units from us along the negated target bearing.
        // Every point is kept 72 from the walls.
        for (int i = 0; i <= SAMPLES; i++) {
            path = new MotionSimulator(state);
            if (i < SAMPLES) {
                // for moderate iterations, run in the forward and back direction
                double mult = Math.random() * 1.25;
                pos.set(forwardPoint.getX() + vX * mult, forwardPoint.getY() + vY * mult);
            } else {
                // for last iteration, run directly away
                pos.copyFrom(BotState.getPosition());
                pos.add(Vec2.fromPolar(-50, BotState.targetBearing()));
            }
            pos = BotState.clampToField(pos, 72.0);

            // make sure we have a safe path
            double thisScore = 1.0 / planner.evaluate(path, pos);
            // Lower scores are better. The base score is the inverse of the planner's evaluation;
            // a wall hit adds 0.3 and ending well below top speed adds 0.2.
            thisScore += (path.hitWall) ? 0.3 : 0.0;
            if (!path.finished) {
                path.finish();
                path.coast(path.velocity);
            }
            // penalize paths that end well below their top speed
            thisScore += (path.maxVelocity - path.velocity > MathUtil.maxVelocityFor(path.acceleration)) ? 0.2 : 0.0;
            if (thisScore < score) {
                // bestPoint is copied into rather than replaced, so it carries over as the
                // fallback on later ticks.
                bestPoint.copyFrom(pos);
                score = thisScore;
            }
        }
        chooseDestination(corners[cornerIndex], bestPoint);

        if (log.isEnabled(2)) {
            log.drawCircle(bestPoint, MathUtil.BOT_RADIUS, 1);
        }
    }

    /** Drives to point: MoveGoTo's destination, and what the planner knows is being driven to. */
    private void chooseDestination(Vec2 point) {
        destination = point.copy();
        planner.destination = destination;
        super.onTick(null);
    }

    /** Drives to point, on the line from corner. */
    private void chooseDestination(Vec2 corner, Vec2 point) {
        if (log.isEnabled(3)) {
            log.drawLine(corner, point, 9);
        }
        chooseDestination(point);
    }

    /**
     * Returns a point on the ray from the corner through reference, past reference by an
     * adjustment. Example: distance 180, we are 600 from the corner and reference is 300 from it,
     * so 0.7 * 300 = 210 is used, unless the wall lies within 215.
     */
    private Vec2 cornerPoint(Vec2 corner, Vec2 reference, double distance) {
        double bearing = reference.angleFrom(corner);
        double refToCornerDist = reference.distance(corner);
        double adjustment = Math.min(Math.max(distance, 0.7 * (BotState.getPosition().distance(corner) - refToCornerDist)),
                BotState.wallDistance(reference, bearing) - 5);
        Vec2 point = corner.copy();
        point.add(Vec2.fromPolar(refToCornerDist + adjustment, bearing));
        return point;
    }

    @Override
    public final void printStats(int time) {
        super.printStats(time);
        log.print(2, "CORNERING: # escapes=" + escapes);
    }
}
