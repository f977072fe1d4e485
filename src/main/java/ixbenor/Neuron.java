package ixbenor;

/**
 * Neuron with a single output and multiple inputs.
 */
public final class Neuron
{
    // number of input weights
    int inputCount = 0;
    
    // the input neurons
    Neuron[] inputs;
    
    // array of weights (one for each input, 1 extra to store the bias)
    double[] weights;
    
    // change applied to each weight
    double[] weightChanges;
    
    // has this neuron's output been computed yet?
    boolean computed = false;
    
    // output value from the neuron
    double output = 0;
    private double net = 0;
    
    // error analysis
    boolean hasError = false;
    double errorSum = 0;
    double delta = 0;
    
    // learning parameters
    double learningRate = 0.2;
    double momentum = 0.9;
    double decay = 0.1;
    /**
     * Also returned by getOutput whenever inputCount is 0.
     */
    double defaultOutput = 0; // output used when there are no inputs
    
    // initialize inputs/weights
    public Neuron()
    {
        this.inputCount = 0;
        initWeights();
    }
    
    // initialize inputs/weights
    private Neuron(Neuron[] inputs)
    {
        this.inputs = inputs;
        // Null inputs mean zero inputs, leaving only the bias weight.
        this.inputCount = (this.inputs != null) ? this.inputs.length : 0;
        initWeights();
    }
    
    // specify all parameters
    public Neuron(Neuron[] inputs, double learningRate, double momentum, double decay)
    {
        this(inputs);
        this.learningRate = learningRate;
        this.momentum = momentum;
        this.decay = decay;
    }
    
    /**
     * Initialize a set of weights for the inputs.
     */
    private void initWeights()
    {
        // inputSize + 1 for bias term
        int count = this.inputCount+1;
        
        // small random weights distributed around 0
        this.weights = new double[count];
        this.weightChanges = new double[count];
        for (int w = 0; w < count; w++)
        {
            // Weights are uniform in [-2/count, 2/count). With count 5 that is -0.4..0.4.
            this.weights[w] = ((Math.random() * 4) / count) - (2.0 / count);
            this.weightChanges[w] = 0.0;
        }
    }
    
    /**
     * Get neuron output (-1 .. 1) for the current inputs.
     * The output is computed once and then reused.
     * 
     * @return output value (-1 .. 1)
     */
    public final double getOutput()
    {
        // make sure we have at least one weight to process
        if (inputCount < 1)
            return this.defaultOutput;
        
        // only compute net output once
        if (!this.computed)
        {
            this.net = 0;
            for (int i=0; i < this.inputCount; i++)
                this.net += this.weights[i] * this.inputs[i].getOutput();
            
            // use bias (extra) weight
            this.net += this.weights[this.inputCount];
            
            // bipolar sigmoid function
            this.output = 2.0 / (1.0 + Math.exp(-1 * this.net)) - 1;
            this.computed = true;
        }
        return this.output;
    }
    
    /**
     * Add error used to update weights.
     * Multiple calls add up the errors until the error flag is cleared.
     * 
     * @param error Error to add
     */
    public final void addError(double error)
    {
        // make sure we have at least one weight to process
        if (this.inputCount < 1)
            return;
        
        // The first error after hasError is cleared replaces the old sum instead of adding to it.
        if (!this.hasError)
            this.errorSum = error;
        else
            this.errorSum += error;
        this.hasError = true;
    }
}
