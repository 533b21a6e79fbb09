package net.sourceforge.jFuzzyLogic.rule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the jFuzzyLogic stand-in (see {@code net.sourceforge.jFuzzyLogic.FIS}): one FCL
 * (IEC 61131-7) function block, parsed from text and evaluated by Mamdani inference. The FCL read
 * here is the part the shipped rule files use: VAR_INPUT / VAR_OUTPUT declarations of REAL
 * variables, FUZZIFY and DEFUZZIFY blocks whose terms are point lists {@code (x, y) (x, y) ...},
 * METHOD : COG and DEFAULT := value, and RULEBLOCKs with AND : MIN, OR : MAX, ACT : MIN,
 * ACCU : MAX and rules {@code RULE n : IF v IS t [AND|OR v IS t ...] THEN v IS t;} (AND binds
 * before OR). Anything else is rejected with an IllegalArgumentException.
 */
public class FunctionBlock {

    private final Map<String, Variable> variables = new LinkedHashMap<>();
    private final List<Variable> outputs = new ArrayList<>();
    private final List<Rule> rules = new ArrayList<>();
    private String name;

    /** One rule: the condition in disjunctive form (OR of ANDs of "variable IS term"). */
    private static class Rule {
        final List<List<String[]>> anyOf = new ArrayList<>();
        final List<String[]> conclusions = new ArrayList<>();
    }

    public static FunctionBlock parse(String text) {
        FunctionBlock block = new FunctionBlock();
        new Parser(tokenize(text), block).functionBlock();
        return block;
    }

    public Variable getVariable(String variableName) {
        return variables.get(variableName);
    }

    public void setVariable(String variableName, double value) {
        variables.get(variableName).setValue(value);
    }

    /** Fuzzify the inputs, fire the rules (AND = min, OR = max), accumulate, defuzzify (COG). */
    public void evaluate() {
        for (Variable output : outputs) {
            output.resetActivations();
        }
        for (Rule rule : rules) {
            double degree = 0;
            for (List<String[]> all : rule.anyOf) {
                double and = 1;
                for (String[] clause : all) {
                    and = Math.min(and, variables.get(clause[0]).membership(clause[1]));
                }
                degree = Math.max(degree, and);
            }
            for (String[] conclusion : rule.conclusions) {
                variables.get(conclusion[0]).activate(conclusion[1], degree);
            }
        }
        for (Variable output : outputs) {
            output.defuzzify();
        }
    }

    @Override
    public String toString() {
        return "FUNCTION_BLOCK " + name + " " + variables.values() + ", " + rules.size() + " rules";
    }

    private static List<String> tokenize(String text) {
        String t = text.replaceAll("(?s)\\(\\*.*?\\*\\)", " ")
            .replaceAll("(?s)/\\*.*?\\*/", " ")
            .replaceAll("//[^\\n]*", " ");
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < t.length()) {
            char c = t.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (t.startsWith(":=", i) || t.startsWith("..", i)) {
                tokens.add(t.substring(i, i + 2));
                i += 2;
            } else if (":;(),".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int start = i;
                while (i < t.length() && !Character.isWhitespace(t.charAt(i))
                    && ":;(),".indexOf(t.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(t.substring(start, i));
            }
        }
        return tokens;
    }

    private static class Parser {
        private final List<String> tokens;
        private final FunctionBlock block;
        private int pos;

        Parser(List<String> tokens, FunctionBlock block) {
            this.tokens = tokens;
            this.block = block;
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Unexpected end of FCL text");
            }
            return tokens.get(pos++);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private void expect(String token) {
            String found = next();
            if (!found.equalsIgnoreCase(token)) {
                throw new IllegalArgumentException("Expected '" + token + "' but found '" + found + "'");
            }
        }

        private boolean accept(String token) {
            if (peek().equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private Variable variable(String variableName) {
            Variable variable = block.variables.get(variableName);
            if (variable == null) {
                throw new IllegalArgumentException("Undeclared variable '" + variableName + "'");
            }
            return variable;
        }

        void functionBlock() {
            expect("FUNCTION_BLOCK");
            block.name = next();
            while (!accept("END_FUNCTION_BLOCK")) {
                String section = next().toUpperCase();
                switch (section) {
                    case "VAR_INPUT":
                        declarations(false);
                        break;
                    case "VAR_OUTPUT":
                        declarations(true);
                        break;
                    case "FUZZIFY":
                        terms(variable(next()), "END_FUZZIFY");
                        break;
                    case "DEFUZZIFY":
                        terms(variable(next()), "END_DEFUZZIFY");
                        break;
                    case "RULEBLOCK":
                        ruleBlock();
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported FCL section '" + section + "'");
                }
            }
        }

        private void declarations(boolean output) {
            while (!accept("END_VAR")) {
                String variableName = next();
                expect(":");
                expect("REAL");
                expect(";");
                Variable variable = new Variable(variableName);
                block.variables.put(variableName, variable);
                if (output) {
                    block.outputs.add(variable);
                }
            }
        }

        private void terms(Variable variable, String end) {
            while (!accept(end)) {
                String keyword = next().toUpperCase();
                if (keyword.equals("TERM")) {
                    String term = next();
                    expect(":=");
                    List<double[]> points = new ArrayList<>();
                    while (accept("(")) {
                        double x = Double.parseDouble(next());
                        expect(",");
                        double y = Double.parseDouble(next());
                        expect(")");
                        points.add(new double[] {x, y});
                    }
                    if (points.isEmpty()) {
                        throw new IllegalArgumentException("Term '" + term + "' needs points");
                    }
                    expect(";");
                    variable.addTerm(term, points.toArray(new double[0][]));
                } else if (keyword.equals("METHOD")) {
                    expect(":");
                    // jFuzzyLogic also takes other defuzzification methods, such as COGS or MM;
                    // here any method other than COG fails this check.
                    expect("COG");
                    expect(";");
                } else if (keyword.equals("DEFAULT")) {
                    expect(":=");
                    variable.setDefaultValue(Double.parseDouble(next()));
                    expect(";");
                } else {
                    throw new IllegalArgumentException("Unsupported FCL statement '" + keyword + "'");
                }
            }
        }

        private void ruleBlock() {
            next(); // block name
            while (!accept("END_RULEBLOCK")) {
                String keyword = next().toUpperCase();
                switch (keyword) {
                    // jFuzzyLogic also takes other operators, such as PROD for AND and ACT or SUM
                    // for ACCU. Here each must be MIN or MAX, so a rule block written with the
                    // others is rejected.
                    case "AND":
                    case "ACT":
                        expect(":");
                        expect("MIN");
                        expect(";");
                        break;
                    case "OR":
                    case "ACCU":
                        expect(":");
                        expect("MAX");
                        expect(";");
                        break;
                    case "RULE":
                        block.rules.add(rule());
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported FCL statement '" + keyword + "'");
                }
            }
        }

        private Rule rule() {
            Rule rule = new Rule();
            next(); // rule number
            expect(":");
            expect("IF");
            List<String[]> all = new ArrayList<>();
            all.add(clause());
            while (true) {
                if (accept("AND")) {
                    all.add(clause());
                } else if (accept("OR")) {
                    rule.anyOf.add(all);
                    all = new ArrayList<>();
                    all.add(clause());
                } else {
                    break;
                }
            }
            rule.anyOf.add(all);
            expect("THEN");
            rule.conclusions.add(clause());
            while (accept(",")) {
                rule.conclusions.add(clause());
            }
            // jFuzzyLogic lets a rule end with WITH and a weight. Here the token after the
            // conclusions must be ";", so a weighted rule is rejected.
            expect(";");
            return rule;
        }

        private String[] clause() {
            String variableName = next();
            expect("IS");
            String term = next();
            // jFuzzyLogic also reads NOT and parenthesised conditions. Here a clause is only "name
            // IS term", so in "a IS NOT high" the term read is NOT, which fails this check unless
            // the variable has a term of that name.
            if (!variable(variableName).hasTerm(term)) {
                throw new IllegalArgumentException("Variable '" + variableName + "' has no term '" + term + "'");
            }
            return new String[] {variableName, term};
        }
    }
}
