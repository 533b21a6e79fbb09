package net.sourceforge.jFuzzyLogic.rule;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for jFuzzyLogic's {@code net.sourceforge.jFuzzyLogic.rule.Variable} (not served by
 * Maven Central): a fuzzy variable of an FCL function block. Its terms are piece-wise linear
 * membership functions given by points; the universe runs from the smallest to the largest point.
 * For an output variable the rules set each term's activation degree, and {@link #defuzzify()}
 * takes the centre of gravity of the terms clipped at their degrees (activation MIN) and joined by
 * MAX (accumulation).
 */
public class Variable {

    private static final int COG_STEPS = 1000;

    private final String name;
    /** term name to points {x, y}, in ascending x */
    private final Map<String, double[][]> terms = new LinkedHashMap<>();
    /** output variables: term name to activation degree, set by the rules */
    private final Map<String, Double> activations = new LinkedHashMap<>();
    private double value;
    private double defaultValue = Double.NaN;

    Variable(String name) {
        this.name = name;
    }

    public double getUniverseMin() {
        double min = Double.POSITIVE_INFINITY;
        for (double[][] points : terms.values()) {
            min = Math.min(min, points[0][0]);
        }
        return min;
    }

    public double getUniverseMax() {
        double max = Double.NEGATIVE_INFINITY;
        for (double[][] points : terms.values()) {
            max = Math.max(max, points[points.length - 1][0]);
        }
        return max;
    }

    /**
     * Centre of gravity of the accumulated output; the DEFAULT value when no rule activated any
     * term. The result becomes the variable's value.
     */
    public double defuzzify() {
        double min = getUniverseMin();
        double max = getUniverseMax();
        double step = (max - min) / COG_STEPS;
        double weighted = 0;
        double area = 0;
        for (int i = 0; i <= COG_STEPS; i++) {
            double x = min + i * step;
            double mu = 0;
            for (Map.Entry<String, Double> activation : activations.entrySet()) {
                mu = Math.max(mu, Math.min(activation.getValue(), membership(activation.getKey(), x)));
            }
            weighted += x * mu;
            area += mu;
        }
        value = area > 0 ? weighted / area : defaultValue;
        return value;
    }

    void addTerm(String term, double[][] points) {
        terms.put(term, points);
    }

    boolean hasTerm(String term) {
        return terms.containsKey(term);
    }

    void setDefaultValue(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    void setValue(double value) {
        this.value = value;
    }

    /** Degree of the current value in the term. */
    double membership(String term) {
        return membership(term, value);
    }

    /** Linear between the points; the first and last point's degree holds beyond them. */
    double membership(String term, double x) {
        double[][] points = terms.get(term);
        if (x <= points[0][0]) {
            return points[0][1];
        }
        for (int i = 1; i < points.length; i++) {
            if (x <= points[i][0]) {
                double[] a = points[i - 1];
                double[] b = points[i];
                return b[0] == a[0] ? b[1] : a[1] + (b[1] - a[1]) * (x - a[0]) / (b[0] - a[0]);
            }
        }
        return points[points.length - 1][1];
    }

    void resetActivations() {
        activations.clear();
    }

    /** Accumulation MAX. */
    void activate(String term, double degree) {
        activations.merge(term, degree, Math::max);
    }

    @Override
    public String toString() {
        return name + terms.keySet();
    }
}
