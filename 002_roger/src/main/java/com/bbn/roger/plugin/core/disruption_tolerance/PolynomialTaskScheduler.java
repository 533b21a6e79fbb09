/*
 * Parses a one-operator update rule such as 't = t * 2' and produces a sequence of delays by
 * applying the rule again and again to a stored delay. configure checks the text against a regular
 * expression and pulls out the operator and the constant. It then builds an Expression holding the
 * mode, the constant and the current delay. Each computeDelay call applies the rule once, stores
 * the result and returns it, so configure must run first or expression is null.
 */
package com.bbn.roger.plugin.core.disruption_tolerance;

import com.bbn.roger.plugin.exception.InsufficientConfigurationException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolynomialTaskScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PolynomialTaskScheduler.class);

        public static enum Mode {
            ADD,
            SUB,
            MUL,
            DIV,
            EXP,
        }

        private static class Expression {
            private Mode mode;
            private long constant;
            /**
             * Current delay in milliseconds; each computeDelay call overwrites it, so the values
             * returned depend on how many calls came before.
             */
            private long delay;

            private Expression(Mode mode, long constant, long delay) {
                this.mode = mode;
                this.constant = constant;
                this.delay = delay;
            }

            /**
             * With delay 2000: "t=t*2" gives 4000, then 8000. "t=t/3" gives 666, then 222, and so
             * on down to 0. "t=t-500" stops at 0. EXP raises the delay to the power of the constant,
             * so "t=t^2" gives 4000000. Long overflow wraps silently to a negative value, which makes
             * Timer.schedule throw IllegalArgumentException.
             */
            private long computeDelay() {
                LOGGER.info("Delay = '{}'", delay);
                switch(mode) {
                    case ADD:
                        delay += constant;
                        break;
                    case SUB:
                        delay -= constant;
                        if (delay < 0) {
                            delay = 0l;
                        }
                        break;
                    case MUL:
                        delay *= constant;
                        break;
                    case DIV:
                        // Division is never by zero, because the pattern only admits constants
                        // that start with a digit from 1 to 9.
                        delay /= constant;
                        break;
                    case EXP:
                        delay = power(delay, constant);
                        break;
                    default:
                        LOGGER.debug("Default action: ADD");
                        delay += constant;
                        break;

                }
                LOGGER.info("New delay = '{}'", delay);
                return delay;
            }

            /**
             * Square-and-multiply: walks the exponent's bits from lowest to highest, multiplying
             * the result by the base where a bit is set and squaring the base at every step. With
             * base 2000 and exponent 2, bit 0 is clear so the base becomes 4000000; bit 1 is set,
             * so the result becomes 4000000.
             */
            private static long power(long base, long exponent) {
                long result = 1;
                while (exponent > 0) {
                    if ((exponent & 1) == 1) {
                        result *= base;
                    }
                    base *= base;
                    exponent >>= 1;
                }
                return result;
            }
        }

        private static final String SPACE = "\\s*";
        private static final String OPERATION = "[+\\-*/^]";
        private static final String VARIABLE = "t";
        private static final String NUMBER = "[1-9][0-9]*"; // nonzero number
        private static final String EXPRESSION = "(" + NUMBER + ")";
        /**
         * Matches t, '=', t, one operator and a positive constant, with optional whitespace
         * between tokens; configure uses matches(), so nothing may come before or after, and 't =
         * t / 3' passes while 't=t*2ms' fails.
         */
        private static final String EQUATION = VARIABLE + SPACE + "=" + SPACE + VARIABLE + SPACE + OPERATION + SPACE + EXPRESSION;

        private Pattern schedulingFunctionPattern = Pattern.compile(EQUATION);

        private Expression expression;

        public void configure(String functionString, long initialDelay) throws InsufficientConfigurationException {
            Matcher matcher = schedulingFunctionPattern.matcher(functionString);
            if (!matcher.matches()) {
                throw new InsufficientConfigurationException("Unable to parse scheduling equation", new String[]{});
            }
            Mode mode = null;
            StringBuffer numberStringBuffer = new StringBuffer();
            // Scans the text character by character after the match. An operator character sets
            // the mode, and the leading 't' sets ADD only until the operator replaces it. Every
            // digit is appended, which collects only the constant because the rest of the equation
            // has no digits. For 't = t - 500' this gives SUB and 500.
            for (int i = 0; i < functionString.length(); i++) {

                char token = functionString.charAt(i);

                switch (token) {
                    case '+':
                        mode = Mode.ADD;
                        break;
                    case '-':
                        mode = Mode.SUB;
                        break;
                    case '*':
                        mode = Mode.MUL;
                        break;
                    case '/':
                        mode = Mode.DIV;
                        break;
                    case '^':
                        mode = Mode.EXP;
                        break;
                    default:
                        // non-operator characters must not overwrite an operator already found
                        if (mode == null) {
                            LOGGER.debug("Default action: ADD");
                            mode = Mode.ADD;
                        }
                        break;
                }
                if (token == '0' ||
                        token == '1' ||
                        token == '2' ||
                        token == '3' ||
                        token == '4' ||
                        token == '5' ||
                        token == '6' ||
                        token == '7' ||
                        token == '8' ||
                        token == '9') {
                    numberStringBuffer.append(token);
                }
            }
            if (mode == null) {
                throw new InsufficientConfigurationException("Operation was missing", new String[]{});
            }
            String numberString = numberStringBuffer.toString();
            if (numberString.equals("")) {
                throw new InsufficientConfigurationException("Constant was missing", new String[]{});
            }
            // Long.parseLong throws NumberFormatException when the constant has more digits than a
            // long can hold.
            Long constant = Long.parseLong(numberString);
            expression = new Expression(mode, constant, initialDelay);
        }


        /**
         * Returns the delay after the update, not the one held before the call.
         */
        public long computeDelay() {
            return expression.computeDelay();
        }

        public static void main(String[] args) throws InsufficientConfigurationException, InterruptedException {
            // Prints the pattern, then whether 't=t*2' matches it, then 4000, the first delay
            // computed from 2000.
            PolynomialTaskScheduler taskScheduler = new PolynomialTaskScheduler();

            String pluginName = "examplePlugin";
            String fn00 = "t=t*2";

            Matcher matcher = taskScheduler.schedulingFunctionPattern.matcher(fn00);
            System.out.println("Pattern: " + EQUATION);
            System.out.println("Function '" + fn00 + "' is valid: " + matcher.matches());
            taskScheduler.configure(fn00, 2000l);
            System.out.println(taskScheduler.computeDelay());
        }
}
