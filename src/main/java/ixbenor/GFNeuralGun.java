package ixbenor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;

/**
 * Neural network based gun using Guess Factor targeting.
 * A separate network is kept for each enemy.
 **/
public class GFNeuralGun extends Gun {
    private BotState state = null;
    private FeatureSet features = null; // the input features for net
    private int inputCount = -1;

    // network topology
    private int hiddenNodes = 48;
    /**
     * 31 bins span guess factors -1 to 1 in steps of 2/30; bin 15 is guess factor 0.
     */
    private int outputBins = 31;

    // adaptive network training settings
    protected double learningRate = 0.0;
    protected double trainRate = 0.1;
    private double momentum = 0.05;
    private double lastError = 0.0;

    // layer sizes used to build each network
    private int[] layerSizes = null;

    private double[] lastOutputs = null;

    // we keep a map of nets so behaviour can be kept unique against enemies
    private HashMap<String,NeuralNet> netsByEnemy = new HashMap<String,NeuralNet>(10);

    /**
     * Initialize with the input feature set.
     * @param features Input features for the networks
     */
    private GFNeuralGun(FeatureSet features) {
	this.name = "GFNN";

	// network topology parameters
	this.features = features;
	inputCount = this.features.getSize();
	// Input, hidden and output sizes. Nets are built from this array when first needed, so later
	// changes reach only nets created afterwards.
	layerSizes = new int[] { inputCount, hiddenNodes, outputBins };
    }
	
    public GFNeuralGun(FeatureSet features, double learningRate, double trainRate) {
    	this(features);
    	name += ":" + learningRate + "/" + trainRate;
    	this.learningRate = learningRate;
    	this.trainRate = trainRate;
    }
    
    public final void resetOutputBins(int n) {
	    outputBins = n;
        // Only the output size in layerSizes changes; nets already in the map keep their shape.
        layerSizes[layerSizes.length - 1] = outputBins;
    }

    public final void setHiddenNodes(int n) {
	    hiddenNodes = n;
	    // layerSizes is rebuilt; nets already created are not resized.
	    layerSizes = new int[] { inputCount, n, outputBins };
    }

    protected final NeuralNet getNet(Target target) {
	// One net per enemy name, created lazily with the current layerSizes and learningRate.
	NeuralNet net = netsByEnemy.get(target.getName());
	if (net == null) {
	    // No network exists to train for this enemy so ...
	    // Create one and put it in the hashtable
            net = new NeuralNet(layerSizes, learningRate, momentum, 0.0);
	    netsByEnemy.put(target.getName(), net);
	}
	return net;
    }

    /**
     * Update aim and save resulting firing solution for re-use.
     * Intentionally does not return result to
     * force all clients to use getter methods.
     */
    @Override
    public final void updateAim(BotState state, Target target, double bulletPower) {
	// The first state passed in is kept; later calls do not replace it.
	if (this.state == null) {
	    this.state = state;
	}
	double[] input = features.getNormalized(state, target, bulletPower);

	NeuralNet net = getNet(target);
	
	// feed the inputs into the network
	net.setInputs(input);

	// run the network to get a firing solution and save the results
	inputs = input;
	lastOutputs = net.getOutputs();
	// Reachable guess factor limits in the positive and negative directions.
	double maxGF = guessFactorLimit(state, target, 1.0, bulletPower);
	double minGF = guessFactorLimit(state, target, -1.0, bulletPower);
	// With one output the net regresses the guess factor directly instead of scoring bins.
	if (outputBins == 1) {
	    // single output is the guess factor itself
	    guessFactor = MathHelper.clamp(lastOutputs[0], minGF, maxGF);
	}
	else {
	    guessFactor = findPeak(lastOutputs, minGF, maxGF, true);
	}

	aimAngle = aimAngleFor(target.getAbsoluteBearing(), guessFactor, target.isMovingCounterClockwise(), bulletPower);

	// draw aim lines for guess factors +1, max, -1 and min
	Vec2 posAim = BotState.getPosition().copy();
	// 500-long debug lines: colour 1 for +1 and the max limit, colour 2 for -1 and the min limit.
	posAim.add(Vec2.fromPolar(500, aimAngleFor(target.getAbsoluteBearing(), 1.0,
			       target.isMovingCounterClockwise(), bulletPower)));
	BotState.robot.log.drawLine(BotState.getPosition(), posAim, 1);

	Vec2 maxAim = BotState.getPosition().copy();
	maxAim.add(Vec2.fromPolar(500, aimAngleFor(target.getAbsoluteBearing(), maxGF,
			       target.isMovingCounterClockwise(), bulletPower)));
	BotState.robot.log.drawLine(BotState.getPosition(), maxAim, 1);

	Vec2 negAim = BotState.getPosition().copy();
	negAim.add(Vec2.fromPolar(500, aimAngleFor(target.getAbsoluteBearing(), -1.0,
			       target.isMovingCounterClockwise(), bulletPower)));
	BotState.robot.log.drawLine(BotState.getPosition(), negAim, 2);

	Vec2 minAim = BotState.getPosition().copy();
	minAim.add(Vec2.fromPolar(500, aimAngleFor(target.getAbsoluteBearing(), minGF,
			       target.isMovingCounterClockwise(), bulletPower)));
	BotState.robot.log.drawLine(BotState.getPosition(), minAim, 2);
    }

    /**
     * Retrain the network when its predicted guess factor misses the
     * actual one by more than the allowed error.
     */
    @Override
    public void trainNet(Target target, TargetedShot shot, double aim,
			 double[] shotInputs, boolean fired, double tolerance) {
        super.trainNet(target, shot, aim, shotInputs, fired, tolerance);
	// Unfired shots are skipped only when trainRate is near zero; otherwise they train at
	// trainRate.
	if (!shot.isFired() && trainRate < 1e-5) {
	    // no learning from unfired shots when the train rate is off
	    return;
	}

	NeuralNet net = getNet(target);

	// The net is re-run on the features saved with the shot, not on the current ones.
	net.setInputs(shotInputs);
	double[] outs = net.getOutputs();
	// Prediction searches the full -1..1 range and leaves peakValue untouched.
	double predictedGF = (outputBins == 1) ? outs[0]
	    : findPeak(outs, -1, 1, false);

	double actualGF = actualGuessFactor(shot.getTargetBearing(),
				    shot.getCurrentTargetBearing(),
				    shot.isTargetMovingCounterClockwise(),
				    shot.getPower());

	// see if actual guess factor hit was matched
	double targetError = (outputBins == 1) ? (tolerance / maxEscapeAngle(shot.getPower())) :
	    (1.0 / (outputBins - 1) * 0.5);

	// Training happens only when the prediction misses by more than the tolerance.
	if ((Math.abs(predictedGF - actualGF) > targetError)) {
	    double[] targets;
	    if (outputBins == 1) {
		// single output, train on the guess factor directly
		targets = new double[] { actualGF };

	    }
	    else {
		// Gaussian output, smear it out a bit
		targets = gaussianTargets(actualGF, MathUtil.BOT_RADIUS/(MathUtil.MAX_VELOCITY*shot.getBulletSpeed()));
	    }
	    // learning rate for this event depends on whether the shot was fired
	    net.setLearningRate(shot.isFired() ? learningRate : trainRate);
	    net.train(targets);
	    if (log.isEnabled(3)) {
		log.print("AimGFNeural:  Retraining " + slot +
			" diff=" + (predictedGF - actualGF));
	    }
	}
    }

    /** Find the guess factor of the highest output bin between minGF and maxGF. */
    private double findPeak(double[] outs, double minGF, double maxGF,
			    boolean updatePeak) {
	double bestVal = Double.NEGATIVE_INFINITY;
	// search for highest output bin between min and maximum guess
	int minOutput = (int) Math.max(0.0,
				       Math.floor((minGF + 1.0) / 2 *
						  (outputBins - 1)));
	int maxOutput = (int) Math.min(
		outs.length - 1,
		Math.ceil(((maxGF + 1.0) / 2) *
			     (outputBins - 1)));
	// If the search range is empty, the middle bin is kept, which maps to guess factor 0.
	int bestBin = (outputBins - 1) / 2;

	for (int i = minOutput; i <= maxOutput; ++i) {
	    if (outs[i] > bestVal) {
		bestVal = outs[i];
		bestBin = i;
	    }
	}

	if (updatePeak) {
	    peakValue = outs[bestBin];
	}

	// Bin back to guess factor, e.g. bin 15 of 31 gives 0 and bin 30 gives 1.
	return 2.0 * (bestBin / (double) (outputBins - 1)) - 1;
    }

    /** Build Gaussian distribution target outputs for training. */
    protected final double[] gaussianTargets(double mean, double sigma) {
	double[] targets = new double[outputBins];

	// map mean and sigma from guess factor units to bin units
	double trainMean = (mean + 1.0) / 2
	    * (outputBins - 1);
	// Mean is clamped to the valid bin range.
	trainMean = Math.min(Math.max(trainMean, 0), outputBins - 1);
        double trainSigma = (sigma / 2) * (outputBins - 1);
	// Spread is capped at (bins - 1) / 5 bins, e.g. 6 bins for 31 outputs.
	trainSigma = Math.min(Math.max(trainSigma, 0), (outputBins-1) / 5.0);

	double minusTwoSigmaSq = -2 * (trainSigma * trainSigma);
	for (int index = 0; index < targets.length; ++index) {
	    double delta = trainMean - index;
	    // exp gives 0..1; * 2 - 1 maps it to -1..1 with +1 at the mean.
	    targets[index] = Math.exp(( (delta) * (delta) / minusTwoSigmaSq)) * 2.0 - 1.0;	// bell curve scaled to -1..1
	}

	return targets;
    }
	
    @Override
    public final void paintNet(Graphics2D g) {
        // draw the last network output levels
        if (lastOutputs == null) {
            return;
        }
        // The graph moves down as slot grows.
        int top = 50 + slot * 150;
        int height = 100;
        int width = 200;
        int left = 50;
        double outMax = 1.0;
        double outMin = -1.0;
        int[] barY = new int[lastOutputs.length];
        // Integer division, e.g. 200 / 31 gives a step of 6 pixels.
        int step = width / barY.length;
        // 100 pixels over a -1..1 range gives 50 pixels per unit.
        double stretch = height / (outMax - outMin);

        // plot the bar graph
        g.setColor(Color.yellow);
        for (int x = 0; x < barY.length; ++x) {
            barY[x] = (int) Math.round((lastOutputs[x] - outMin) * stretch) + top;
	    g.drawLine(left+x*step, barY[x], left+(x+1)*step,
			  barY[x]);
        }
        // plot the baseline
        g.setColor(Color.blue);
        g.drawLine(left, top, left, top + height);
        // plot the +1 guess factor line
        g.setColor(Color.green);
        int guessFactorLine = (int) Math.round(stretch * 1.0);
        g.drawLine(left, top + guessFactorLine,
		      left + width, top + guessFactorLine);
    }

}
