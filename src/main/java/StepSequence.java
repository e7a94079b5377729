import java.io.DataInputStream;

public final class StepSequence
{
    // Instance fields
    public ScriptCommand[] steps;      // step array
    public short index;      // current step index
    public boolean running = true;
    public short endIndex = -1;     // cleared to -1 once index reaches it
    public Scene owner;     // parent scene reference
    public boolean paused = false;    // true when sequence is paused

    // ---- Pause/resume ----
    public final void pause()
    {
        // Sets the scene-wide flag as well as this sequence's.
        paused = true;
        Scene.paused = true;
    }

    public final void resume()
    {
        paused = false;
        // resumeAll only runs while the scene-wide flag is still set.
        if (!Scene.paused) return;
        Scene.resumeAll();
    }

    // ---- Step management ----
    public final void clearCurrent()
    {
        completeStep((byte) -1);
    }

    /**
     * Complete the current step if its byte code matches, or unconditionally if code == -1.
     */
    public final void completeStep(byte code)
    {
        // -1 matches any step code. index is not bounds-checked here or in currentStep.
        if (code == -1 || steps[index].opcode == code)
        {
            steps[index].finishStep();
        }
    }

    public final ScriptCommand currentStep()
    {
        return steps[index];
    }

    /**
     * The current step, or null once the index has run past the last step.
     */
    public final ScriptCommand getActive()
    {
        if (index < 0 || index >= steps.length) return null;
        return steps[index];
    }

    /**
     * Advance to the next step; clears the end index once it is reached.
     */
    public final void advance()
    {
        // With endIndex at 5, advancing from 4 to 5 resets it to -1, after which hasNext stays
        // false.
        index++;
        if (index >= endIndex) endIndex = -1;
    }

    public final boolean hasNext()
    {
        boolean hasNext = false;
        // endIndex -1 means no further step for any index of 0 or more.
        if (index < endIndex) hasNext = true;
        return hasNext;
    }

    public final boolean isLast()
    {
        boolean isLast = false;
        // Tests the array end, regardless of endIndex.
        if (index == steps.length - 1) isLast = true;
        return isLast;
    }

    /**
     * Stops the sequence: its owner no longer runs the current step.
     */
    public final void stop()
    {
        running = false;
    }

    public final void jumpTo(short targetStep)
    {
        // Same end-index rule as advance.
        index = targetStep;
        if (index >= endIndex) endIndex = -1;
    }

    // ==========================================================
    //  Reading from Stream
    // ==========================================================
    /**
     * Reads a complete step sequence from the stream: creates the sequence,
     * reads the step count, and delegates to ScriptCommand.readCommand() for each step.
     */
    public static final StepSequence read(DataInputStream in, Scene scene)
    {
        try
        {
            StepSequence seq = new StepSequence();
            seq.owner = scene;
            // The count is a signed short; a negative count throws and read returns null.
            seq.steps = new ScriptCommand[in.readShort()];
            for (int i = 0; i < seq.steps.length; i++)
            {
                // owner is set first because each step is read with a reference to this sequence.
                seq.steps[i] = ScriptCommand.readCommand(in, seq);
            }
            return seq;
        }
        catch (Exception e)
        {
            // Any failure discards the whole sequence.
            return null;
        }
    }
}
