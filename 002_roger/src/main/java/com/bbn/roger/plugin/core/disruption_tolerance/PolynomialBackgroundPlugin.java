/*
 * Runs a repeating print task whose gaps between runs come from a PolynomialTaskScheduler,
 * configured with an equation and an initial delay. Each run prints a message, asks the shared
 * scheduler for the next delay, and schedules a new task with that delay. The delays therefore
 * keep following the equation for as long as the Timer runs.
 */
package com.bbn.roger.plugin.core.disruption_tolerance;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.background.CustomBackgroundPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@Plugin(
        author = "Alex Example",
        description = "Plugin that performs an action at intervals derived from a configurable polynomial"
)
public class PolynomialBackgroundPlugin implements CustomBackgroundPlugin {

    private class ExampleTimerTask extends TimerTask {

        private String message;
        private PolynomialTaskScheduler scheduler;
        private Timer timer;

        private ExampleTimerTask(String message, PolynomialTaskScheduler scheduler, Timer timer) {
            this.message = message;
            this.scheduler = scheduler;
            this.timer = timer;
        }

        @Override
        public void run() {
            System.out.println("\t*** Printing event: " + message);
            long delay = scheduler.computeDelay();
            // A new task is created each time, because a TimerTask that has already been scheduled
            // cannot be scheduled again.
            timer.schedule(new ExampleTimerTask(message, scheduler, timer), delay);
        }
    }

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    private static final String EQUATION = "equation";
    private static final String DELAY = "initialDelay";
    /**
     * One scheduler per plugin holds the running delay, and every computeDelay call advances it by
     * one step.
     */
    private final PolynomialTaskScheduler scheduler = new PolynomialTaskScheduler();

    static {
        // The equation must match the scheduler's pattern, such as 't = t * 2' or 't=t^2', with a
        // positive integer constant and no leading zeros.
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(EQUATION, "An equation of the form t = t [+|-|*|/|^] <constant>", true, String.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(DELAY, "An initial delay", true, Number.class, false));
    }

    @Override
    public void configure(Map<String, Object> map, PluginContext pluginContext) throws InsufficientConfigurationException {
        String equation = (String)map.get(EQUATION);
        // A missing initialDelay throws NullPointerException; JSON gives an Integer, so any Number
        // is taken. A missing equation fails in the matcher.
        Long initialDelay = ((Number)map.get(DELAY)).longValue();
        // Throws InsufficientConfigurationException when the equation does not match the pattern.
        scheduler.configure(equation, initialDelay);
    }

    @Override
    public void initialize() throws RogerInstantiationException {

    }

    @Override
    public void start(Timer timer) {
        ExampleTimerTask timerTask = new ExampleTimerTask("hello world", scheduler, timer);
        // The first run already uses one step of the equation: with initialDelay 2000 and 't=t*2',
        // it comes after 4000 ms, then 8000 ms, then 16000 ms.
        timer.schedule(timerTask, scheduler.computeDelay());
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }
}
