package net.sourceforge.jFuzzyLogic;

import net.sourceforge.jFuzzyLogic.rule.FunctionBlock;
import net.sourceforge.jFuzzyLogic.rule.Variable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for jFuzzyLogic's {@code net.sourceforge.jFuzzyLogic.FIS} (the fuzzy inference system
 * read from an FCL file; jFuzzyLogic is not served by Maven Central). Only what
 * {@code FuzzyLogicMessageSyncPlugin} calls: {@link #load(String, boolean)}, {@link #getVariable},
 * {@link #setVariable} and {@link #evaluate}. The FCL file is parsed and evaluated by
 * {@link FunctionBlock} (Mamdani inference).
 */
public class FIS {

    private final String fileName;
    private final FunctionBlock functionBlock;

    private FIS(String fileName, FunctionBlock functionBlock) {
        this.fileName = fileName;
        this.functionBlock = functionBlock;
    }

    /**
     * Reads and parses an FCL file.
     *
     * @param fileName path of the FCL file
     * @param verbose  print the reason to standard error when the file cannot be loaded
     * @return the inference system, or null when the file cannot be read or parsed
     */
    public static FIS load(String fileName, boolean verbose) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
            return new FIS(fileName, FunctionBlock.parse(text));
        } catch (IOException | RuntimeException e) {
            if (verbose) {
                System.err.println("Error loading FCL file '" + fileName + "': " + e);
            }
            return null;
        }
    }

    /** The input or output variable of that name, or null. */
    public Variable getVariable(String name) {
        return functionBlock.getVariable(name);
    }

    /** Sets the crisp value of an input variable. */
    public void setVariable(String name, double value) {
        functionBlock.setVariable(name, value);
    }

    /** Runs the rule blocks on the current inputs and defuzzifies the outputs. */
    public void evaluate() {
        functionBlock.evaluate();
    }

    @Override
    public String toString() {
        return "FIS(" + fileName + ")" + functionBlock;
    }
}
