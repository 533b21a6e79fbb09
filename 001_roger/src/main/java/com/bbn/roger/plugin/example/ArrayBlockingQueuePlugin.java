/*
 * Holds messages in a bounded in-memory FIFO queue of 1000 slots behind the queue plugin contract.
 * put waits while the queue is full and take waits while it is empty, and an interrupt during
 * either wait surfaces as QueueInteractionException. The plugin declares no configuration,
 * required or generated attributes, accepts every message, and maps the base Payload type to
 * itself.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;
import com.bbn.roger.plugin.pipeline.QueuePlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Simple queue plugin that just uses an ArrayBlockingQueue to queue up messages.
 */
public class ArrayBlockingQueuePlugin implements QueuePlugin {

	private final BlockingQueue<Message> queue;
		
	public ArrayBlockingQueuePlugin() {
		// Capacity is fixed at 1000, so a 1001st put with no take in between waits until a slot
		// frees up.
		queue = new ArrayBlockingQueue<Message>(1000);
	}
	
	/**
	 * One shared empty set is returned by all three attribute getters, so every caller gets the
	 * same instance.
	 */
	private static final Set<AttributeDescription> EMPTY_ATTRS = new HashSet<>();
	/**
	 * The goal for this plugin is QUEUE_IT_UP
	 */
	@Override
	public PluginGoal[] getGoals() {
		return new PluginGoal[] { PluginGoal.QUEUE_IT_UP };
	}

	/**
	 * Does no configuration.
	 */
	@Override
	public void configure(Map<String, Object> globalConfigurationOptions, PluginContext pluginContext)
			throws InsufficientConfigurationException {
	}

	@Override
	public Set<AttributeDescription> getConfigurationAttributes() {
		return EMPTY_ATTRS;
	}

	@Override
	public Set<AttributeDescription> getGeneratedMessageAttributes() {
		return EMPTY_ATTRS;
	}

	@Override
	public Set<AttributeDescription> getRequiredMessageAttributes() {
		return EMPTY_ATTRS;
	}

	@Override
	public void initialize() throws RogerInstantiationException {
	}

	/**
	 * Any message is applicable.
	 */
	@Override
	public boolean isApplicableTo(Message message) {
		return true;
	}

	@Override
	public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
		// A new map is built on each call, holding the single entry Payload -> Payload.
		Map<Class<? extends Payload>,Class<? extends Payload>> payloadMap = new HashMap<>();
		payloadMap.put(Payload.class, Payload.class);
		return payloadMap;
	}

	@Override
	public void put(Message message) throws QueueInteractionException {
		try {
			// Waits while 1000 messages are queued; the InterruptedException is wrapped, not
			// swallowed.
			queue.put(message);
		} catch (InterruptedException e) {
			throw new QueueInteractionException(e);
		}
	}

	@Override
	public Message take() throws QueueInteractionException {
		try {
			// Waits until a message is present; messages come out in the order they were put.
			return queue.take();
		} catch (InterruptedException e) {
			throw new QueueInteractionException(e);
		}
	}

	@Override
	public void clear() throws QueueInteractionException {
		// Drops every queued message without waiting, which lets a thread blocked in put go ahead.
		queue.clear();
		
	}

}
