package ixbenor;

/** Simple backpropagation neural net for floating point inputs/outputs and multiple layers.
* Each neuron tracks whether its output has been computed; setting the inputs and training
* mark the outputs as stale so that the next call to getOutputs() recomputes them. */
public final class NeuralNet {
	/**
	 * Layer 0 holds the input neurons and the last layer the outputs; every loop that walks the
	 * non-input neurons starts at layer 1.
	 */
	private Neuron[][] layers;
	private int layerCount = 0;
	private int nonInputCount = 0;
	private int outputCount = 0;
	private int inputCount = 0;
	private double learningRate = 0.2;
	private double momentum = 0.9;
	private double decay = 0.1;
	private boolean outputsStale = true;

	/** Pass in the size of the entire neural net, and the learning factors to apply. */
	public NeuralNet(int[] sizes, double learningRate, double momentum, double decay)
	{
		this.learningRate = learningRate;
		this.momentum = momentum;
		this.decay = decay;
		this.layerCount = sizes.length;
		this.layers = new Neuron[this.layerCount][];
		Neuron[] inputs = null;
		for (int i = 0; i < this.layerCount; i++)
		{
			this.layers[i] = createLayer(sizes[i], inputs);
			inputs = this.layers[i];
			// nonInputCount sums every layer after the first, output layer included, so a walk
			// of nonInputCount steps visits every non-input neuron exactly once.
			if (i == 0)
				this.inputCount = sizes[i];
			else
				this.nonInputCount += sizes[i];
			if (i == this.layerCount - 1)
				this.outputCount = sizes[i];
		}
	}

	/** Creates and returns a layer of Neurons. Each neuron gets initial random weights. */
	private Neuron[] createLayer(int neuronCount, Neuron[] inputs) {
		Neuron[] layer = new Neuron[neuronCount];
		for (int i = 0; i < layer.length; i++)
		{
			layer[i] = new Neuron(inputs, this.learningRate, this.momentum, this.decay);

			// initially populate weights using scaling factor
			double sum = 0;
			// For example, 16 neurons fed by 4 inputs give 0.7 * 16^(1/4) = 1.4.
			double range = 0.7 * Math.pow(neuronCount, 1.0/layer[i].inputCount);
			for (int j = 0; j < layer[i].inputCount; j++)
			{
				layer[i].weights[j] = Math.random() - 0.5;
				double weight = layer[i].weights[j];
				sum += weight * weight;
			}
			// The slot after the input weights is the bias, drawn uniformly from [-range, range).
			layer[i].weights[layer[i].inputCount] = range * Math.random() * 2 - range;
			// Scales the input weights so their Euclidean length equals range.
			sum = range / Math.sqrt(sum);
			for (int j = 0; j < layer[i].inputCount; j++)
				layer[i].weights[j] *= sum;
		}
		return layer;
	}

	/** Inject values to the input neurons. */
	public final void setInputs(final double[] inputs)
	{
		// An input array of the wrong length is ignored, and the outputs are not marked stale.
		if (inputs.length != this.inputCount)
			return;
		for (int i = 0; i < this.inputCount; i++)
			this.layers[0][i].defaultOutput = inputs[i];
		this.outputsStale = true;
	}

	/** Retrieves outputs by triggering the feed-forward operation if necessary. You need
	* to set the inputs to this neural network before calling this method. */
	public final double[] getOutputs()
	{
		// Clears the computed flag on every non-input neuron so getOutput() recomputes through the
		// whole net; input neurons keep their injected values.
		if (this.outputsStale)
			for (int i = 0, l = 1, e = 0; i < this.nonInputCount; i++)
			{
				// Past the end of the current layer, the walk continues at the start of the next
				// one.
				if (e >= this.layers[l].length)
				{
					// move to the next layer
					l++;
					e = 0;
				}
				this.layers[l][e++].computed = false;
			}
		double[] outputs = new double[this.outputCount];
		for (int i = 0; i < this.outputCount; i++)
			outputs[i] = this.layers[this.layerCount-1][i].getOutput();
		return outputs;
	}

	/** Sets the learning rate of every non-input neuron. */
	public final void setLearningRate(double rate)
	{
		this.learningRate = rate;
		// This walks the layers in the same way as getOutputs().
		for (int i = 0, l = 1, e = 0; i < this.nonInputCount; i++)
		{
			if (e >= this.layers[l].length)
			{
				// move to the next layer
				l++;
				e = 0;
			}
			this.layers[l][e++].learningRate = rate;
		}
	}

	/** Calculates error and propagates back the correction. Marks the outputs as stale. */
	public final void train(final double[] targetOutputs)
	{
		// Targets of the wrong length are ignored, and no weights change.
		if (targetOutputs.length != this.outputCount)
			return;

		// recalculate error for each output, against the outputs of the current inputs
		getOutputs();
		for (int i = 0; i < this.outputCount; i++)
		{
			// the error is simply the difference between the target and actual output
			double output = this.layers[this.layerCount-1][i].getOutput();
			this.layers[this.layerCount-1][i].addError(targetOutputs[i] - output);
		}

		// now refine and correct each non-input node; we traverse from last layer to first
		for (int i = 0, l = this.layerCount - 1, e = 0; i < this.nonInputCount; i++)
		{
			if (e >= this.layers[l].length)
			{
				// move to the previous layer
				l--;
				e = 0;
			}
			Neuron neuron = this.layers[l][e++];

			// only neurons with a pending error that are not input nodes get weight corrections
			if (!neuron.hasError || neuron.inputCount < 1)
				continue;

			// calculate the deltas and weight-correction for non-input neurons
			neuron.delta = neuron.errorSum * 0.5 * (1 - neuron.output*neuron.output);
			double input;
			for (int j = 0; j < neuron.weights.length; j++)
			{
				if (j < neuron.inputCount)
				{
					// The error is passed back using the weight as it was before this step's decay
					// and update.
					input = neuron.inputs[j].getOutput();
					// propagate the error back to the input neuron
					neuron.inputs[j].addError(neuron.delta * neuron.weights[j]);
				}
				else
					// bias input (last weight in neuron)
					input = 1;

				// adjust the weight change rate
				neuron.weightChanges[j] = neuron.learningRate * neuron.delta * input
					+ neuron.momentum * neuron.weightChanges[j];

				// apply a small bit of weight decay
				neuron.weights[j] *= 1 - neuron.decay;

				// then update the weight
				neuron.weights[j] += neuron.weightChanges[j];

				// limit maximum weight size
				neuron.weights[j] = Math.min(Math.max(neuron.weights[j], -500000), 500000);
			}

			// and mark this neuron as no longer needing corrections
			neuron.hasError = false;
		}

		// we may have changed weights
		this.outputsStale = true;
	}
}
