/*
 * Decision node that ends the policy graph. It never determines an action, returns null for both
 * its branch action and its branch-action collection, and is identified only by the UUID it was
 * given.
 */
package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.message.Message;

import java.util.Collection;
import java.util.UUID;

/**
 * This class represents terminations of the IFP. No further actions are determined from here.
 *
 */

public class TerminalNode implements IFPDecisionNode {
	private final UUID identifier;

	public TerminalNode(UUID uuid) {
		this.identifier = uuid;
	}

	@Override
	public boolean canDetermineAction(Message message) {
		// Because this returns false, the pipeline builder's walk stops before asking this node
		// for an action.
		return false;
	}

	@Override
	public BranchAction getBranchAction(Message message) { 
		return null;
	}

	@Override
	public UUID getID() {
		return this.identifier;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ": " + identifier.toString();
	}

	@Override
	public Collection<BranchAction> getAllBranchActions() { return null; }
}
