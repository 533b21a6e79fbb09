package com.bbn.roger.policy;

/**
 * Enum of the supported types of policies
 *
 */
public enum PolicyType {
	/**
	 * Values used to filter in listPoliciesByType and to tag entries in updateIndex.
	 */
	SECURITY,
	FEDERATION,
	QOS,
	TRANSLATION,
	DISRUPTION_TOLERANCE,
	SYNCHRONIZATION,
	OTHER
}
